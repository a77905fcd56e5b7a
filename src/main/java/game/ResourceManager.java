/*
 * Holds the game's data tables and the images and sprite animations for players, enemies, bosses
 * and bonus widgets. Each group follows the same sequence: read ids or units from a stream, load
 * assets by id into fixed arrays at index id - 1, bind the loaded units to those assets, then
 * release them. loadTables reads four tables in a fixed order. The find methods search them
 * linearly and return the first match or null. Up to three optional boss-stage objects are read by
 * loadInfo, and selectCurrent picks one of them as the mover that is updated and painted.
 */
package game;

import app.core.ArrayUtil;
import app.core.DataSource;
import app.core.ResourceLoader;
import app.core.SpriteAnimation;
import game.actor.BattleScript;
import game.actor.BattleUnit;
import game.actor.EnemyUnit;
import game.actor.EventData;
import game.actor.Hero;
import game.actor.MapData;
import game.actor.MapHeader;
import game.actor.Mover;
import game.actor.PlayerData;
import game.actor.RouteData;
import game.actor.ScriptData;
import game.actor.Stage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceManager {
    private static ResourceManager instance;

    /**
     * Id n is stored at index n - 1, so only player ids 1 to 4 fit.
     */
    public Image[] playerImages = new Image[4];
    public SpriteAnimation[] playerSprites = new SpriteAnimation[4];
    private short[] playerIds;
    private short[] playerSpriteIds;

    public PlayerData level;
    private RouteData[] zones;

    /**
     * Eleven slots, so enemy image and sprite ids must be 1 to 11.
     */
    private Image[] enemyImages = new Image[11];
    private SpriteAnimation[] enemySprites = new SpriteAnimation[11];
    private short[] enemyIds;
    /**
     * BattleUnit entries are appended by loadActors and emptied only by releaseEnemies.
     */
    public Vector actors = new Vector();
    private MapHeader[] items;
    private EventData[] props;
    private ScriptData[] spawns;

    private Image[] bossImages = new Image[3];
    private SpriteAnimation[] bossSprites = new SpriteAnimation[3];
    private short[] bossIds;
    /**
     * These flags are set by loadInfo, and each one guards the matching object in initBoss,
     * selectCurrent and hasActiveOverlay.
     */
    public boolean hasInfo;
    public boolean hasHero;
    public boolean hasBoss;
    private Hero info;
    private Stage hero;
    private BattleScript boss;
    /**
     * Set by selectCurrent and cleared by releaseBoss, and null until then.
     */
    public Mover current;

    private Image[] bonusImages = new Image[1];
    private SpriteAnimation[] bonusSprites = new SpriteAnimation[1];
    private short[] bonusIds;
    /**
     * EnemyUnit entries come from loadWidgets and addWidget and are emptied by releaseNpcs.
     */
    public Vector widgets = new Vector();

    private ResourceManager() {
    }

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * The stream holds four blocks in this order: maps, events, scripts, routes. Each block is a
     * short count followed by that many records. A negative count throws
     * NegativeArraySizeException when the array is created.
     */
    public void loadTables(DataInputStream stream) throws IOException {
        short mapCount = stream.readShort();
        items = new MapHeader[mapCount];
        for (int i = 0; i < mapCount; i++) {
            items[i] = new MapHeader();
            items[i].load(stream);
        }

        short eventCount = stream.readShort();
        props = new EventData[eventCount];
        for (int i = 0; i < eventCount; i++) {
            props[i] = new EventData();
            props[i].read(stream);
        }

        short scriptCount = stream.readShort();
        spawns = new ScriptData[scriptCount];
        for (int i = 0; i < scriptCount; i++) {
            spawns[i] = new ScriptData();
            spawns[i].read(stream);
        }

        short routeCount = stream.readShort();
        zones = new RouteData[routeCount];
        for (int i = 0; i < routeCount; i++) {
            zones[i] = new RouteData();
            zones[i].read(stream);
        }
    }

    public void buildPlayerIds() {
        Vector kinds = new Vector();
        // The save's outfit is always the first entry. Chapter 4 stage 2 also adds slots one and
        // two, and chapter 5 stage 3 adds slots one, three and four.
        ArrayUtil.append(kinds, GameScene.getInstance().currentSave.costume);
        byte chapter = GameScene.getInstance().chapter;
        byte stage = GameScene.getInstance().stage;
        if (chapter == 4 && stage == 2) {
            ArrayUtil.append(kinds, MapData.SLOT_ONE);
            ArrayUtil.append(kinds, MapData.SLOT_TWO);
        } else if (chapter == 5 && stage == 3) {
            ArrayUtil.append(kinds, MapData.SLOT_ONE);
            ArrayUtil.append(kinds, MapData.SLOT_THREE);
            ArrayUtil.append(kinds, MapData.SLOT_FOUR);
        }

        Vector imageIds = new Vector();
        Vector spriteIds = new Vector();
        // Each kind becomes an image id and a sprite id at the same position. For chapter 5 stage
        // 3 the extra kinds give image ids 1, 1, 4 and sprite ids 1, 3, 4.
        int size = kinds.size();
        for (int i = 0; i < size; i++) {
            int kind = ArrayUtil.intAt(kinds, i);
            short imageId = (short) imageIdFor(kind);
            short spriteId = (short) spriteIdFor(kind);
            ArrayUtil.addShort(imageIds, imageId);
            ArrayUtil.addShort(spriteIds, spriteId);
        }
        playerIds = ArrayUtil.toShortArray(imageIds);
        playerSpriteIds = ArrayUtil.toShortArray(spriteIds);
    }

    /** Loads the player images and sprites, after building their id lists. */
    public void loadPlayer() {
        buildPlayerIds();
        loadPlayerSprites();
    }

    /** Gives the player read by loadLevel the sprite of the save's outfit. */
    public void initPlayer() {
        // Needs loadLevel to have run, since level is null before it and after releasePlayer.
        level.bindSprite(GameScene.getInstance().currentSave.costume);
    }

    public void loadLevel(DataInputStream stream) throws IOException {
        // Each call replaces any earlier player data.
        level = new PlayerData();
        level.readMode(stream);
    }

    /**
     * Requires buildPlayerIds to have run first, otherwise playerIds is null. Duplicate ids load
     * the same file twice and the last copy wins.
     */
    public void loadPlayerSprites() {
        ResourceLoader loader = new ResourceLoader("/r6", false);
        int length = playerIds.length;
        String[] names = new String[length];
        for (int i = 0; i < length; i++) {
            short id = playerIds[i];
            // Id 4 becomes "player4.png", read from the "/r6" loader.
            names[i] = new StringBuffer().append("player").append(id).append(".png").toString();
        }
        DataSource[] images = loader.loadAll(names);
        for (int i = 0; i < length; i++) {
            // The asset for id n goes to index n - 1, so an id of 0 or above 4 throws
            // ArrayIndexOutOfBoundsException.
            int index = playerIds[i] - 1;
            playerImages[index] = images[i].getImage();
        }

        int spriteCount = playerSpriteIds.length;
        String[] spriteNames = new String[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            short id = playerSpriteIds[i];
            spriteNames[i] = new StringBuffer().append("player").append(id).append(".sprite").toString();
        }
        DataSource[] sprites = loader.loadAll(spriteNames);
        for (int i = 0; i < spriteCount; i++) {
            int index = playerSpriteIds[i] - 1;
            playerSprites[index] = new SpriteAnimation(sprites[i]);
        }
    }

    /**
     * Image id per kind. Slots one to three share image 1, so their kinds differ only in the
     * sprite from spriteIdFor.
     */
    public static int imageIdFor(int kind) {
        // Any kind that is not one of the four slots falls back to id 1.
        int result = 1;
        if (kind == MapData.SLOT_ONE) {
            result = 1;
        } else if (kind == MapData.SLOT_TWO) {
            result = 1;
        } else if (kind == MapData.SLOT_THREE) {
            result = 1;
        } else if (kind == MapData.SLOT_FOUR) {
            result = 4;
        }
        return result;
    }

    public static int spriteIdFor(int kind) {
        // Unlike imageIdFor, each slot has its own sprite id, 1 to 4, and any other kind gets 1.
        int result = 1;
        if (kind == MapData.SLOT_ONE) {
            result = 1;
        } else if (kind == MapData.SLOT_TWO) {
            result = 2;
        } else if (kind == MapData.SLOT_THREE) {
            result = 3;
        } else if (kind == MapData.SLOT_FOUR) {
            result = 4;
        }
        return result;
    }

    public void clear() {
    }

    public void releasePlayer(boolean clear) {
        // With clear false, the loaded player assets stay for reuse and only the level data is
        // dropped.
        if (clear) {
            ArrayUtil.fill(playerImages, null);
            ArrayUtil.fill(playerSprites, null);
            playerIds = null;
            playerSpriteIds = null;
        }
        level = null;
    }

    public RouteData findZone(int zone) {
        RouteData found = null;
        // Needs loadTables to have run first, since zones is null before it. The first zone whose
        // seed equals the argument wins.
        for (int idx = 0; idx < zones.length; idx++) {
            if (zones[idx].seed == zone) {
                found = zones[idx];
                break;
            }
        }
        return found;
    }

    public void loadEnemyIds(DataInputStream stream) throws IOException {
        // A short count followed by that many short ids, used later by loadEnemies.
        short count = stream.readShort();
        enemyIds = new short[count];
        for (int i = 0; i < count; i++) {
            enemyIds[i] = stream.readShort();
        }
    }

    public void loadActors(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        // Units are appended without clearing, so repeated calls pile up until releaseEnemies.
        for (int i = 0; i < count; i++) {
            BattleUnit actor = new BattleUnit();
            actor.load(stream);
            actors.addElement(actor);
        }
    }

    public void loadEnemies() {
        loadSprites("/r7", "emy", enemyIds, enemyImages, enemySprites);
    }

    private static void loadSprites(String path, String prefix, short[] ids, Image[] images, SpriteAnimation[] sprites) {
        Vector imageIds;
        Vector spriteIds;
        String[] names;
        DataSource[] assets;
        int count = ids.length;
        // With no ids, nothing is loaded and the arrays are left unchanged.
        if (count > 0) {
            imageIds = new Vector();
            spriteIds = new Vector();
            for (int i = 0; i < count; i++) {
                // pairTiles splits each id into an image id and a sprite id. A pair of 2 and 5
                // with prefix "emy" loads "emy2.png" into images[1] and "emy5.sprite" into
                // sprites[4].
                short[] pair = RouteData.pairTiles(ids[i]);
                ArrayUtil.addShort(imageIds, pair[0]);
                ArrayUtil.addShort(spriteIds, pair[1]);
            }
            short[] imageIdArr = ArrayUtil.toShortArray(imageIds);
            short[] spriteIdArr = ArrayUtil.toShortArray(spriteIds);
            int imageCount = imageIdArr.length;
            int spriteCount = spriteIdArr.length;
            String[] imageNames = new String[imageCount];
            String[] spriteNames = new String[spriteCount];
            for (int i = 0; i < imageCount; i++) {
                imageNames[i] = new StringBuffer().append(prefix).append(imageIdArr[i]).append(".png").toString();
            }
            for (int i = 0; i < spriteCount; i++) {
                spriteNames[i] = new StringBuffer().append(prefix).append(spriteIdArr[i]).append(".sprite").toString();
            }
            ResourceLoader loader = new ResourceLoader(path, false);
            DataSource[] imageSources = loader.loadAll(imageNames);
            for (int i = 0; i < imageCount; i++) {
                images[imageIdArr[i] - 1] = imageSources[i].getImage();
            }
            DataSource[] spriteSources = loader.loadAll(spriteNames);
            for (int i = 0; i < spriteCount; i++) {
                sprites[spriteIdArr[i] - 1] = new SpriteAnimation(spriteSources[i]);
            }
        }
    }

    /**
     * Ids below 1 mean no asset, so the unit keeps its current image, but it is still reset.
     */
    public void initEnemies() {
        int size = actors.size();
        // Needs loadEnemies to have filled the slots for these ids, or setImage receives null
        // entries.
        for (int i = 0; i < size; i++) {
            BattleUnit actor = (BattleUnit) actors.elementAt(i);
            short[] pair = RouteData.pairTiles(actor.config.code);
            int imageIndex = pair[0] - 1;
            int spriteIndex = pair[1] - 1;
            if (imageIndex >= 0 && spriteIndex >= 0) {
                actor.setImage(enemyImages[imageIndex], enemySprites[spriteIndex]);
            }
            actor.reset();
        }
    }

    public void releaseEnemies(boolean clear) {
        // With clear false, the enemy assets are kept and only the unit list is emptied.
        if (clear) {
            ArrayUtil.fill(enemyImages, null);
            ArrayUtil.fill(enemySprites, null);
            enemyIds = null;
        }
        actors.removeAllElements();
    }

    public BattleUnit findActor(int id) {
        int size = actors.size();
        for (int idx = 0; idx < size; idx++) {
            BattleUnit actor = (BattleUnit) actors.elementAt(idx);
            // A unit matches when its getHeight value equals the id, and the first such unit is
            // returned.
            if (actor.getHeight() == id) {
                return actor;
            }
        }
        return null;
    }

    public MapHeader findItem(int id) {
        MapHeader found = null;
        for (int idx = 0; idx < items.length; idx++) {
            // Items are matched on their width field.
            if (items[idx].width == id) {
                found = items[idx];
                break;
            }
        }
        return found;
    }

    public EventData findProp(int id) {
        EventData found = null;
        for (int idx = 0; idx < props.length; idx++) {
            if (props[idx].code == id) {
                found = props[idx];
                break;
            }
        }
        return found;
    }

    public ScriptData findSpawn(int id) {
        ScriptData found = null;
        for (int idx = 0; idx < spawns.length; idx++) {
            if (spawns[idx].id == id) {
                found = spawns[idx];
                break;
            }
        }
        return found;
    }

    public void loadBossIds(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        bossIds = new short[count];
        for (int i = 0; i < count; i++) {
            bossIds[i] = stream.readShort();
        }
    }

    public void loadInfo(DataInputStream stream) throws IOException {
        // Three optional blocks in the order info, hero, boss, each preceded by a boolean that
        // says whether it is present.
        hasInfo = stream.readBoolean();
        if (hasInfo) {
            info = new Hero();
            info.load(stream);
        }
        hasHero = stream.readBoolean();
        if (hasHero) {
            hero = new Stage();
            hero.readState(stream);
        }
        hasBoss = stream.readBoolean();
        if (hasBoss) {
            boss = new BattleScript();
            boss.readState(stream);
        }
    }

    public void loadBoss() {
        GameScene.loadSpriteSet("/r8", "boss", bossIds, bossImages, bossSprites);
    }

    public void initBoss() {
        if (hasInfo) {
            // Each object's index is a value from its data minus 1, so with three boss slots it
            // must be 1 to 3.
            int index = info.stageData.height - 1;
            info.setImage(bossImages[index], bossSprites[index]);
            info.reset();
        }
        if (hasHero) {
            int index = hero.config.kind - 1;
            hero.setImage(bossImages[index], bossSprites[index]);
            hero.start();
        }
        if (hasBoss) {
            int index = boss.scriptData.kind - 1;
            boss.setImage(bossImages[index], bossSprites[index]);
            boss.reset();
        }
    }

    public void releaseBoss(boolean clear) {
        if (clear) {
            ArrayUtil.fill(bossImages, null);
            ArrayUtil.fill(bossSprites, null);
            bossIds = null;
        }
        // The objects and the current mover are dropped even when clear is false. The has flags
        // keep their values until the next loadInfo.
        info = null;
        hero = null;
        boss = null;
        current = null;
    }

    public void selectCurrent() {
        // The order sets the priority: info, then hero, then boss. If none is present, current
        // keeps its previous value.
        if (hasInfo) {
            current = info;
        } else if (hasHero) {
            current = hero;
        } else if (hasBoss) {
            current = boss;
        }
    }

    public void updateCurrent() {
        if (current != null) {
            current.update();
        }
    }

    public void paintCurrent(Graphics graphics) {
        if (current != null) {
            current.paint(graphics);
        }
    }

    public void initNpcs() {
        int size = widgets.size();
        for (int i = 0; i < size; i++) {
            EnemyUnit widget = (EnemyUnit) widgets.elementAt(i);
            // Widgets with a sprite index below 1 keep their image but are still placed.
            int index = widget.getSpriteIndex() - 1;
            if (index >= 0) {
                widget.setImage(bonusImages[index], bonusSprites[index]);
            }
            widget.place();
        }
    }

    public EnemyUnit addWidget(int x, int y, byte kind, int unitId, int prereq) {
        EnemyUnit widget = new EnemyUnit();
        // The index is read from the new widget before scatterAt and launch set it up, so it
        // reflects the widget's starting values.
        int spriteIndex = widget.getSpriteIndex() - 1;
        if (spriteIndex >= 0) {
            widget.setImage(bonusImages[spriteIndex], bonusSprites[spriteIndex]);
        }
        widget.scatterAt(x, y, kind);
        widget.launch(unitId, prereq);
        widgets.addElement(widget);
        return widget;
    }

    public void loadWidgets(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            EnemyUnit widget = new EnemyUnit();
            widget.readState(stream);
            widgets.addElement(widget);
        }
    }

    public void loadNpcs() {
        // Bonus assets always use the single id 1, with prefix "c" under "/r11", so they fill the
        // one-slot arrays.
        bonusIds = new short[]{1};
        GameScene.loadSpriteSet("/r11", "c", bonusIds, bonusImages, bonusSprites);
    }

    public void releaseNpcs(boolean clear) {
        // With clear false, the bonus assets are kept and only the widget list is emptied.
        if (clear) {
            ArrayUtil.fill(bonusImages, null);
            ArrayUtil.fill(bonusSprites, null);
            bonusIds = null;
        }
        widgets.removeAllElements();
    }

    public boolean isBossStage() {
        return hasActiveOverlay();
    }

    public boolean hasActiveOverlay() {
        // True when any of the three objects was present in the last loadInfo.
        if (!hasInfo && !hasHero && !hasBoss) {
            return false;
        }
        return true;
    }
}
