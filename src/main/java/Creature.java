/**
 * One object on one board cell: a tile or item, a score pop-up, a boss part, a piece of a snake's
 * body or a lump moving down it.
 */
public final class Creature {
	int x;
	int y;
	int type;
	int behavior;
	int layer;
	boolean active = true;
	Sprite sprite;
	Sprite overlay;
	boolean hasOverlay;
	byte[] data;
	int pathStep;
	int frameTicks;
	int trailIndex;
	int countdown;
	int points;
	int multiplier;
	boolean blocked;
	boolean stalled;
	int waitTicks;

	public Creature(int x, int y, int type) {
		this.x = x;
		this.y = y;
		this.type = type;
	}

	/**
	 * hasOverlay follows overlay only through these two methods. Setting overlay directly leaves
	 * it unchanged.
	 */
	final void attachOverlay(Sprite overlay) {
		this.overlay = overlay;
		hasOverlay = true;
	}

	final void detachOverlay() {
		overlay = null;
		hasOverlay = false;
	}
}
