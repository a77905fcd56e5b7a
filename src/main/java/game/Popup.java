package game;

import app.core.ArrayUtil;
import app.core.ResourceLoader;
import app.core.TextFont;
import app.tilemap.Camera;
import game.actor.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * A gained amount that rises from where it was gained and goes after 20 frames. The digits are
 * /r12/popNum.png, 0 to 9 in one row.
 */
public class Popup {
	private static TextFont digits;
	private int[] cells;
	private int x;
	private int y;
	private int frames;

	/** At world pixel (x, y). */
	public Popup(int amount, int x, int y) {
		// The sign is dropped, so a loss shows the same digits as the gain.
		cells = ArrayUtil.toDigits(Math.abs(amount));
		this.x = x;
		this.y = y;
	}

	public static void loadImages() {
		if (digits == null) {
			digits = TextFont.create(new ResourceLoader("/r12", false).load("popNum.png").getImage(), 1, 10);
		}
	}

	public static void releaseImages() {
		digits = null;
	}

	public void update() {
		frames++;
		// One pixel up per frame, so a popup rises 20 pixels over its life.
		y--;
	}

	public boolean isDone() {
		return frames >= 20;
	}

	public void paint(Graphics g) {
		Camera camera = Sprite.world.getCamera();
		// Anchored bottom-centre at the gain point; loadImages must have run first.
		digits.drawDigits(g, cells, camera.toScreenX(x), camera.toScreenY(y), 0, Graphics.HCENTER | Graphics.BOTTOM);
	}
}
