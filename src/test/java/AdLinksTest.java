/*
 * Checks that AdLinks.parseLinks builds its links from the JAD properties that Emu sets. Also
 * checks that SnakeMenuScreen's link command opens the chosen URL, or switches AdLinks to its exit
 * screen when the open fails. Properties set in one test stay in the emulator's JAD for the next.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdLinksTest {
	@BeforeClass
	public static void setUp() {
		Emu.init();
		new MainMidlet();
		Platform.applyOptionValue("en");
	}

	@Test
	public void parseLinksFillsTheParametersAndHonoursNoneNolinkAndOverrides() {
		// The "!.!"-separated entries map one to one onto the result. A link without "aid" gets
		// aid, clk, car and lng appended with "&", with car taken from Property-2. "none" gives
		// null and an empty entry becomes "nolink". DCHOC-GMG-5 replaces the sixth entry, trimmed,
		// and "off" in DCHOC-GMG-6 makes the seventh null.
		Emu.setProperty("Property-5", "http://localhost/a?g=1!.!none!.!nolink!.!!.!http://localhost/b?aid=1&clk=2&car=3&lng=4"
				+ "!.!http://localhost/c!.!http://localhost/d");
		Emu.setProperty("Property-2", "77");
		Emu.setProperty("Property-25", "off");
		Emu.setProperty("DCHOC-GMG-5", " http://localhost/e ");
		Emu.setProperty("DCHOC-GMG-6", "off");
		assertArrayEquals(new String[] { "http://localhost/a?g=1&aid=APP_ID&clk=0&car=77&lng=en", null, "nolink", "nolink",
				"http://localhost/b?aid=1&clk=2&car=3&lng=4", "http://localhost/e", null }, AdLinks.parseLinks());
	}

	@Test
	public void linkCommandOpensTheUrlAndAFailedOpenShowsTheExitPage() {
		Emu.setProperty("Property-5", "http://localhost/a?g=1!.!http://localhost/b?g=2");
		SnakeMenuScreen screens = new SnakeMenuScreen(MainMidlet.instance, null, null);
		screens.onTrigger(25, 1);
		screens.update(25, 20);
		screens.onKey(25, 34, 3);
		assertEquals(-3, screens.update(25, 20));
		assertTrue(AdLinks.url.startsWith("http://localhost/a?g=1&"));

		screens.onTrigger(25, 1);
		screens.update(25, 20);
		screens.onKey(25, '6', 0);
		screens.update(25, 20);
		screens.onKey(25, 34, 3);
		MainMidlet midlet = MainMidlet.instance;
		// With no midlet instance the open fails, so update returns -1 and the next update shows
		// the exit screen; finally puts the instance back for later tests.
		MainMidlet.instance = null;
		try {
			assertEquals(-1, screens.update(25, 20));
		} finally {
			MainMidlet.instance = midlet;
		}
		assertTrue(AdLinks.url.startsWith("http://localhost/b?g=2&"));
		screens.update(25, 20);
		assertSame(AdLinks.exitScreen, AdLinks.currentScreen);
		screens.onKey(25, 1, 3);
		assertEquals(-3, screens.update(25, 20));
	}
}
