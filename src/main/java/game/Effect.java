package game;

import app.core.DataSource;
import app.core.ResourceLoader;
import app.core.SpriteAnimation;
import game.actor.EffectSprite;
import game.actor.PlayerData;
import game.actor.Sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The running effect animations of a stage. Each kind is one animation of the sheet
 * /r4/effect.png + effect.sprite; sound effects are /r4/sound&lt;id&gt;.mid.
 */
public class Effect {
	private static Effect instance;
	private Image image;
	private SpriteAnimation animation;
	private Vector effects = new Vector();
	private Player sound;

	public static Effect getInstance() {
		if (instance == null) {
			instance = new Effect();
		}
		return instance;
	}

	public void load() {
		if (image == null) {
			// Loaded once and reused by later stages until release(true).
			DataSource[] sources = new ResourceLoader("/r4", false).loadAll(new String[]{"effect.png", "effect.sprite"});
			image = sources[0].getImage();
			animation = new SpriteAnimation(sources[1]);
		}
	}

	/** Drops the running effects, and with full the sheet too. */
	public void release(boolean full) {
		effects.removeAllElements();
		if (full) {
			image = null;
			animation = null;
		}
	}

	public void update() {
		Sprite.updateAll(effects);
	}

	/** Paints the effects on a negative layer, behind the actors. */
	public void paintBack(Graphics g) {
		paint(g, true);
	}

	public void paintFront(Graphics g) {
		paint(g, false);
	}

	private void paint(Graphics g, boolean back) {
		for (int i = 0; i < effects.size(); i++) {
			EffectSprite e = (EffectSprite) effects.elementAt(i);
			// Negative layers paint behind and all others in front, so each effect paints in
			// exactly one pass.
			if ((e.getLayer() < 0) == back) {
				e.paint(g);
			}
		}
	}

	/** Starts effect kind at world pixel (x, y); facing 3 (left) mirrors it. */
	public EffectSprite spawn(byte kind, byte facing, int x, int y) {
		EffectSprite e = new EffectSprite();
		// load must have run, or the effect gets no image.
		e.setImage(image, animation);
		// The column holds the kind; removeEffects matches on it.
		e.view.setColumn(kind);
		// Only facing 3 is mirrored; every other facing draws unmirrored.
		e.view.setOrientation(facing == 3 ? 2 : 0);
		e.setCell(x, y);
		effects.addElement(e);
		return e;
	}

	public EffectSprite spawnAt(byte kind, byte facing, int x, int y) {
		return spawn(kind, facing, x, y);
	}

	/** Starts effect kind at the player's position. */
	public EffectSprite spawn(byte kind, byte facing, PlayerData player) {
		return spawn(kind, facing, player.getCellX(), player.getCellY());
	}

	/** Starts effect kind where the pickup with the given id is. */
	public void show(byte kind, short pickupId) {
		Sprite pickup = ItemTable.getInstance().getSkill(pickupId);
		// The pickup must exist; getSkill returns null otherwise.
		spawn(kind, (byte) 0, pickup.getCellX(), pickup.getCellY());
	}

	public void removeEffects(byte kind) {
		// Walks backwards so a removal does not skip the next element.
		for (int i = effects.size() - 1; i >= 0; i--) {
			if (((EffectSprite) effects.elementAt(i)).view.getColumn() == kind) {
				effects.removeElementAt(i);
			}
		}
	}

	/** Plays sound effect id once, unless the sound is off. */
	public void play(byte id) {
		if (!Session.getInstance().isActive()) {
			return;
		}
		try {
			if (sound != null) {
				// Only one sound effect plays at a time; a new one cuts the last.
				sound.close();
			}
			sound = new ResourceLoader("/r4", false).load("sound" + id + ".mid").openPlayer();
			sound.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
