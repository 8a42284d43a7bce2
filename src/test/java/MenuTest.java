import static org.junit.Assert.*;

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
		assertArrayEquals(new int[] { 0, 10 }, menu.update(50));
		assertNull(menu.update(50));
	}

	@Test
	public void sliderStopsAtItsEnds() {
		Menu menu = menu();
		menu.setValue(2, 5);
		menu.setSelected(2);
		menu.open();
		menu.onKey('6', 0);
		assertNull(menu.update(50));
		menu.onKey('4', 0);
		assertArrayEquals(new int[] { 2, 12 }, menu.update(50));
		assertEquals(4, menu.getValue(2));
	}
}
