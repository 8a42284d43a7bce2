/*
 * Drives TrialController pages with Property-12 at 3, storing the launch count under "pc" before
 * each new controller. launch opens the first page, and command sends a command key to that page
 * and returns what update gives back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrialControllerTest {
	@BeforeClass
	public static void setUp() {
		Emu.init();
		new MainMidlet();
		Platform.applyOptionValue("en");
		Emu.setProperty("Property-12", "3");
	}

	/** A trial with the link property given, the launch count stored before this launch, and its first page open. */
	private static TrialController launch(String link, int count) {
		Emu.setProperty("Property-10", link);
		Platform.saveRecord("pc", new byte[] { (byte) count }, 1);
		TrialController trial = new TrialController();
		assertTrue(trial.handleKey(2));
		trial.update(0);
		return trial;
	}

	private static int command(TrialController trial, int cmd) {
		trial.screen.onKey(cmd, 3);
		return trial.update(0);
	}

	@Test
	public void startPageShowsTheLaunchesLeft() {
		TrialController trial = launch("nolink", 1);
		trial.screen.paint(Image.createImage(240, 320).getGraphics(), 0, 0);
		// With a count of 1 stored, the page text holds text 124 formatted with "2", and command 1
		// gives 4.
		assertTrue(trial.screen.texts[1].indexOf(Platform.format(Platform.getText(124), new String[] { "2" })) >= 0);
		assertEquals(4, command(trial, 1));
	}

	@Test
	public void launchPastTheLimitOffersOnlyExit() {
		// A stored count of 3 puts the trial in state 1 and saves 4. Without a link, commands 1, 5
		// and 24 return 0 and leave it open, and only 6 finishes it.
		TrialController trial = launch("nolink", 3);
		assertEquals(1, trial.state);
		assertEquals(4, Platform.loadRecord("pc")[0]);
		assertEquals(0, command(trial, 1));
		assertEquals(0, command(trial, 5));
		assertEquals(0, command(trial, 24));
		assertFalse(trial.finished);
		command(trial, 6);
		assertTrue(trial.finished);
	}

	@Test
	public void expiredTrialOffersTheLinkWhenSet() {
		TrialController trial = launch("http://localhost/buy", 3);
		command(trial, 24);
		assertTrue(trial.finished);
	}

	@Test
	public void launchCountDoesNotWrapBackIntoTheTrial() {
		// 127 is the largest byte value, so adding one would store -128; the count stays 127 and
		// the trial stays in state 1.
		launch("nolink", 127);
		assertEquals(1, new TrialController().state);
		assertEquals(127, Platform.loadRecord("pc")[0]);
	}
}
