/**
 * A SpriteAnimator at a position, drawn with a mirror mode (0 none, 1 horizontal, 2 vertical).
 */
public final class Sprite extends SpriteAnimator {
	int x;
	int y;
	int transform;

	public Sprite(SpriteData data) {
		super(data);
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The mirror is taken on every call, even when the sequence goes on unchanged.
	 */
	public final void setSequence(int newSequence, int mirror) {
		transform = mirror;
		// Only a new sequence restarts, so calling this every tick keeps the animation running.
		if (newSequence != sequence || frameCount == 0) {
			setSequence(newSequence);
		}
	}

	protected int getOffsetX() {
		return x;
	}

	protected int getOffsetY() {
		return y;
	}

	/**
	 * Shifts the stored position itself, so a later setPosition overwrites the shift.
	 */
	protected void moveBy(int xOffset, int yOffset) {
		x += xOffset;
		y += yOffset;
	}

	protected int getMirror() {
		return transform;
	}
}
