package app.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The bytes of one loaded resource; empty when the file was missing.
 */
public class DataSource {

    private byte[] bytes;

    public DataSource(byte[] bytes) {
        // The array is kept as given, and getBytes returns that same array.
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Decodes the bytes as an image; empty bytes throw IllegalArgumentException.
     */
    public Image getImage() {
        return Image.createImage(bytes, 0, bytes.length);
    }

    public Image toImage() {
        return getImage();
    }

    public TileSprite toTileSprite() {
        return TileSprite.fromImage(getImage());
    }

    /**
     * A player for the bytes as a MIDI file.
     */
    public Player openPlayer() throws IOException, MediaException {
        // The content type is fixed, so the bytes must hold MIDI data.
        return Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi");
    }
}
