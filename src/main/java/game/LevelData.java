/*
 * Holds the current map's state in one shared instance: definition tables, an optional script,
 * sprite graphics stored by sprite id, and object lists typed by role. resetAll clears the state,
 * then the read methods and load fill it from a DataInputStream, where each object list is a short
 * count followed by entries built from a type code. loadResources then loads the image and
 * animation files named in the sprite table, plus shared helpers that the loaded lists need, and
 * initObjects attaches those graphics to every object. Each frame, update steps the lists, and
 * draw then drawOverlay paint them in fixed orders. readActorStates and writeActorStates save and
 * restore three of the lists.
 */
package game;

import app.core.ArrayUtil;
import app.core.DataSource;
import app.core.GameFlags;
import app.core.Rect;
import app.core.ResourceLoader;
import app.core.SpriteAnimation;
import app.core.TileSprite;
import app.draw.SpeedTable;
import game.actor.Sprite;
import game.level.HintPanel;
import game.level.ActorWalk;
import game.level.Banner;
import game.level.ProgressBar;
import game.level.CannonArrow;
import game.level.Conveyor;
import game.level.Conveyor2;
import game.level.TrapDoor;
import game.level.Door;
import game.level.DrawableScene;
import game.level.EmptyStage;
import game.level.TimedSpawn;
import game.level.EventSequence;
import game.level.RotatingBatch;
import game.level.Dialog;
import game.level.Gate;
import game.level.Spawner;
import game.level.GateTrigger;
import game.level.ItemDef;
import game.level.EdgeSwitch;
import game.level.Lift;
import game.level.FlagStep;
import game.level.ListBox;
import game.level.Marker;
import game.level.MultiPath;
import game.level.Nudger;
import game.level.FlaggedStep;
import game.level.DoorSwitch;
import game.level.ScriptedStep;
import game.level.Portal;
import game.level.ConditionalStep;
import game.level.QuadTrap;
import game.level.RecordData;
import game.level.Relay;
import game.level.Screen;
import game.level.Sequencer;
import game.level.SettingsApplier;
import game.level.ActionTrigger;
import game.level.PortalLink;
import game.level.ImageTileLayer;
import game.level.TileFiller;
import game.level.Timer;
import game.level.ToggleTrigger;
import game.level.GateTrigger2;
import game.level.Trap;
import game.level.SimpleStep;
import game.level.ImageStep;
import game.level.ItemSelector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Hub luu tinh trang map hien tai: tile, sprite, actor lists, stage defs.
public class LevelData
{
	/**
	 * Single shared instance, created on the first getInstance call, so every caller works on the
	 * same lists.
	 */
	private static LevelData instance;

	/**
	 * Graphics stores of 100 slots each, indexed by sprite id minus one as loadSprites fills them:
	 * images holds the full-image form, sprites the tile-sheet form, and spriteInfos the animation
	 * data used with either form.
	 */
	public Image[] images = new Image[100];
	public TileSprite[] sprites = new TileSprite[100];
	public SpriteAnimation[] spriteInfos = new SpriteAnimation[100];
	/**
	 * Parallel arrays set by readSpriteTable: spriteIds[i] names a file pair to load, and
	 * spriteFlags[i] picks the Image path when true or the TileSprite path when false, which is
	 * used only under fullGraphics.
	 */
	private short[] spriteIds;
	private boolean[] spriteFlags;
	/**
	 * Definition tables searched by findItemDef, findNpcDef and findStage; reset empties them, but
	 * load does not.
	 */
	public Vector itemDefs = new Vector();
	public Vector mapDefs = new Vector();
	public Vector stageDefs = new Vector();
	public Sequencer scriptRunner;
	/**
	 * True only after readScript found a script; update steps scriptRunner only while this is set,
	 * so the two change together.
	 */
	public boolean hasScript;
	/**
	 * Object lists filled by load in one fixed stream order, given graphics by initObjects, and
	 * walked by update, draw and drawOverlay in their own orders; elements are Trap or its
	 * subclasses.
	 */
	public Vector heroes = new Vector();
	public Vector enemies = new Vector();
	public Vector towers = new Vector();
	public Vector bullets = new Vector();
	public Vector effects = new Vector();
	public Vector traps = new Vector();
	public Vector obstacles = new Vector();
	public Vector bosses = new Vector();
	public Vector items = new Vector();
	public Vector walls = new Vector();
	public Vector projectiles = new Vector();
	public Vector pickups = new Vector();
	public Vector doors = new Vector();
	public Vector switches = new Vector();
	public Vector skills = new Vector();
	public Vector spawners = new Vector();
	public Vector portals = new Vector();
	public Vector triggers = new Vector();
	public Vector dialogs = new Vector();
	public Vector cutscenes = new Vector();
	public Vector hitboxes = new Vector();
	public Vector signs = new Vector();
	public Vector chests = new Vector();
	public Vector platforms = new Vector();
	public Vector ladders = new Vector();
	public Vector waters = new Vector();
	public Vector ropes = new Vector();
	public Vector spikes = new Vector();
	public Vector fences = new Vector();
	public Vector monsters = new Vector();
	public Vector lights = new Vector();
	public Vector carts = new Vector();
	public Vector guards = new Vector();
	public Vector shops = new Vector();
	public Vector blocks = new Vector();
	public Vector lanterns = new Vector();
	public Vector gates = new Vector();
	public Vector texts = new Vector();
	public Vector particles = new Vector();
	public Vector tiles = new Vector();
	public Vector cannons = new Vector();

