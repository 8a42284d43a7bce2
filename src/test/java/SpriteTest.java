import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
	@BeforeClass
	public static void setUp() {
		Emu.init();
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void spriteStreamIsPlayedAndDrawnMirrored() {
		Sprite sprite = new Sprite(SpriteLoader.loadSprite(65535, false, new ImageBank()));
		sprite.setSequence(0, 1);
		sprite.setPosition(2, 0);
		Image image = Image.createImage(4, 1);
		sprite.paint(image.getGraphics());
		// the red-blue part is mirrored to the left of the position
		assertEquals(0x0000ff, pixel(image, 0, 0));
		assertEquals(0xff0000, pixel(image, 1, 0));
		assertEquals(0xffffff, pixel(image, 2, 0));

		// the second frame's step is mirrored too
		sprite.advance();
		assertEquals(1, sprite.frame);
		// x went from 2 to -1 because the frame's step was applied mirrored.
		assertEquals(-1, sprite.x);
		// the same sequence does not restart; the last frame loops to the first
		sprite.setSequence(0, 1);
		assertEquals(1, sprite.frame);
		sprite.advance();
		assertEquals(0, sprite.frame);
	}

	@Test
	public void tileLayerFrameIsDrawn() {
		TileMap frame = new TileMap(new TileLayer(917534, true));
		Image image = Image.createImage(40, 40);
		frame.setFrame(4);
		frame.paint(image.getGraphics(), 20, 20);
		// Drawn at (20, 20), the frame covers (10, 10), up and left of its position, but not (25,
		// 25).
		assertEquals(0x2f6b3a, pixel(image, 10, 10));
		assertEquals(0xffffff, pixel(image, 25, 25));
		// The width is the layer's, 16 here.
		assertEquals(16, frame.getTileWidth());
	}
}
