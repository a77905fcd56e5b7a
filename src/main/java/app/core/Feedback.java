/*
 * Plays a 30 ms tone at MIDI note 72, volume 100, via Manager.playTone; a MediaException is only
 * printed.
 */
package app.core;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Key-confirm feedback: a short click tone.
 */
public class Feedback {

    public void play() {
        try {
            Manager.playTone(72, 30, 100);
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