	private LevelData()
	{
	}

	/**
	 * Creates the instance on the first call; the private constructor leaves all setup to the
	 * field initializers.
	 */
	public static LevelData getInstance()
	{
		if (instance == null)
		{
			instance = new LevelData();
		}

		return instance;
	}

	/**
	 * Stream layout is a short count followed by that many self-reading records; a count of zero
	 * or less adds nothing, and records are appended, so resetAll should run first or the previous
	 * map's entries remain.
	 */
	public void readItemDefs(DataInputStream dis) throws IOException
	{
		// Doc danh sach record tu stream
		short count = dis.readShort();

		for (int i = 0; i < count; i++)
		{
			ItemDef record = new ItemDef();
			record.read(dis);
			itemDefs.addElement(record);
		}
	}

	/**
	 * Uses the same count-then-records layout as readItemDefs; the records go into mapDefs, which
	 * findNpcDef searches by each record's x field.
	 */
	public void readNpcDefs(DataInputStream dis) throws IOException
	{
		short count = dis.readShort();

		for (int i = 0; i < count; i++)
		{
			RecordData record = new RecordData();
			record.readFrom(dis);
			mapDefs.addElement(record);
		}
	}

	/**
	 * Uses the same layout; each EventSequence loads itself and is later found by findStage
	 * through its group id.
	 */
	public void readStageDefs(DataInputStream dis) throws IOException
	{
		short count = dis.readShort();

		for (int i = 0; i < count; i++)
		{
			EventSequence record = new EventSequence();
			record.load(dis);
			stageDefs.addElement(record);
		}
	}

	public void readScript(DataInputStream dis) throws IOException
	{
		// Doc (script) neu co
		hasScript = dis.readBoolean();

		if (hasScript)
		{
			// reset runs immediately after load, before update makes any step call on the
			// sequencer.
			scriptRunner = new Sequencer();
			scriptRunner.load(dis);
			scriptRunner.reset();
		}
	}

	/**
	 * Layout is a short count, that many short ids, one more short, then one boolean per id using
	 * the first count; for example, count 2 with ids 5 and 12 gives spriteIds {5, 12} and two
	 * flags.
	 */
	public void readSpriteTable(DataInputStream dis) throws IOException
	{
		// Doc danh sach id sprite
		short spriteCount = dis.readShort();
		spriteIds = new short[spriteCount];

		for (int i = 0; i < spriteCount; i++)
		{
			spriteIds[i] = dis.readShort();
		}

		// So luong thu hai bi bo qua, dung lai so luong dau
		dis.readShort();
		spriteFlags = new boolean[spriteCount];

		for (int i = 0; i < spriteCount; i++)
		{
			spriteFlags[i] = dis.readBoolean();
		}
	}

	/**
	 * Each entry is a short type code followed by the object's own state, which is read whether or
	 * not the object is kept, so the stream stays aligned for the next entry and the next list.
	 */
	private void readObjects(DataInputStream dis, Vector objects) throws IOException
	{
		short count = dis.readShort();

		for (int i = 0; i < count; i++)
		{
			// Doc loai object roi tao va load data
			short type = dis.readShort();
			// Codes with no case in createObject still produce a plain Trap, which consumes its
			// state through readState.
			Trap object = createObject(type);
			object.readState(dis);

			// Objects whose boosted flag is unset are read and then dropped unless fullGraphics is
			// on.
			if (object.boosted || GameFlags.fullGraphics)
			{
				// Chi them neu hop le
				objects.addElement(object);
			}
		}
	}

