package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image drawn with an overall alpha (0 transparent to 255 opaque).
 */
public class TileSprite {

    private int[] pixels;
    private int width, height;
    private int alpha = 255;
    private Image faded;

    public static TileSprite fromImage(Image image) {
        TileSprite s = new TileSprite();
        s.width = image.getWidth();
        s.height = image.getHeight();
        s.pixels = new int[s.width * s.height];
        // The source pixels are kept, so each setAlpha scales from the original image and never
        // from an already faded one.
        image.getRGB(s.pixels, 0, s.width, 0, 0, s.width, s.height);
        // Until setAlpha runs, the source image itself is drawn.
        s.faded = image;
        return s;
    }

    public int getAlpha() {
        return alpha;
    }

    /**
     * Sets the alpha, capped at 255, and rebuilds the faded image.
     */
    public void setAlpha(int a) {
        alpha = Math.min(255, a);
        int[] out = new int[pixels.length];
        for (int i = 0; i < out.length; i++) {
            // Scales each pixel's own alpha and keeps its RGB. A pixel alpha of 200 at alpha 128
            // becomes 200 * 128 / 255 = 100.
            out[i] = ((pixels[i] >>> 24) * alpha / 255) << 24 | (pixels[i] & 0xFFFFFF);
        }
        // Each call allocates a full pixel copy and a new image.
        faded = Image.createRGBImage(out, width, height, true);
    }

    /**
     * Single-frame sprite: only frame 0 exists, so there is nothing to select.
     */
    public void setFrame(int frame) {
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(faded, x, y, anchor);
    }

    public void drawRegion(Graphics g, int sx, int sy, int w, int h, int x, int y, int anchor) {
        g.drawRegion(faded, sx, sy, w, h, 0, x, y, anchor);
    }
}
