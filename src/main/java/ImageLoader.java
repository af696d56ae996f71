import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading and two plain fills.
 */
public class ImageLoader {
	// the image, or null where it can't be read
	public static Image load(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	// Vertical lines of color every step px across w; step 1 fills the bar solid.
	public static void drawBar(Graphics g, int color, int x, int y, int w, int h, int step) {
		g.setColor(color);
		for (int i = 0; i < w; i += step) {
			g.fillRect(x + i, y, 1, h);
		}
	}

	// A translucent fill: one row of argb drawn h times (scan length 0).
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		g.drawRGB(row, 0, 0, x, y, w, h, true);
	}
}