	/**
	 * With unloadResource false, the graphics stores and the sprite table are kept; the definition
	 * tables, the script and the object Vectors listed below are emptied in either case.
	 */
	private void reset(boolean unloadResource)
	{
		// Giai phong data hien tai
		if (unloadResource)
		{
			ArrayUtil.fill(images, null);
			ArrayUtil.fill(sprites, null);
			ArrayUtil.fill(spriteInfos, null);
			spriteIds = null;
			spriteFlags = null;
		}

		itemDefs.removeAllElements();
		mapDefs.removeAllElements();
		stageDefs.removeAllElements();
		scriptRunner = null;
		hasScript = false;
		heroes.removeAllElements();
		enemies.removeAllElements();
		towers.removeAllElements();
		bullets.removeAllElements();
		traps.removeAllElements();
		obstacles.removeAllElements();
		bosses.removeAllElements();
		items.removeAllElements();
		walls.removeAllElements();
		projectiles.removeAllElements();
		pickups.removeAllElements();
		doors.removeAllElements();
		switches.removeAllElements();
		skills.removeAllElements();
		spawners.removeAllElements();
		portals.removeAllElements();
		triggers.removeAllElements();
		dialogs.removeAllElements();
		cutscenes.removeAllElements();
		hitboxes.removeAllElements();
		signs.removeAllElements();
		chests.removeAllElements();
		platforms.removeAllElements();
		ladders.removeAllElements();
		waters.removeAllElements();
		ropes.removeAllElements();
		spikes.removeAllElements();
		fences.removeAllElements();
		monsters.removeAllElements();
		lights.removeAllElements();
		carts.removeAllElements();
		guards.removeAllElements();
		shops.removeAllElements();
		blocks.removeAllElements();
		lanterns.removeAllElements();
		gates.removeAllElements();
		texts.removeAllElements();
		particles.removeAllElements();
		tiles.removeAllElements();
		cannons.removeAllElements();
	}

	/**
	 * Undoes what refreshState loads: the HintPanel and CannonArrow resources are released only
	 * when resources are being unloaded, because resetAll passes the same flag to both steps.
	 */
	private void releaseResources(boolean resetActors)
	{
		// Reset cac manager phu de dung lai
		if (resetActors)
		{
			HintPanel.release();
			CannonArrow.unloadSprites();
		}
	}

	// Tao object moi dua vao ma loai
	private static Trap createObject(short type)
	{
		Trap object = null;

		// Maps each stream type code to a Trap subclass; any code without a case, such as 7, 10 or
		// 49, falls to the default and gets a plain Trap.
		switch (type)
		{
			case 4:
				object = new Nudger();
				break;

			case 1:
				object = new Marker();
				break;

			case 39:
				object = new Door();
				break;

			case 28:
				object = new MultiPath();
				break;

			case 22:
				object = new ActorWalk();
				break;

			case 13:
				object = new Relay();
				break;

			case 21:
				object = new ActionTrigger();
				break;

			case 33:
				object = new Portal();
				break;

			case 18:
				object = new EmptyStage();
				break;

			case 16:
				object = new GateTrigger();
				break;

			case 2:
				object = new Lift();
				break;

			case 29:
				object = new ToggleTrigger();
				break;

			case 45:
				object = new ImageTileLayer();
				break;

			case 35:
				object = new Conveyor();
				break;

			case 47:
				object = new Conveyor2();
				break;

			case 31:
				object = new ScriptedStep();
				break;

			case 27:
				object = new TrapDoor();
				break;

			case 43:
				object = new EdgeSwitch();
				break;

			case 34:
				object = new TileFiller();
				break;

			case 36:
				object = new FlagStep();
				break;

			case 14:
				object = new Banner();
				break;

			case 8:
				object = new Screen();
				break;

			case 24:
				object = new SimpleStep();
				break;

			case 41:
				object = new DrawableScene();
				break;

			case 37:
				object = new PortalLink();
				break;

			case 40:
				object = new FlaggedStep();
				break;

			case 20:
				object = new ConditionalStep();
				break;

			case 38:
				object = new RotatingBatch();
				break;

			case 9:
				object = new Timer();
				break;

			case 6:
				object = new GateTrigger2();
				break;

			case 5:
				object = new TimedSpawn();
				break;

			case 12:
				object = new Dialog();
				break;

			case 46:
				object = new DoorSwitch();
				break;

			case 3:
				object = new Spawner();
				break;

			case 32:
				object = new ItemSelector();
				break;

			case 42:
				object = new QuadTrap();
				break;

			case 19:
				object = new ListBox();
				break;

			case 23:
				object = new SettingsApplier();
				break;

			case 17:
				object = new ImageStep();
				break;

			case 48:
				object = new ProgressBar();
				break;

			case 44:
				object = new Gate();
				break;

			default:
				object = new Trap();
		}

		return object;
	}

