package game;

import app.core.GameFlags;
import app.core.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of the menu backdrop: one image tiled across the screen width. The top strip is
 * /r1/road.png, the bottom strip /r1/ground.png.
 */
public class StatusBar {
	/**
	 * Cached across strips until releaseAll; the next create loads them again.
	 */
	private static Image roadImage;
	private static Image groundImage;
	private Image image;
	private int y;

	private StatusBar(Image image, int y) {
		this.image = image;
		this.y = y;
	}

	/** The road strip with its top at y. */
	public static StatusBar create(int y) {
		if (roadImage == null) {
			roadImage = new ResourceLoader("/r1", false).load("road.png").getImage();
		}
		return new StatusBar(roadImage, y);
	}

	/** The ground strip along the bottom edge. */
	public static StatusBar createBottom() {
		if (groundImage == null) {
			groundImage = new ResourceLoader("/r1", false).load("ground.png").getImage();
		}
		// The strip's bottom meets the screen bottom, e.g. height 320 and a 40-pixel image give y
		// 280.
		return new StatusBar(groundImage, GameFlags.height - groundImage.getHeight());
	}

	public void paint(Graphics g) {
		// The last tile may run past the right edge when the width is not a multiple of the image
		// width.
		for (int x = 0; x < GameFlags.width; x += image.getWidth()) {
			g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	public static void releaseAll() {
		roadImage = null;
		groundImage = null;
	}
}
