/*
 * Builds MicroEmulator without a window for the tests. init creates a bare 240 x 320 device once,
 * while start creates a second emulator from the game's JAD and launches the MIDlet in it. Each
 * setUp replaces emulator, so setProperty writes into the JAD of whichever was built last. Repaint
 * requests are counted into paints so tests can tell that frames are being drawn.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets up MicroEmulator's headless 240 x 320 device, with records in memory, for the tests. */
public final class Emu {
	/**
	 * The emulator built by the latest setUp; init checks it and setProperty writes into its JAD.
	 */
	static Common emulator;
	/** Frames the display has painted. */
	static int paints;
	/**
	 * The JAD-started emulator, built on the first start and reused by later starts.
	 */
	private static Common game;

	public static void init() {
		if (emulator == null) {
			setUp(new String[0]);
		}
	}

	/** Starts the game from its JAD, as the host starts it; a second call starts it again. */
	public static void start() {
		if (game == null) {
			setUp(new String[] { "--appclassloader", "system", "MainMidlet", "--propertiesjad", "snake.jad" });
			game = emulator;
		}
		// AppState.current is cleared before the launch, so a caller reading it afterwards does
		// not pick up the instance of an earlier launch.
		AppState.current = null;
		game.initMIDlet(true);
	}

	private static void setUp(String[] more) {
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent display = new NoUiDisplayComponent() {
				public void repaintRequest(int x, int y, int w, int h) {
					super.repaintRequest(x, y, w, h);
					paints++;
				}
			};
			private InputMethod input = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
			// Returning false tells the MIDlet that the host opened no URL.
			public boolean platformRequest(String url) { return false; }
		};
		emulator = new Common(context);
		List args = new ArrayList();
		// Record stores live in memory, so saved records last only as long as the JVM; the
		// caller's extra arguments follow the device options.
		args.add("--rms");
		args.add("memory");
		args.add("--resizableDevice");
		args.add("240");
		args.add("320");
		args.addAll(java.util.Arrays.asList(more));
		emulator.initParams(args, new DeviceEntry("Resizable device", null,
				"org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
		// Platform's size is set to match the device, since game code and tests read it.
		Platform.width = 240;
		Platform.height = 320;
	}

	/** Sets an application property of the JAD for a test. */
	public static void setProperty(String key, String value) {
		try {
			// Common keeps the JAD as a Manifest in a private field, reached here by reflection;
			// any failure is rethrown unchecked with the exception's text.
			java.lang.reflect.Field f = Common.class.getDeclaredField("jad");
			f.setAccessible(true);
			((java.util.jar.Manifest) f.get(emulator)).getMainAttributes().putValue(key, value);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
}