	/**
	 * Builds two file names per table entry, loads them in one batch and stores the results by
	 * sprite id; ids {5, 12} give the batch t5.png, t5.sprite, t12.png, t12.sprite, with results
	 * going to slots 4 and 11.
	 */
	private void loadSprites()
	{
		// Load sprites grouped by type
		final String PATH_PREFIX = "/r9";
		final String IMAGE_PREFIX = "t";
		final String SPRITE_PREFIX = ".sprite";
		final String PNG_EXTENSION = ".png";
		short[] ids = spriteIds;
		Image[] imgs = images;
		// This local aliases the sprites array of TileSprite, not the tiles object list.
		TileSprite[] tiles = sprites;
		SpriteAnimation[] sprs = spriteInfos;
		int len = ids.length;

		// An empty table loads nothing; spriteIds must already be set by readSpriteTable, or
		// ids.length throws NullPointerException.
		if (len > 0)
		{
			ResourceLoader rl = new ResourceLoader(PATH_PREFIX, false);
			String[] imageFiles = new String[len];
			String[] spriteFiles = new String[len];

			// First collect all file names
			for (int i = 0; i < len; i++)
			{
				imageFiles[i] = IMAGE_PREFIX + ids[i] + PNG_EXTENSION;
				spriteFiles[i] = IMAGE_PREFIX + ids[i] + SPRITE_PREFIX;
			}

			// Combine arrays for batch load
			String[] allFiles = new String[len * 2];
			for (int i = 0; i < len; i++)
			{
				allFiles[i * 2] = imageFiles[i];
			}
			for (int i = 0; i < len; i++)
			{
				allFiles[i * 2 + 1] = spriteFiles[i];
			}

			// Load all at once
			DataSource[] sources = rl.loadAll(allFiles);

			// Process results in order
			for (int i = 0; i < len; i++)
			{
				// Table ids are 1-based; an id of 0 or above 100 falls outside the 100-slot stores
				// and throws ArrayIndexOutOfBoundsException.
				int id = ids[i] - 1;

				if (spriteFlags[i])
				{
					imgs[id] = sources[i * 2].toImage();
					sprs[id] = new SpriteAnimation(sources[i * 2 + 1]);
				}
				else if (GameFlags.fullGraphics)
				{
					// Tile-sheet entries load only when fullGraphics is on; otherwise both the
					// tile and animation slots for that id stay null.
					tiles[id] = sources[i * 2].toTileSprite();
					sprs[id] = new SpriteAnimation(sources[i * 2 + 1]);
				}
			}
		}
	}

	/**
	 * Loads shared helpers only when the loaded map needs them, so it must run after load:
	 * CannonArrow sprites when waters is non-empty, and HintPanel when monsters or blocks is
	 * non-empty.
	 */
	private void refreshState()
	{
		// Refresh trang thai cho manager tuy map
		if (waters.size() > 0)
		{
			CannonArrow.loadSprites();
		}
		if (monsters.size() > 0 || blocks.size() > 0)
		{
			HintPanel.load();
		}
	}

	/**
	 * Reads one readObjects block per list in this fixed order, which has to match the order of
	 * the blocks in the stream; lists are appended to, so a reset should come first.
	 */
	public void load(DataInputStream dis) throws IOException
	{
		// Doc tat ca object theo thu tu co dinh
		readObjects(dis, heroes);
		readObjects(dis, enemies);
		readObjects(dis, towers);
		readObjects(dis, bullets);
		readObjects(dis, traps);
		readObjects(dis, obstacles);
		readObjects(dis, bosses);
		readObjects(dis, items);
		readObjects(dis, walls);
		readObjects(dis, projectiles);
		readObjects(dis, pickups);
		readObjects(dis, doors);
		readObjects(dis, switches);
		readObjects(dis, skills);
		readObjects(dis, spawners);
		readObjects(dis, portals);
		readObjects(dis, triggers);
		readObjects(dis, dialogs);
		readObjects(dis, cutscenes);
		readObjects(dis, hitboxes);
		readObjects(dis, signs);
		readObjects(dis, chests);
		readObjects(dis, platforms);
		readObjects(dis, ladders);
		readObjects(dis, waters);
		readObjects(dis, ropes);
		readObjects(dis, spikes);
		readObjects(dis, fences);
		readObjects(dis, monsters);
		readObjects(dis, lights);
		readObjects(dis, carts);
		readObjects(dis, guards);
		readObjects(dis, shops);
		readObjects(dis, blocks);
		readObjects(dis, lanterns);
		readObjects(dis, gates);
		readObjects(dis, texts);
		readObjects(dis, particles);
		readObjects(dis, tiles);
		readObjects(dis, cannons);
	}

