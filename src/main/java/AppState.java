/*
 * Runs the screen machine on its own thread: each 40 ms frame, step advances the current screen
 * through SnakeMenuScreen, takes any event an open Menu fired, and follows the link that the
 * SCREENS row gives for it. go resolves flag links through NODES, unloads and loads resource
 * groups, then opens the screen at once or spreads its loading steps over frames while paint shows
 * progress. Frame steps and the key handlers synchronize on the canvas, so a key never lands in
 * the middle of a step. opened builds a menu screen's Menu from its row and starts a 400 ms fade
 * from the previous screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that drives SnakeMenuScreen's screens: each frame an update and a
 * repaint, the keys, and the links of the screen table from one screen to the next.
 */
public final class AppState extends Canvas implements Runnable {
	/**
	 * The one canvas, set by the constructor; Platform.finishLoading reaches it through this
	 * field.
	 */
	static AppState current;
	/**
	 * Any code can set it to ask for a repaint on the next frame; run clears it before painting.
	 */
	static boolean needsRepaint;

	/** A link that returns to a screen without running its loading steps again. */
	private static final int RESUME = 256;
	/** Links from 100 on test a flag: {flag, link when set, link when not}. */
	private static final int[][] NODES = { { 43, 8, 101 }, { 44, 27, 0 }, { 44, 29, 38 }, { 51, 0, 17 } };
	/**
	 * Each of these links is resolved through NODES[link - START]; START tests flag 43 and goes to
	 * screen 8 when it is set, else to TRIAL, which tests flag 44. A link read from a node carries
	 * no RESUME bit.
	 */
	private static final int START = 100, TRIAL = 101, EXIT = 102, OVER = 103;

	/** Screen kinds: a screen SnakeMenuScreen draws, or one that only loads, else a menu of that style. */
	private static final int CUSTOM = -1, LOADING = -2;
	/**
	 * Offsets into a screen row: the links taken on update codes -2, -3, 6 and 8 or 9, the left
	 * soft-key command and its link, the right command, the link an item falls back to, then for
	 * menus the slot count and the items in groups of five from ITEMS. CUSTOM and LOADING rows end
	 * at ITEM_LINK.
	 */
	private static final int KIND = 0, GROUPS = 1, NEXT = 2, BACK = 3, PAUSE = 4, DONE = 5, LEFT = 6, LEFT_LINK = 7,
			RIGHT = 8, ITEM_LINK = 9, SLOTS = 10, ITEMS = 11;
	/** Item kinds, then per item: slot, kind, text id, command, link. */
	private static final int ITEM = 0, TEXT = 1, SLIDER = 2;
	/** The loading steps of each resource group: 0 menu art, 2 the game, 3 the trial pages, 4 the splash. */
	private static final int[] GROUP_STEPS = { 1, 0, 0, 1, 3 };
	/**
	 * Bit g of a row's GROUPS asks for GROUP_STEPS[g] loading steps, so G_GAME (bit 2) loads in no
	 * steps and G_SPLASH (bit 4) in three.
	 */
	private static final int G_MENU = 1, G_GAME = 4, G_TRIAL = 8, G_SPLASH = 16;

