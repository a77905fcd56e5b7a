package game;

import app.core.ResourceLoader;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one MIDI player at a time. Track 0 is the menu music, 1 to 5 the chapters, 8
 * the stage-clear tune; each is /r3/music&lt;track&gt;.mid.
 */
public class Session {
	/**
	 * One shared player manager, created on first use.
	 */
	private static Session instance;
	private Player player;
	/** Track of the player, -1 for none. */
	private int track = -1;
	/** Volume in percent. */
	private int level = 60;
	private boolean muted;

	public static Session getInstance() {
		if (instance == null) {
			instance = new Session();
		}
		return instance;
	}

	/** Starts a stage load with no player. */
	public void init() {
		release();
	}

	/** Creates the player of the stage's track ahead of its play. */
	public void load(byte chapter, byte stage) {
		open(getTrack(chapter, stage));
	}

	/** Each chapter has one track. */
	public byte getTrack(byte chapter, byte stage) {
		return chapter;
	}

	/** Plays a track from its start, loops times (-1 without end). */
	public void play(int track, int loops) {
		// If opening fails, player stays null; the exception in the try below is caught, so play
		// then only prints a stack trace.
		open(track);
		try {
			// Stopped before rewinding so the track restarts from its start with the new loop
			// count.
			stop();
			player.setMediaTime(0);
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Plays a track unless it is already playing. */
	public void playUnlessPlaying(int track, int loops) {
		// Restarts when the track differs, no player exists, or the player is no longer started,
		// e.g. after its loops ran out.
		if (track != this.track || player == null || player.getState() != Player.STARTED) {
			play(track, loops);
		}
	}

	/** The current track, -1 for none. */
	public int currentTrack() {
		return track;
	}

	/** True while the music is audible (volume above 0 and not muted). */
	public boolean isActive() {
		return level > 0 && !muted;
	}

	public void stop() {
		try {
			if (player != null && player.getState() == Player.STARTED) {
				player.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void release() {
		if (player != null) {
			player.close();
			player = null;
		}
		track = -1;
	}

	public void setLevel(int percent) {
		level = percent;
		applyVolume();
	}

	/** Mode 0 sounds; any other mode mutes. */
	public void setMode(int mode) {
		// Muting keeps the level, so unmuting restores the earlier volume.
		muted = mode != 0;
		applyVolume();
	}

	/** Makes the player of a track ready, replacing the player of another track. */
	private void open(int track) {
		// The same track with a live player is kept as is, with its position.
		if (player != null && track == this.track) {
			return;
		}
		// Resets track to -1 first, so a failed load leaves no track and no player.
		release();
		try {
			Player p = new ResourceLoader("/r3", false).load("music" + track + ".mid").openPlayer();
			p.realize();
			p.prefetch();
			// Player and track are set only after realize and prefetch succeed.
			player = p;
			this.track = track;
			// A new player takes the current level and mute setting.
			applyVolume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyVolume() {
		if (player != null) {
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			// Without a volume control the settings are not applied to this player but are kept
			// for the next one.
			if (volume != null) {
				volume.setLevel(level);
				volume.setMute(muted);
			}
		}
	}
}
