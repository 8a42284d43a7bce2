/*
 * Stand-in for the device maker's UI extension (com.nokia.mid.ui), which no package registry serves.
 * Only what the game calls: drawing an image flipped, done through MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