	/**
	 * go reads SCREENS[target] with no null check, so every link must name a filled row.
	 */
	private static final int[][] SCREENS = new int[39][];
	static {
		// Screen 22 moves on to 23, whose NEXT is START, which the flags resolve.
		SCREENS[22] = new int[] { CUSTOM, G_SPLASH, 23, -1, -1, -1, -1, -1, -1, -1 };
		SCREENS[23] = new int[] { CUSTOM, G_SPLASH, START, -1, -1, -1, -1, -1, -1, -1 };
		// first start: the language, then the trial page while the trial runs
		SCREENS[8] = new int[] { 4, G_MENU, -1, -1, -1, -1, -1, -1, 1, TRIAL, 0 };
		// Custom screens get no Menu; they leave when update returns a code, here -2 to the main
		// menu.
		SCREENS[27] = new int[] { CUSTOM, G_MENU | G_TRIAL, 0, -1, -1, -1, -1, -1, -1, -1 };
		// The left soft key (command 6) leads to EXIT; choosing slot 1 runs command 2 and opens
		// screen 25. SLOTS sizes the Menu at 13 slots though nine items are listed.
		SCREENS[0] = new int[] { 0, G_MENU, -1, -1, -1, -1, 6, EXIT, 1, -1, 13,
				0, ITEM, 41, -1, EXIT,
				1, ITEM, 7, 2, 25,
				2, ITEM, 8, 3, 30,
				3, ITEM, 9, 4, 17,
				7, ITEM, 10, -1, 4,
				8, ITEM, 7, -1, 26,
				10, ITEM, 11, -1, 7,
				11, ITEM, 12, -1, 12,
				12, ITEM, 3, -1, EXIT };
		// With no items, any fired event other than the left command takes ITEM_LINK, screen 30.
		SCREENS[17] = new int[] { 4, G_MENU, -1, -1, -1, -1, 35, 0, 1, 30, 0 };
		// A slider fires its command on each value change; with link -1 that change keeps this
		// screen open.
		SCREENS[4] = new int[] { 0, G_MENU, -1, -1, -1, -1, 35, 0, 1, -1, 6,
				1, SLIDER, 14, 26, -1,
				4, ITEM, 15, -1, 9,
				5, ITEM, 25, -1, 19 };
		SCREENS[9] = new int[] { 0, G_MENU, -1, -1, -1, -1, 35, 4, 1, 4, 0 };
		SCREENS[19] = new int[] { 4, G_MENU, -1, -1, -1, -1, 35, 4, 1, 4, 3,
				0, TEXT, 22, -1, -1,
				1, ITEM, 23, 15, 4,
				2, ITEM, 24, -1, 4 };
		// Both items return to the main menu after running their commands, 31 and 32.
		SCREENS[7] = new int[] { 4, G_MENU, -1, -1, -1, -1, 35, 0, 1, -1, 2,
				0, ITEM, 16, 31, 0,
				1, ITEM, 17, 32, 0 };
		// No right soft key and only a text row: fire finds nothing to select, so Menu fires the
		// left command 35 and LEFT_LINK returns to screen 0.
		SCREENS[12] = new int[] { 4, G_MENU, -1, -1, -1, -1, 35, 0, -1, -1, 1,
				0, TEXT, 45, -1, -1 };
		SCREENS[25] = new int[] { CUSTOM, G_MENU, -1, 0, -1, -1, -1, -1, -1, -1 };
		// Screen 26 shares 25's row, so both leave on code -3 to the main menu.
		SCREENS[26] = SCREENS[25];
		// The game: -2 passes through loading screen 37, 6 opens pause menu 20, 8 or 9 end at
		// OVER. run repaints this screen every frame.
		SCREENS[30] = new int[] { CUSTOM, G_MENU | G_GAME, 37, -1, 20, OVER, 9, -1, 13, -1 };
		// 37 runs only its own loading steps, then returns to 30 with RESUME so the game screen's
		// steps are skipped.
		SCREENS[37] = new int[] { LOADING, G_MENU | G_GAME, 30 | RESUME, -1, -1, -1, -1, -1, -1, -1 };
		// Its resuming links carry RESUME, and as the groups match, go neither unloads nor reloads
		// anything on the way back to the game.
		SCREENS[20] = new int[] { 0, G_MENU | G_GAME, -1, -1, -1, -1, 17, 30 | RESUME, 1, -1, 9,
				0, ITEM, 18, 17, 30 | RESUME,
				4, SLIDER, 14, 25, -1,
				7, ITEM, 19, 18, 30 | RESUME,
				8, ITEM, 5, 16, OVER };
		SCREENS[29] = new int[] { CUSTOM, G_MENU | G_TRIAL, -1, 38, -1, -1, -1, -1, -1, -1 };
		// Group mask 0: entering 38 unloads every group the previous screen held.
		SCREENS[38] = new int[] { CUSTOM, 0, -1, -1, -1, -1, -1, -1, -1, -1 };

		// Command 1 is the only type 0 command, the type that keyPressed turns into a fire press
		// while a Menu is open.
		Platform.registerCommand(1, 1, null, 0);
		Platform.registerCommand(5, 2, null, 1);
		Platform.registerCommand(35, 2, null, 1);
		Platform.registerCommand(17, 18, null, 1);
		Platform.registerCommand(6, 3, null, 1);
		Platform.registerCommand(9, 4, null, 1);
		Platform.registerCommand(13, 5, null, 1);
	}

	/**
	 * Ends run's loop, after which the MIDlet is destroyed.
	 */
	boolean completed;
	/**
	 * Time of the previous frame in ms; resume and Platform.finishLoading also reset it.
	 */
	long last;
	private SnakeMenuScreen listener;
	int screen = -1;
	/**
	 * -1 on the first screen; paint fades from this screen to the current one.
	 */
	private int prev = -1;
	private Menu menu;
	private boolean paused;
	private int fade;
	/**
	 * loadMax 0 means no steps are pending; while it is above 0, keys and updates wait.
	 */
	private int loadStep;
	private int loadMax;

	/** Takes the full screen and tells Platform its size. */
	public AppState() {
		// Full-screen mode comes first so the sizes read next cover the whole display.
		setFullScreenMode(true);
		Platform.width = getWidth();
		Platform.height = getHeight();
		current = this;
	}

