/*
 * Holds a page of slots, each empty, a chooseable or text row, a two-state choice, a slider or a
 * row of columns, and turns key presses into at most one pending event that update hands over.
 * init must size the slot arrays before any slot is set or the menu opened; open then picks the
 * first selectable slot. content does both layout and drawing: with no Graphics it only measures,
 * and paint runs it twice, first to find the selected row and scroll it into view, then to draw.
 * Each row's font depends on whether it is disabled or selected and on its own font and timing.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A page of item slots under a title, with up to two soft-key commands.
 * Item type 0 is an entry that can be chosen, type 1 a text row. A text breaks its line where it
 * holds the two characters backslash and n.
 */
public final class Menu {
	/**
	 * Slot kinds stored in widgets: chooseable or text rows, two-state choices, sliders and column
	 * rows.
	 */
	private static final int ROW = 1;
	private static final int CHOICE = 2;
	private static final int SLIDER = 3;
	private static final int COLUMNS = 4;
	/**
	 * Inner margin in px on every side of the page.
	 */
	private static final int PAD = 4;

	/** Kind of each slot; 0 is an empty slot. */
	private int[] widgets;
	/**
	 * Per-slot arrays, each sized by init to the slot count; a row of type 0 can be selected, any
	 * other type is text only.
	 */
	private int[] types;
	String[] texts;
	private String[] altTexts;
	/** Image[] or TileMap per slot. */
	private Object[] icons;
	private Object[] altIcons;
	private int[] cmds;
	private boolean[] disabled;
	/**
	 * A choice toggles between 0 and 1; keys keep a slider within mins and maxs, though setValue
	 * writes any number.
	 */
	private int[] values;
	private int[] mins;
	private int[] maxs;
	private int[][] colWidths;
	private int[][] colAnchors;
	private String[][] colTexts;
	/**
	 * Tallest image given to a column row.
	 */
	private int[] imageHeights;
	private int[][] timings;
	private ShadowFont[] itemFonts;

	private String title;
	/** Image or TileMap. */
	private Object titleIcon;

	private ShadowFont titleFont;
	private ShadowFont itemFont;
	private ShadowFont focusFont;
	private ShadowFont greyFont;

	/**
	 * Left and right soft-key commands, -1 for none.
	 */
	private int[] commands = { -1, -1 };
	private int gap = 2;
	private int minItemHeight;
	private int style;
	private int align;
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * -1 while no slot is selected.
	 */
	private int selected = -1;
	/**
	 * Pixels the content is shifted up; paint clamps it.
	 */
	private int scroll;
	/**
	 * Bounds of the selected row relative to the content top, written during content's layout
	 * pass; selTop -1 means no selected row was laid out.
	 */
	private int selTop;
	private int selBottom;
	/**
	 * Ms since open, advanced by update; drives the font phases set by setTimings.
	 */
	private int time;
	/**
	 * The one pending event; a later key replaces one that update has not taken yet.
	 */
	private int[] fired;

	public Menu() {
		Font bold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font plain = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// ShadowFont's constructor declares IOException, so the fonts are built inside the try.
		try {
			titleFont = new ShadowFont(bold, 0x000000, -1);
			itemFont = new ShadowFont(plain, 0x000000, -1);
			focusFont = new ShadowFont(bold, 0xFFFFFF, 0x000000);
			greyFont = new ShadowFont(plain, 0x808080, -1);
		} catch (IOException e) { }
	}

	/**
	 * Replaces every slot with an empty one and clears the selection.
	 */
	public void init(int kind, int count, int flags) {
		widgets = new int[count];
		types = new int[count];
		texts = new String[count];
		altTexts = new String[count];
		icons = new Object[count];
		altIcons = new Object[count];
		cmds = new int[count];
		disabled = new boolean[count];
		values = new int[count];
		mins = new int[count];
		maxs = new int[count];
		colWidths = new int[count][];
		colAnchors = new int[count][];
		colTexts = new String[count][];
		imageHeights = new int[count];
		timings = new int[count][];
		itemFonts = new ShadowFont[count];
		selected = -1;
	}

	public void setTitle(String text, Image icon, int style) {
		title = text;
		titleIcon = icon;
	}

	public void setTitle(String text, TileMap icon, int style) {
		title = text;
		titleIcon = icon;
	}

	/**
	 * Shared by the setters; disabled, values and the alternate fields are left as they were, so a
	 * reused slot keeps them.
	 */
	private void set(int slot, int widget, int type, String text, Object icon, int cmd) {
		widgets[slot] = widget;
		types[slot] = type;
		texts[slot] = text;
		icons[slot] = icon;
		cmds[slot] = cmd;
	}