	/**
	 * Every object gets its graphics and onLoaded call, so this must run after loadResources.
	 */
	public void initObjects()
	{
		updateObjects(heroes);
		updateObjects(enemies);
		updateObjects(towers);
		updateObjects(bullets);
		updateObjects(traps);
		updateObjects(obstacles);
		updateObjects(bosses);
		updateObjects(items);
		updateObjects(walls);
		updateObjects(projectiles);
		updateObjects(pickups);
		updateObjects(doors);
		updateObjects(switches);
		updateObjects(skills);
		updateObjects(spawners);
		updateObjects(portals);
		updateObjects(triggers);
		updateObjects(dialogs);
		updateObjects(cutscenes);
		updateObjects(hitboxes);
		updateObjects(signs);
		updateObjects(chests);
		updateObjects(platforms);
		updateObjects(ladders);
		updateObjects(waters);
		updateObjects(ropes);
		updateObjects(spikes);
		updateObjects(fences);
		updateObjects(monsters);
		updateObjects(lights);
		updateObjects(carts);
		updateObjects(guards);
		updateObjects(shops);
		updateObjects(blocks);
		updateObjects(lanterns);
		updateObjects(gates);
		updateObjects(texts);
		updateObjects(particles);
		updateObjects(tiles);
		updateObjects(cannons);

		// The extra QuadTrap hitboxes are appended after the hitboxes list has already gone
		// through updateObjects, so they skip setImage, setSheet and initShape; addHitbox also
		// reads each wall's view, which updateObjects set just above.
		if (GameFlags.lightEffects)
		{
			createHitboxes(walls);
		}
	}

	/**
	 * Scans only walls, and each match gets one hitbox from addHitbox.
	 */
	private void createHitboxes(Vector walls)
	{
		// Tao hitbox cho marker phu hop
		int index = 0;
		int size = walls.size();

		while (index < size)
		{
			Trap object = (Trap)walls.elementAt(index);

			if (isHeroMarker(object))
			{
				addHitbox(object);
			}

			index++;
		}
	}

	/**
	 * frameIndex is the object's width value minus one, so width 0 means no graphics and width 5
	 * uses slot 4; boosted objects take the Image form, and all others take the TileSprite form.
	 */
	private void updateObjects(Vector objects)
	{
		// Gan animation/sprite cho tung object
		int index = 0;
		int size = objects.size();

		while (index < size)
		{
			Trap object = (Trap)objects.elementAt(index);
			int frameIndex = object.getWidth() - 1;

			if (frameIndex >= 0)
			{
				if (object.boosted)
				{
					object.setImage(images[frameIndex], spriteInfos[frameIndex]);
				}
				else
				{
					object.setSheet(sprites[frameIndex], spriteInfos[frameIndex]);
					// Only tile-sprite objects get their alpha set from the speed2 percentage.
					object.view.sprite.setAlpha(SpeedTable.valueFor(object.speed2));
				}
			}

			// Runs for every object, including those without graphics, after any image or sheet
			// has been attached.
			object.initShape();
			index++;
		}
	}

	/**
	 * Every entry in texts is cast to ImageTileLayer, so the list may hold only that type; an
	 * entry is painted when it is fixed-position or visible.
	 */
	public void drawTexts(Graphics g)
	{
		// Ve text cho tung object
		int index = 0;
		int size = texts.size();

		while (index < size)
		{
			ImageTileLayer text = (ImageTileLayer)getObject(texts, index);

			if (text.isFixedPosition() || (text.isVisible()))
			{
				text.paint(g);
			}

			index++;
		}
	}

	/**
	 * Paints the lists back to front in this order, so later calls appear on top; drawOverlay,
	 * painted afterwards, covers all of them.
	 */
	public void draw(Graphics g)
	{
		// Thu tu ve nen/background truoc khi ve actor khac
		drawTexts(g);
		Sprite.paintVisible(g, dialogs);
		Sprite.paintVisible(g, carts);
		Sprite.paintVisible(g, fences);
		drawSpecials(g, walls);
		Sprite.paintVisible(g, blocks);
		Sprite.paintVisible(g, pickups);
		Sprite.paintVisible(g, switches);
		Sprite.paintEach(g, signs);
		Sprite.paintVisible(g, chests);
		Sprite.paintVisible(g, heroes);
		Sprite.paintEach(g, towers);
		Sprite.paintVisible(g, particles);
		Sprite.paintVisible(g, cannons);
		Sprite.paintVisible(g, bullets);
		Sprite.paintVisible(g, monsters);
		Sprite.paintVisible(g, lights);
		Sprite.paintVisible(g, obstacles);
		Sprite.paintVisible(g, platforms);
		Sprite.paintVisible(g, ladders);
		Sprite.paintVisible(g, waters);
		Sprite.paintVisible(g, tiles);
		Sprite.paintVisible(g, ropes);
		Sprite.paintVisible(g, spikes);
		Sprite.paintEach(g, guards);
		Sprite.paintVisible(g, bosses);
		int index = 0;

		// Unfinished items are painted here, finished ones in drawOverlay.
		while (index < items.size())
		{
			// Every element of items is cast to GateTrigger, so the list may hold only that type.
			GateTrigger item = (GateTrigger)items.elementAt(index);
			if (!item.isFinished() && item.isInView())
			{
				item.paint(g);
			}

			index++;
		}

		Sprite.paintVisible(g, enemies);
		Sprite.paintVisible(g, triggers);
		Sprite.paintVisible(g, portals);
	}

