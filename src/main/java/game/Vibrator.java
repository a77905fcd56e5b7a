/*
 * Vibrates the phone through the MIDlet's Display using one shared instance; stop asks for zero
 * milliseconds, which ends the vibration.
 */
package game;

import javax.microedition.lcdui.Display;

/**
 * The phone's vibrator.
 */
public class Vibrator {
	private static Vibrator instance;

	public static Vibrator getInstance() {
		if (instance == null) {
			instance = new Vibrator();
		}
		return instance;
	}

	public void vibrate(int ms) {
		Display.getDisplay(GameMidlet.getInstance()).vibrate(ms);
	}

	public void stop() {
		vibrate(0);
	}
}
