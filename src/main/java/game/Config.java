package game;

/**
 * Build options.
 */
public class Config {
	/** Creates a stage's music player while the stage loads, not when it first plays. */
	public static boolean preloadMusic = true;
}
