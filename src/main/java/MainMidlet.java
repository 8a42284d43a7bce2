import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts.
 */
public class MainMidlet extends MIDlet {
	static MainMidlet instance;
	private SnakeMenuScreen screens;

	public MainMidlet() {
		instance = this;
	}

	/** Creates the game on the first start; a later start resumes it. */
	protected void startApp() {
		// A start after pauseApp finds the canvas already built and only unpauses.
		if (AppState.current != null) {
			screens.setPaused(false);
			return;
		}
		AppState canvas = new AppState();
		Platform.getTrialController();
		try {
			screens = new SnakeMenuScreen(this, new ShadowFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, 0x000000),
					new ShadowFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFCC00, 0x000000));
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		// The canvas is shown before its frame thread starts.
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start(screens);
	}

	protected void pauseApp() {
		AppState.current.pause();
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * @return true when the device took the request
	 */
	public static boolean openUrl(String url) {
		try {
			// Any failure of the request, of whatever kind, is reported as false.
			instance.platformRequest(url);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Sets the language, an index into Platform.getOptions(). */
	public void setOption(int index) {
		Platform.applyOptionValue(Platform.getOptions()[index][1]);
	}
}
