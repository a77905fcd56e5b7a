package game;

import app.core.DataSource;
import app.core.ResourceLoader;
import app.core.SpriteAnimation;
import app.core.TileCell;
import game.actor.MapData;
import game.actor.Skill;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The item definitions and the current map's pickups. All items share the sheet /r10/item.png +
 * item.sprite; an item shows the animation its definition names.
 */
public class ItemTable {
	private static ItemTable instance;
	/**
	 * Empty until readFrom, so getItem, load and reset work before any item block is read.
	 */
	private MapData[] items = new MapData[0];
	private Image image;
	private SpriteAnimation animation;
	/** The pickups (Skill) on the current map. */
	public Vector pickups = new Vector();
	/** The map's own pickups in map order; taken ones leave pickups but stay here for the level save. */
	private Skill[] placed = new Skill[0];

	public static ItemTable getInstance() {
		if (instance == null) {
			instance = new ItemTable();
		}
		return instance;
	}

	/** configure.cfg item block: short count, then count MapData records. */
	public void readFrom(DataInputStream in) throws IOException {
		// The count is signed; a negative one throws.
		items = new MapData[in.readShort()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new MapData();
			items[i].read(in);
		}
	}

	/** Map pickups (.gdf): short count, then count Skill.loadData records. */
	public void read(DataInputStream in) throws IOException {
		// Reading a new map drops the old pickups, drops spawned since included.
		pickups.removeAllElements();
		placed = new Skill[in.readShort()];
		for (int i = 0; i < placed.length; i++) {
			Skill pickup = new Skill();
			pickup.loadData(in);
			pickups.addElement(pickup);
			// The same object goes in both lists. Taking a pickup removes it from pickups only, so
			// placed still saves its state.
			placed[i] = pickup;
		}
	}

	/** Level save: each pickup's Skill state, in map order. */
	public void readState(DataInputStream in) throws IOException {
		// Reads one record per placed pickup in map order, so it must follow read of the same map
		// or the stream misaligns.
		for (int i = 0; i < placed.length; i++) {
			placed[i].loadState(in);
		}
	}

	public void writeState(DataOutputStream out) throws IOException {
		for (int i = 0; i < placed.length; i++) {
			placed[i].saveState(out);
		}
	}

	/** Loads the item sheet and gives every item its icon. */
	public void load() {
		// The sheet loads once, but icons are rebuilt on every call. Only items already read get
		// one.
		if (image == null) {
			DataSource[] sources = new ResourceLoader("/r10", false).loadAll(new String[]{"item.png", "item.sprite"});
			image = sources[0].getImage();
			animation = new SpriteAnimation(sources[1]);
		}
		for (int i = 0; i < items.length; i++) {
			items[i].icon = new TileCell(image, animation);
			items[i].icon.setColumn(items[i].animation);
		}
	}

	/** Puts the map's pickups in place with their graphics. */
	public void init() {
		for (int i = 0; i < pickups.size(); i++) {
			Skill pickup = (Skill) pickups.elementAt(i);
			// load must have run, or the pickups get no image.
			pickup.setImage(image, animation);
			pickup.init();
		}
	}

	/** Restarts the item icons' animations. */
	public void reset() {
		for (int i = 0; i < items.length; i++) {
			if (items[i].icon != null) {
				items[i].icon.setRow(0);
			}
		}
	}

	/** Drops the pickups, and with full the sheet and icons too. */
	public void release(boolean full) {
		pickups.removeAllElements();
		// release(false) keeps the sheet and icons for the next map.
		if (full) {
			image = null;
			animation = null;
			for (int i = 0; i < items.length; i++) {
				items[i].icon = null;
			}
		}
	}

	/** The definition of an item id, or null. */
	public MapData getItem(int id) {
		for (int i = 0; i < items.length; i++) {
			// With duplicate ids the first match wins.
			if (items[i].id == id) {
				return items[i];
			}
		}
		return null;
	}

	/** The pickup with the given id (its first data field), or null. */
	public Skill getSkill(int id) {
		for (int i = 0; i < pickups.size(); i++) {
			Skill pickup = (Skill) pickups.elementAt(i);
			// Matches pickup.getHeight() against id; spawned drops are searched too.
			if (pickup.getHeight() == id) {
				return pickup;
			}
		}
		return null;
	}

	/** A free-standing pickup of an item, for applying the item outside the map (a purchase). */
	public Skill getEntry(int id) {
		// Not added to pickups and has no image.
		return new Skill(id);
	}

	/** Drops an item at world pixel (x, y). */
	public Skill spawn(int id, int x, int y, byte facing) {
		Skill pickup = new Skill(id);
		pickup.setImage(image, animation);
		pickup.initAt(x, y, facing);
		// Added to pickups but not to placed, so drops are not in the level save and go with the
		// next read or release.
		pickups.addElement(pickup);
		return pickup;
	}
}
