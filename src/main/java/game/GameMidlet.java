package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the GameCanvas and passes the application life cycle on to it.
 */
public class GameMidlet extends MIDlet {
	private static GameMidlet instance;
	private GameCanvas canvas;

	public GameMidlet() {
		instance = this;
	}

	public static GameMidlet getInstance() {
		return instance;
	}

	protected void startApp() {
		// startApp runs again after each pause, so the canvas is made only once.
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
		// Also runs on the first start.
		canvas.appResumed();
	}

	protected void pauseApp() {
		canvas.appPaused();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.appDestroyed();
	}

	/** Ends the application once the player has left the game. */
	public void exit() {
		// notifyDestroyed does not call destroyApp, so the canvas is told first.
		destroyApp(true);
		notifyDestroyed();
	}
}
