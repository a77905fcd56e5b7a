package app.core;

/**
 * SpriteAnimation under the name GameCanvas uses.
 */
public class SpriteData extends SpriteAnimation {

    public SpriteData(DataSource source) {
        // Adds nothing; all parsing is in SpriteAnimation.
        super(source);
    }
}