	public void setItem(int slot, int type, String text, Image[] images, int cmd) {
		set(slot, ROW, type, text, images, cmd);
	}

	public void setItem(int slot, int type, String text, TileMap icon, int cmd) {
		set(slot, ROW, type, text, icon, cmd);
	}

	/**
	 * A row of columns; a width of -1 shares the width left over. The row keeps the height of the
	 * images it is given now, even when the array is refilled later.
	 */
	public void setColumnRow(int row, int[] widths, int[] anchors, String[] texts, Image[] images) {
		set(row, COLUMNS, 1, null, images, -1);
		// The width, anchor and text arrays are kept by reference.
		colWidths[row] = widths;
		colAnchors[row] = anchors;
		colTexts[row] = texts;
		for (int i = 0; images != null && i < images.length; i++) {
			if (images[i] != null) {
				// Starts from the row's earlier height, so setting a row again only ever raises
				// it.
				imageHeights[row] = Math.max(imageHeights[row], images[i].getHeight());
			}
		}
	}

	/** Two states shown in turn; choosing the item flips its value between 0 and 1. */
	public void setChoice(int slot, String text, TileMap icon, String altText, TileMap altIcon, int cmd) {
		// The cast selects the private Object overload instead of calling this one again.
		setChoice(slot, text, (Object) icon, altText, altIcon, cmd);
	}

	public void setChoice(int slot, String text, Image[] images, String altText, Image[] altImages, int cmd) {
		setChoice(slot, text, (Object) images, altText, altImages, cmd);
	}

	private void setChoice(int slot, String text, Object icon, String altText, Object altIcon, int cmd) {
		set(slot, CHOICE, 0, text, icon, cmd);
		altTexts[slot] = altText;
		altIcons[slot] = altIcon;
	}

	/** A value from min to max, changed with '4' and '6'. */
	public void setSlider(int slot, String label, TileMap icon, int min, int max, int cmd) {
		set(slot, SLIDER, 0, label, icon, cmd);
		// The value itself is neither set nor clamped here.
		mins[slot] = min;
		maxs[slot] = max;
	}

	public void setSlider(int slot, String label, Image[] images, int min, int max, int cmd) {
		set(slot, SLIDER, 0, label, images, cmd);
		mins[slot] = min;
		maxs[slot] = max;
	}

	public void disableItem(int slot) {
		disabled[slot] = true;
	}

	/** Space between items and the least height of an item. */
	public void setItemSize(int gap, int minHeight) {
		this.gap = gap;
		this.minItemHeight = minHeight;
	}

	/** The item switches between its own font and the others' in phases of these lengths. */
	public void setTimings(int slot, int[] ms) {
		timings[slot] = ms;
	}

	public void setItemFont(int slot, ShadowFont f) {
		itemFonts[slot] = f;
	}

	/** A null font keeps the one in use. */
	public void setFonts(ShadowFont title, ShadowFont item, ShadowFont focus) {
		if (title != null) {
			titleFont = title;
		}
		if (item != null) {
			itemFont = item;
		}
		if (focus != null) {
			focusFont = focus;
		}
	}

	public void setStyle(int s) {
		style = s;
	}

	public int getBackgroundStyle() {
		return style;
	}

	public void setAlign(int anchor) {
		align = anchor;
	}

	/** Soft-key command: position 0 left, 1 right. */
	public void addCommand(int cmd, int position) {
		commands[position] = cmd;
	}

