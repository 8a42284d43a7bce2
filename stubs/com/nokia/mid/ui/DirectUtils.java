/*
 * Stand-in for the device maker's UI extension (com.nokia.mid.ui), which no package registry serves.
 * Wraps a MIDP 2.0 Graphics so that flipped images are drawn with drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform;
				// Rotation values are dropped here; Nokia's DirectGraphics applies them.
				switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
				case FLIP_HORIZONTAL:
					transform = Sprite.TRANS_MIRROR;
					break;
				case FLIP_VERTICAL:
					transform = Sprite.TRANS_MIRROR_ROT180;
					break;
				case FLIP_HORIZONTAL | FLIP_VERTICAL:
					transform = Sprite.TRANS_ROT180;
					break;
				default:
					transform = Sprite.TRANS_NONE;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
