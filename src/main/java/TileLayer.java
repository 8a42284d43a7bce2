/*
 * Loads a frame-timed tile animation from a packed byte asset and draws the frame that covers a
 * given counter. The constructor fills parallel per-frame arrays: type, length, start, tag and
 * TileFrame. Frames of type 255 read their own drawing commands, and every other frame shares the
 * TileFrame at the index its type byte names. draw maps the counter to a frame, shifts by the
 * origin and replays that frame's image and fill commands. For flipped images it caches one
 * DirectGraphics per Graphics in TileFrame.graphicsCache.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {
	public TileLayer(int tileAssetId, boolean compressed) {
		// -1 は単色の1フレームだけを持つ.
		if (tileAssetId == -1)
		{
			this.frames = new TileFrame[1];
			this.frames[0] = new TileFrame(true);
			this.frameTypes = new byte[] {0};
			this.frameLengths = new int[] {Integer.MAX_VALUE};
			this.frameStarts = new int[1];
			this.frameTags = new int[] {-8355712};
			return;
		}
		
		if (!compressed)
		{
			ImageBank.reset();
		}
		
		byte[] td = Platform.loadData(tileAssetId);
		// Header: the 2 bit of byte 0 selects two-byte lengths, byte 1 is the unsigned frame
		// count, byte 2 the flag, bytes 4-5 the signed origin, bytes 6-7 the unsigned width and
		// height; tables start at offset 8.
		short count = (short)(td[1] & 255);
		// フラグが立っていなければフレーム長は1バイト.
		boolean byteLengths = (td[0] & 2) == 0;
		this.frameLengths = new int[count];
		this.frameStarts = new int[count];
		this.frames = new TileFrame[count];
		this.frameTypes = new byte[count];
		this.flagged = td[2] == 1;
		int pos = 8;
		this.originX = td[4];
		this.originY = td[5];
		this.width = (short)(td[6] & 255);
		this.height = (short)(td[7] & 255);
		int lastStart = 0;
		
		// 255 は独自データを持つフレーム, それ以外は参照先フレームの番号.
		for (int i = 0; i < count; ++i)
		{
			this.frameTypes[i] = td[pos++];
			int frameType = this.frameTypes[i] & 255;

			if (frameType == 255)
			{
				this.frames[i] = new TileFrame(false);
			}
		}

		// Starts are running sums of lengths: lengths 3 and 4 give starts 0 and 3, so counters 0-2
		// show frame 0 and 3 onward frame 1. Two-byte lengths are high byte first, and a stored 0
		// means the frame never ends.
		for (int i = 0; i < count; ++i)
		{
			int frameLength;
			if (byteLengths)
			{
				frameLength = td[pos++] & 255;
			}
			else
			{
				short hi = (short)(td[pos++] & 255);
				short lo = (short)(td[pos++] & 255);
				
				frameLength = lo | (hi << 8);
			}
			
			if (frameLength == 0)
			{
				frameLength = Integer.MAX_VALUE;
			}
			
			this.frameLengths[i] = frameLength;
			this.frameStarts[i] = lastStart;
			lastStart += frameLength;
		}
		
		this.frameTags = new int[count];
		
		// Each tag is four bytes, high byte first.
		for (int i = 0; i < count; ++i)
		{
			int hi = (td[pos++] & 255) << 24;
			int loa = (td[pos++] & 255) << 16;
			int lob = (td[pos++] & 255) << 8;
			int loc = td[pos++] & 255;
			
			this.frameTags[i] = hi | loa | lob | loc;
		}
		
		// One byte between the tag table and the frame data is skipped.
		++pos;
		
		for (int i = 0; i < count; ++i)
		{
			int frameType = this.frameTypes[i] & 255;
			
			if (frameType == 255)
			{
				// read returns the offset just past this frame's data, so own frames are consumed
				// strictly in index order.
				pos = this.frames[i].read(td, pos, compressed);
			}
		}

		// Aliasing runs after every own frame is read, so a reference may name a later index that
		// holds its own data; the frames involved share one TileFrame object.
		for (int i = 0; i < count; ++i)
		{
			int frameType = this.frameTypes[i] & 255;
			
			if (frameType != 255)
			{
				this.frames[i] = this.frames[frameType];
			}
		}
	}
	
	public void draw(Graphics g, int x, int y, int frame) {
		// 開始位置から表示するフレームを探す.
		int frameIndex = -1;
		int i = this.frameLengths.length;

		// Searches backwards for the last frame whose start is at or below frame; a negative frame
		// leaves frameIndex at -1 and indexing throws.
		while (--i >= 0)
		{
			if (frame >= this.frameStarts[i])
			{
				frameIndex = i;
				break;
			}
		}

		TileFrame tileFrame = this.frames[frameIndex];
		// Command offsets are relative to the origin, so the layer's origin lands at (x, y).
		int cx = x - this.originX;
		int cy = y - this.originY;

		int commandCount = tileFrame.commands.length;
		DirectGraphics directGraphics = null;

		// Op 1 draws image cmd[3] at offset (cmd[1], cmd[2]) with a top-left anchor (20), flag 1
		// of cmd[4] flipping horizontally and flag 2 vertically; every other op sets colour
		// cmd[1], and op 2 also fills a cmd[4] by cmd[5] rectangle at (cmd[2], cmd[3]).
		for (i = 0; i < commandCount; ++i)
		{
			int[] cmd = tileFrame.commands[i];
			int op = cmd[0];

			if (op == 1)
			{
				int tx = cx + cmd[1];
				int ty = cy + cmd[2];
				int imageId = cmd[3];
				int flip = cmd[4];

				Image img;
				img = ImageBank.get(imageId);

				if (flip != 0)
				{
					// 反転フラグを DirectGraphics の変換に置き換える.
					int manipulation = 0;

					if ((flip & 1) != 0)
					{
						manipulation |= DirectGraphics.FLIP_HORIZONTAL;
					}

					if ((flip & 2) != 0)
					{
						manipulation |= DirectGraphics.FLIP_VERTICAL;
					}

					// The DirectGraphics is looked up at most once per draw call and reused from
					// the cache across calls for the same Graphics.
					if (directGraphics == null)
					{
						if ((directGraphics = (DirectGraphics)TileFrame.graphicsCache.get(g)) == null)
						{
							directGraphics = DirectUtils.getDirectGraphics(g);
							TileFrame.graphicsCache.put(g, directGraphics);
						}
					}

					directGraphics.drawImage(img, tx, ty, 20, manipulation);
				}
				else
				{
					g.drawImage(img, tx, ty, 20);
				}
			}
			else
			{
				g.setColor(cmd[1]);

				if (op == 2)
				{
					int x1 = cx + cmd[2];
					int y1 = cy + cmd[3];
					int w = cmd[4];
					int h = cmd[5];

					g.fillRect(x1, y1, w, h);
				}
			}
		}
	}
	
	/**
	 * Indexed by frame; frameTypes holds 255 for a frame with its own data, otherwise the index of
	 * the frame it shares.
	 */
	int[] frameLengths;
	int[] frameStarts;
	int[] frameTags;
	byte[] frameTypes;
	TileFrame[] frames;
	boolean flagged;
	/**
	 * Origins come from signed header bytes, so each lies in -128..127; width and height lie in
	 * 0..255.
	 */
	int originX;
	int originY;
	int width;
	int height;
}