	/** Starts the frames on the first screen. */
	public void start(SnakeMenuScreen listener) {
		this.listener = listener;
		// The splash's group loading runs here, on the caller's thread, before the frame thread
		// starts.
		go(22);
		// Set after go so its loading time is not passed to the first frame.
		last = System.currentTimeMillis();
		new Thread(this).start();
	}

	public void run() {
		while (!completed) {
			long now = System.currentTimeMillis();
			synchronized (this) {
				if (!paused) {
					step((int) (now - last));
				}
			}
			// last moves on even while paused, so the paused span is never handed to step.
			last = now;
			// Repaints only when a repaint was requested, a fade or loading runs, the game shows,
			// or a menu is open.
			if (needsRepaint || fade > 0 || loadMax > 0 || screen == 30 || menu != null) {
				needsRepaint = false;
				repaint();
				serviceRepaints();
			}
			try {
				// Aims at 40 ms per frame, counting the work done; at least 1 ms so other threads
				// get time.
				Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
		MainMidlet.instance.destroyApp(true);
	}

	void pause() {
		paused = true;
		listener.setPaused(true);
	}

	public void resume() {
		paused = false;
		last = System.currentTimeMillis();
	}

	private void step(int ms) {
		fade = Math.max(0, fade - ms);
		// One loading step per frame so paint can show progress between them; with loadMax 4,
		// onTrigger gets steps 0 to 3 over four frames, then the screen opens.
		if (loadMax > 0) {
			listener.onTrigger(screen, loadStep);
			if (++loadStep == loadMax) {
				loadMax = 0;
				opened();
			}
			return;
		}
		// The screen updates even in a frame where its menu fires; a menu link returns early and
		// drops this code.
		int code = listener.update(screen, ms);
		int[] s = SCREENS[screen];
		if (menu != null) {
			int[] fired = menu.update(ms);
			if (fired != null) {
				if (fired[1] >= 0) {
					listener.onCommand(fired[1]);
				}
				// The left soft-key command goes to LEFT_LINK; any other event, the right soft key
				// included, takes the fired slot's link, and slot -1 falls back to ITEM_LINK.
				int link = fired[1] == s[LEFT] ? s[LEFT_LINK] : itemLink(s, fired[0]);
				if (link != -1) {
					go(link);
					return;
				}
			}
		}
		// Codes not listed keep the current screen.
		int link = code == -2 ? s[NEXT] : code == -3 ? s[BACK] : code == 6 ? s[PAUSE] : code == 8 || code == 9 ? s[DONE] : -1;
		if (link != -1) {
			go(link);
		}
	}

	private static int itemLink(int[] s, int slot) {
		for (int i = ITEMS; i < s.length; i += 5) {
			if (s[i] == slot) {
				return s[i + 4];
			}
		}
		return s[ITEM_LINK];
	}

	/** Leaves the screen for the link's target: resource groups, then loading steps, then the screen. */
	private void go(int link) {
		// Nodes can lead to further nodes: START with flag 43 clear gives TRIAL, which then picks
		// 27 or 0.
		while ((link & ~RESUME) >= START) {
			int[] node = NODES[(link & ~RESUME) - START];
			link = listener.isFlagSet(node[0]) ? node[1] : node[2];
		}
		int target = link & ~RESUME;
		// The old menu is closed before anything is unloaded.
		if (menu != null) {
			menu.close();
			menu = null;
		}
		int had = screen < 0 ? 0 : SCREENS[screen][GROUPS];
		int has = SCREENS[target][GROUPS];
		for (int g = 0; g < GROUP_STEPS.length; g++) {
			// Every unload runs before any load, so dropped groups are gone before new ones
			// arrive.
			if ((had >> g & 1) != 0 && (has >> g & 1) == 0) {
				listener.onUnload(g);
			}
		}
		for (int g = 0; g < GROUP_STEPS.length; g++) {
			// Only newly needed groups load, in GROUP_STEPS[g] calls each; from 0 to 30 only
			// G_GAME is new, and it has no steps.
			for (int step = 0; (had >> g & 1) == 0 && (has >> g & 1) != 0 && step < GROUP_STEPS[g]; step++) {
				listener.onLoad(g, step);
			}
		}
		prev = screen;
		screen = target;
		Platform.setSoftKeys(SCREENS[target][LEFT], SCREENS[target][RIGHT]);
		loadStep = 0;
		// A RESUME link skips the target's own loading steps.
		loadMax = link != target ? 0 : SnakeMenuScreen.getProgressMax(target);
		if (loadMax == 0) {
			opened();
		}
	}

	private void opened() {
		int[] s = SCREENS[screen];
		// A loading screen leaves as soon as its steps finish, calling go once more.
		if (s[KIND] == LOADING) {
			go(s[NEXT]);
			return;
		}
		if (s[KIND] != CUSTOM) {
			menu = new Menu();
			// The listener builds the menu in a fixed order: slots, style, items, prepare phases 0
			// and 1, layout, phase 2, then soft keys and open, which picks the first selectable
			// slot.
			listener.populateMenu(screen, menu, s[KIND], s[SLOTS], 0);
			SnakeMenuScreen.setStyle(menu, s[KIND]);
			for (int i = ITEMS; i < s.length; i += 5) {
				// The item is checked by its link, RESUME bit removed; when not visible it is not
				// added.
				if (!SnakeMenuScreen.isItemVisible(s[i + 4] & ~RESUME)) {
					continue;
				}
				String label = listener.getMenuText(screen, s[i + 2], s[i]);
				if (s[i + 1] == SLIDER) {
					// Sliders here run from 0 to 5.
					listener.addValueItem(screen, menu, s[i], label, null, null, 0, 5, s[i + 3]);
				} else {
					listener.addItem(screen, menu, s[i], s[i + 1], label, null, null, s[i + 3]);
				}
			}
			listener.prepareMenu(screen, menu, 0);
			listener.prepareMenu(screen, menu, 1);
			listener.layoutMenu(screen, menu);
			listener.prepareMenu(screen, menu, 2);
			menu.addCommand(s[LEFT], 0);
			menu.addCommand(s[RIGHT], 1);
			menu.open();
		}
		// Custom screens reach this too, with menu null.
		listener.onMenuOpened(prev, screen, menu);
		fade = 400;
		needsRepaint = true;
	}

	protected synchronized void keyPressed(int keyCode) {
		// -6 and -7 are taken as the left and right soft keys, and -2 marks any other key; a soft
		// key with no command (-1) does nothing.
		int command = keyCode == -6 ? Platform.getSoftKey(1) : keyCode == -7 ? Platform.getSoftKey(3) : -2;
		if (command == -2) {
			key(keyCode, 0);
		} else if (command >= 0) {
			// the confirming soft key of a screen's own menu selects the item under the cursor
			if (menu != null && Platform.getCommandType(command) == 0) {
				key(-5, 0);
			} else {
				key(command, 3);
			}
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		// Soft keys act on press only.
		if (keyCode != -6 && keyCode != -7) {
			key(keyCode, 1);
		}
	}

	private void key(int code, int type) {
		// Keys are dropped while a screen is loading.
		if (loadMax == 0) {
			listener.onKey(screen, code, type);
			if (menu != null) {
				menu.onKey(code, type);
			}
		}
	}

	protected void showNotify() {
		if (listener != null) {
			// Only the listener is unpaused here; this canvas's paused field is cleared only by
			// resume.
			if (paused) {
				listener.setPaused(false);
			}
			listener.onShow();
		}
	}

	protected void hideNotify() {
		if (listener != null) {
			pause();
		}
	}

	protected void paint(Graphics g) {
		if (loadMax > 0) {
			// Percent of loading done, 3 of 4 steps giving 75.
			listener.paintProgress(g, loadStep * 100 / loadMax);
			return;
		}
		listener.paint(screen, g);
		if (menu != null) {
			listener.paintMenu(screen, g, menu);
		}
		// The listener may have narrowed the clip; soft keys and the fade cover the whole screen.
		g.setClip(0, 0, Platform.width, Platform.height);
		if (SnakeMenuScreen.usesFrame(screen)) {
			paintSoftKey(g, Platform.getSoftKey(1), Graphics.LEFT);
			paintSoftKey(g, Platform.getSoftKey(3), Graphics.RIGHT);
		}
		if (fade > 0) {
			// The first screen fades in from the background; later ones blend from prev to the new
			// screen.
			if (prev < 0) {
				listener.fillBackground(0, -1, fade, g);
			} else {
				listener.fillTransparent(0, prev, screen, fade, g);
			}
		}
	}

	private static void paintSoftKey(Graphics g, int command, int anchor) {
		String label = command < 0 ? null : Platform.getCommandText(command);
		if (label != null) {
			int h = Platform.getSoftKeyHeight();
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(0);
			// Each label sits on a black bar over its half of the bottom edge, 2 px in from that
			// side.
			g.fillRect(anchor == Graphics.LEFT ? 0 : Platform.width / 2, Platform.height - h, Platform.width / 2, h);
			g.setColor(0xffffff);
			g.drawString(label, anchor == Graphics.LEFT ? 2 : Platform.width - 2, Platform.height - 2,
					Graphics.BOTTOM | anchor);
		}
	}
}
