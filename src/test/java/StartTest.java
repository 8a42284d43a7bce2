import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	private static AppState app;

	private static void waitFor(int screen) throws InterruptedException {
		// Polls for up to 10 s (500 x 20 ms), then gives the screen 100 ms to settle.
		for (int i = 0; i < 500 && app.screen != screen; i++) {
			Thread.sleep(20);
		}
		assertEquals(screen, app.screen);
		Thread.sleep(100);
	}

	private static void press(int keyCode) throws InterruptedException {
		// Both events come before the sleep, so the game sees a whole press.
		app.keyPressed(keyCode);
		app.keyReleased(keyCode);
		Thread.sleep(100);
	}

	private static void start() throws InterruptedException {
		Emu.start();
		app = AppState.current;
		waitFor(22);
		press(-5);
		waitFor(23);
		press(-5);
	}

	@Test
	public void startsThroughTheTrialToPlayAndRestoresSettings() throws Exception {
		start();
		// first start: the language, then the trial page
		waitFor(8);
		press(-5);
		waitFor(27);
		press(-5);
		waitFor(0);
		// settings: volume up, back
		for (int i = 0; i < 4; i++) {
			press(-2);
		}
		press(-5);
		waitFor(4);
		press(-4);
		// settings' language list: Deutsch, then the device's own language again
		press(-2);
		press(-5);
		waitFor(9);
		press(-2);
		press(-5);
		waitFor(4);
		assertEquals("Zur\u00fcck", Platform.getText(2));
		press(-2);
		press(-5);
		waitFor(9);
		press(-5);
		waitFor(4);
		assertEquals("Back", Platform.getText(2));
		press(-6);
		waitFor(0);
		assertEquals(4, Platform.getVolume());
		// arcade
		press(-2);
		press(-2);
		press(-5);
		waitFor(30);
		for (int i = 0; i < 100 && !MenuManager.isGameInProgress(); i++) {
			Thread.sleep(20);
		}
		assertTrue(MenuManager.isGameInProgress());
		// play: the board is painted every frame
		press(-5);
		Thread.sleep(500);
		int paints = Emu.paints;
		Thread.sleep(400);
		// More than five repaints in 400 ms means the board is redrawn every frame.
		assertTrue(Emu.paints - paints > 5);
		// pause and continue the same game
		press(-6);
		waitFor(20);
		press(-5);
		waitFor(30);
		assertTrue(MenuManager.isGameInProgress());
		// restart the stage from the pause menu: its intro comes back
		press(-6);
		waitFor(20);
		press(-2);
		press(-2);
		press(-5);
		waitFor(30);
		// The game is reached through app's private listener and its menuPanel field.
		MenuManager game = (MenuManager) MenuManagerTest.field(MenuManagerTest.field(app, "listener"), "menuPanel");
		assertEquals(1, MenuManagerTest.state(game));
		// quit to the main menu; levels: crash on the first stage, quit: the level list is painted
		press(-5);
		press(-6);
		waitFor(20);
		press(-2);
		press(-2);
		press(-2);
		press(-5);
		waitFor(0);
		press(-2);
		press(-5);
		waitFor(17);
		press(-5);
		waitFor(30);
		// the dialogs (intro, tutorial) go on with 5; in play, right is held into the wall
		for (int i = 0; i < 400 && MenuManagerTest.state(game) != 3; i++) {
			if (MenuManagerTest.state(game) == 0) {
				// In play the key stays held; it is released only after the crash.
				app.keyPressed(-4);
				Thread.sleep(50);
			} else {
				press(-5);
			}
		}
		app.keyReleased(-4);
		press(-7);
		waitFor(17);
		// Waits a second so the count then taken changes only by the repaint the key causes.
		Thread.sleep(1000);
		paints = Emu.paints;
		press(-2);
		assertTrue(Emu.paints > paints);
		// the more-games links from the JAD carry their own query string
		assertTrue(AdLinks.parseLinks()[0].startsWith("http://localhost:8080/games?g=1&aid="));

		// the next start keeps the language and the volume
		app.completed = true;
		Thread.sleep(300);
		Platform.setVolume(0);
		start();
		// This time the language page is skipped and the trial page comes first.
		waitFor(27);
		assertEquals(4, Platform.getVolume());
	}
}
