/**
 * Game flags saved with the progress.
 */
public final class Settings {
	/**
	 * Static, so it holds for every later game until something sets it again.
	 */
	static boolean tutorialShown;
}
