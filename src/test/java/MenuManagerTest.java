/*
 * Plays MenuManager directly, without the MIDlet's screen loop. start builds a game on a level and
 * runs its loading steps. run ticks it in 50 ms steps and paints while no menu is open, and press
 * sends a key twice with a tick after each. Private fields such as state, snakes, score and grid
 * are read by reflection, and tearDown releases each game kept in current.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuManagerTest {
	private static ShadowFont font;
	private MenuManager current;

	@BeforeClass
	public static void setUp() throws Exception {
		Emu.init();
		font = new ShadowFont(Font.getDefaultFont(), 0xffffff, -1);
	}

	/** Leaving the game screen unloads the game. */
	@After
	public void tearDown() {
		if (current != null) {
			current.releaseResources();
		}
	}

	/**
	 * Looks the field up on the object's runtime class only, so inherited fields are not found;
	 * StartTest also uses this and state.
	 */
	static Object field(Object of, String name) throws Exception {
		Field field = of.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}

	/**
	 * The tests treat 0 as play, 3 as the state after a crash and 6 as the state at the exit.
	 */
	static int state(MenuManager game) throws Exception {
		return ((Integer) field(game, "state")).intValue();
	}

	private static Snake player(MenuManager game) throws Exception {
		return (Snake) ((Vector) field(game, "snakes")).elementAt(0);
	}

	/** A new game on a level, loaded in the three steps of the game screen. */
	private MenuManager start(int level) throws Exception {
		MenuManager game = current = new MenuManager(font, font, font, null);
		// A negative level turns mirrored mode on and leaves currentLevel and difficulty as they
		// are; arcadeModePlaysTheEndlessMap passes -1.
		MenuManager.setMirrored(level < 0);
		if (level >= 0) {
			MenuManager.difficulty = LevelNames.themeOf(MenuManager.currentLevel = level);
		}
		Settings.tutorialShown = true;
		game.restart();
		// getMirrorOffset counts the loading steps still to run: loadingStepsLoadAStage sees 3
		// after restart and 0 after the third step.
		for (int step = 0; step < MenuManager.getMirrorOffset(); step++) {
			game.loadStage(step);
		}
		return game;
	}

	/** Ticks and paints as the game screen does; the board is painted while no dialog is open. */
	private static void run(MenuManager game, int ms) throws Exception {
		Image screen = Image.createImage(Platform.getWidth(), Platform.getHeight());
		// The time is used up in 50 ms ticks, so 75 ms runs two ticks.
		for (; ms > 0; ms -= 50) {
			game.tick(50);
			if (field(game, "menu") == null) {
				game.paint(screen.getGraphics());
			}
		}
	}

	private static void press(MenuManager game, int key) throws Exception {
		// handleKey gets 0 and then 1 for the same key, with a tick after each so the game sees
		// both calls apart.
		game.handleKey(key, 0);
		run(game, 50);
		game.handleKey(key, 1);
		run(game, 50);
	}

	/** Fire until the dialog in front of the board is gone. */
	private static void play(MenuManager game) throws Exception {
		run(game, 50);
		// At most 20 presses of 5 are tried before asserting that play has begun.
		for (int i = 0; i < 20 && state(game) != 0; i++) {
			press(game, Canvas.KEY_NUM5);
		}
		assertEquals(0, state(game));
	}

	@Test
	public void loadingStepsLoadAStage() throws Exception {
		MenuManager game = current = new MenuManager(font, font, font, null);
		MenuManager.setMirrored(false);
		MenuManager.currentLevel = 1;
		game.restart();
		assertEquals(3, MenuManager.getMirrorOffset());
		game.loadStage(0);
		game.loadStage(1);
		game.loadStage(2);
		assertEquals(0, MenuManager.getMirrorOffset());
		assertTrue(MenuManager.isGameInProgress());
		assertEquals(589825, ((Integer) field(game, "mapId")).intValue());
		// A new snake's path holds three Creatures: head, body and tail.
		assertEquals(3, player(game).path.size());
	}

	@Test
	public void keysSteerTheSnakeAndFoodMakesItGrowAndScore() throws Exception {
		MenuManager game = start(0);
		play(game);
		run(game, 3000);
		Snake snake = player(game);
		assertTrue(snake.path.size() > 3);
		assertTrue(((Integer) field(game, "score")).intValue() > 0);
		int x = snake.cellX;
		press(game, Canvas.KEY_NUM6);
		run(game, 1500);
		// After KEY_NUM6 the heading is 3 and the head has moved to a larger cellX.
		assertEquals(3, snake.heading);
		assertTrue(snake.cellX > x);
	}

	@Test
	public void theExitCompletesTheStageAndSavesItsRecord() throws Exception {
		MenuManager game = start(0);
		MenuManager.unlockedLevels = 1;
		play(game);
		// ten apples lie on the way down to the exit
		for (int i = 0; i < 40 && state(game) == 0; i++) {
			run(game, 500);
		}
		assertEquals(6, state(game));
		// Reaching the exit on level 0 gives state 6 and raises unlockedLevels from 1 to 2.
		assertEquals(2, MenuManager.unlockedLevels);
		press(game, Canvas.KEY_NUM5);
		int score = ((Integer) field(game, "score")).intValue();
		// Confirming the result with 5 stores the stage score as the first entry of the first
		// best-score row.
		assertEquals(score, ((int[][]) field(game, "stageBestScores"))[0][0]);
	}

	@Test
	public void aCrashEndsInFailureAndRetryReloads() throws Exception {
		MenuManager game = start(0);
		play(game);
		// a turn is taken once the first step is done
		run(game, 1500);
		press(game, Canvas.KEY_NUM4);
		for (int i = 0; i < 40 && state(game) == 0; i++) {
			run(game, 500);
		}
		assertEquals(3, state(game));
		press(game, Canvas.KEY_NUM5);
		assertEquals(0, state(game));
		// Retry rebuilds the snake with three segments at cell (7, 3).
		assertEquals(3, player(game).path.size());
		assertEquals(7, player(game).cellX);
		assertEquals(3, player(game).cellY);
	}

	@Test
	public void aBossLevelLoadsItsBoss() throws Exception {
		MenuManager game = start(11);
		assertTrue(((Boolean) field(game, "bonusStage")).booleanValue());
		// Level 11 is a bonus stage whose boss starts with 4 health.
		assertEquals(4, ((Integer) field(game, "bossHealth")).intValue());
		// a head and five parts wait right of the board
		assertEquals(6, ((Vector) field(game, "bossParts")).size());
		play(game);
		run(game, 5000);
	}

	@Test
	public void savedProgressIsReadBackByANewGame() throws Exception {
		MenuManager game = start(0);
		MenuManager.unlockedLevels = 7;
		MenuManager.bestScores[3] = 2;
		// Calling loadStage(0) again saves the progress; a new MenuManager then reads back 7 and
		// 2, not the values reset after the save.
		game.loadStage(0);
		MenuManager.unlockedLevels = 1;
		MenuManager.bestScores[3] = 0;
		new MenuManager(font, font, font, null);
		assertEquals(7, MenuManager.unlockedLevels);
		assertEquals(2, MenuManager.bestScores[3]);
	}

	@Test
	public void arcadeModePlaysTheEndlessMap() throws Exception {
		MenuManager game = start(-1);
		assertEquals(589840, ((Integer) field(game, "mapId")).intValue());
		play(game);
		// in this mode the first crash ends the run
		for (int i = 0; i < 40 && state(game) == 0; i++) {
			run(game, 500);
		}
		assertEquals(3, state(game));
		assertTrue(player(game).path.size() >= 3);
	}

	@Test
	public void aLandscapeBoardIs19By14() throws Exception {
		// Swapping width and height gives a landscape screen; finally restores portrait for the
		// other tests.
		Platform.width = 320;
		Platform.height = 240;
		try {
			MenuManager game = start(0);
			byte[][] grid = (byte[][]) field(game, "grid");
			assertEquals(19, grid.length);
			assertEquals(14, grid[0].length);
			// the portrait map's head at (7, 3) heading down lies at (3, 7) heading right
			assertEquals(3, player(game).cellX);
			assertEquals(7, player(game).cellY);
			play(game);
			run(game, 2000);
			assertTrue(player(game).cellX > 3);
		} finally {
			Platform.width = 240;
			Platform.height = 320;
		}
	}
}
