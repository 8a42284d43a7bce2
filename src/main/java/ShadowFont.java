/*
 * Draws text in one colour with an optional one-pixel outline of four shadow-coloured copies
 * around it, and widens its reported metrics by two pixels when the outline is on.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ShadowFont {
	Font font;
	private int color;
	private int shadowColor;
	boolean hasShadow;
	
	public ShadowFont(Font font, int color, int shadowColor) throws IOException {
		this.font = font;
		this.color = color;
		this.shadowColor = shadowColor;
		// A shadow colour of -1 turns the outline off.
		hasShadow = shadowColor != -1;
	}
	
	public final int getStringWidth(String str) {
		return font.stringWidth(str) + (hasShadow ? 2 : 0);
	}
	
	public final int getHeight() {
		return font.getHeight() + (hasShadow ? 2 : 0);
	}
	
	public final void drawString(Graphics g, String str, int x, int y, int anchor) {
		g.setFont(font);
		int callerColor = g.getColor();
		if (hasShadow) {
			
			// Edge anchors move the text one pixel inward so the outline stays inside the measured
			// box; centred anchors are not moved.
			if ((anchor & Graphics.LEFT) != 0) {
				x += 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= 1;
			}
			if ((anchor & Graphics.TOP) != 0) {
				y += 1;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= 1;
			}
			
			g.setColor(shadowColor);
			g.drawString(str, x, y - 1, anchor);
			g.drawString(str, x - 1, y, anchor);
			g.drawString(str, x + 1, y, anchor);
			g.drawString(str, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(str, x, y, anchor);
		g.setColor(callerColor);
	}
}
