import javax.microedition.lcdui.Graphics;

/**
 * A TileLayer shown at one of its frames: the menu border parts and the menu icons.
 */
public final class TileMap {
	private TileLayer layer;
	private int frame;

	public TileMap(TileLayer layer) {
		this.layer = layer;
	}

	public final void setFrame(int frame) {
		this.frame = frame;
	}

	public final void paint(Graphics g, int x, int y) {
		// frame must be an index into layer.frameStarts, or this throws.
		layer.draw(g, x, y, layer.frameStarts[frame]);
	}

	/**
	 * The index is ignored; every call gives the one layer.
	 */
	public final TileLayer getTile(int index) {
		return layer;
	}

	public final int getTileWidth() {
		return layer.width;
	}

	public final int getTileHeight() {
		return layer.height;
	}
}
