package game;

import app.core.ResourceLoader;
import app.tilemap.Camera;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scenery behind the map: a band of far scenery (/r4/far.png) at the top of the view that
 * scrolls at half the camera speed, or a still overlay image (/r4/overlay.png) at the screen top.
 */
public class ParticleLayer {
	/**
	 * Both images are loaded once and shared by every layer until releaseImages, after which the
	 * next create loads them again.
	 */
	private static Image farImage;
	private static Image overlayImage;
	private Image image;
	private int height;

	private ParticleLayer(Image image, int height) {
		this.image = image;
		this.height = height;
	}

	/** The far band, height pixels high. */
	public static ParticleLayer create(short height) {
		if (farImage == null) {
			farImage = new ResourceLoader("/r4", false).load("far.png").getImage();
		}
		return new ParticleLayer(farImage, height);
	}

	public static ParticleLayer createOverlay() {
		if (overlayImage == null) {
			overlayImage = new ResourceLoader("/r4", false).load("overlay.png").getImage();
		}
		// An overlay is as high as its image, so paint would draw exactly one row of it.
		return new ParticleLayer(overlayImage, overlayImage.getHeight());
	}

	public static void releaseImages() {
		farImage = null;
		overlayImage = null;
	}

	/** Tiles the band across the view, shifted by half the camera position. */
	public void paint(Graphics g, Camera camera) {
		int w = image.getWidth();
		int h = image.getHeight();
		// The first tile starts left of the view by the scrolled amount, e.g. camera x 100 and a
		// 64-pixel image give 50 % 64 = 50, so tiles start 50 pixels left of the view.
		int left = camera.getOffsetX() - (camera.getX() / 2) % w;
		int top = camera.getOffsetY();
		// Rows step by the image height until the band height is covered, so the last row may
		// reach below the band.
		for (int y = 0; y < height; y += h) {
			for (int x = left; x < camera.getOffsetX() + camera.getWidth(); x += w) {
				g.drawImage(image, x, top + y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	public void paintOverlay(Graphics g) {
		g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
}
