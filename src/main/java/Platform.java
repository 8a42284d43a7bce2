import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game's platform: screen, resources by id (pack << 16 | entry, one file each under /res/),
 * texts by id, application properties, records, sound and commands.
 */
public final class Platform {
	/** The languages: display name and the name of its text table under /text/. */
	private static final String[][] LANGUAGES = { { "English", "en" }, { "Deutsch", "de" } };

	static int width;
	static int height;
	private static Hashtable texts;
	private static final Hashtable commands = new Hashtable();
	private static TrialController trialController;
	private static Player player;
	/**
	 * Only slot 1, left, and slot 3, right, are used.
	 */
	private static final int[] softKeys = { -1, -1, -1, -1 };
	/**
	 * Level times 20 gives the VolumeControl level, so 5 gives 100. 0 plays nothing.
	 */
	private static int volume = 3;

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public static int getSoftKeyHeight() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4;
	}

	public static DataInputStream openStream(int id) {
		// Resources are named by their id alone, with no extension.
		InputStream in = Platform.class.getResourceAsStream("/res/" + id);
		return in == null ? null : new DataInputStream(in);
	}

	public static byte[] loadData(int id) {
		return readAll(openStream(id));
	}

	private static byte[] readAll(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int count; (count = in.read(buffer)) > 0;) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static Image loadImage(int id) {
		// Ids of 0 or below mean no image.
		byte[] data = id > 0 ? loadData(id) : null;
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	public static String getText(int id) {
		if (texts == null) {
			// The default language loads on the first text asked for.
			applyOptionValue(LANGUAGES[getDefaultOption()][1]);
		}
		return (String) texts.get(new Integer(id));
	}

	/** Replaces {0}, {1} ... in the pattern with the arguments. */
	public static String format(String pattern, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			int at;
			while ((at = pattern.indexOf(key)) >= 0) {
				// Every occurrence is replaced. Example: "{0} of {1}" with {"3", "5"} gives "3 of
				// 5".
				pattern = pattern.substring(0, at) + args[i] + pattern.substring(at + key.length());
			}
		}
		return pattern;
	}

	/** n line breaks, written as Menu reads them. */
	public static String getPadding(int n) {
		String padding = "";
		while (n-- > 0) {
			// Two characters, backslash and n, the break Menu.wrap looks for.
			padding += "\\n";
		}
		return padding;
	}

	public static String[][] getOptions() {
		return LANGUAGES;
	}

	/** The language of the device's locale, else the first. */
	public static int getDefaultOption() {
		String locale = System.getProperty("microedition.locale");
		for (int i = 0; locale != null && i < LANGUAGES.length; i++) {
			// A prefix match, so a locale "de-DE" picks Deutsch.
			if (locale.startsWith(LANGUAGES[i][1])) {
				return i;
			}
		}
		return 0;
	}

	/** Loads the text table of a language. */
	public static void applyOptionValue(String language) {
		Hashtable table = new Hashtable();
		try {
			String all = new String(readAll(Platform.class.getResourceAsStream("/text/" + language + ".txt")), "UTF-8");
			for (int start = 0, end; start < all.length(); start = end + 1) {
				if ((end = all.indexOf('\n', start)) < 0) {
					end = all.length();
				}
				String line = all.substring(start, end);
				int eq = line.indexOf('=');
				// Lines read as id=text. Lines without a key before '=' are skipped, and a later
				// line with the same id wins.
				if (eq > 0) {
					table.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1));
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		// The table is swapped in only after the whole file is read.
		texts = table;
	}

	public static String getProperty(int id) {
		return getJadProperty("Property-" + id);
	}

	public static String getJadProperty(String key) {
		return MainMidlet.instance.getAppProperty(key);
	}

	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				// The store holds one record, always id 1.
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data, int mode) {
		if (data == null) {
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// The first save adds record 1, and later saves overwrite it.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// A full or missing record store leaves the old record; the game goes on.
		}
	}

	/** Gives a command its soft-key label (a text id) and its type (0 confirms). */
	public static void registerCommand(int cmdId, int textId, Image icon, int type) {
		// The icon is not kept.
		commands.put(new Integer(cmdId), new int[] { textId, type });
	}

	public static String getCommandText(int cmdId) {
		int[] command = (int[]) commands.get(new Integer(cmdId));
		return command == null ? null : getText(command[0]);
	}

	public static TrialController getTrialController() {
		if (trialController == null) {
			trialController = new TrialController();
		}
		return trialController;
	}

	/** The text that help shows: application property 23. */
	public static String getInfoText() {
		return getProperty(23);
	}

	/** The commands on the left (slot 1) and right (slot 3) soft keys, -1 for none. */
	public static void setSoftKeys(int left, int right) {
		softKeys[1] = left;
		softKeys[3] = right;
	}

	public static int getSoftKey(int slot) {
		return softKeys[slot];
	}

	/** The type a command was registered with (0 confirms), -1 for an unknown command. */
	public static int getCommandType(int cmdId) {
		int[] command = (int[]) commands.get(new Integer(cmdId));
		return command == null ? -1 : command[1];
	}

	/** The key as a phone key character; the direction keys and fire are 2, 8, 4, 6 and 5. */
	public static int getKeyChar(int keyCode) {
		switch (keyCode) {
		case -1:
			return '2';
		case -2:
			return '8';
		case -3:
			return '4';
		case -4:
			return '6';
		case -5:
			return '5';
		}
		// Other codes pass unchanged, so the number keys, whose MIDP codes are their characters,
		// compare directly.
		return keyCode;
	}

	/** The loading time is not counted as a frame. */
	public static void finishLoading() {
		if (AppState.current != null) {
			AppState.current.last = System.currentTimeMillis();
		}
	}

	public static void releaseResources() {
		System.gc();
	}

	public static void playSound(int id, int loops) {
		// One sound plays at a time.
		stopSound();
		if (volume == 0) {
			return;
		}
		try {
			player = Manager.createPlayer(openStream(id), "audio/x-wav");
			player.realize();
			// loops 0 plays once.
			player.setLoopCount(loops == 0 ? 1 : loops);
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 20);
			player.start();
		} catch (Exception e) {
			// No sound on this device: the game goes on silent.
			player = null;
		}
	}

	public static void stopSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public static int getVolume() {
		return volume;
	}

	public static void setVolume(int level) {
		volume = level;
	}

	public static void drawPolyline(Graphics g, int x, int y, int[] xy, int off, int points) {
		for (int i = 1; i < points; i++) {
			// xy holds x, y pairs from off. Example: points 3 draws two segments.
			int p = off + (i << 1);
			g.drawLine(x + xy[p - 2], y + xy[p - 1], x + xy[p], y + xy[p + 1]);
		}
	}
}
