/*
 * Checks Platform's record saving and its text lookup and formatting, using the emulator's
 * in-memory records.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlatformTest {
	@BeforeClass
	public static void setUp() {
		Emu.init();
	}

	@Test
	public void recordIsSavedAndReadBack() {
		assertNull(Platform.loadRecord("test"));
		Platform.saveRecord("test", new byte[] { 1, 2 }, 1);
		// A second save under the same name replaces the first record.
		Platform.saveRecord("test", new byte[] { 3 }, 1);
		assertArrayEquals(new byte[] { 3 }, Platform.loadRecord("test"));
	}

	@Test
	public void textIsLookedUpAndFormatted() {
		Platform.applyOptionValue("en");
		assertNotNull(Platform.getText(124));
		assertNull(Platform.getText(9999));
		// Every {0} is replaced, not only the first.
		assertEquals("a 3 b 3", Platform.format("a {0} b {0}", new String[] { "3" }));
	}
}
