import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames from table n, actions from table n+1, the picture from path + ".png".
 */
public class Sprite2 {
	// row a: the frame numbers of action a
	public short[][] frameSets;
	// row f: srcX, srcY, width, height, offsetX, offsetY, box (4), hit box (4)
	public short[][] frameData;
	private Image image;

	// the screen area drawing clips to
	private static int viewX, viewY, viewWidth, viewHeight;

	public Sprite2(ResourceReader reader, int n) {
		frameData = reader.readShortTable(n);
		frameSets = reader.readShortTable(n + 1);
		image = ImageLoader.load(reader.path + ".png");
	}

	public static void setViewport(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	// Draws a frame of an action anchored at x, y; transform 2 mirrors it about the anchor.
	public void drawFrame(int x, int y, int action, int frame, int transform, Graphics g) {
		if (image == null) {
			return;
		}
		short[] f = frameData[frameSets[action][frame]];
		int left = transform == 2 ? x - f[4] - f[2] : x + f[4];
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.drawRegion(image, f[0], f[1], f[2], f[3], transform, left, y + f[5], Graphics.TOP | Graphics.LEFT);
	}

	public void draw(int x, int y, int action, int frame, Graphics g) {
		drawFrame(x, y, action, frame, 0, g);
	}
}