	/**
	 * Top layer, painted after draw; items here are only the finished ones in view, so they appear
	 * above gates, hitboxes, shops, doors and projectiles and below lanterns and cutscenes.
	 */
	public void drawOverlay(Graphics g)
	{
		// Lop ve tren cung
		Sprite.paintVisible(g, gates);
		Sprite.paintVisible(g, hitboxes);
		Sprite.paintVisible(g, shops);
		Sprite.paintVisible(g, doors);
		Sprite.paintVisible(g, projectiles);
		int index = 0;

		while (index < items.size())
		{
			GateTrigger item = (GateTrigger)items.elementAt(index);
			if (item.isFinished() && item.isInView())
			{
				item.paint(g);
			}

			index++;
		}

		Sprite.paintVisible(g, lanterns);
		Sprite.paintVisible(g, cutscenes);
	}

	/**
	 * Walls are cast to ImageStep. Each visible wall may get a tint chosen from its width value
	 * (kind) and anchor value (sub) before its normal paint: kind 37 tints sub up to 26 except 21
	 * to 23, kind 56 tints sub up to 17, and any other kind is painted untinted.
	 */
	private void drawSpecials(Graphics g, Vector walls)
	{
		// Ve marker, to mau nen theo loai sprite va frame
		int index = 0;
		int size = walls.size();

		while (index < size)
		{
			ImageStep marker = (ImageStep)walls.elementAt(index);

			if (marker.isVisible())
			{
				short kind = marker.getWidth();
				short sub = marker.getAnchor();
				int color = 0;
				int normalColor = 0xc5b593;
				int alertColor = 0xba936d;
				int playerColor = 0x825241;
				boolean shouldDraw = false;

				// Example: for kind 37, sub 7 gets normalColor, sub 10 gets alertColor, and sub 22
				// or 30 gets no tint.
				if (kind == 37)
				{
					if (sub <= 26 && (sub < 21 || sub > 23))
					{
						if (sub >= 1 && sub <= 2 || sub >= 5 && sub <= 9 || sub == 12 || sub == 14 || sub >= 18 && sub <= 20
								|| sub == 25)
						{
							color = normalColor;
						}
						else
						{
							color = alertColor;
						}

						shouldDraw = true;
					}
				}
				else if (kind == 56 && sub <= 17)
				{
					// Example: for kind 56, sub 8 gets normalColor, sub 5 or 12 gets playerColor,
					// and sub 3 or 0 gets alertColor.
					if (sub >= 1 && sub <= 2 || sub >= 6 && sub <= 9 || sub == 14)
					{
						color = normalColor;
					}
					else if (sub != 5 && sub != 12)
					{
						color = alertColor;
					}
					else
					{
						color = playerColor;
					}

					shouldDraw = true;
				}

				if (shouldDraw)
				{
					marker.paintTinted(g, color);
				}

				// The plain paint runs for every visible marker after any tint, so it is drawn
				// over the tint.
				marker.paint(g);
			}

			index++;
		}
	}

	/**
	 * Matches kind 17 with width value 16 and a positive anchor value; the same object with anchor
	 * 0 does not match.
	 */
	private boolean isHeroMarker(Trap object)
	{
		// Marker loai 17 voi sprite 16 va frame > 0 can them hitbox
		return object.getKind() == 17 && object.getWidth() == 0x10 && object.getAnchor() > 0;
	}

	/**
	 * Worked case: getX 100 and a first view rect with y 40 and height 16 give centerX 108 and
	 * bottomY 56, which buildHitbox takes as the top edge.
	 */
	private void addHitbox(Trap object)
	{
		// Tao hitbox mo rong dua tren vi tri marker
		Rect bounds = object.view.getRect(0);
		int centerX = object.getX() + 8;
		int bottomY = bounds.y + bounds.height;
		QuadTrap hitbox = buildHitbox(centerX, bottomY, 16, 80, 80);
		hitboxes.addElement(hitbox);
	}

	/**
	 * The top edge spans width around cx, and the bottom edge, depth lower, spans height around
	 * cx: buildHitbox(108, 56, 16, 80, 80) gives top points (100, 56) and (116, 56) and bottom
	 * points (68, 136) and (148, 136), a shape that widens downward.
	 */
	private QuadTrap buildHitbox(int cx, int top, int width, int height, int depth)
	{
		// Tao danh sach diem cho quad hitbox
		int halfW = width / 2;
		int halfH = height / 2;
		int x0 = cx - halfW;
		int x1 = cx + halfW;
		int x2 = cx - halfH;
		int x3 = cx + halfH;
		int y0 = top;
		int y1 = top;
		int y2 = y0 + depth;
		int y3 = y2;
		 QuadTrap quad = new QuadTrap();
		 quad.setPoints(x0, y0, x1, y1, x2, y2, x3, y3);
		 quad.setAngle(0xfff7b0, 40);
		return quad;
	}

