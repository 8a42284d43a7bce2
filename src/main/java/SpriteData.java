import java.util.Vector;

/**
 * The tables of one sprite as SpriteLoader reads them and SpriteAnimator plays them.
 */
public final class SpriteData {
	/**
	 * Fixed at construction; the tables below are filled in afterwards.
	 */
	final boolean preSliced;
	final Vector imageSets = new Vector();
	short[] sequenceFrames;
	short[] frames;
	short[] frameParts;
	short[] parts;
	short[] rects;
	short[] anchorSizes;
	short[] setFirstRect;

	public SpriteData(boolean preSliced) {
		this.preSliced = preSliced;
	}
}
