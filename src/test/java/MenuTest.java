/*
 * Exercises Menu through its keys, its update results and its painted pixels. The menu() helper
 * builds a menu of three items on a 240 x 320 area: two plain items with commands 10 and 11, and a
 * slider from 0 to 5 with command 12. update returns {item, command} once after a choice and null
 * when nothing was chosen.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	@BeforeClass
	public static void setUp() {
		Emu.init();
	}

	private static Menu menu() {
		Menu menu = new Menu();
		menu.init(1, 3, 0);
		menu.setItem(0, 0, "a", (Image[]) null, 10);
		menu.setItem(1, 0, "b", (Image[]) null, 11);
		menu.setSlider(2, "c", (Image[]) null, 0, 5, 12);
		menu.setSize(240, 320);
		return menu;
	}

	@Test
	public void keysChooseAnItemAndItsCommandComesOnce() {
		Menu menu = menu();
		menu.disableItem(1);
		menu.open();
		menu.onKey('8', 0);
		menu.onKey('8', 0);
		menu.onKey('5', 0);
		// With item 1 disabled, two presses of '8' and then fire report item 0 with command 10;
		// the next update has nothing to report.
		assertArrayEquals(new int[] { 0, 10 }, menu.update(50));
		assertNull(menu.update(50));
	}

	@Test
	public void focusIsPaintedWhenItemAndFocusFontsAreTheSame() throws Exception {
		Menu menu = menu();
		// Item 1 gets the same text as item 0, so only the focus drawing can change the picture
		// when the focus moves.
		menu.setItem(1, 0, "a", (Image[]) null, 11);
		ShadowFont font = new ShadowFont(Font.getDefaultFont(), 0, -1);
		menu.setFonts(null, font, font);
		menu.open();
		int[] first = pixels(menu);
		menu.onKey('8', 0);
		assertFalse(Arrays.equals(first, pixels(menu)));
	}

	private static int[] pixels(Menu menu) {
		Image image = Image.createImage(240, 320);
		menu.paint(image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	@Test
	public void focusedLastRowOfAFullScreenMenuIsPaintedAboveTheSoftKeyBar() {
		// Set again because other tests change Platform.height.
		Platform.height = 320;
		Menu menu = new Menu();
		menu.init(1, 40, 0);
		for (int i = 0; i < 40; i++) {
			menu.setItem(i, 0, "row", (Image[]) null, 10);
		}
		menu.setSize(240, 320);
		menu.setSelected(39);
		int[] rgb = pixels(menu);
		// The scan runs back from the last pixel to the lowest non-white one, and dividing its
		// index by the width 240 gives its row. With soft key height h, that row must lie above
		// 320 - h but no higher than 4 plus two font heights above it.
		int lowest = rgb.length - 1;
		while ((rgb[lowest] & 0xFFFFFF) == 0xFFFFFF) {
			lowest--;
		}
		int bar = 320 - Platform.getSoftKeyHeight();
		assertTrue(lowest / 240 < bar);
		assertTrue(lowest / 240 >= bar - 4 - 2 * Font.getDefaultFont().getHeight());
	}

	@Test
	public void sliderStopsAtItsEnds() {
		Menu menu = menu();
		menu.setValue(2, 5);
		menu.setSelected(2);
		menu.open();
		// At the maximum of 5, '6' changes nothing and gives no command; '4' lowers the value to 4
		// and reports item 2 with command 12.
		menu.onKey('6', 0);
		assertNull(menu.update(50));
		menu.onKey('4', 0);
		assertArrayEquals(new int[] { 2, 12 }, menu.update(50));
		assertEquals(4, menu.getValue(2));
	}
}