	public void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		setSize(w, h);
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public int measureHeight(int w, int maxH) {
		// The height the page needs at width w, margins included, capped at maxH; content of 150
		// with maxH 120 gives 120.
		return Math.min(content(null, 0, 0, w - 2 * PAD) + 2 * PAD, maxH);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void open() {
		// Drops an event left over from before and restarts timing and scrolling.
		fired = null;
		time = 0;
		scroll = 0;
		// A selection still valid is kept on reopening; otherwise moving on from -1 lands on the
		// first selectable slot, or stays -1 when there is none.
		if (!isSelectable(selected)) {
			selected = -1;
			move(1);
		}
		Platform.setSoftKeys(commands[0], commands[1]);
	}

	public void close() {
		fired = null;
	}

	/**
	 * @return null, or {slot, command} when an item or a soft key fired since the last call
	 */
	public int[] update(int ms) {
		// Returns and clears the event, so each is handed out once.
		time += ms;
		int[] r = fired;
		fired = null;
		return r;
	}

	/**
	 * @param type 0 press, 1 release, 3 command (keyCode is then the command id)
	 */
	public void onKey(int keyCode, int type) {
		// A matching soft-key command fires tagged with the selected slot, which may be -1.
		if (type == 3) {
			if (keyCode == commands[0] || keyCode == commands[1]) {
				fired = new int[] { selected, keyCode };
			}
			return;
		}
		// Releases, and keys before init, do nothing.
		if (type != 0 || widgets == null) {
			return;
		}
		int key = Platform.getKeyChar(keyCode);
		int s = selected;
		if (key == '2' || key == '8') {
			if (isSelectable(s)) {
				move(key == '2' ? -1 : 1);
			} else {
				// With nothing selectable, up and down scroll by one text line; paint clamps the
				// result.
				scroll += (key == '2' ? -1 : 1) * itemFont.getHeight();
			}
		} else if ((key == '4' || key == '6') && isSelectable(s) && widgets[s] == SLIDER) {
			// Clamped to the slider's range: min 0, max 5 and value 5 with '6' stays 5 and fires
			// nothing.
			int v = Math.max(mins[s], Math.min(maxs[s], values[s] + (key == '4' ? -1 : 1)));
			if (v != values[s]) {
				values[s] = v;
				fired = new int[] { s, cmds[s] };
			}
		} else if (key == '5') {
			if (isSelectable(s)) {
				if (widgets[s] == CHOICE) {
					// The choice flips before firing, so the caller reads the new value.
					values[s] ^= 1;
				}
				fired = new int[] { s, cmds[s] };
			} else if (commands[0] != -1) {
				fired = new int[] { s, commands[0] };
			}
		}
	}

	private boolean isSelectable(int s) {
		// Empty slots, column rows and rows of a non-zero type are never selectable.
		return s >= 0 && s < widgets.length && !disabled[s]
				&& (widgets[s] == CHOICE || widgets[s] == SLIDER || widgets[s] == ROW && types[s] == 0);
	}

	private void move(int step) {
		int count = widgets.length;
		for (int i = 1; i <= count; i++) {
			// Adding 2 * count keeps the index non-negative from selected -1 or a step of -1:
			// count 5, selected 0 and step -1 give (0 - 1 + 10) % 5 = 4. The last try returns to
			// the current slot, so with nothing else selectable the selection stays.
			int s = (selected + step * i + 2 * count) % count;
			if (isSelectable(s)) {
				selected = s;
				return;
			}
		}
	}

	public void paint(Graphics g) {
		paint(g, x, y);
	}

	public void paint(Graphics g, int px, int py) {
		// The caller's clip is saved and restored after drawing.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// Styles 4 and 5 get a white panel with a black border; other styles draw no background
		// here.
		if (style == 4 || style == 5) {
			g.setColor(0xFFFFFF);
			g.fillRect(px, py, width, height);
			g.setColor(0x000000);
			g.drawRect(px, py, width - 1, height - 1);
		}
		int w = width - 2 * PAD;
		int area = height - 2 * PAD;
		// rows are scrolled in the part of the page above the soft-key bar
		int view = Math.min(area, Platform.getHeight() - Platform.getSoftKeyHeight() - py - 2 * PAD);
		// Cleared so a value from the last paint is not taken as the selected row when none is
		// laid out.
		selTop = -1;
		// A layout pass first, with no Graphics, for the total height and the selected row's
		// bounds.
		int total = content(null, 0, 0, w);
		if (selTop >= 0) {
			// Scrolls just enough to show the selected row; when the row is taller than the view,
			// its bottom wins.
			if (selTop < scroll) {
				scroll = selTop;
			}
			if (selBottom > scroll + view) {
				scroll = selBottom - view;
			}
		}
		// Content shorter than the view never scrolls, and scrolling stops at the last line.
		scroll = Math.max(0, Math.min(scroll, total - view));
		int top = py + PAD - scroll;
		if (total < view) {
			// Short content is centred in the inner area but kept inside the view: area 100, view
			// 80 and total 40 give an offset of min(30, 40) = 30.
			top += Math.min((area - total) / 2, view - total);
		}
		// Clipped to the view so scrolled rows stay off the margins and the soft-key bar.
		g.clipRect(px, py + PAD, width, view);
		content(g, px + PAD, top, w);
		g.setClip(cx, cy, cw, ch);
	}

	/** Lays out (g null) or paints the title and the items; returns their height. */
	private int content(Graphics g, int left, int top, int w) {
		// A null title with no icon takes no height and no gap; an empty string still takes one
		// line.
		int h = block(g, titleFont, title, titleIcon, left, top, w, -1);
		if (h > 0) {
			h += gap;
		}
		for (int s = 0; widgets != null && s < widgets.length; s++) {
			if (widgets[s] != 0) {
				// minItemHeight is only a floor; taller items keep their height.
				int ih = Math.max(minItemHeight, item(g, s, left, top + h, w));
				if (s == selected) {
					// Relative to the content top, for paint's scrolling.
					selTop = h;
					selBottom = h + ih;
					// where the focus font is the item font, a frame marks the focused row
					if (g != null && focusFont == itemFont) {
						g.setColor(0x000000);
						g.drawRect(left - 2, top + h - 1, w + 3, ih + 1);
					}
				}
				// The returned height includes a gap after the last item.
				h += ih + gap;
			}
		}
		return h;
	}

	private int item(Graphics g, int s, int left, int top, int w) {
		ShadowFont f = itemFont;
		// Disabled comes first, then focus, then the slot's own font, which a timing can switch
		// back to the item font.
		if (disabled[s]) {
			f = greyFont;
		} else if (s == selected) {
			f = focusFont;
		} else if (itemFonts[s] != null) {
			f = itemFonts[s];
			int[] t = timings[s];
			if (t != null) {
				// With phases {300, 200} a cycle is 500 ms: time 650 leaves 150, phase 0, own
				// font; time 850 leaves 350, past 300 into phase 1, item font. Math.max keeps an
				// all-zero timing from dividing by zero.
				int total = 0;
				for (int i = 0; i < t.length; i++) {
					total += t[i];
				}
				int rest = time % Math.max(1, total);
				int phase = 0;
				while (phase < t.length && rest >= t[phase]) {
					rest -= t[phase++];
				}
				if ((phase & 1) != 0) {
					f = itemFont;
				}
			}
		}
		if (widgets[s] == COLUMNS) {
			return columns(g, s, f, left, top, w);
		}
		// A choice shows its alternate text and icon while its value is not 0.
		boolean alt = widgets[s] == CHOICE && values[s] != 0;
		int h = block(g, f, alt ? altTexts[s] : texts[s], alt ? altIcons[s] : icons[s], left, top, w, s);
		if (widgets[s] == SLIDER) {
			if (g != null) {
				g.setColor(0x000000);
				// A 6 px outline below the label, filled in proportion: width 101, range 0 to 5
				// and value 2 give 100 * 2 / 5 = 40 px. Math.max guards a range where min equals
				// max.
				g.drawRect(left, top + h + 1, w - 1, 5);
				g.fillRect(left, top + h + 1, (w - 1) * (values[s] - mins[s]) / Math.max(1, maxs[s] - mins[s]), 5);
			}
			// Room for the bar and a pixel of space on each side of it.
			h += 8;
		}
		return h;
	}

	/** An icon (Image, Image[] or TileMap) above wrapped text. */
	private int block(Graphics g, ShadowFont f, String text, Object icon, int left, int top, int w, int s) {
		// The icon and every line share the menu's alignment, drawn from the left edge, the right
		// edge or the centre.
		int ax = anchorX(align, left, w);
		int an = hAnchor(align);
		int h = 0;
		if (icon instanceof TileMap) {
			if (g != null) {
				((TileMap) icon).paint(g, ax, top);
			}
			// A TileMap takes the height of one tile.
			h = ((TileMap) icon).getTileHeight();
		} else if (icon != null) {
			Image img;
			if (icon instanceof Image) {
				img = (Image) icon;
			} else {
				Image[] imgs = (Image[]) icon;
				// An image list shows its second image while the slot is selected and one exists,
				// else its first; an empty list draws nothing.
				img = imgs.length == 0 ? null : imgs[s == selected && imgs.length > 1 ? 1 : 0];
			}
			if (img != null) {
				if (g != null) {
					g.drawImage(img, ax, top, an | Graphics.TOP);
				}
				h = img.getHeight();
			}
		}
		// Text lines stack under the icon.
		Vector lines = wrap(f, text, w);
		for (int i = 0; i < lines.size(); i++) {
			if (g != null) {
				f.drawString(g, (String) lines.elementAt(i), ax, top + h, an | Graphics.TOP);
			}
			h += f.getHeight();
		}
		return h;
	}

	private int columns(Graphics g, int s, ShadowFont f, int left, int top, int w) {
		int[] cw = colWidths[s];
		String[] txt = colTexts[s];
		Image[] imgs = (Image[]) icons[s];
		// The row is as tall as its tallest image, or a text line when that is taller.
		int h = imageHeights[s];
		if (txt != null) {
			h = Math.max(h, f.getHeight());
		}
		if (g != null) {
			// Cell widths are worked out only when painting; layout needs just the height.
			int free = w;
			int auto = 0;
			for (int i = 0; i < cw.length; i++) {
				if (cw[i] < 0) {
					auto++;
				} else {
					free -= cw[i];
				}
			}
			int cx = left;
			for (int i = 0; i < cw.length; i++) {
				// Fixed widths are taken first and the rest is split evenly among -1 columns: w
				// 120 with {30, -1, -1} gives 30, 45 and 45.
				int cellWidth = cw[i] < 0 ? free / auto : cw[i];
				int anchor = colAnchors[s][i];
				if (imgs != null && imgs[i] != null) {
					// Images are centred on the row's middle, and text is placed so its line is
					// centred too.
					g.drawImage(imgs[i], anchorX(anchor, cx, cellWidth), top + h / 2, hAnchor(anchor) | Graphics.VCENTER);
				}
				if (txt != null && txt[i] != null) {
					f.drawString(g, txt[i], anchorX(anchor, cx, cellWidth), top + (h - f.getHeight()) / 2, hAnchor(anchor) | Graphics.TOP);
				}
				cx += cellWidth;
			}
		}
		return h;
	}

	private static int hAnchor(int anchor) {
		// RIGHT wins when both horizontal bits are set; neither bit centres.
		return (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : (anchor & Graphics.LEFT) != 0 ? Graphics.LEFT : Graphics.HCENTER;
	}

	private static int anchorX(int anchor, int left, int w) {
		int horizontal = hAnchor(anchor);
		return horizontal == Graphics.RIGHT ? left + w : horizontal == Graphics.LEFT ? left : left + w / 2;
	}

	/** Splits a text into lines at backslash n and where a line would pass the width. */
	private static Vector wrap(ShadowFont f, String text, int w) {
		Vector lines = new Vector();
		int start = 0;
		while (text != null) {
			// Matches a backslash followed by n, the form Platform.getPadding writes.
			int end = text.indexOf("\\n", start);
			String part = text.substring(start, end < 0 ? text.length() : end);
			// A too-wide part is split until the rest fits; a single character stays even if it is
			// wider than w.
			while (part.length() > 1 && f.getStringWidth(part) > w) {
				int cut = part.length() - 1;
				// Shrinks from the end to the longest prefix that fits, keeping at least one
				// character.
				while (cut > 1 && f.getStringWidth(part.substring(0, cut)) > w) {
					cut--;
				}
				// Breaks at the last space at or before the cut and drops it; with no space after
				// index 0, the word is cut where it stops fitting.
				int space = part.lastIndexOf(' ', cut);
				if (space > 0) {
					lines.addElement(part.substring(0, space));
					part = part.substring(space + 1);
				} else {
					lines.addElement(part.substring(0, cut));
					part = part.substring(cut);
				}
			}
			// The remainder is always a line, so an empty segment, such as between two breaks,
			// gives a blank line.
			lines.addElement(part);
			if (end < 0) {
				break;
			}
			// Skips both characters of the break.
			start = end + 2;
		}
		return lines;
	}

	public int getSelected() {
		return selected;
	}

	/** An empty or disabled slot leaves the selection as it is. */
	public void setSelected(int slot) {
		if (isSelectable(slot)) {
			selected = slot;
		}
	}

	public int getValue(int slot) {
		return values[slot];
	}

	public void setValue(int slot, int v) {
		// Not clamped to a slider's range.
		values[slot] = v;
	}

	/** Fills the area shading from c1 to c2, top to bottom when dir is 1, else left to right. */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int dir) {
		int steps = dir == 1 ? h : w;
		for (int i = 0; i < steps; i++) {
			int c = 0;
			// One channel per pass, blue, green then red; the bits above them stay 0.
			for (int b = 0; b <= 16; b += 8) {
				int from = c1 >> b & 0xFF;
				// Linear per channel, reaching c2 on the last row or column: blue 0 to 255 over
				// three rows gives 0, 127 and 255. Math.max keeps a single step from dividing by
				// zero.
				c |= (from + ((c2 >> b & 0xFF) - from) * i / Math.max(1, steps - 1)) << b;
			}
			g.setColor(c);
			if (dir == 1) {
				g.fillRect(x, y + i, w, 1);
			} else {
				g.fillRect(x + i, y, 1, h);
			}
		}
	}
}
