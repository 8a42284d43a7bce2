/*
 * Plays keyframed animations from a SpriteData: advance steps through the current sequence's timed
 * frames and moves the owner by each frame's offset, paint draws the frame's visible parts, and
 * getAnchor finds its anchor box. Subclasses give the origin and a mirror mode (0 none, 1
 * horizontal, 2 vertical); setSequence is what sets frameCount and the frame record, so it comes
 * before the others.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteAnimator {
	private SpriteData spriteData;
	int sequence;
	int frame;
	int frameCount;
	/**
	 * Negative holds the last frame; otherwise playback restarts at this frame index.
	 */
	int loopFrame;
	private int tick;
	private int frameRecord;
	private int[] anchor = new int[4];

	public SpriteAnimator(SpriteData data) {
		spriteData = data;
	}

	public final void setSequence(int newSequence) {
		sequence = newSequence;

		int offs = sequence << 1;
		// sequenceFrames holds each sequence's first and last frame index, e.g. 10 and 13 give
		// four frames.
		frameCount = spriteData.sequenceFrames[offs + 1] - spriteData.sequenceFrames[offs] + 1;

		setFrame(0);
	}

	private void setFrame(int newFrame) {
		frame = newFrame;
		tick = 0;
		frameRecord = spriteData.frames[(spriteData.sequenceFrames[sequence << 1] + newFrame) << 2];
	}

	public final int[] getAnchor(int part) {
		int i = spriteData.frameParts[frameRecord << 1];
		int end = spriteData.frameParts[(frameRecord << 1) + 1];

		while (i < end) {
			short partRecord = spriteData.parts[i++];
			int anchorX = spriteData.parts[i++];
			int anchorY = spriteData.parts[i++];
			int flags = spriteData.parts[i++];

			// the anchor is the part whose flags equal 15
			if (flags != 15) {
				continue;
			}

			// Flags of 15 include the hidden bit, so paint never draws an anchor part; its size
			// comes from anchorSizes, indexed by the part's first field.
			anchor[2] = spriteData.anchorSizes[partRecord << 1];
			anchor[3] = spriteData.anchorSizes[(partRecord << 1) + 1];

			int mirroring = getMirror();

			if (mirroring == 1) {
				// Reflects the box about the origin: x 5 with width 10 becomes -15, covering
				// -15..-5 instead of 5..15.
				anchorX = -anchorX - anchor[2];
			} else if (mirroring == 2) {
				anchorY = -anchorY - anchor[3];
			}

			anchor[0] = anchorX;
			anchor[1] = anchorY;

			// The same array is returned each call and overwritten by the next; null means no
			// anchor part.
			return anchor;
		}

		return null;
	}

	public final void advance() {
		int i = spriteData.sequenceFrames[sequence << 1] + frame;

		if (tick < spriteData.frames[(i << 2) + 1]) {
			tick++;
		} else {
			if (frame >= frameCount - 1) {
				// With loopFrame negative each later call returns here; otherwise frame is set one
				// below it so the step lands on it.
				if (loopFrame < 0) {
					return;
				}
				frame = loopFrame - 1;
			}

			setFrame(frame + 1);
			i = spriteData.sequenceFrames[sequence << 1] + frame;

			short xOffset = spriteData.frames[(i << 2) + 2];
			short yOffset = spriteData.frames[(i << 2) + 3];

			// The new frame's last two fields move the owner, negated on the mirrored axis.
			moveBy(getMirror() == 1 ? -xOffset : xOffset, getMirror() == 2 ? -yOffset : yOffset);
			// A frame reached here starts at tick 1, so duration 3 lasts 3 calls; a sequence's
			// first frame starts at 0 and lasts 4.
			tick++;
		}
	}

	public final void paint(Graphics g) {
		int i = spriteData.frameParts[frameRecord << 1];
		int end = spriteData.frameParts[(frameRecord << 1) + 1];

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		while (i < end) {
			short partRecord = spriteData.parts[i++];
			int partX = spriteData.parts[i++];
			int partY = spriteData.parts[i++];
			short flags = spriteData.parts[i++];

			// parts with the low flag bit set are not drawn
			if ((flags & 1) == 1) {
				continue;
			}

			// Flag bits 3 to 7 pick the image set, bits 1 and 2 the part's own mirror.
			int elementSet = (flags & 0xf8) >> 3;
			int partMirror = (flags & 7) >> 1;

			int rectX = spriteData.rects[partRecord << 2];
			int rectY = spriteData.rects[(partRecord << 2) + 1];
			short rectWidth = spriteData.rects[(partRecord << 2) + 2];
			short rectHeight = spriteData.rects[(partRecord << 2) + 3];

			// deal with request mirroring (NB a part's mirroring cancels out a
			// sprite's mirroring)
			int requestedMirror = getMirror();
			int mirror;

			// Equal mirrors cancel and a zero takes the other's value; a part needing both flips
			// is skipped.
			if (partMirror == requestedMirror) {
				mirror = 0;
			} else if (partMirror == 0 || requestedMirror == 0) {
				mirror = partMirror + requestedMirror;
			} else {
				continue;
			}

			if (requestedMirror == 1) {
				partX = -partX - rectWidth;
			} else if (requestedMirror == 2) {
				partY = -partY - rectHeight;
			}

			if (spriteData.preSliced) {
				Image image = ((Image[][]) spriteData.imageSets.elementAt(elementSet))[partRecord
						- spriteData.setFirstRect[elementSet]][mirror];

				int elementX = partX + getOffsetX();
				int elementY = partY + getOffsetY();

				if (mirror == 0) {
					g.drawImage(image, elementX, elementY, Graphics.TOP
							| Graphics.LEFT);
				} else {
					DirectGraphics dg = DirectUtils.getDirectGraphics(g);

					if (mirror == 1) {
						dg.drawImage(image, elementX, elementY, Graphics.TOP
								| Graphics.LEFT,
								DirectGraphics.FLIP_HORIZONTAL);
					} else {
						dg.drawImage(image, elementX, elementY, Graphics.TOP
								| Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
					}
				}
			} else {
				Image[] atlas = (Image[]) spriteData.imageSets.elementAt(elementSet);

				if (mirror == 1) {
					// Under a flip the rect lies reflected in the atlas: width 64, rectX 8,
					// rectWidth 16 gives 40.
					rectX = atlas[0].getWidth() - rectWidth - rectX;
				} else if (mirror == 2) {
					rectY = atlas[0].getHeight() - rectHeight - rectY;
				}
				int elementX = partX + getOffsetX();
				int elementY = partY + getOffsetY();

				// The clip shows only the part's rect while the whole atlas is drawn shifted so
				// that rect lands at the element position.
				g.setClip(elementX, elementY, rectWidth, rectHeight);

				Image image = atlas[mirror];

				int x = elementX - rectX;
				int y = elementY - rectY;

				if (mirror == 0) {
					g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
				} else {
					DirectGraphics dg = DirectUtils.getDirectGraphics(g);

					if (mirror == 1) {
						dg.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT,
								DirectGraphics.FLIP_HORIZONTAL);
					} else {
						dg.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT,
								DirectGraphics.FLIP_VERTICAL);
					}
				}
			}

			// reset clip for next rendering task
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	protected abstract int getOffsetX();

	protected abstract int getOffsetY();

	protected abstract void moveBy(int xOffset, int yOffset);

	protected abstract int getMirror();
}
