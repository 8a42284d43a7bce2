import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images for sprites and tile frames. A sprite's image sets are drawn from its sheet, the image
 * resource named after the sprite's id; tile frames take their images by resource id.
 */
public final class ImageBank {
	private static Hashtable images = new Hashtable();

	public final Image[] loadImages(int spriteId, int mirrorMask) {
		Image sheet;
		try {
			// The sheet is the resource /res/<spriteId>.png.
			sheet = Image.createImage(ImageBank.class.getResourceAsStream("/res/" + spriteId + ".png"));
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		// SpriteAnimator flips the unflipped sheet itself, so every mirror slot holds it.
		return new Image[] { sheet, sheet, sheet };
	}

	public static void reset() {
		images.clear();
	}

	/**
	 * Each id is loaded once and kept until reset().
	 */
	public static Image get(int imageId) {
		Integer key = new Integer(imageId);
		Image image = (Image) images.get(key);
		if (image == null) {
			image = Platform.loadImage(imageId);
			images.put(key, image);
		}
		return image;
	}
}