	/**
	 * Searches from the end, so when several records share an x value the last one read wins;
	 * returns null when none matches.
	 */
	public RecordData findNpcDef(int npcId)
	{
		// Tim record NPC theo id
		for (int i = mapDefs.size() - 1; i >= 0; i--)
		{
			RecordData record = (RecordData)mapDefs.elementAt(i);

			if (record.x == npcId)
			{
				return record;
			}
		}

		return null;
	}

	/**
	 * Uses the same backward search by getId, so later duplicates shadow earlier ones; returns
	 * null when nothing matches.
	 */
	public ItemDef findItemDef(int itemId)
	{
		// Tim record item theo id
		for (int i = itemDefs.size() - 1; i >= 0; i--)
		{
			ItemDef record = (ItemDef)itemDefs.elementAt(i);

			if (record.getId() == itemId)
			{
				return record;
			}
		}

		return null;
	}

	/**
	 * Routes a kind code to the list holding that kind, then finds the entry with that kind and
	 * id; for example, findObject(4, 3) scans enemies for kind 4 and id 3. Kind 27 falls back from
	 * dialogs to cutscenes, and kinds with no route return null without any scan.
	 */
	public Trap findObject(int type, int index)
	{
		// Tim object theo loai
		switch (type)
		{
			case 1:
			case 2:
			case 3:
				return findInList(heroes, type, index);

			case 4:
			case 5:
			case 18:
				return findInList(enemies, type, index);

			case 6:
			case 8:
				return findInList(towers, type, index);

			case 9:
				return findInList(bullets, type, index);

			case 12:
				return findInList(traps, type, index);

			case 13:
				return findInList(obstacles, type, index);

			case 14:
				return findInList(bosses, type, index);

			case 16:
				return findInList(items, type, index);

			case 21:
				return findInList(skills, type, index);

			case 22:
				return findInList(spawners, type, index);

			case 23:
				return findInList(portals, type, index);

			case 24:
				return findInList(triggers, type, index);

			case 27:
				Trap object = findInList(dialogs, type, index);

				if (object == null)
				{
					object = findInList(cutscenes, type, index);
				}

				return object;

			case 28:
				return findInList(signs, type, index);

			case 29:
				return findInList(chests, type, index);

			case 31:
				return findInList(platforms, type, index);

			case 32:
				return findInList(waters, type, index);

			case 33:
				return findInList(ladders, type, index);

			case 34:
				return findInList(carts, type, index);

			case 35:
				return findInList(ropes, type, index);

			case 36:
				return findInList(lights, type, index);

			case 37:
				return findInList(spikes, type, index);

			case 38:
				return findInList(fences, type, index);

			case 39:
				return findInList(monsters, type, index);

			case 41:
				return findInList(blocks, type, index);

			case 42:
				return findInList(hitboxes, type, index);

			case 43:
				return findInList(lanterns, type, index);

			case 44:
				return findInList(gates, type, index);

			case 45:
				return findInList(texts, type, index);

			case 46:
				return findInList(particles, type, index);

			case 47:
				return findInList(tiles, type, index);

			case 48:
				return findInList(cannons, type, index);

			case 7:
			case 10:
			case 11:
			case 15:
			case 17:
			case 19:
			case 20:
			case 25:
			case 26:
			case 30:
			default:
				return null;
		}
	}

	/**
	 * Forward linear scan that returns the first object matching both kind and id, or null.
	 */
	private Trap findInList(Vector objects, int type, int index)
	{
		// Tim object phu hop trong danh sach
		int i = 0;
		int count = objects.size();

		while (i < count)
		{
			Trap object = (Trap)objects.elementAt(i);

			if (object.getKind() == type && object.getId() == index)
			{
				return object;
			}

			i++;
		}

		return null;
	}

	/**
	 * Forward scan by action type in which the first match wins; every element of skills is cast
	 * to ActionTrigger.
	 */
	public ActionTrigger findSkill(byte id)
	{
		// Tim ky nang theo id
		int i = 0;
		int size = skills.size();

		while (i < size)
		{
			ActionTrigger skill = (ActionTrigger)skills.elementAt(i);

			if (skill.getActionType() == id)
			{
				return skill;
			}

			i++;
		}

		return null;
	}

	/**
	 * Forward scan in which the first stage with the group id wins, unlike the backward definition
	 * lookups.
	 */
	public EventSequence findStage(int groupId)
	{
		// Tim mang map group id
		int index = 0;
		int size = stageDefs.size();

		while (index < size)
		{
			EventSequence record = (EventSequence)stageDefs.elementAt(index);

			if (record.getGroupId() == groupId)
			{
				return record;
			}

			index++;
		}

		return null;
	}

