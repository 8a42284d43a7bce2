import java.util.Hashtable;

/**
 * One frame of a TileLayer: the drawing commands TileLayer.draw runs. A command is
 * {1, x, y, imageId, flip}, {2, colour, x, y, w, h} or {op, colour}.
 */
public final class TileFrame {
	static final Hashtable graphicsCache = new Hashtable();

	int[][] commands;

	/**
	 * Only a plain frame starts with an empty list; otherwise commands stays null until read.
	 */
	public TileFrame(boolean plain) {
		if (plain) {
			commands = new int[0][];
		}
	}

	/**
	 * Reads a count byte, then per command an op byte and its values: op 1 x, y (signed shorts),
	 * image id (unsigned short), flip (byte); op 2 colour (3 bytes), x, y (signed shorts), w, h
	 * (unsigned shorts); any other op a colour. Returns the position after the frame.
	 */
	public int read(byte[] td, int pos, boolean compressed) {
		// The count is one unsigned byte, so a frame holds at most 255 commands.
		commands = new int[td[pos++] & 255][];
		for (int i = 0; i < commands.length; i++) {
			int op = td[pos++] & 255;
			if (op == 1) {
				// x and y are cast to short to keep their sign; the image id stays 0 to 65535.
				commands[i] = new int[] { op, (short) readShort(td, pos), (short) readShort(td, pos + 2),
						readShort(td, pos + 4), td[pos + 6] & 255 };
				pos += 7;
			} else {
				// Three bytes packed as 0xRRGGBB; every op except 1 carries one.
				int colour = (td[pos] & 255) << 16 | (td[pos + 1] & 255) << 8 | td[pos + 2] & 255;
				pos += 3;
				if (op == 2) {
					commands[i] = new int[] { op, colour, (short) readShort(td, pos), (short) readShort(td, pos + 2),
							readShort(td, pos + 4), readShort(td, pos + 6) };
					pos += 8;
				} else {
					commands[i] = new int[] { op, colour };
				}
			}
		}
		return pos;
	}

	private static int readShort(byte[] td, int pos) {
		return (td[pos] & 255) << 8 | td[pos + 1] & 255;
	}
}
