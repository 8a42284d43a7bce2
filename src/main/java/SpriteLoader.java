/*
 * Parses a binary sprite resource into the flat short arrays that SpriteAnimator indexes, and asks
 * the ImageBank for one image set per element set. Sections are read in a fixed order: sequences,
 * frames, frame parts, rects by set, four box or point tables that are skipped, and anchor sizes.
 * The stream is closed in every case, and any failure, checked or not, leaves the method as
 * thrown.
 */
import java.io.DataInputStream;

public final class SpriteLoader {
	public static SpriteData loadSprite(int spriteId, boolean flag,
			ImageBank images) {
		try {
			SpriteData sprite = new SpriteData(false);
			DataInputStream dataInputStream = new DataInputStream(
					Platform.openStream(spriteId));

			try {
				// A leading short and a UTF string are read and discarded.
				dataInputStream.readShort();
				dataInputStream.readUTF();
				// Counts read with readByte, here and for the set count, are signed, so at most
				// 127 fit.
				short[] sequenceFrames = new short[dataInputStream.readByte() << 1];
				for (int j = 0; j < sequenceFrames.length / 2; j++) {
					sequenceFrames[j << 1] = dataInputStream.readShort();
					sequenceFrames[(j << 1) + 1] = dataInputStream.readShort();
				}
				short[] frames = new short[dataInputStream.readShort() << 2];

				for (int j = 0; j < frames.length / 4; j++) {
					frames[j << 2] = dataInputStream.readShort();
					frames[(j << 2) + 1] = dataInputStream.readByte();
					frames[(j << 2) + 2] = dataInputStream.readShort();
					frames[(j << 2) + 3] = dataInputStream.readShort();
				}

				int j = 0;
				// partsLength counts shorts, four per part, across all frame records.
				int partsLength = dataInputStream.readShort();
				short[] frameParts = new short[dataInputStream.readShort() << 1];
				short[] parts = new short[partsLength];

				for (int l = 0; l < frameParts.length / 2; l++) {
					frameParts[l << 1] = (short) j;
					int partCount = dataInputStream.readShort();
					for (int p = 0; p < partCount; p++) {
						parts[j++] = dataInputStream.readShort();
						parts[j++] = dataInputStream.readShort();
						parts[j++] = dataInputStream.readShort();
						parts[j++] = dataInputStream.readByte();
					}

					// The end is the index of the last part's flags field, so paint's i < end loop
					// still reaches the final part, whose first field sits three below.
					frameParts[(l << 1) + 1] = (short) (j - 1);
				}

				int l = dataInputStream.readShort();
				int index = dataInputStream.readByte();
				short[] rects = new short[l << 2];
				l = 0;
				short[] setFirstRect = new short[index];
				int rectTotal = 0;

				for (index = 0; index < setFirstRect.length; index++) {
					// setFirstRect counts rects, not shorts, matching the subtraction in the
					// pre-sliced paint path.
					setFirstRect[index] = (short) rectTotal;
					int rectCount = dataInputStream.readShort();
					for (int p = 0; p < rectCount; p++) {
						rects[l++] = dataInputStream.readShort();
						rects[l++] = dataInputStream.readShort();
						rects[l++] = dataInputStream.readShort();
						rects[l++] = dataInputStream.readShort();
					}

					rectTotal += rectCount;

					short setFlags = 0;

					// ORs the low three flag bits of visible parts using this set; shifted right
					// once this is a mask of mirror modes, e.g. parts mirrored 1 and 2 give 6,
					// then 3.
					for (int p = 0; p < partsLength >> 2; p++) {
						short flags = parts[(p << 2) + 3];
						if ((flags & 1) == 0 && (((flags & 0xf8) >> 3) == index)) {
							setFlags = (short) (setFlags | flags & 7);
						}
					}

					sprite.imageSets.addElement(images
							.loadImages(spriteId, setFlags >> 1));
				}

				short boxData[] = new short[dataInputStream.readShort()];
				// Each box entry is four shorts and an int, read only to move the stream on; these
				// tables never reach the sprite.
				for (index = 0; index < boxData.length; index++) {
					boxData[index] = dataInputStream.readShort();
					boxData[index] = dataInputStream.readShort();
					boxData[index] = dataInputStream.readShort();
					boxData[index] = dataInputStream.readShort();
					dataInputStream.readInt();
				}

				short pointData[] = new short[dataInputStream.readShort()];
				// Point entries are two shorts and an int.
				for (index = 0; index < pointData.length; index++) {
					pointData[index] = dataInputStream.readShort();
					pointData[index] = dataInputStream.readShort();
					dataInputStream.readInt();
				}

				short extraPointData[] = new short[dataInputStream.readShort()];
				for (index = 0; index < extraPointData.length; index++) {
					extraPointData[index] = dataInputStream.readShort();
					extraPointData[index] = dataInputStream.readShort();
					dataInputStream.readInt();
				}

				short extraBoxData[] = new short[dataInputStream.readShort()];
				for (index = 0; index < extraBoxData.length; index++) {
					extraBoxData[index] = dataInputStream.readShort();
					extraBoxData[index] = dataInputStream.readShort();
					extraBoxData[index] = dataInputStream.readShort();
					extraBoxData[index] = dataInputStream.readShort();
					dataInputStream.readInt();
				}

				// Width and height pairs, indexed by an anchor part's first field.
				short anchorSizes[] = new short[dataInputStream.readShort() << 1];
				for (index = 0; index < anchorSizes.length / 2; index++) {
					anchorSizes[index << 1] = dataInputStream.readShort();
					anchorSizes[(index << 1) + 1] = dataInputStream.readShort();
				}

				sprite.sequenceFrames = sequenceFrames;
				sprite.frames = frames;
				sprite.frameParts = frameParts;
				sprite.parts = parts;
				sprite.rects = rects;
				sprite.anchorSizes = anchorSizes;
				sprite.setFirstRect = setFirstRect;

				return sprite;
			} catch (Exception exception) {
				throw exception;
			} finally {
				// Runs on success too, after the return value is fixed.
				dataInputStream.close();
			}
		} catch (Throwable thrown) {
			// rethrow never returns normally; the throw around it only satisfies the compiler's
			// reachability check.
			throw rethrow(thrown);
		}
	}

	// passes checked I/O errors on without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original object is thrown unchanged.
		throw (T) thrown;
	}
}
