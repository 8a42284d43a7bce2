import java.util.Vector;

/**
 * One snake; path holds its body Creatures from the head (type 65) to the tail (type 67), trail
 * the lumps moving down it.
 */
public final class Snake {
	Vector path = new Vector();
	Vector trail = new Vector();
	Sprite headAnimation;
	Sprite bodyAnimation;
	Sprite tailAnimation;
	Sprite trailAnimation;
	int cellX;
	int cellY;
	int pixelX;
	int pixelY;
	// -1 while no portal jump is pending.
	int nextX = -1;
	int nextY = -1;
	/**
	 * Heading 3 is the one that makes cellX grow, as the tests check after key 6.
	 */
	int heading;
	int queuedHeading;
	int phase;
	int distance;
	int stepTimer;
	int timeLeft;
	boolean canTurn;
	boolean stopped;
	boolean blinking;
	boolean fast;
	boolean blocked;
	boolean turning;
	boolean aiControlled;

	/**
	 * Sets only the pixel position; cellX and cellY are left as they were.
	 */
	final void moveTo(int x, int y) {
		pixelX = x;
		pixelY = y;
	}
}