	public void update()
	{
		// Cap nhat object; khi tam dung chi cap nhat nhom dau
		Sprite.updateAll(walls);
		Sprite.updateAll(projectiles);
		Sprite.updateAll(pickups);
		Sprite.updateAll(doors);
		Sprite.updateAll(dialogs);
		Sprite.updateAll(cutscenes);
		Sprite.updateAll(heroes);
		Sprite.updateAll(enemies);
		Sprite.updateAll(towers);
		Sprite.updateAll(gates);
		Sprite.updateAll(particles);
		Sprite.updateAll(cannons);
		Sprite.updateAll(bullets);
		Sprite.updateAll(traps);
		Sprite.updateAll(obstacles);
		Sprite.updateAll(bosses);
		Sprite.updateAll(blocks);
		Sprite.updateAll(signs);
		Sprite.updateAll(chests);

		if (GameCanvas.getInstance().isPaused())
		{
			return;
		}

		// Only when not paused: these lists, then the level's own update, then the platform pass,
		// then one script step, in this order.
		Sprite.updateAll(items);
		Sprite.updateAll(switches);
		Sprite.updateAll(lanterns);
		Sprite.updateAll(triggers);
		Sprite.updateAll(platforms);
		Sprite.updateAll(ladders);
		Sprite.updateAll(waters);
		Sprite.updateAll(ropes);
		Sprite.updateAll(spikes);
		Sprite.updateAll(fences);
		Sprite.updateAll(monsters);
		Sprite.updateEach(carts);
		Sprite.updateAll(guards);
		Sprite.updateAll(shops);
		Sprite.updateAll(texts);
		Sprite.updateAll(tiles);
		ResourceManager.getInstance().level.update();
		disposeObjects(platforms);

		if (hasScript)
		{
			scriptRunner.step();
		}
	}

	/**
	 * Walks from the last element down and calls onRemove on each one; this method itself leaves
	 * the Vector unchanged.
	 */
	private void disposeObjects(Vector objects)
	{
		for (int i = objects.size() - 1; i >= 0; i--)
		{
			Trap object = (Trap)objects.elementAt(i);
			object.onRemove();
		}
	}

	/**
	 * Returns false for ids of zero or less and for ids without a definition; otherwise it returns
	 * the result of applyEffects, so each check also makes that call.
	 */
	public boolean isItemEnabled(short itemId)
	{
		// Check xem item co active trong data map
		if (itemId > 0)
		{
			ItemDef record = findItemDef(itemId);

			if (record != null)
			{
				return record.applyEffects();
			}
		}

		return false;
	}

	/**
	 * Reads a short count and hands the stream to the first count objects already in the list; the
	 * list must hold at least that many, or elementAt throws ArrayIndexOutOfBoundsException, so
	 * the map has to be loaded before states are restored.
	 */
	private static void readStates(DataInputStream dis, Vector objects) throws IOException
	{
		// Doc trang thai tung object tu stream
		int size = dis.readShort();

		for (int i = 0; i < size; i++)
		{
			Trap object = getObject(objects, i);
			object.readExtra(dis);
		}
	}

	/**
	 * Writes the list size as a short, then each object's extra state, which is the layout
	 * readStates expects.
	 */
	private static void writeStates(DataOutputStream dos, Vector objects) throws IOException
	{
		// Luu trang thai tung object ra stream
		int size = objects.size();
		dos.writeShort(size);

		for (int i = 0; i < size; i++)
		{
			Trap object = getObject(objects, i);
			object.writeExtra(dos);
		}
	}

	/**
	 * Must follow readSpriteTable and load, because loadSprites needs the sprite table and
	 * refreshState checks the loaded lists.
	 */
	public void loadResources()
	{
		loadSprites();
		refreshState();
	}

	/**
	 * The one flag both empties the graphics stores in reset and releases the shared helpers in
	 * releaseResources.
	 */
	public void resetAll(boolean unloadResource)
	{
		reset(unloadResource);
		releaseResources(unloadResource);
	}

	/**
	 * The order monsters, blocks, carts must match writeActorStates.
	 */
	public void readActorStates(DataInputStream dis) throws IOException
	{
		// Doc trang thai monster, block, cart
		readStates(dis, monsters);
		readStates(dis, blocks);
		readStates(dis, carts);
	}

	public void writeActorStates(DataOutputStream dos) throws IOException
	{
		writeStates(dos, monsters);
		writeStates(dos, blocks);
		writeStates(dos, carts);
	}

	private static Trap getObject(Vector objects, int index)
	{
		// Tra object tai vi tri index
		return (Trap)objects.elementAt(index);
	}
}
