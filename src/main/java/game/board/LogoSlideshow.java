/*
 * Shows numbered logo images one after another, each for its own delay, then reports finished.
 * restart rewinds and loads the first image. paint draws it centered and starts its timer on the
 * first frame it is drawn. update, once the delay has passed, loads the next image, or sets
 * finished after the last one. The timing flag is shared: paint sets it and update clears it.
 */
package game.board;

import app.core.GameFlags;
import app.core.Globals;
import app.core.GraphicsUtil;
import app.core.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoSlideshow {

    private byte imageCount;
    private short[] delays;
    private int[] colors;
    private long startTime;
    private short delay;
    private boolean timing;
    private Image currentImage;
    private byte index;
    private boolean finished;

    public LogoSlideshow(int imageCount, int sharedDelay, int color) {
        this.imageCount = (byte) imageCount;
        delays = new short[imageCount];
        colors = new int[imageCount];
        for (int i = 0; i < imageCount; i++) {
            // Delays are stored as short, so a sharedDelay above 32767 wraps.
            delays[i] = (short) sharedDelay;
            colors[i] = color;
        }
    }

    public LogoSlideshow(int imageCount) {
        this(imageCount, 2000, 16777215);
    }

    public void restart() {
        // Starts at -1 because loadNext increments first, which puts logo1.png at index 0.
        index = -1;
        finished = false;
        loadNext();
        Globals.input.reset();
    }

    public void update() {
        if (timing && System.currentTimeMillis() - startTime >= delay) {
            stopDelay();
            // With imageCount 3, indexes 0, 1 and 2 show logo1 to logo3, and the slideshow
            // finishes after index 2's delay.
            if (index >= imageCount - 1) {
                markFinished();
            } else {
                loadNext();
            }
        }
    }

    public void paint(Graphics g) {
        GraphicsUtil.setColor(g, colors[index]);
        if (currentImage != null) {
            g.drawImage(currentImage, GameFlags.centerX, GameFlags.centerY, 3);
            if (!timing) {
                startDelay();
            }
        }
    }

    private void startDelay() {
        startTime = System.currentTimeMillis();
        delay = delays[index];
        timing = true;
    }

    private void stopDelay() {
        timing = false;
    }

    private void loadNext() {
        index++;
        ResourceLoader loader = new ResourceLoader("/r0", false);
        currentImage = loader.load(new StringBuffer().append("logo").append(index + 1).append(".png").toString()).getImage();
    }

    private void markFinished() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
