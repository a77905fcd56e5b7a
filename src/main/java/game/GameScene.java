/*
 * Runs one play session as a single shared scene. update and paint dispatch on a byte state: 1
 * step loading, 2 gameplay, 3 stage stats, 4 screen wipe, 5 cleared banner, 6 end panel, 7 shop, 8
 * automap, 9 tutorial notice. setState runs entry work for some states before storing the new
 * value. enterStage either rebuilds the current stage in place or releases everything and reloads
 * through state 1, which reads the map file, builds actors, items and HUD sprites, then waits for
 * a key before startPlay switches to gameplay. Scripted Commands built by the make* methods are
 * started by runAction and polled by checkAction until done; stage exits go through setStageAction
 * and the save helpers.
 */
package game;

import app.core.ArrayUtil;
import app.core.DataSource;
import app.core.Rect;
import app.core.GameFlags;
import app.core.Globals;
import app.core.GraphicsUtil;
import app.core.Point;
import app.core.ResourceLoader;
import app.core.TileCell;
import app.core.SpriteAnimation;
import app.core.TextFont;
import app.draw.ColorStrip;
import app.draw.SpeedTable;
import app.draw.SegmentedBar;
import app.input.KeyMap;
import app.tilemap.MapRenderer;
import app.tilemap.Tile;
import app.tilemap.TileMap;
import app.tilemap.Camera;
import app.text.TypewriterText;

import game.actor.Sprite;
import game.actor.Mover;
import game.actor.KeyTypes;
import game.actor.Skill;
import game.actor.PlayerData;
import game.actor.SaveState;
import game.level.Banner;
import game.level.BaseEvent;
import game.level.Door;
import game.level.DrawableScene;
import game.level.ActionTrigger;
import game.level.ItemDef;
import game.level.RecordData;
import game.level.Sequencer;
import game.level.EventSequence;
import game.board.Command;
import game.board.PieceMover;
import game.board.Animation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {

    /**
     * Single shared scene, created lazily by getInstance; the constructor builds the world camera,
     * grid view and minimap once, so those view objects outlive releaseAll and are reused by every
     * later stage.
     */
    private static GameScene instance;

    /**
     * Top-level state read by update and paint; change it through setState so the entry work for
     * states 1, 3, 4, 5, 6 and 8 runs before the value is stored.
     */
    private byte state;
    /**
     * Step of the stats screen (state 3): 1 while the three canvas banners slide in, 2 while the
     * counter counts up, 3 while the lit digits play their animation, 7 while waiting for a key.
     */
    private byte subState;

    /**
     * Left cap of the completion counter; together with statSprites and statsEndSprite it is
     * created in loadBossUi, so these sprites exist only after a boss stage has loaded.
     */
    private TileCell statsBgSprite;
    /**
     * Three digit cells of the counter, enough for values up to 100; index 0 is placed next to the
     * right cap by layoutStats.
     */
    private TileCell[] statSprites;
    private TileCell statsEndSprite;
    /**
     * Value shown by the stats counter, raised by one per frame in subState 2 until it reaches
     * counterLimit.
     */
    private short counter;
    /**
     * Target of the counter: the completion percentage from saveData.count, capped at 100 in
     * enterStats.
     */
    private short counterLimit;
    /**
     * Number of digits the counter value currently has, which is how many statSprites get laid out
     * and drawn.
     */
    private byte statCount;

    /**
     * Step of the end panel (state 6): 1 the player idles under the light and input is read, 2
     * plays one stance, 3 plays a running stance while the player moves right off screen.
     */
    private byte panelMode;
    /**
     * Width of the light beam's top edge, centred on panelX.
     */
    private short panelWidth;
    /**
     * Width of the beam's bottom edge and of the light spot; it grows by 2 per frame while the
     * light follows the running player.
     */
    private short panelHeight;
    /**
     * Screen y of the beam's bottom edge, the light spot's centre and the player's feet.
     */
    private short panelY;
    private short panelX;
    /**
     * Horizontal centre of the beam's bottom edge and of the spot; it starts at panelX and moves
     * with the player when cameraFollow is set.
     */
    private short panelCenterX;
    /**
     * When true the bottom of the light follows the player as it runs off; taken from
     * GameFlags.fastDevice when the panel opens.
     */
    private boolean cameraFollow;

    /**
     * Target ids, boxed as Short, of door links found by collectEntrances; paintEntrances draws a
     * marker for each.
     */
    private Vector dropIds;

    /**
     * Control mode: 1 means the player is driven by input, 2 means the ActionQueue script runs
     * until it reports finished.
     */
    private byte mode;
    /**
     * Mode before the last setMode call.
     */
    private byte prevMode;

    /**
     * Loading progress in percent: each frame of state 1 performs the work for the current
     * multiple of 5 and adds 5, then waits for a key at 100.
     */
    private byte loadStep;

    /**
     * Images and font for the loading screen, read in loadStageResources and dropped again in
     * releaseStageResources once play starts.
     */
    private Image loadingImage;
    private Image continueImage;
    private Image percentImage;
    private TextFont loadNumFont;
    /**
     * Footprint sheet whose cells decorate the loading screen.
     */
    private TileCell footprintSprite;

    /**
     * Count of footprints placed so far; paintLoadScreen draws entries 0 to loadIndex - 1.
     */
    private byte loadIndex;
    /**
     * Keeps loadIndex loadCount short of the end of the 20-slot arrays and sets the range of the
     * random step in nextLoadStep.
     */
    private byte loadCount = 1;
    /**
     * Footprint cell per placed footprint, paired by index with loadSprites.
     */
    private byte[] loadOrder;

    /**
     * Screen position per placed footprint.
     */
    private Point[] loadSprites;

    /**
     * Score panel frame; its frame 0 rectangle is also filled as the panel background.
     */
    private TileCell scoreBorderSprite;
    /**
     * Four score digit cells sharing one image and animation; column 0 is idle and column 1 is the
     * rolling animation.
     */
    private TileCell[] turnSprites;
    /**
     * One heart icon per slot from PlayerData.heartSlotCount(); columns encode fill level and
     * change animations, see updateHpIcons.
     */
    private TileCell[] hpSprites;

    /**
     * Key panel frame; column 1 while a key is shown or appearing, column 0 otherwise.
     */
    private TileCell keyBorderSprite;
    /**
     * Key icon whose column is chosen by setKeyFrame from the key type and phase.
     */
    private TileCell keySprite;

    /**
     * Button image drawn on the end panel while panelMode is 1.
     */
    private Image continueButtonImage;

    /**
     * Light beam sprite; it is loaded only when fastDevice is false, and when it is null
     * paintLightBeam draws a filled quad instead.
     */
    private TileCell lightSprite;

    /**
     * Bottom-corner buttons; firing their ids (27 and 28) reports to GameState, the listener set
     * in loadHudSprites.
     */
    private Animation menuArrowSprite;
    private Animation mapArrowSprite;

    /**
     * Hint drawn by paintTaskPanel; loadHudSprites reads it only for chapter 3 stage 14.
     */
    private TileCell impactorHintSprite;

    /**
     * Dialog resource name read from the map file; null means the stage has no dialog and
     * initDialog returns at once.
     */
    private String subName;
    /**
     * Dialog box, replaced with a new one each time readDialog runs and set to null by
     * releaseDialog.
     */
    public BattleMenu dialogBox;

    /**
     * Image file name of the map tiles, read from the map header.
     */
    public String mapResource;
    /**
     * Tile layout file name, read from the map header.
     */
    public String mapFile;
    /**
     * Whether mapView draws mapBounds as a backdrop, read from the map header.
     */
    private boolean hasBackdrop;
    /**
     * Tile sheet cut into 16-pixel cells by loadMapImages.
     */
    private TextFont mapTileImage;

    /**
     * First layer returned by TileMap.loadTiles for the current map.
     */
    private Tile[][] mapTiles;

    /**
     * World grid view; Sprite.world points at it, so sprites resolve positions through this view.
     */
    public GridView mapView;

    private MapRenderer mapBounds;

    private Camera miniViewport;

    /**
     * Overview map built from mapView when the automap opens, drawn through miniViewport.
     */
    public MapView minimap;

    /**
     * Camera limits from readCamera: the left and right bounds are the player's allowed screen x
     * range, the top, bottom and limit values set the player's screen row.
     */
    public static short cameraLeftBound;
    public static short cameraTopBound;
    public static short cameraBottomRef;
    public static short cameraRightBound;
    public static short cameraBottomBound;
    public static short cameraBottomLimit;

    /**
     * Main camera for the world view; its offset and size are changed by fitViewport and its
     * offset y by the shake.
     */
    private Camera viewport;

    private ScreenShake screenShake = new ScreenShake();

    /**
     * Set from the map file; when true savedX and savedY follow in the file and particle layers
     * may be built.
     */
    private boolean hasSavedState;
    /**
     * Height of the particle layer, clamped to the viewport height in loadParticles; zero or less
     * means no layers.
     */
    private short savedX;
    private short savedY;

    private ParticleLayer particleLayerA;
    private ParticleLayer particleLayerB;

    /**
     * Current chapter and stage; both are reset to 0 by releaseAll, so the next enterStage never
     * takes the in-place reset path.
     */
    public byte chapter;
    public byte stage;

    /**
     * Save slot used by every save and load call in this class.
     */
    public static String saveSlotName = "save1";

    /**
     * Floating Popup numbers added by addEffect and removed once done.
     */
    public Vector effects;
    /**
     * Id of the exit Banner being taken; a value above zero freezes the world in updateWorld.
     */
    private short pendingExit;
    /**
     * Completion record of the current chapter, built by createRecord in loadStage.
     */
    public SaveRecord saveData;

    /**
     * Player save applied by startPlay; set through setCurrentSave before each enterStage.
     */
    public SaveState currentSave;

    /**
     * Height in pixels of the black bars above and below the viewport; 0 hides them.
     */
    private byte letterboxHeight;
    /**
     * Target darkness passed to MessageBox.dimScreen while fading.
     */
    private int fadeLevel;
    /**
     * Fade progress from 0 to 100, raised by the command's speed per poll.
     */
    private byte fadeProgress;
    private boolean fading;

    /**
     * Frames left in the current wait command.
     */
    private int waitCounter;

    /**
     * Gradient strip painted along the four screen edges while fogAlpha is above zero.
     */
    private ColorStrip rainFx;

    /**
     * Border flash frame: 0 is off, otherwise it sets how far the strips are pushed off screen,
     * rising by one per paint until it reaches the strip size.
     */
    private short fogAlpha;
    /**
     * Score roller: 1 shows the current gold, 2 and 3 roll changed digits one at a time.
     */
    private byte layoutMode;
    /**
     * Digit currently rolling; -1 after the last changed digit is found.
     */
    private byte layoutIndex;
    /**
     * Previous gold as four digits, shown in slots not yet rolled.
     */
    private int[] targetLayout;
    /**
     * Current gold as four digits, shown in slots already rolled and when idle.
     */
    private int[] currentLayout;

    /**
     * Per digit, whether previous and current gold differ there.
     */
    private boolean[] dirtySlots;
    /**
     * Key panel state: 0 empty, 1 vanish animation, 2 key shown, 3 change animation.
     */
    private byte keyState;
    private boolean pendingNext;
    private boolean pendingPrev;
    /**
     * Key type drawn by the change animation, set by setNextKey.
     */
    private int nextTarget;

    /**
     * Key type drawn by the appear and vanish animations.
     */
    private int targetIndex;
    /**
     * Two orb-count digit cells; even columns are change animations, odd ones and 19 are steady
     * frames.
     */
    private TileCell[] energyBars;
    private Image xiaoLvTouImage;

    /**
     * Previous and current orb counts as two digits, filled by refreshLifeIcons.
     */
    private int[] prevCounts;
    private int[] currCounts;

    /**
     * Boss health frame; column 0 is the intro, 2 steady, 3 a flash, see updateBossUi.
     */
    private TileCell bossUiSprite;
    private Image bossIcon;

    /**
     * Which way the wipe ends: 3 travels to the exit's stage, 5 returns to the world map.
     */
    private byte endType;

    /**
     * Tiled wipe used in state 4, created once by ensureMenuScreen.
     */
    private SegmentedBar menuScreen;

    /**
     * Mover for the cleared banner; its direction is the banner phase and its target x the banner
     * centre.
     */
    private PieceMover transition;

    /**
     * Large tutorial sprite drawn in state 9; its column is chosen by requestNotice.
     */
    public TileCell jcSprite;

    /**
     * Three hint arrows: 0 and 1 drawn by paintMoveHint, 2 by paintBounceHint.
     */
    public TileCell[] jcSprites;

    /**
     * Notice number waiting for its key in state 9.
     */
    private byte pendingAction;

    /**
     * Per-notice flags; once a notice is marked shown, requestNotice ignores it and its hints stop
     * drawing.
     */
    private boolean noticeShown1 = false;
    private boolean noticeShown2 = false;
    private boolean noticeShown3 = false;
    private boolean noticeShown4 = false;
    private boolean noticeShown5 = false;
    private boolean noticeShown6 = false;

    /**
     * Wall clock marks in milliseconds; loadCurrent banks timerNow - timerStart into the record
     * and the player.
     */
    public long timerStart;
    public long timerNow;

    {
        // Created for every instance before the constructor, so the views built there can rely on
        // these lists existing.
        dropIds = new Vector();
        effects = new Vector();
    }

    /**
     * Creates the scene on first use; later calls return the same object.
     */
    public static GameScene getInstance() {
        if (instance == null) {
            instance = new GameScene();
        }
        return instance;
    }

    public static GameScene getScene() {
        return getInstance();
    }

    /**
     * Builds the world views, then the minimap camera, before any stage is loaded.
     */
    private GameScene() {
        initViews();
        initMinimap();
    }

    public byte getState() {
        return state;
    }

    /**
     * Runs the entry work before storing the state, so helpers called here still see the old
     * state; states 2, 7 and 9 have no entry work and are only stored.
     */
    public void setState(byte newState) {
        switch (newState) {
            case 1:
                resetCounter();
                break;
            case 3:
                enterStats();
                break;
            case 4:
                startWipe();
                break;
            case 5:
                initTransition();
                break;
            case 6:
                enterEndPanel();
                break;
            case 8:
                initMapView();
                break;
            default:
                break;
        }
        state = newState;
    }

    /**
     * While the pause menu is open the scene state is frozen and only the pause menu is advanced.
     */
    public void update() {
        if (GameCanvas.getInstance().pauseMenuOpen) {
            GameCanvas.getInstance().updatePauseMenu();
            return;
        }

        switch (state) {
            case 1:
                updateStepLoad();
                break;
            case 2:
                updateGameplay();
                break;
            case 3:
                updateSubState();
                break;
            case 4:
                updateWipe();
                break;
            case 5:
                updateTransition();
                break;
            case 6:
                updateEnd();
                break;
            case 7:
                ShopMenu.getInstance().update();
                break;
            case 8:
                updateAutomap();
                break;
            case 9:
                updateNotice();
                break;
            default:
                break;
        }
    }

    /**
     * With the pause menu open, devices without fastDevice skip repainting the scene; the pause
     * menu itself is drawn on top only when the canvas is in its state 8.
     */
    public void paint(Graphics graphics) {
        boolean visible = true;
        if (GameCanvas.getInstance().pauseMenuOpen && !GameFlags.fastDevice) {
            visible = false;
        }

        if (visible) {
            switch (state) {
                case 1:
                    paintLoadScreen(graphics);
                    break;
                case 2:
                    paintGame(graphics);
                    break;
                case 3:
                    paintStatsScreen(graphics);
                    break;
                case 4:
                    paintWipe(graphics);
                    break;
                case 5:
                    paintClearedMessage(graphics);
                    break;
                case 6:
                    paintEnd(graphics);
                    break;
                case 7:
                    ShopMenu.getInstance().paint(graphics);
                    break;
                case 8:
                    paintMap(graphics);
                    break;
                case 9:
                    paintNotice(graphics);
                    break;
                default:
                    break;
            }
        }

        if (GameCanvas.getInstance().pauseMenuOpen && GameCanvas.getInstance().getState() == 8) {
            GameCanvas.getInstance().paintPauseMenu(graphics);
        }
    }

    /**
     * Re-entering the stage already loaded rebuilds it in place through resetStage, keeping shared
     * images; any other stage releases everything, records the new ids and shows the loading
     * screen.
     */
    public void enterStage(int targetChapter, int targetStage) {
        if (this.chapter == targetChapter && this.stage == targetStage) {
            this.resetStage();
        } else {
            this.releaseAll();
            this.chapter = (byte) targetChapter;
            this.stage = (byte) targetStage;
            this.loadStageResources();
            this.setState((byte) 1);
        }
    }

    /**
     * The six files are read on each call, but each asset is decoded only when its field is still
     * null, so assets kept from an earlier load are reused.
     */
    private void loadStageResources() {
        ResourceLoader loader = new ResourceLoader("/r12", false);
        DataSource[] data = loader.loadAll(new String[]{"loading.png", "loadNum.png", "percent.png", "anyKeyContinue.png", "footprint.png", "footprint.sprite"});

        if (loadingImage == null) {
            loadingImage = data[0].toImage();
        }

        if (loadNumFont == null) {
            loadNumFont = TextFont.create(data[1].toImage(), 1, 10);
        }

        if (percentImage == null) {
            percentImage = data[2].toImage();
        }

        if (continueImage == null) {
            continueImage = data[3].toImage();
        }

        if (footprintSprite == null) {
            Image image = data[4].toImage();
            SpriteAnimation animation = new SpriteAnimation(data[5]);
            footprintSprite = new TileCell(image, animation);
        }

        // Both footprint arrays have 20 slots, which bounds the loop in updateStepLoad.
        if (loadOrder == null) {
            loadOrder = new byte[20];
        }

        if (loadSprites == null) {
            loadSprites = new Point[20];
        }

        // Restarts the footprint trail for this loading run.
        loadIndex = 0;
    }

    private void releaseStageResources() {
        loadingImage = null;
        loadNumFont = null;
        percentImage = null;
        footprintSprite = null;
        loadOrder = null;
        loadSprites = null;
        loadIndex = 0;
    }

    /**
     * Releases with full=false, which keeps shared images and sprite sheets, then rebuilds stage
     * state in loading order and calls startPlay directly without passing through state 1.
     */
    private void resetStage() {
        releaseMap(false);
        releaseParticles(false);
        ResourceManager.getInstance().releasePlayer(false);
        ResourceManager.getInstance().releaseEnemies(false);
        ResourceManager.getInstance().releaseNpcs(false);
        LevelData.getInstance().resetAll(false);
        ItemTable.getInstance().release(false);
        ResourceManager.getInstance().releaseBoss(false);
        Effect.getInstance().release(false);
        releaseEffects(false);
        releaseDialog(false);
        Session.getInstance().stop();
        // Frees the released stage objects before the map is read again.
        System.gc();
        loadStage();
        applyMap();
        loadParticles();
        ResourceManager.getInstance().initPlayer();
        ResourceManager.getInstance().initEnemies();
        ResourceManager.getInstance().initNpcs();
        LevelData.getInstance().initObjects();
        ItemTable.getInstance().init();
        ResourceManager.getInstance().initBoss();
        ItemTable.getInstance().reset();
        initDialog();
        startPlay();
    }

    /**
     * The exit and soft-key checks run only while isPlayingState holds, so pauses, blocking
     * dialogs and scripts cannot trigger them.
     */
    private void updateGameplay() {
        updateWorld();
        if (isPlayingState()) {
            updateNpcInteraction();
            checkExit();
        }
    }

    // Animates the soft key buttons when their keys are pressed.
    private void updateNpcInteraction() {
        // KEY_A or FIRE_ALT fires the menu arrow (27), or the map arrow (28) when either soft-key
        // flag is set; with neither of those pressed, a soft-key press fires the other arrow, and
        // the flags swap them the same way.
        if (ResourceManager.getInstance().level.isActive()) {
            if (!Globals.keys.isPressed(KeyMap.KEY_A) && !GameCanvas.getInstance().isKeyPressed(KeyMap.FIRE_ALT)) {
                if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || GameCanvas.getInstance().isKeyPressed(KeyMap.SOFT_KEYS)) {
                    if (!GameFlags.softKeysSwapped && !GameFlags.altSoftKeys) {
                        mapArrowSprite.fireId(28);
                    } else {
                        menuArrowSprite.fireId(27);
                    }
                }
            } else if (!GameFlags.softKeysSwapped && !GameFlags.altSoftKeys) {
                menuArrowSprite.fireId(27);
            } else {
                mapArrowSprite.fireId(28);
            }
        }
    }

    /**
     * Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT in MIDP Graphics, so the buttons sit 8
     * pixels in from each lower corner, 2 pixels above the bottom.
     */
    private void paintMenuButtons(Graphics graphics) {
        int margin = 8;
        int rightX = GameFlags.width - margin;
        int bottomY = GameFlags.height - 2;
        if (GameFlags.softKeysSwapped) {
            mapArrowSprite.draw(graphics, margin, bottomY, 36);
            menuArrowSprite.draw(graphics, rightX, bottomY, 40);
        } else {
            menuArrowSprite.draw(graphics, margin, bottomY, 36);
            mapArrowSprite.draw(graphics, rightX, bottomY, 40);
        }
    }

    private void checkExit() {
        // Reaching the exit opens the end panel through state 6.
        if (ResourceManager.getInstance().level.hasReachedExit()) {
            this.setState((byte) 6);
        }
    }

    /**
     * Input always runs. While an exit is pending (pendingExit > 0), the world, camera and effects
     * are frozen until the transition takes over. A blocking dialog stops actors but still lets
     * the camera update.
     */
    private void updateWorld() {
        // Input and level objects update first, so script and player actions take effect in this
        // frame's actor update.
        handleInput();
        LevelData.getInstance().update();
        if (isExitPending()) {
        } else {
            boolean updateActors = true;
            if (dialogBox.isActive()) {
                dialogBox.update();
                if (dialogBox.isBlocking()) {
                    updateActors = false;
                }
            }

            if (updateActors) {
                Sprite.updateAll(ResourceManager.getInstance().actors);
                Sprite.updateAndPrune(ItemTable.getInstance().pickups);
                Sprite.updateAll(ResourceManager.getInstance().widgets);
                Effect.getInstance().update();
                this.updateEffects();
            }

            // Boss UI frames and the canvas banner advance even while a blocking dialog stops the
            // actors.
            this.updateCameraTarget();
            boolean followPlayer = true;
            // In scripted mode a running camera-move command (type 8) drives the viewport, so
            // tracking the player is skipped.
            if (mode == 2 && ActionQueue.getInstance().isCurrent((short) 8)) {
                followPlayer = false;
            }

            if (followPlayer && ResourceManager.getInstance().level.isCameraTracking()) {
                this.updateCamera(ResourceManager.getInstance().level);
            }

            // Runs every frame that is not frozen, including during camera-move commands, so the
            // shake keeps running.
            this.updateCameraFrame();
        }
    }

    /**
     * Draws the world clipped to the viewport, back to front: particles, tiles, level objects,
     * current boss, pickups, back effects, widgets, the player, actors, front effects, level
     * overlay and popups; HUD and overlays are drawn after the clip is restored so they can cover
     * the whole screen.
     */
    public void paintGame(Graphics graphics) {
        GraphicsUtil.clearScreen(graphics);
        GraphicsUtil.saveClip(graphics);
        graphics.setClip(viewport.getOffsetX(), viewport.getOffsetY(), viewport.getWidth(), viewport.getHeight());
        paintParticles(graphics);
        mapView.paint(graphics);
        LevelData.getInstance().draw(graphics);
        ResourceManager.getInstance().paintCurrent(graphics);
        Sprite.paintVisible(graphics, ItemTable.getInstance().pickups);
        Effect.getInstance().paintBack(graphics);
        Sprite.paintVisible(graphics, ResourceManager.getInstance().widgets);
        ResourceManager.getInstance().level.paint(graphics);
        Sprite.paintVisible(graphics, ResourceManager.getInstance().actors);
        Effect.getInstance().paintFront(graphics);
        LevelData.getInstance().drawOverlay(graphics);
        paintEffects(graphics);
        GraphicsUtil.restoreClip(graphics);
        paintOverlay(graphics);
        paintFadeOverlay(graphics);

        if (this.isPlayingState()) {
            paintMenuButtons(graphics);
        }
    }

    private void handleInput() {
        // A blocking dialog consumes the frame, so neither the player nor the script advances.
        if (dialogBox.isActive() && dialogBox.isBlocking()) {
            return;
        }
        byte currentMode = getMode();
        if (currentMode == 1) {
            ResourceManager.getInstance().updateCurrent();
        } else if (currentMode == 2 && ActionQueue.getInstance().process()) {
            setMode((byte) 1);
            // The first stage also shows notice 5 when its opening script ends.
            if (chapter == 1 && stage == 1) {
                getInstance().requestNotice((byte) 5);
            }
        }
    }

    /**
     * True only in gameplay state 2 with the player in control and no pause menu or blocking
     * dialog.
     */
    private boolean isPlayingState() {
        if (GameCanvas.getInstance().pauseMenuOpen) {
            return false;
        }
        if (dialogBox.isActive() && dialogBox.isBlocking()) {
            return false;
        }
        return state == 2 && mode == 1;
    }

    /**
     * For story chapters 1 to 3 play time is banked and completion recomputed first, so the
     * counter target reflects this run; other chapters keep the record's stored count.
     */
    private void enterStats() {
        GameCanvas logic = GameCanvas.getInstance();
        logic.setStageTitle(this.chapter);
        if (getInstance().isStoryChapter(chapter)) {
            this.loadCurrent();
            this.updateCompletion();
            logic.showRecord(saveData);
            logic.setSkills(ResourceManager.getInstance().level.getSkillRow(this.chapter));
        }

        logic.resetMovers();
        this.counter = 0;
        // The counter target comes from saveData.count, e.g. 62 means the counter stops at 62
        // after 62 frames.
        this.counterLimit = (short) saveData.count;
        if (this.counterLimit > 100) {
            this.counterLimit = 100;
        }

        this.setSubState((byte) 1);
    }

    /**
     * Entry work per step: 1 starts the three canvas banners, 2 sets unlit frames and lays out the
     * counter, 3 switches caps and digits to their lit columns.
     */
    private void setSubState(byte newSubState) {
        GameCanvas logic = GameCanvas.getInstance();
        switch (newSubState) {
            case 1:
                logic.showStageTitle();
                logic.showStats();
                logic.showTasks();
                break;
            case 2:
                statsBgSprite.setColumn(0);
                statsEndSprite.setColumn(22);
                setStatSprites(false);
                layoutStats();
                break;
            case 3:
                this.statsBgSprite.setColumn(1);
                this.statsEndSprite.setColumn(23);
                setStatSprites(true);
                break;
            default:
                break;
        }

        this.subState = newSubState;
    }

    /**
     * Digit d uses column d*2+2, or d*2+3 when lit; e.g. digit 7 gives column 16 unlit and 17 lit.
     * Slots past the number of digits take digit 0's columns but are not drawn.
     */
    private void setStatSprites(boolean lit) {
        int[] digits = ArrayUtil.toDigits(counter);

        for (int i = 0; i < statSprites.length; ++i) {
            int digit = 0;
            if (i < digits.length) {
                digit = digits[i];
            }

            int frame = digit * 2 + 2;
            if (lit) {
                ++frame;
            }

            statSprites[i].setColumn(frame);
        }

        // The digit count decides how many cells layoutStats places and paintStatsScreen draws.
        statCount = (byte) digits.length;
    }

    /**
     * Centres the caps and digits across the screen width; e.g. 2 digits give four widths [cap,
     * digit, digit, cap], and statSprites[0] takes slot 2 next to the right cap while
     * statSprites[1] takes slot 1.
     */
    private void layoutStats() {
        int firstWidth = statsBgSprite.tileSet.getWidth(0);
        int lastWidth = statsEndSprite.tileSet.getWidth(44);
        int digitWidth = statsBgSprite.tileSet.getWidth(4);
        int count = 1 + statCount + 1;
        int[] widths = new int[count];
        widths[0] = firstWidth;
        widths[count - 1] = lastWidth;

        for (int i = 1; i < count - 1; ++i) {
            widths[i] = digitWidth;
        }

        int[] positions = ArrayUtil.layoutCentered(widths, 1, GameFlags.width);
        // Row of the counter by device model: 240 by default, 224 for model 10, 170 for model 12.
        int y = 240;
        if (GameFlags.model == 10) {
            y = 224;
        } else if (GameFlags.model == 12) {
            y = 170;
        }

        statsBgSprite.setOffset(positions[0], y);
        statsEndSprite.setOffset(positions[count - 1], y);

        for (int i = 0; i < statCount; ++i) {
            statSprites[i].setOffset(positions[count - 2 - i], y);
        }
    }

    private void updateSubState() {
        GameCanvas logic = GameCanvas.getInstance();
        switch (subState) {
            case 1: {
                PieceMover titleBanner = logic.titleMover;
                PieceMover timeBanner = logic.statsMover;
                PieceMover scoreBanner = logic.taskMover;
                // Steps the three banners together and waits until each reports direction 1 before
                // counting starts.
                logic.stepMover(titleBanner);
                logic.stepMover(timeBanner);
                logic.stepMover(scoreBanner);
                byte titlePhase = titleBanner.getDirection();
                byte timePhase = timeBanner.getDirection();
                byte scorePhase = scoreBanner.getDirection();
                if (titlePhase == 1 && timePhase == 1 && scorePhase == 1) {
                    this.setSubState((byte) 2);
                }
                break;
            }
            case 2: {
                boolean done = false;
                // Counts up by one per frame; the final frame clamps to counterLimit and switches
                // to the lit step.
                ++counter;
                if (counter >= counterLimit) {
                    counter = counterLimit;
                    done = true;
                }

                setStatSprites(false);
                layoutStats();
                if (done) {
                    this.setSubState((byte) 3);
                }
                break;
            }
            case 3:
                // Plays the lit animation; when the left cap reaches its last row the screen waits
                // for a key.
                statsBgSprite.advanceRow();
                statsEndSprite.advanceRow();
                for (int i = 0; i < statCount; ++i) {
                    statSprites[i].advanceRow();
                }
                if (statsBgSprite.isLastRow()) {
                    this.setSubState((byte) 7);
                }
                break;
            case 7:
                // Waits for any key or canvas key code 100.
                if (!Globals.keys.anyKeyPressed() && !GameCanvas.getInstance().isKeyPressed(100L)) {
                    break;
                }
                // Finishing chapter 3 ends the run: the canvas moves to its state 20 and the saved
                // player is reset to chapter 1 stage 1 with zero time before saving.
                if (this.chapter == 3) {
                    GameCanvas.getInstance().setState((byte) 20);
                    SaveState save = ResourceManager.getInstance().level.saveState(GameScene.saveSlotName);
                    save.chapter = 1;
                    save.stage = 1;
                    save.time = 0L;
                    SaveData.getInstance().savePlayer(save);
                    this.saveProgress();
                    this.writeSave();
                    break;
                }
                // Finishing chapter 1 or 2 unlocks entry 4 or 5 in the save data before leaving.
                if (this.chapter == 1) {
                    SaveData.getInstance().unlock(4);
                } else if (this.chapter == 2) {
                    SaveData.getInstance().unlock(5);
                }

                // Leaves through the exit of the level's Banner with kind 14 and id 1.
                this.setStageAction(((Banner) LevelData.getInstance().findObject(14, 1)).getExitId());
                break;
            default:
                break;
        }
    }

    private void paintStatsScreen(Graphics graphics) {
        // Fast devices repaint the world under the dim layer; slower ones leave the last frame in
        // place.
        if (GameFlags.fastDevice) {
            this.paintGame(graphics);
        }

        MessageBox.dimScreen(graphics, 0, 60);
        GameCanvas logic = GameCanvas.getInstance();
        logic.paintStageTitle(graphics);
        logic.paintStats(graphics);
        logic.paintTasks(graphics);
        // Counter sprites are hidden while the banners are still sliding in.
        if (subState != 1) {
            statsBgSprite.draw(graphics);
            statsEndSprite.draw(graphics);

            for (int i = 0; i < statCount; ++i) {
                statSprites[i].draw(graphics);
            }
        }

        // The continue prompt blinks with the shared MessageBox timer; anchor 17 is HCENTER|TOP,
        // and its row depends on the device model.
        if (subState == 7) {
            MessageBox box = MessageBox.getInstance();
            box.tick();
            if (box.isBlinkOn()) {
                int y = 255;
                if (GameFlags.model == 10) {
                    y = 245;
                } else if (GameFlags.model == 12) {
                    y = 190;
                }

                graphics.drawImage(continueImage, GameFlags.centerX, y, 17);
            }
        }
    }

    /**
     * Mode 1 sets the light geometry and places the player; modes 2 and 3 only change the player's
     * stance.
     */
    public void setPanelMode(byte newPanelMode) {
        Sprite player = ResourceManager.getInstance().level;
        switch (newPanelMode) {
            case 1:
                panelWidth = 16;
                panelHeight = 64;
                panelY = 215;
                panelX = (short) GameFlags.centerX;
                panelCenterX = panelX;
                cameraFollow = GameFlags.fastDevice;
                // The player stands 14 pixels left of the light's centre with its feet on panelY.
                player.setStanceAndFacing((byte) 13, (byte) 4);
                player.setCell(panelX - 14, panelY);
                break;
            case 2:
                player.setStance((byte) 56);
                break;
            case 3:
                player.setStance((byte) 5);
                break;
            default:
                break;
        }
        panelMode = newPanelMode;
    }

    /**
     * Switches to the end music after placing the player under the light.
     */
    private void enterEndPanel() {
        setPanelMode((byte) 1);
        Session.getInstance().stop();
        Session.getInstance().play(8, 1);
    }

    private void updateEnd() {
        PlayerData player = ResourceManager.getInstance().level;
        TileCell sprite = player.view;
        switch (panelMode) {
            case 1:
                // Input is checked only when the player's animation finishes a loop, after
                // rewinding it: FIRE_ALT starts the walk-off, soft keys quit to the menu.
                if (sprite.isLastRow()) {
                    sprite.setRow(0);
                    if (!Globals.keys.isPressed(KeyMap.FIRE_ALT) && !GameCanvas.getInstance().isKeyPressed(KeyMap.FIRE_ALT)) {
                        if (!Globals.keys.isPressed(KeyMap.SOFT_KEYS) && !GameCanvas.getInstance().isKeyPressed(KeyMap.SOFT_KEYS)) {
                            break;
                        }
                        quitToMenu();
                        break;
                    }
                    setPanelMode((byte) 2);
                }
                break;
            case 2:
                if (sprite.isLastRow()) {
                    setPanelMode((byte) 3);
                }
                break;
            case 3:
                // Moves the player right by runDist per frame; past 20 pixels beyond the right
                // edge the stage restarts at the checkpoint spawn.
                player.moveCellX(PlayerData.runDist);
                updatePanelFollow();
                if (player.getCellX() > GameFlags.width + 20) {
                    restartAtCheckpoint();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Once the player passes the beam's top centre, the bottom centre follows it and the bottom
     * widens by 2 per frame; e.g. 10 frames past panelX grow panelHeight from 64 to 84.
     */
    private void updatePanelFollow() {
        if (cameraFollow) {
            int playerX = ResourceManager.getInstance().level.getCellX();
            if (playerX > panelX) {
                panelCenterX = (short) playerX;
                panelHeight += 2;
            }
        }
    }

    private void paintEnd(Graphics graphics) {
        GraphicsUtil.clearScreen(graphics);
        paintLightBeam(graphics);
        paintLightSpot(graphics);
        paintPlayerSprite(graphics);
        if (panelMode == 1) {
            graphics.drawImage(continueButtonImage, GameFlags.centerX, GameFlags.height - 48, 33);
            GameCanvas.getInstance().paintSoftKeys(graphics, (byte) 1, (byte) 1);
            GameCanvas.getInstance().paintSoftKeys(graphics, (byte) 2, (byte) 2);
        }
    }

    /**
     * Advances the player's animation during paint, so the end panel's animation and its input
     * checks run at paint rate.
     */
    private void paintPlayerSprite(Graphics graphics) {
        TileCell sprite = ResourceManager.getInstance().level.view;
        sprite.draw(graphics);
        sprite.advanceRow();
    }

    /**
     * Without the light sprite, draws a trapezoid from y 0 to panelY; e.g. panelX 120, panelWidth
     * 16, panelHeight 64 give a top edge from 112 to 128 and a bottom edge from 88 to 152.
     */
    private void paintLightBeam(Graphics graphics) {
        if (lightSprite != null) {
            lightSprite.drawCell(graphics, 0, 0, panelCenterX, panelY);
        } else {
            int halfTop = panelWidth >> 1;
            int halfBottom = panelHeight >> 1;
            int topLeft = panelX - halfTop;
            int topRight = panelX + halfTop;
            int bottomRight = panelCenterX + halfBottom;
            int bottomLeft = panelCenterX - halfBottom;
            int top = 0;
            short bottom = panelY;
            GraphicsUtil.fillQuad(graphics, topLeft, top, topRight, top, bottomRight, bottom, bottomLeft, bottom,
                    SpeedTable.colourFor(40, 16444780));
        }
    }

    /**
     * Ellipse 12 pixels tall and panelHeight wide centred on (panelCenterX, panelY); e.g. width 64
     * at y 215 gives a box at x centre-32, y 209.
     */
    private void paintLightSpot(Graphics graphics) {
        short width = this.panelHeight;
        int height = 12;
        int x = panelCenterX - (width >> 1);
        int y = panelY - (height >> 1);
        graphics.setColor(16444780);
        graphics.fillArc(x, y, width, height, 0, 360);
    }

    public void openMap() {
        setState((byte) 8);
    }

    /**
     * Builds and centres the minimap before collecting entrance ids, so the markers use the
     * rebuilt map.
     */
    private void initMapView() {
        centerMinimap();
        collectEntrances();
    }

    /**
     * Held direction keys pan the minimap 8 pixels per frame, one direction per frame in the order
     * left, right, up, down; a soft-key press fires the canvas back button with id 29.
     */
    private void updateAutomap() {
        int stepX = 8;
        int stepY = 8;
        if (Globals.keys.isHeld(KeyMap.LEFT_ALT)) {
            miniViewport.moveX(-stepX);
        } else if (Globals.keys.isHeld(KeyMap.RIGHT_ALT)) {
            miniViewport.moveX(stepX);
        } else if (Globals.keys.isHeld(KeyMap.UP_ALT)) {
            miniViewport.moveY(-stepY);
        } else if (Globals.keys.isHeld(KeyMap.DOWN_ALT)) {
            miniViewport.moveY(stepY);
        } else if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || GameCanvas.getInstance().isKeyPressed(KeyMap.SOFT_KEYS)) {
            GameCanvas.getInstance().backButton.fireId(29);
        }
    }

    /**
     * Draws the dim layer, stage name, then the map and its markers clipped to miniViewport, and
     * finally the legend and soft keys outside the clip.
     */
    private void paintMap(Graphics graphics) {
        if (GameFlags.fastDevice) {
            paintGame(graphics);
        }
        MessageBox.dimScreen(graphics, 0, 60);
        GameCanvas.getInstance().paintStageName(graphics, chapter, stage);
        GraphicsUtil.saveClip(graphics);
        graphics.setClip(miniViewport.getOffsetX(), miniViewport.getOffsetY(), miniViewport.getWidth(), miniViewport.getHeight());
        paintMapFrame(graphics);
        paintDoors(graphics);
        paintExits(graphics);
        paintEntrances(graphics);
        paintSpecialItems(graphics);
        paintPlayerMarker(graphics);
        GraphicsUtil.restoreClip(graphics);
        paintMapLegend(graphics);
        GameCanvas.getInstance().paintSoftKeys(graphics, (byte) 2, (byte) 4);
    }

    /**
     * Fills the minimap, then outlines its full extent in a second colour.
     */
    private void paintMapFrame(Graphics graphics) {
        graphics.setColor(14996656);
        minimap.paint(graphics);
        graphics.setColor(12363143);
        miniViewport.drawRectAt(graphics, 0, 0, minimap.getWidth(), minimap.getHeight());
    }

    /**
     * Scans map records of kind 1 for an item definition with a link and stores that link's target
     * id; the loop returns after the first link found, so dropIds holds at most one id.
     */
    private void collectEntrances() {
        dropIds.removeAllElements();
        Vector records = LevelData.getInstance().mapDefs;
        int size = records.size();
        for (int i = 0; i < size; i++) {
            RecordData record = (RecordData) records.elementAt(i);
            if (record.kind == 1) {
                ItemDef def = LevelData.getInstance().findItemDef(record.id);
                if (def != null) {
                    ActionTrigger link = def.getLink();
                    if (link != null) {
                        short targetId = link.getTargetId();
                        dropIds.addElement(new Short(targetId));
                        return;
                    }
                }
            }
        }
    }

    private void paintEntrances(Graphics graphics) {
        graphics.setColor(12320569);
        int size = dropIds.size();
        for (int i = 0; i < size; i++) {
            // Each stored id names a level object of kind 39 that is drawn as a one-by-four-cell
            // door marker.
            short id = (Short) dropIds.elementAt(i);
            Door door = (Door) LevelData.getInstance().findObject(39, id);
            minimap.paintMarker(graphics, door, 1, 4);
        }
    }

    /**
     * Marks level doors with visibility above zero as one-by-four cells and active drawable scenes
     * as two-by-three cells, in one colour.
     */
    private void paintExits(Graphics graphics) {
        graphics.setColor(3801019);
        Vector doors = LevelData.getInstance().monsters;
        int size = doors.size();
        for (int i = 0; i < size; i++) {
            Door door = (Door) doors.elementAt(i);
            if (door.getVisibility() > 0) {
                minimap.paintMarker(graphics, door, 1, 4);
            }
        }
        Vector scenes = LevelData.getInstance().blocks;
        int sceneCount = scenes.size();
        for (int i = 0; i < sceneCount; i++) {
            DrawableScene scene = (DrawableScene) scenes.elementAt(i);
            if (scene.getActiveState() > 0) {
                minimap.paintMarker(graphics, scene, 2, 3);
            }
        }
    }

    /**
     * Every level door gets a one-by-four marker coloured by whether it has been opened; the
     * legend uses the same colours.
     */
    private void paintDoors(Graphics graphics) {
        Vector doors = LevelData.getInstance().monsters;
        int size = doors.size();
        for (int i = 0; i < size; i++) {
            BaseEvent door = (Door) doors.elementAt(i);
            graphics.setColor(door.isOpened() ? 11272188 : 16755627);
            minimap.paintMarker(graphics, door, 1, 4);
        }
    }

    private void paintSpecialItems(Graphics graphics) {
        graphics.setColor(15705855);
        Vector pickups = ItemTable.getInstance().pickups;
        int size = pickups.size();
        for (int i = 0; i < size; i++) {
            Skill pickup = (Skill) pickups.elementAt(i);
            // Only pickups whose template has 2 columns count as special items and get a one-cell
            // marker.
            if (pickup.template.cols == 2) {
                minimap.paintMarker(graphics, pickup, 1, 1);
            }
        }
    }

    /**
     * The player marker is one cell wide and two cells tall, or one cell tall while the player's
     * action is 5.
     */
    private void paintPlayerMarker(Graphics graphics) {
        Sprite player = ResourceManager.getInstance().level;
        graphics.setColor(10940927);
        byte action = player.getAction();
        int markerWidth = 1;
        int markerHeight = 2;
        if (action == 5) {
            markerHeight = 1;
        }
        minimap.paintMarker(graphics, player, markerWidth, markerHeight);
    }

    /**
     * Three legend rows 20 pixels apart, the first 70 pixels above the bottom; each swatch uses
     * the colour and cell size of its map marker, and anchor 68 is BASELINE|LEFT so labels sit 20
     * pixels right of the swatch.
     */
    private void paintMapLegend(Graphics graphics) {
        int anchor = 68;
        int leftX = 10;
        int rightX = GameFlags.centerX + 10;
        int row1 = GameFlags.height - 70;
        int row2 = row1 + 20;
        int row3 = row2 + 20;
        int leftTextX = leftX + 20;
        int rightTextX = rightX + 20;
        graphics.setColor(10940927);
        paintLegendSwatch(graphics, leftX, row1, 1, 2);
        graphics.drawString("\u4e3b\u89d2", leftTextX, row1, anchor);
        graphics.setColor(15705855);
        paintLegendSwatch(graphics, rightX, row1, 1, 1);
        graphics.drawString("\u7279\u6b8a\u9053\u5177", rightTextX, row1, anchor);
        graphics.setColor(12320569);
        paintLegendSwatch(graphics, leftX, row2, 1, 4);
        graphics.drawString("\u5165\u53e3", leftTextX, row2, anchor);
        graphics.setColor(3801019);
        paintLegendSwatch(graphics, rightX, row2, 1, 4);
        graphics.drawString("\u51fa\u53e3", rightTextX, row2, anchor);
        graphics.setColor(11272188);
        paintLegendSwatch(graphics, leftX, row3, 1, 4);
        graphics.drawString("\u5f00\u8fc7\u7684\u95e8", leftTextX, row3, anchor);
        graphics.setColor(16755627);
        paintLegendSwatch(graphics, rightX, row3, 1, 4);
        graphics.drawString("\u672a\u5f00\u8fc7\u7684\u95e8", rightTextX, row3, anchor);
    }

    /**
     * Sizes a swatch in minimap cells and draws it upward from y so it ends on the label's
     * baseline.
     */
    private void paintLegendSwatch(Graphics graphics, int x, int y, int cellsWide, int cellsHigh) {
        int width = minimap.getCellWidth() * cellsWide;
        int height = minimap.getCellHeight() * cellsHigh;
        graphics.fillRect(x, y - height, width, height);
    }

    private void updateCameraTarget() {
        // The boss UI animates only on boss stages while the player is in control.
        if (ResourceManager.getInstance().isBossStage() && mode == 1) {
            updateBossUi();
        }
        GameCanvas.getInstance().updateBanner();
    }

    /**
     * Drawn outside the world clip after the world: task hint, boss bar and edge icon, HUD,
     * banners, task notice, dialog, letterbox bars and border flash, in that order; the task
     * notice is also advanced here.
     */
    private void paintOverlay(Graphics graphics) {
        paintTaskPanel(graphics);
        if (ResourceManager.getInstance().isBossStage() && mode == 1 && ResourceManager.getInstance().current.isActive()) {
            paintBossBar(graphics);
            paintBossIcon(graphics, 20);
        }
        // The HUD is left out in the shop and on the stats screen.
        if (state != 7 && state != 3) {
            paintHud(graphics);
        }
        GameCanvas.getInstance().paintBanner(graphics);
        GameCanvas.getInstance().updateTaskNotice();
        GameCanvas.getInstance().paintTaskNotice(graphics);
        dialogBox.paint(graphics);
        paintLetterbox(graphics);
        paintBorderFlash(graphics);
    }

    /**
     * Places the HUD parts at fixed screen positions; the key panel is 30 pixels in from the right
     * edge.
     */
    public void paintHud(Graphics graphics) {
        paintScorePanel(graphics, 8, 11);
        paintHpIcons(graphics, 23, 55);
        paintKeyPanel(graphics, GameFlags.width - 30, 49);
        paintLifePanel(graphics, 115, 32);
        paintBounceHint(graphics);
        paintMoveHint(graphics);
    }

    /**
     * Fills the frame's rectangle behind the border, draws the digits 28 pixels right and 5 down,
     * then advances the digit roller, so the roller runs at paint rate.
     */
    private void paintScorePanel(Graphics graphics, int x, int y) {
        Rect frame = scoreBorderSprite.tileSet.getRect(0, 0);
        graphics.setColor(925210);
        frame.fillAt(graphics, x, y);
        scoreBorderSprite.drawAt(graphics, x, y);
        paintScoreDigits(graphics, x + 28, y + 5);
        updateScoreDigits();
    }

    /**
     * Keeps the previous mode before switching.
     */
    public void setMode(byte newMode) {
        this.prevMode = this.mode;
        this.mode = newMode;
    }

    public byte getMode() {
        return this.mode;
    }

    private void resetCounter() {
        loadStep = 0;
    }

    private void updateStepLoad() {
        // Each frame does the work for the current step and adds 5, so steps without a case (25,
        // 45 and 85) pass as empty frames; after step 95 the value is 100 and the screen waits for
        // a key.
        if (loadStep != 100) {
            switch (loadStep) {
                case 0:
                    Session.getInstance().init();
                    break;
                case 5:
                    loadStage();
                    // Music for the stage is preloaded here when Config asks for it.
                    if (Config.preloadMusic) {
                        Session.getInstance().load(this.chapter, this.stage);
                    }
                    break;
                case 10:
                    this.loadMapImages();
                    applyMap();
                    break;
                case 15:
                    this.loadParticles();
                    break;
                case 20:
                    ResourceManager.getInstance().loadPlayer();
                    ResourceManager.getInstance().initPlayer();
                    break;
                case 30:
                    ResourceManager.getInstance().loadEnemies();
                    ResourceManager.getInstance().initEnemies();
                    break;
                case 35:
                    ResourceManager.getInstance().loadNpcs();
                    ResourceManager.getInstance().initNpcs();
                    break;
                case 40:
                    LevelData.getInstance().loadResources();
                    LevelData.getInstance().initObjects();
                    break;
                case 50:
                    ItemTable.getInstance().load();
                    ItemTable.getInstance().init();
                    break;
                case 55:
                    ResourceManager.getInstance().loadBoss();
                    ResourceManager.getInstance().initBoss();
                    break;
                case 60:
                    Effect.getInstance().load();
                    ItemTable.getInstance().reset();
                    break;
                case 65:
                    Popup.loadImages();
                    break;
                case 70:
                    GameCanvas.getInstance().loadHud();
                    GameCanvas.loadFonts();
                    GameCanvas.getInstance().initHud();
                    break;
                case 75:
                    GameCanvas.getInstance().loadGameMenuImages();
                    GameCanvas.getInstance().initMenus();
                    break;
                case 80:
                    this.loadHudSprites();
                    loadBossUi();
                    break;
                case 90:
                    // Shop images are loaded only for chapters 4 and 5.
                    if (isSpecialChapter(this.chapter)) {
                        ShopMenu.getInstance().loadImages();
                    }
                    break;
                case 95:
                    BattleMenu.loadAssets();
                    this.initDialog();
                    break;
                default:
                    break;
            }

            loadStep += 5;
            // Adds a footprint per frame while the index is below 20 - loadCount; the step from
            // nextLoadStep varies, so footprints appear at an uneven pace.
            if (loadIndex < loadSprites.length - loadCount) {
                loadOrder[loadIndex] = (byte) randomIndex();
                loadSprites[loadIndex] = randomSprite();
                loadIndex += nextLoadStep();
            }
        } else if (Globals.keys.anyKeyPressed() || GameCanvas.getInstance().isKeyPressed(100L)) {
            // Drops the loading assets, starts play, then restarts the play timer so the loading
            // wait is not counted.
            releaseStageResources();
            startPlay();
            resumePlay();
        }
    }

    private int nextLoadStep() {
        return ArrayUtil.random(0, loadCount + 1);
    }

    /**
     * Picks a footprint cell for the trail.
     */
    private int randomIndex() {
        return ArrayUtil.random(0, 8);
    }

    private Point randomSprite() {
        int x = ArrayUtil.random(0, GameFlags.width);
        int y = ArrayUtil.random(0, GameFlags.height);
        return new Point(x, y);
    }

    /**
     * Fills the background, draws the footprints placed so far, the loading image, the percent
     * digits beside the percent sign, and a blinking prompt once loading reaches 100; model 12
     * moves everything up and model 13 moves only the prompt.
     */
    private void paintLoadScreen(Graphics graphics) {
        GraphicsUtil.fill(graphics, 2966865);

        for (int i = 0; i < loadIndex; ++i) {
            footprintSprite.drawCell(graphics, loadOrder[i], 0, loadSprites[i].x, loadSprites[i].y);
        }

        int imageY = 120;
        short digitsY = (short) (imageY + 30);
        short digitsX = (short) (GameFlags.centerX + 8);
        int promptY = 250;
        if (GameFlags.model == 12) {
            imageY = 80;
            digitsY = (short) (imageY + 30);
            promptY = imageY + 80;
        } else if (GameFlags.model == 13) {
            promptY = 190;
        }

        graphics.drawImage(loadingImage, GameFlags.centerX, imageY, 17);
        int[] digits = ArrayUtil.toDigits(loadStep);
        loadNumFont.drawDigits(graphics, digits, digitsX, digitsY, 0, 24);
        graphics.drawImage(percentImage, digitsX, digitsY, 20);
        if (loadStep >= 100) {
            MessageBox box = MessageBox.getInstance();
            box.tick();
            if (box.isBlinkOn()) {
                graphics.drawImage(continueImage, GameFlags.centerX, promptY, 17);
            }
        }
    }

    /**
     * Each group of files is read from /r12 on each call, but each sprite is built only when its
     * field is still null, so HUD sprites kept from a reset stage are reused.
     */
    private void loadHudSprites() {
        ResourceLoader loader = new ResourceLoader("/r12", false);
        DataSource[] data = loader.loadAll(new String[]{"uiScoreBorder.png", "uiScoreBorder.sprite", "uiScoreTurn.png", "uiScoreTurn.sprite"});
        if (scoreBorderSprite == null) {
            Image image = data[0].toImage();
            SpriteAnimation animation = new SpriteAnimation(data[1]);
            scoreBorderSprite = new TileCell(image, animation);
        }

        if (turnSprites == null) {
            Image image = data[2].toImage();
            SpriteAnimation animation = new SpriteAnimation(data[3]);
            turnSprites = new TileCell[4];

            // The four digit cells share one image and animation but keep separate frame
            // positions.
            for (int i = 0; i < turnSprites.length; ++i) {
                turnSprites[i] = new TileCell(image, animation);
            }
        }

        DataSource[] hpData = loader.loadAll(new String[]{"uiHp.png", "uiHp.sprite"});
        if (hpSprites == null) {
            Image image = hpData[0].toImage();
            SpriteAnimation animation = new SpriteAnimation(hpData[1]);
            // One heart cell per slot, sized from PlayerData so updateHpIcons can index by slot.
            hpSprites = new TileCell[PlayerData.heartSlotCount()];

            for (int i = 0; i < hpSprites.length; ++i) {
                hpSprites[i] = new TileCell(image, animation);
            }
        }

        DataSource[] keyData = loader.loadAll(new String[]{"uiKeyBorder.png", "uiKeyBorder.sprite", "uiKey.png", "uiKey.sprite"});
        if (keyBorderSprite == null) {
            Image image = keyData[0].toImage();
            SpriteAnimation animation = new SpriteAnimation(keyData[1]);
            keyBorderSprite = new TileCell(image, animation);
        }

        if (keySprite == null) {
            Image image = keyData[2].toImage();
            SpriteAnimation animation = new SpriteAnimation(keyData[3]);
            keySprite = new TileCell(image, animation);
        }

        DataSource[] lifeData = loader.loadAll(new String[]{"jiLvPai.png", "jiLvPai.sprite", "xiaoLvTou.png"});
        if (energyBars == null) {
            Image image = lifeData[0].toImage();
            SpriteAnimation animation = new SpriteAnimation(lifeData[1]);
            energyBars = new TileCell[2];
            energyBars[0] = new TileCell(image, animation);
            energyBars[1] = new TileCell(image, animation);
            xiaoLvTouImage = lifeData[2].toImage();
        }

        DataSource[] arrowData = loader.loadAll(new String[]{"menuArrow.png", "mapArrow.png"});
        if (menuArrowSprite == null) {
            Image menuImage = arrowData[0].toImage();
            Image mapImage = arrowData[1].toImage();
            GameState gameState = GameState.getInstance();
            menuArrowSprite = new Animation(menuImage);
            mapArrowSprite = new Animation(mapImage);
            // GameState receives the button events fired by updateNpcInteraction and updateEnd
            // paths.
            menuArrowSprite.setListener(gameState);
            mapArrowSprite.setListener(gameState);
        }

        // Fast devices draw the light beam as a quad, so the sprite is not loaded for them.
        if (!GameFlags.fastDevice) {
            DataSource[] lightData = loader.loadAll(new String[]{"light.png", "light.sprite"});
            if (lightSprite == null) {
                Image image = lightData[0].toImage();
                SpriteAnimation animation = new SpriteAnimation(lightData[1]);
                lightSprite = new TileCell(image, animation);
            }
        }

        DataSource[] continueData = loader.loadAll(new String[]{"continue.png"});
        if (continueButtonImage == null) {
            continueButtonImage = continueData[0].toImage();
        }

        DataSource[] hintData = loader.loadAll(new String[]{"jc1.png", "jc1.sprite", "jc2.png", "jc2.sprite"});
        if (jcSprite == null) {
            Image image = hintData[0].toImage();
            SpriteAnimation animation = new SpriteAnimation(hintData[1]);
            jcSprite = new TileCell(image, animation);
            Image arrowImage = hintData[2].toImage();
            SpriteAnimation arrowAnimation = new SpriteAnimation(hintData[3]);
            // Hint arrows start in columns 0, 1 and 2; requestNotice later changes the columns of
            // the first two.
            jcSprites = new TileCell[3];
            jcSprites[0] = new TileCell(arrowImage, arrowAnimation);
            jcSprites[0].setColumn(0);
            jcSprites[1] = new TileCell(arrowImage, arrowAnimation);
            jcSprites[1].setColumn(1);
            jcSprites[2] = new TileCell(arrowImage, arrowAnimation);
            jcSprites[2].setColumn(2);
        }

        // The hint for paintTaskPanel is read only for chapter 3 stage 14.
        if (this.chapter == 3 && this.stage == 14) {
            DataSource[] impactorData = loader.loadAll(new String[]{"impactorHint.png", "impactorHint.sprite"});
            if (impactorHintSprite == null) {
                Image image = impactorData[0].toImage();
                SpriteAnimation animation = new SpriteAnimation(impactorData[1]);
                impactorHintSprite = new TileCell(image, animation);
            }
        }
    }

    /**
     * Releases every HUD asset loaded by loadHudSprites, plus continueImage.
     */
    public void releaseHudSprites() {
        this.scoreBorderSprite = null;
        this.turnSprites = null;
        this.hpSprites = null;
        this.keyBorderSprite = null;
        this.keySprite = null;
        this.energyBars = null;
        this.xiaoLvTouImage = null;
        this.menuArrowSprite = null;
        this.mapArrowSprite = null;
        this.jcSprite = null;
        this.jcSprites = null;
        this.continueImage = null;
        this.lightSprite = null;
        this.continueButtonImage = null;
        this.impactorHintSprite = null;
    }

    /**
     * Reads m<chapter>_<stage>.gdf from /r5; the calls must stay in file order: header, camera,
     * particle header, dialog, then the resource manager blocks, level data blocks, item table and
     * widgets. On an IOException the error is logged and later sections stay unread.
     */
    private void loadMap() {
        try {
            DataSource data = new ResourceLoader("/r5", false).load(mapFileName(this.chapter, this.stage));
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data.getBytes()));
            readHeader(stream);
            readCamera(stream);
            readEffects(stream);
            readDialog(stream);
            // Clears the resource manager before its blocks are read, so lists from the previous
            // map do not carry over.
            ResourceManager.getInstance().clear();
            ResourceManager.getInstance().loadLevel(stream);
            ResourceManager.getInstance().loadEnemyIds(stream);
            ResourceManager.getInstance().loadActors(stream);
            ResourceManager.getInstance().loadBossIds(stream);
            ResourceManager.getInstance().loadInfo(stream);
            LevelData.getInstance().readNpcDefs(stream);
            LevelData.getInstance().readSpriteTable(stream);
            LevelData.getInstance().load(stream);
            LevelData.getInstance().readItemDefs(stream);
            LevelData.getInstance().readStageDefs(stream);
            LevelData.getInstance().readScript(stream);
            ItemTable.getInstance().read(stream);
            ResourceManager.getInstance().loadWidgets(stream);
            stream.close();
        } catch (IOException e) {
            ArrayUtil.log(e);
        }
    }

    /**
     * Shows the hint at the right edge, vertically centred, while the level's script runner is of
     * kind 1 and its trigger is active; the hint animates at paint rate.
     */
    private void paintTaskPanel(Graphics graphics) {
        Sequencer sequencer = LevelData.getInstance().scriptRunner;
        if (sequencer == null) {
            return;
        }
        boolean show = false;
        if (sequencer.getKind() == 1) {
            EventSequence trigger = sequencer.getTrigger();
            if (trigger != null && trigger.isActive()) {
                show = true;
            }
        }

        if (show) {
            impactorHintSprite.drawAt(graphics, GameFlags.width - 32, GameFlags.centerY);
            impactorHintSprite.advanceRow();
        }
    }

    /**
     * The dialog name is present only when the preceding boolean is true; a fresh BattleMenu is
     * made for each map so no text carries over.
     */
    private void readDialog(DataInputStream in) throws IOException {
        subName = in.readBoolean() ? in.readUTF() : null;
        dialogBox = new BattleMenu();
    }

    /**
     * Loads the dialog entries from /r13 and applies the text style, then the name style.
     */
    private void initDialog() {
        if (subName == null) {
            return;
        }
        dialogBox.loadLevels("/r13", subName);
        dialogBox.setStyle(MessageBox.getInstance().textStyle);
        dialogBox.setStyle(MessageBox.getInstance().nameStyle);
    }

    /**
     * full also unloads assets shared by all BattleMenus; afterwards dialogBox is null, so dialog
     * methods must not run until readDialog creates a new box.
     */
    private void releaseDialog(boolean full) {
        if (full) {
            BattleMenu.unloadAssets();
        }

        dialogBox = null;
        subName = null;
    }

    /**
     * Type 1 uses the highlight style, any other type the plain text style; the result is whatever
     * selectItem reports for the id.
     */
    public boolean showDialog(int id, byte type) {
        TypewriterText style;
        if (type == 1) {
            style = MessageBox.getInstance().highlightStyle;
        } else {
            style = MessageBox.getInstance().textStyle;
        }

        dialogBox.setStyle(style);
        return dialogBox.selectItem(id, type);
    }

    public boolean sendDialogEvent(int id, byte type) {
        return showDialog(id, type);
    }

    public void tickDialog() {
        dialogBox.tick();
    }

    /**
     * Releases with full=true, including HUD, fonts, menus, boss, shop and dialog assets, stops
     * the music and zeroes chapter and stage so the next enterStage loads from scratch.
     */
    public void releaseAll() {
        this.releaseMap(true);
        this.releaseParticles(true);
        ResourceManager.getInstance().releasePlayer(true);
        ResourceManager.getInstance().releaseEnemies(true);
        ResourceManager.getInstance().releaseNpcs(true);
        LevelData.getInstance().resetAll(true);
        ItemTable.getInstance().release(true);
        ResourceManager.getInstance().releaseBoss(true);
        Effect.getInstance().release(true);
        this.releaseEffects(true);
        GameCanvas.getInstance().releaseHud();
        GameCanvas.releaseFonts();
        GameCanvas.getInstance().releaseGameMenuImages();
        GameCanvas.getInstance().resetMenus();
        this.releaseHudSprites();
        this.releaseBossSprites();
        ShopMenu.getInstance().releaseImages();
        this.releaseDialog(true);
        Session.getInstance().stop();
        this.chapter = 0;
        this.stage = 0;
        System.gc();
    }

    /**
     * Key such as "1_3" for chapter 1 stage 3.
     */
    public static String stateKey(int chapter, int stage) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(chapter);
        buffer.append('_');
        buffer.append(stage);
        return buffer.toString();
    }

    /**
     * File name such as "m1_3.gdf" for chapter 1 stage 3.
     */
    public static String mapFileName(int chapter, int stage) {
        StringBuffer buffer = new StringBuffer();
        buffer.append('m');
        buffer.append(GameScene.stateKey(chapter, stage));
        buffer.append(".gdf");
        return buffer.toString();
    }

    /**
     * Parts 1 to 3 give names such as "task2.tsk"; any other part gives null, and createRecord
     * then leaves the record without task stats.
     */
    public static String taskFileName(int part, int task) {
        String file = null;
        if (part >= 1 && part <= 3) {
            file = "task" + part + ".tsk";
        }
        return file;
    }

    /**
     * Tiles are 16 by 16 pixels; the viewport starts as the full screen until fitViewport shrinks
     * it.
     */
    private void initViews() {
        mapBounds = new MapRenderer(GameFlags.width, GameFlags.height, 16, 16);
        viewport = new Camera(0, 0, GameFlags.width, GameFlags.height);
        mapView = new GridView(16, 16);
        mapView.setViewport(viewport);
        Sprite.world = mapView;
    }

    private void readHeader(DataInputStream in) throws IOException {
        mapResource = in.readUTF();
        mapFile = in.readUTF();
        hasBackdrop = in.readBoolean();
    }

    /**
     * Cuts the tile image into 16-pixel cells: e.g. a 256 by 64 image gives 4 rows of 16 cells;
     * only the first layer of the tile file is kept.
     */
    private void loadMapImages() {
        ResourceLoader load = new ResourceLoader("/r5", false);
        DataSource[] data = load.loadAll(new String[]{mapResource, mapFile});
        Image tiles = data[0].toImage();
        mapTileImage = TextFont.create(tiles, tiles.getHeight() / 16, tiles.getWidth() / 16);
        mapTiles = TileMap.loadTiles(data[1])[0];
    }

    private void applyMap() {
        // Hands the decoded tiles to the view; the backdrop renderer is attached only when the
        // header asked for one.
        mapView.setTiles(mapTileImage, mapTiles);
        mapView.setBackdrop(hasBackdrop ? mapBounds : null);
    }

    /**
     * full drops the decoded tiles; both paths clear the viewport's position history so the new
     * map starts without old camera targets.
     */
    private void releaseMap(boolean full) {
        if (full) {
            mapTileImage = null;
            mapTiles = null;
            mapView.release();
        }
        viewport.resetHistory(0, 0);
    }

    /**
     * The minimap window starts 55 pixels from the top and leaves 150 pixels of height for the
     * title and legend.
     */
    private void initMinimap() {
        miniViewport = new Camera(0, 55, GameFlags.width, GameFlags.height - 150);
        minimap = new MapView();
        minimap.setViewport(miniViewport);
    }

    /**
     * Rebuilds the minimap from the world view and centres it in its window; e.g. a 400-pixel-wide
     * map in a 240-pixel window starts at x 80, and a smaller map gets a negative offset.
     */
    private void centerMinimap() {
        minimap.build(mapView);
        int panelW = minimap.getWidth();
        int panelH = minimap.getHeight();
        int vw = miniViewport.getWidth();
        int vh = miniViewport.getHeight();
        int x = (panelW - vw) / 2;
        int y = (panelH - vh) / 2;
        miniViewport.setPosition(x, y);
    }

    /**
     * Reads three shorts, then derives the mirrored limits: e.g. width 240 and left bound 80 give
     * right bound 160, height 320 gives bottom bound 208, and bottomRef 60 gives bottom limit 260.
     */
    private void readCamera(DataInputStream in) throws IOException {
        cameraLeftBound = in.readShort();
        cameraTopBound = in.readShort();
        cameraBottomRef = in.readShort();
        // the stored top bound is replaced by a fixed value
        cameraTopBound = 112;
        cameraRightBound = (short) (GameFlags.width - cameraLeftBound);
        cameraBottomBound = (short) (GameFlags.height - cameraTopBound);
        cameraBottomLimit = (short) (GameFlags.height - cameraBottomRef);
    }

    private void updateCamera(Sprite player) {
        // Horizontal adjustment happens only when the player changed cell, and clearing the flag
        // here keeps it from repeating; the vertical target is pushed every frame.
        if (player.cellChanged) {
            this.clampCameraX(player);
            player.cellChanged = false;
        }

        this.panCamera(player);
    }

    /**
     * On scrolling maps the camera moves twice the player's step, then is clamped; e.g. left bound
     * 80, player at 200 moving right by 4 with camera at 50 gives camera 58 (player on screen at
     * 142), repeating until the player sits 80 pixels from the left edge, so the view runs ahead
     * in the direction of travel.
     */
    private void clampCameraX(Sprite player) {
        if (!mapView.isScrollable()) {
        } else {
            short oldX = player.getPrevCellX();
            int playerX = player.getCellX();
            int delta = playerX - oldX;
            int newX = viewport.getX() + delta * 2;
            if (delta > 0) {
                if (playerX - newX < cameraLeftBound) {
                    newX = playerX - cameraLeftBound;
                }
            } else if (delta < 0 && playerX - newX > cameraRightBound) {
                newX = playerX - cameraRightBound;
            }

            viewport.setX(newX);
        }
    }

    /**
     * Queues the wanted camera y in the viewport's history rather than setting it directly.
     */
    private void panCamera(Sprite player) {
        int offsetY = this.cameraOffsetY(player);
        viewport.pushYHistory(offsetY);
    }

    /**
     * Places the camera at once: facing 3 puts the player at the right bound, any other facing at
     * the left bound, with the usual vertical row.
     */
    public void centerCamera(Sprite player) {
        int offsetX = cameraOffsetX(player);
        int offsetY = cameraOffsetY(player);
        mapView.getViewport().moveTo(offsetX, offsetY);
    }

    private int cameraOffsetX(Sprite player) {
        short base = player.getFacing() == 3 ? cameraRightBound : cameraLeftBound;
        return player.getCellX() - base;
    }

    /**
     * The camera y keeps the player at a fixed screen row; e.g. cell y 500 with bottom bound 208
     * gives 292. In mode 1, swimming uses the bottom limit row, and action 28 on a model 12 boss
     * stage uses 16 pixels above the bottom.
     */
    private int cameraOffsetY(Sprite player) {
        PlayerData actor = ResourceManager.getInstance().level;
        int baseY = GameScene.cameraBottomBound;
        if (player.getMode() == 1) {
            if (actor.isSwimming()) {
                baseY = cameraBottomLimit;
            } else if (actor.getAction() == 28 && GameFlags.model == 12 && ResourceManager.getInstance().isBossStage()) {
                baseY = GameFlags.height - 16;
            }
        }

        return player.getCellY() - baseY;
    }

    /**
     * Advances the view and, while a shake is running, the shake's offset.
     */
    private void updateCameraFrame() {
        mapView.update();
        if (screenShake.isActive()) {
            screenShake.update();
        }
    }

    /**
     * On models 12 and 13 a map narrower or shorter than the screen gets a smaller viewport
     * centred on screen; e.g. map width 200 on a 240 screen gives view width 200 at left 20. Some
     * chapter 3 stages measure the content width instead.
     */
    public void fitViewport() {
        if (GameFlags.model == 13 || GameFlags.model == 12) {
            int left = 0;
            int top = 0;
            int viewW = GameFlags.width;
            int viewH = GameFlags.height;
            int worldW = mapView.getRight() - mapView.getLeft();

            if (this.chapter == 3
                    && (this.stage == 3 || this.stage == 4 || this.stage == 8
                    || this.stage == 7 || this.stage == 9 || this.stage == 10 || this.stage == 11)) {
                worldW = mapView.getContentWidth();
            }

            System.out.println("mapWorldWidth=" + worldW);
            System.out.println("viewWidth=" + viewW);

            if (worldW < viewW) {
                viewW = worldW;
                left = (GameFlags.width - viewW) / 2;
            }

            int worldH = mapView.getHeight();
            if (worldH < viewH) {
                viewH = worldH;
                top = (GameFlags.height - viewH) / 2;
            }

            viewport.setOffset(left, top);
            viewport.setSize(viewW, viewH);
        }
    }

    /**
     * The two shorts exist in the file only when the boolean before them is true.
     */
    private void readEffects(DataInputStream dis) throws IOException {
        hasSavedState = dis.readBoolean();
        if (hasSavedState) {
            savedX = dis.readShort();
            savedY = dis.readShort();
        }
    }

    /**
     * Builds the particle layers only when the map declared them and the height is positive; the
     * height is capped at the viewport height.
     */
    private void loadParticles() {
        if (!hasSavedState) {
            return;
        }
        if (savedX > 0) {
            savedX = (short) Math.min(savedX, viewport.getHeight());
            particleLayerA = ParticleLayer.create(savedX);
            particleLayerB = ParticleLayer.createOverlay();
        }
    }

    /**
     * full also drops images shared by particle layers.
     */
    private void releaseParticles(boolean full) {
        if (full) {
            ParticleLayer.releaseImages();
        }

        particleLayerA = null;
        particleLayerB = null;
    }

    private void paintParticles(Graphics g) {
        if (particleLayerA != null) {
            particleLayerA.paint(g, viewport);
        }

        if (particleLayerB != null) {
            particleLayerB.paintOverlay(g);
        }
    }

    /**
     * Resets input, bars, fade, shake, the script queue and any pending exit, selects the boss,
     * restores the player from currentSave, sizes the viewport before centring on the player, and
     * runs one update pass before switching to gameplay; the state is still not 2 during that
     * pass, so exit and button checks are skipped.
     */
    private void startPlay() {
        Globals.keys.reset();
        resetLetterbox();
        stopFade();
        stopShake();
        ActionQueue.getInstance().reset();
        pendingExit = 0;
        if (ResourceManager.getInstance().isBossStage()) {
            ResourceManager.getInstance().selectCurrent();
            resetBossUi();
        }
        mode = 1;
        prevMode = 1;
        PlayerData player = ResourceManager.getInstance().level;
        player.setValue(currentSave.health);
        player.restore(currentSave);
        player.resetState();
        // Depends on the restored player gold and on turnSprites from loadHudSprites.
        initScoreDigits();
        stopBorderFlash();
        fitViewport();
        centerCamera(player);
        updateGameplay();
        mapView.reset();
        // Stage 1 of chapters up to 5 shows the canvas banner.
        if (stage == 1 && chapter <= 5) {
            GameCanvas.getInstance().showBanner();
        }
        byte track = Session.getInstance().getTrack(chapter, stage);
        Session.getInstance().play(track, -1);
        setState((byte) 2);
    }

    public boolean isCurrentStage(int targetChapter, int targetStage) {
        return chapter == targetChapter && stage == targetStage;
    }

    public boolean isSpecialChapter(int chapterId) {
        return chapterId == 4 || chapterId == 5;
    }

    public boolean isStoryChapter(int chapterId) {
        return chapterId == 1 || chapterId == 2 || chapterId == 3;
    }

    public boolean isLoading() {
        return getState() == 1;
    }

    public boolean isPlaying() {
        return getState() == 2;
    }

    /**
     * Reads <prefix><id>.png and .sprite for each id from path and stores them at slot id - 1;
     * e.g. ids {2, 5} fill slots 1 and 4, so ids are 1-based and the arrays must hold the largest
     * id. An empty id list reads nothing.
     */
    public static void loadSpriteSet(String path, String prefix, short[] ids, Image[] images, SpriteAnimation[] animations) {
        int length = ids.length;
        if (length > 0) {
            ResourceLoader loader = new ResourceLoader(path, false);
            String[] names = new String[length * 2];
            for (int i = 0; i < length; i++) {
                names[i * 2] = new StringBuffer().append(prefix).append(ids[i]).append(".png").toString();
                names[i * 2 + 1] = new StringBuffer().append(prefix).append(ids[i]).append(".sprite").toString();
            }
            DataSource[] data = loader.loadAll(names);
            for (int i = 0; i < length; i++) {
                int slot = ids[i] - 1;
                images[slot] = data[i * 2].toImage();
                animations[slot] = new SpriteAnimation(data[i * 2 + 1]);
            }
        }
    }

    /**
     * full also drops images shared by all popups.
     */
    private void releaseEffects(boolean full) {
        if (full) {
            Popup.releaseImages();
        }
        this.effects.removeAllElements();
    }

    public void addEffect(int amount, int x, int y) {
        Popup popup = new Popup(amount, x, y);
        effects.addElement(popup);
    }

    private void updateEffects() {
        // Walks backwards so removing a finished popup does not skip the next one.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Popup popup = (Popup) effects.elementAt(i);
            popup.update();
            if (popup.isDone()) {
                effects.removeElementAt(i);
            }
        }
    }

    /**
     * Draws from the newest popup to the oldest, so older popups end up on top.
     */
    private void paintEffects(Graphics g) {
        for (int i = effects.size() - 1; i >= 0; i--) {
            ((Popup) effects.elementAt(i)).paint(g);
        }
    }

    public void shake(int strength, boolean vibrate) {
        startShake(screenShake, viewport, strength, vibrate);
    }

    /**
     * Vibration lasts as long as the shake: its frame count times Globals.frameTime.
     */
    public static void startShake(ScreenShake shake, Camera view, int strength, boolean vibrate) {
        shake.setViewport(view);
        shake.setStrength(strength);
        shake.start();
        if (vibrate) {
            vibrate(ScreenShake.getDuration() * Globals.frameTime);
        }
    }

    public void stopShake() {
        screenShake.stop();
    }

    public static void vibrate(int duration) {
        // Makes sure the save data is loaded before its static vibration setting is read.
        SaveData.getInstance();
        if (SaveData.vibrationEnabled) {
            Vibrator.getInstance().vibrate(duration);
        }
    }

    /**
     * A non-zero pendingExit means a stage exit is in progress, and updateWorld freezes the world
     * while it is.
     */
    public boolean isExitPending() {
        return pendingExit > 0;
    }

    public Banner getPendingExit() {
        return (Banner) LevelData.getInstance().findObject(14, pendingExit);
    }

    /**
     * Looks up the Banner with kind 14 and this id, so the id must name an existing exit. A target
     * in the current stage respawns the player at the entry and clears the pending exit; stage 0
     * wipes back to the world, a boss stage wipes straight to the target stage, and other stages
     * first show the cleared banner.
     */
    public void setStageAction(short exitId) {
        this.pendingExit = exitId;
        Banner exit = getPendingExit();
        int targetChapter = exit.getTargetChapter();
        int targetStage = exit.getTargetStage();
        ResourceManager world = ResourceManager.getInstance();
        if (isCurrentStage(targetChapter, targetStage)) {
            int entry = exit.getTargetEntry();
            world.level.spawnAt(entry);
            this.pendingExit = 0;
        } else if (targetStage == 0) {
            startWorldTransition();
        } else if (world.isBossStage()) {
            startExitTransition();
        } else {
            showClearedMessage();
        }
    }

    public void setPendingItem(short exitId) {
        setStageAction(exitId);
    }

    public void saveProfile() {
        SaveState save = ResourceManager.getInstance().level.saveState(saveSlotName);
        SaveData.getInstance().savePlayer(save);
    }

    public void saveProgress() {
        SaveData.getInstance().saveProgress(saveSlotName, chapter, stage);
    }

    /**
     * Completion is recomputed only for story chapters, whose records carry task stats.
     */
    public void writeSave() {
        if (isStoryChapter(chapter)) {
            updateCompletion();
        }
        SaveData.getInstance().saveRecord(saveData);
    }

    /** Completion %: every completed task and every special item of the chapter weighs the same. */
    public void updateCompletion() {
        // Counts non-zero item slots and completed tasks as equal units; e.g. 2 of 3 items and 3
        // of 5 tasks give 5 * 100 / 8 = 62 with integer division.
        int[] items = ResourceManager.getInstance().level.getSkillRow(chapter);
        Record[] tasks = saveData.stats.getRecords();
        int done = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != 0) {
                done++;
            }
        }
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i].completed) {
                done++;
            }
        }
        saveData.count = done * 100 / (items.length + tasks.length);
    }

    /**
     * Returns the canvas to its state 8 and the scene to gameplay without running startPlay again.
     */
    public void resumeFromNotice() {
        GameCanvas.getInstance().setState((byte) 8);
        setState((byte) 2);
    }

    public void continueFromCheckpoint() {
        // A checkpoint above zero is passed to restartAt as the chapter, with stage 1.
        short checkpoint = currentSave.checkpoint;
        if (checkpoint > 0) {
            restartAt(checkpoint, 1);
        }
    }

    public boolean hasCheckpoint() {
        return currentSave.checkpoint > 0;
    }

    /**
     * Banks play time and restarts the timer before saving so the save holds the full time, then
     * releases the stage, clears the pause flags and sends the canvas to its state 4.
     */
    public void quitToMenu() {
        loadCurrent();
        resumePlay();
        saveAll();
        releaseAll();
        GameCanvas.getInstance().pauseMenuActive = false;
        GameCanvas.getInstance().confirmingExit = false;
        GameCanvas.getInstance().pauseMenuOpen = false;
        GameCanvas.getInstance().setState((byte) 4);
    }

    public void restartAt(int targetChapter, int targetStage) {
        GameCanvas.getInstance().resetHudState();
        SaveState save = SaveData.getInstance().loadPlayer(saveSlotName);
        // Entry -1 starts the player from the slot's stored player data instead of an exit entry.
        save.entry = -1;
        setCurrentSave(save);
        enterStage(targetChapter, targetStage);
    }

    /** Starts play and enters the stage with the slot's own player record. */
    public void startStage(int targetChapter, int targetStage) {
        GameCanvas.getInstance().startGame();
        setCurrentSave(SaveData.getInstance().loadPlayer(saveSlotName));
        enterStage(targetChapter, targetStage);
    }

    /**
     * Saves, then reads the exit's target before enterStage releases level data; the fresh player
     * save gets the exit's entry so the player spawns there.
     */
    public void travelToExit() {
        saveAll();
        Banner exit = getPendingExit();
        int targetChapter = exit.getTargetChapter();
        int targetStage = exit.getTargetStage();
        int entry = exit.getTargetEntry();
        SaveState save = SaveData.getInstance().loadPlayer(saveSlotName);
        save.entry = (short) entry;
        setCurrentSave(save);
        enterStage(targetChapter, targetStage);
    }

    public void exitToWorld() {
        saveAll();
        // The target chapter is read before releaseAll clears the level data holding the Banner.
        Banner exit = getPendingExit();
        int targetChapter = exit.getTargetChapter();
        exit.getTargetStage();
        exit.getTargetEntry();
        releaseAll();
        GameCanvas.getInstance().selectStage(targetChapter);
    }

    /**
     * The map must be read before the progress and record, since the record's chapter comes from
     * the fields set by the current enterStage.
     */
    public void loadStage() {
        loadMap();
        SaveData.getInstance().loadProgress(saveSlotName, chapter, stage);
        saveData = createRecord(saveSlotName, (short) chapter);
    }

    /**
     * Story chapters get task stats from their task file before the slot's saved values are loaded
     * into the record.
     */
    public static SaveRecord createRecord(String slot, short chapterId) {
        SaveRecord record = new SaveRecord();
        String taskFile = taskFileName(chapterId, 1);
        if (taskFile != null) {
            RecordBook tasks = new RecordBook();
            tasks.load(taskFile);
            record.stats = tasks;
        }
        SaveData.getInstance().loadRecord(record, slot, chapterId);
        return record;
    }

    /**
     * Writes the player, then progress, then the completion record.
     */
    public void saveAll() {
        saveProfile();
        saveProgress();
        writeSave();
    }

    public void retryStage() {
        GameCanvas.getInstance().setState((byte) 8);
        SaveState save = SaveData.getInstance().loadPlayer(saveSlotName);
        // Keeps the entry of the current attempt so a retry spawns at the same place.
        save.entry = currentSave.entry;
        setCurrentSave(save);
        enterStage(chapter, stage);
    }

    private void restartAtCheckpoint() {
        // Switching the spawn to the checkpoint before re-entering the same stage makes enterStage
        // take the in-place reset path.
        currentSave.spawnIndex = currentSave.checkpointSpawn;
        enterStage(chapter, stage);
    }

    public void setCurrentSave(SaveState save) {
        this.currentSave = save;
    }

    /**
     * Packs chapter * 16 + stage; e.g. (2, 3) gives 35, so stages must stay below 16 to keep keys
     * distinct.
     */
    public static int packStage(int chapterId, int stageId) {
        return (chapterId << 4) + stageId;
    }

    /** Centre of a cell: packKey(cell, 8) gives cell * 16 + 8. */
    public static int packKey(int cell, int offset) {
        return packStage(cell, offset);
    }

    /**
     * Starts a command once; letterbox commands (types 1 and 2) have no start work, and unknown
     * types do nothing.
     */
    public void runAction(Command action) {
        switch (action.type) {
            case 3:
                startFade(action);
                break;
            case 5:
                startDialogAction(action);
                break;
            case 6:
                startWait(action);
                break;
            case 7:
                startStateAction(action);
                break;
            case 8:
                startCameraMove(action);
                break;
            case 9:
                startShopAction(action);
                break;
            case 10:
                startItemAnim(action);
                break;
            default:
                break;
        }
    }

    /**
     * Polled each frame until it returns true; an unknown type never reports done.
     */
    public boolean checkAction(Command action) {
        boolean done = false;
        switch (action.type) {
            case 1:
                done = updateLetterboxIn(action);
                break;
            case 2:
                done = updateLetterboxOut(action);
                break;
            case 3:
                done = updateFade(action);
                break;
            case 5:
                done = updateDialogAction(action);
                break;
            case 6:
                done = updateWait(action);
                break;
            case 7:
                done = updateStateAction(action);
                break;
            case 8:
                done = updateCameraMove(action);
                break;
            case 9:
                done = updateShopAction(action);
                break;
            case 10:
                done = updateItemAnim(action);
                break;
            default:
                break;
        }
        return done;
    }

    public Command makeLetterboxIn(int target, int speed) {
        Command action = new Command();
        action.type = 1;
        action.args = new int[2];
        action.args[0] = target;
        action.args[1] = speed;
        return action;
    }

    /**
     * Grows the bars by speed per poll and clamps on the frame it passes the target; e.g. target
     * 30, speed 4 reaches 28 after 7 polls and is clamped to 30 on the 8th.
     */
    private boolean updateLetterboxIn(Command action) {
        int target = action.args[0];
        int speed = action.args[1];
        letterboxHeight += speed;
        if (letterboxHeight >= target) {
            letterboxHeight = (byte) target;
            return true;
        }
        return false;
    }

    public Command makeLetterboxOut(int target, int speed) {
        Command action = new Command();
        action.type = 2;
        action.args = new int[2];
        action.args[0] = target;
        action.args[1] = speed;
        return action;
    }

    /**
     * Shrinks the bars by speed per poll and clamps to the target once at or below it.
     */
    private boolean updateLetterboxOut(Command action) {
        int target = action.args[0];
        int speed = action.args[1];
        letterboxHeight -= speed;
        if (letterboxHeight <= target) {
            letterboxHeight = (byte) target;
            return true;
        }
        return false;
    }

    private void resetLetterbox() {
        letterboxHeight = 0;
    }

    // Black bars above and below the viewport.
    private void paintLetterbox(Graphics graphics) {
        // The top bar also covers the screen above the viewport and the bottom bar the screen
        // below it, so a shrunk viewport stays framed in black.
        if (letterboxHeight > 0) {
            int top = viewport.getOffsetY();
            int bottom = top + viewport.getHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameFlags.width, letterboxHeight + top);
            graphics.fillRect(0, bottom - letterboxHeight, GameFlags.width, letterboxHeight + GameFlags.height - bottom);
        }
    }

    public Command makeFadeAction(int level, int speed) {
        Command action = new Command();
        action.type = 3;
        action.args = new int[2];
        action.args[0] = level;
        action.args[1] = speed;
        return action;
    }

    /**
     * Fading starts from zero progress; the overlay is drawn while fading is true.
     */
    private void startFade(Command action) {
        fadeLevel = action.args[0];
        fadeProgress = 0;
        fading = true;
    }

    /**
     * Progress rises by speed per poll and finishes at 100; e.g. speed 10 finishes on the 10th
     * poll and ends the overlay.
     */
    private boolean updateFade(Command action) {
        int speed = action.args[1];
        fadeProgress += speed;
        if (fadeProgress >= 100) {
            fadeProgress = 100;
            fading = false;
            return true;
        }
        return false;
    }

    private void stopFade() {
        fading = false;
    }

    /**
     * Passes the current progress and target level to the shared dim helper.
     */
    private void paintFadeOverlay(Graphics g) {
        if (fading) {
            MessageBox.dimScreen(g, fadeProgress, fadeLevel);
        }
    }

    public Command makeDialogAction(int id) {
        Command action = new Command();
        action.type = 5;
        action.args = new int[1];
        action.args[0] = id;
        return action;
    }

    /**
     * Script dialogs use type 2, which selects the plain text style.
     */
    private void startDialogAction(Command action) {
        showDialog(action.args[0], (byte) 2);
    }

    /**
     * The dialog is updated here while the script waits, and the command finishes when the dialog
     * closes.
     */
    private boolean updateDialogAction(Command action) {
        dialogBox.update();
        return !dialogBox.isActive();
    }

    public Command makeWaitFrames(int frames) {
        Command action = new Command();
        action.type = 6;
        action.args = new int[1];
        action.args[0] = frames;
        return action;
    }

    private void startWait(Command action) {
        waitCounter = action.args[0];
    }

    /**
     * Counts down once per poll; e.g. 3 frames finish on the third poll, and 0 or less finishes on
     * the first.
     */
    private boolean updateWait(Command action) {
        boolean done = false;
        waitCounter--;
        if (waitCounter <= 0) {
            done = true;
        }
        return done;
    }

    public Command makeStateAction(byte newState) {
        Command action = new Command();
        action.type = 7;
        action.args = new int[1];
        action.args[0] = newState;
        return action;
    }

    /**
     * The state change happens at start, so polling reports done at once.
     */
    private void startStateAction(Command action) {
        setState((byte) action.args[0]);
    }

    private boolean updateStateAction(Command action) {
        return true;
    }

    public Command makeCameraMove(int targetX, int targetY, int speedX, int speedY) {
        Command action = new Command();
        action.type = 8;
        action.args = new int[4];
        action.args[0] = targetX;
        action.args[1] = targetY;
        action.args[2] = speedX;
        action.args[3] = speedY;
        return action;
    }

    // Converts the target point into a clamped camera position.
    private void startCameraMove(Command action) {
        // Centres the view on the target, then clamps to the map edges; e.g. target x 100 with a
        // 240-wide view gives -20, raised to the map's left edge. The clamped position replaces
        // args 0 and 1, which updateCameraMove then steps toward.
        int targetX = action.args[0];
        int targetY = action.args[1];
        int viewWidth = viewport.getWidth();
        int viewHeight = viewport.getHeight();
        int x = targetX - viewWidth / 2;
        int y = targetY - viewHeight / 2;
        int left = mapView.getLeft();
        int right = mapView.getRight();
        int top = mapView.getTop();
        int bottom = mapView.getBottom();
        if (x < left) {
            x = left;
        } else if (x + viewWidth > right) {
            x = right - viewWidth;
        }
        if (y < top) {
            y = top;
        } else if (y + viewHeight > bottom) {
            y = bottom - viewHeight;
        }
        action.args[0] = x;
        action.args[1] = y;
        int currentX = viewport.getX();
        int currentY = viewport.getY();
        viewport.moveTo(currentX, currentY);
    }

    /**
     * Steps each axis toward the target by its speed and snaps when it would pass; e.g. x 0,
     * target 50, speed 16 goes 16, 32, 48, 50. Done once both axes match.
     */
    private boolean updateCameraMove(Command action) {
        boolean done = false;
        int targetX = action.args[0];
        int targetY = action.args[1];
        int speedX = action.args[2];
        int speedY = action.args[3];
        int x = viewport.getX();
        int y = viewport.getY();
        if (x < targetX) {
            x += speedX;
            if (x > targetX) {
                x = targetX;
            }
        } else if (x > targetX) {
            x -= speedX;
            if (x < targetX) {
                x = targetX;
            }
        }
        if (y < targetY) {
            y += speedY;
            if (y > targetY) {
                y = targetY;
            }
        } else if (y > targetY) {
            y -= speedY;
            if (y < targetY) {
                y = targetY;
            }
        }
        viewport.setX(x);
        viewport.setY(y);
        if (x == targetX && y == targetY) {
            done = true;
        }
        return done;
    }

    public Command makeShopAction(byte shopId) {
        Command action = new Command();
        action.type = 9;
        action.args = new int[1];
        action.args[0] = shopId;
        return action;
    }

    /**
     * Prepares the shop's items; the command finishes at once, and the shop runs in state 7.
     */
    private void startShopAction(Command action) {
        byte shopId = (byte) action.args[0];
        ShopMenu.getInstance().initItems(shopId);
    }

    private boolean updateShopAction(Command action) {
        return true;
    }

    public Command makeItemAnimAction(byte itemId) {
        Command action = new Command();
        action.type = 10;
        action.args = new int[1];
        action.args[0] = itemId;
        return action;
    }

    /**
     * Starts state 2 of the item's skill, and polling finishes when its animation reaches the last
     * row.
     */
    private void startItemAnim(Command action) {
        byte itemId = (byte) action.args[0];
        ItemTable.getInstance().getSkill(itemId).setState((byte) 2);
    }

    private boolean updateItemAnim(Command action) {
        byte itemId = (byte) action.args[0];
        return ItemTable.getInstance().getSkill(itemId).view.isLastRow();
    }

    public void startBorderFlash() {
        fogAlpha = 1;
    }

    public void stopBorderFlash() {
        fogAlpha = 0;
    }

    /**
     * Builds a 10-step gradient between two colours for the edge flash.
     */
    public void initBorderFlash() {
        int innerColor = 14845474;
        int outerColor = 16760140;
        rainFx = new ColorStrip(10, true);
        rainFx.fill(innerColor, outerColor);
    }

    /**
     * Draws gradient strips on all four edges, each pushed fogAlpha pixels off screen; e.g. with
     * size 10 the flash runs 9 paints, fogAlpha 1 to 9, and resets to 0 when it reaches 10.
     */
    private void paintBorderFlash(Graphics graphics) {
        if (fogAlpha > 0) {
            int size = rainFx.size();
            int topY = -fogAlpha;
            int bottomY = GameFlags.height - size + fogAlpha;
            int leftX = -fogAlpha;
            int rightX = GameFlags.width - size + fogAlpha;
            rainFx.paintHorizontal(graphics, 0, topY, GameFlags.width, false);
            rainFx.paintHorizontal(graphics, 0, bottomY, GameFlags.width, true);
            rainFx.paintVertical(graphics, leftX, 0, GameFlags.height, false);
            rainFx.paintVertical(graphics, rightX, 0, GameFlags.height, true);
            fogAlpha++;
            if (fogAlpha >= size) {
                fogAlpha = 0;
            }
        }
    }

    /**
     * Needs the player's gold and turnSprites to be ready; mode 1 shows the current gold with idle
     * digits.
     */
    private void initScoreDigits() {
        dirtySlots = new boolean[4];
        setLayoutMode((byte) 1);
    }

    /**
     * Plays one digit's roll at a time: when it ends, that digit goes idle and the next changed
     * digit above it starts, until none remain and the roller returns to mode 1.
     */
    private void updateScoreDigits() {
        if (layoutMode == 2 || layoutMode == 3) {
            TileCell digit = turnSprites[layoutIndex];
            if (digit.isLastRow()) {
                setDigitIdle(layoutIndex);
                layoutIndex = (byte) nextChangedDigit(layoutIndex + 1);
                if (layoutIndex != -1) {
                    setDigitRolling(layoutIndex);
                } else {
                    setLayoutMode((byte) 1);
                }
            } else {
                digit.advanceRow();
            }
        }
    }

    /**
     * Slot 3 sits at x and slots 2 to 0 follow to its right, 14 apart after a 17-pixel gap; e.g. x
     * 36 gives 36, 53, 67 and 81 for slots 3, 2, 1 and 0.
     */
    public static int digitX(int x, int index) {
        int spacing = 14;
        int count = 3;
        int result;
        if (index == count) {
            result = x;
        } else {
            result = x + 17 + (count - 1 - index) * spacing;
        }
        return result;
    }

    public static int digitY(int y, int index) {
        return y;
    }

    /**
     * Idle mode draws the current gold. While rolling, the rolling cell is drawn without a number,
     * slots below it show the new value and slots above it still show the old one, so the change
     * sweeps upward through the slots.
     */
    private void paintScoreDigits(Graphics graphics, int x, int y) {
        int anchor = 20;
        int row = 0;
        TextFont font = GameCanvas.getInstance().numberFont;
        if (layoutMode == 1) {
            for (int i = 3; i >= 0; i--) {
                int slotX = digitX(x, i);
                int slotY = digitY(y, i);
                int textX = slotX + 2;
                int textY = slotY + 2;
                int digit = currentLayout[i];
                turnSprites[i].drawAt(graphics, slotX, slotY);
                font.drawCell(graphics, digit, row, textX, textY, anchor);
            }
        } else if (layoutMode == 2 || layoutMode == 3) {
            int rollingX = digitX(x, layoutIndex);
            int rollingY = digitY(y, layoutIndex);
            turnSprites[layoutIndex].drawAt(graphics, rollingX, rollingY);
            for (int i = layoutIndex - 1; i >= 0; i--) {
                int slotX = digitX(x, i);
                int slotY = digitY(y, i);
                int textX = slotX + 2;
                int textY = slotY + 2;
                int digit = currentLayout[i];
                turnSprites[i].drawAt(graphics, slotX, slotY);
                font.drawCell(graphics, digit, row, textX, textY, anchor);
            }
            for (int i = layoutIndex + 1; i < 4; i++) {
                int slotX = digitX(x, i);
                int slotY = digitY(y, i);
                int textX = slotX + 2;
                int textY = slotY + 2;
                int digit = targetLayout[i];
                turnSprites[i].drawAt(graphics, slotX, slotY);
                font.drawCell(graphics, digit, row, textX, textY, anchor);
            }
        }
    }

    /**
     * A start helper returning false, such as when no digit changed, leaves the previous mode in
     * place.
     */
    private void setLayoutMode(byte newLayoutMode) {
        switch (newLayoutMode) {
            case 1:
                if (!resetScoreDigits()) {
                    return;
                }
                break;
            case 2:
                if (!startScoreRollUp()) {
                    return;
                }
                break;
            case 3:
                if (!startScoreRollDown()) {
                    return;
                }
                break;
            default:
                break;
        }
        this.layoutMode = newLayoutMode;
    }

    private boolean resetScoreDigits() {
        // Splits the gold into four padded digits and sets every cell idle.
        currentLayout = ArrayUtil.toDigitsPadded(ResourceManager.getInstance().level.getGold(), 4);
        for (int i = 0; i < turnSprites.length; i++) {
            setDigitIdle(i);
        }
        return true;
    }

    /**
     * Compares old and new gold and starts with the lowest changed slot; with no changed slot the
     * roll is refused.
     */
    private boolean startScoreRollUp() {
        compareScores();
        layoutIndex = (byte) nextChangedDigit(0);
        if (isDigitIndex(layoutIndex)) {
            setDigitRolling(layoutIndex);
            return true;
        }
        return false;
    }

    private boolean startScoreRollDown() {
        compareScores();
        layoutIndex = (byte) nextChangedDigit(0);
        if (isDigitIndex(layoutIndex)) {
            setDigitRolling(layoutIndex);
            return true;
        }
        return false;
    }

    private void setDigitIdle(int index) {
        turnSprites[index].setColumn(0);
    }

    private void setDigitRolling(int index) {
        turnSprites[index].setColumn(1);
    }

    private boolean isDigitIndex(int index) {
        return index >= 0 && index < 4;
    }

    /**
     * Marks each slot whose digit differs between the previous and the current gold.
     */
    private void compareScores() {
        PlayerData player = ResourceManager.getInstance().level;
        targetLayout = ArrayUtil.toDigitsPadded(player.getPreviousGold(), 4);
        currentLayout = ArrayUtil.toDigitsPadded(player.getGold(), 4);
        ArrayUtil.fill(dirtySlots, false);
        for (int i = 0; i < 4; i++) {
            if (currentLayout[i] != targetLayout[i]) {
                dirtySlots[i] = true;
            }
        }
    }

    /**
     * Returns the first marked slot at or above start, or -1 when none is left.
     */
    private int nextChangedDigit(int start) {
        for (int i = start; i < 4; i++) {
            if (dirtySlots[i]) {
                return i;
            }
        }
        return -1;
    }

    public void rollScoreUp() {
        setLayoutMode((byte) 2);
    }

    public void rollScoreDown() {
        setLayoutMode((byte) 3);
    }

    public void updateStats(short[] current, short[] previous) {
        updateHpIcons(current, previous);
    }

    /**
     * Each heart takes a value from 0 to 4. A drop of exactly one level selects that level's
     * change animation (e.g. 4 to 3 gives column 2), otherwise the level's steady column (3 gives
     * 1); rising to 4 from below selects the refill column 9. Values outside 0 to 4 leave the icon
     * unchanged.
     */
    public void updateHpIcons(short[] current, short[] previous) {
        for (int i = 0; i < current.length; i++) {
            short before = previous[i];
            short now = current[i];
            TileCell icon = hpSprites[i];
            if (now == 3) {
                if (before == 4) {
                    icon.setColumn(2);
                } else {
                    icon.setColumn(1);
                }
            } else if (now == 2) {
                if (before == 3) {
                    icon.setColumn(4);
                } else {
                    icon.setColumn(3);
                }
            } else if (now == 1) {
                if (before == 2) {
                    icon.setColumn(6);
                } else {
                    icon.setColumn(5);
                }
            } else if (now == 0) {
                if (before == 1) {
                    icon.setColumn(8);
                } else {
                    icon.setColumn(7);
                }
            } else if (now == 4) {
                if (before < 4) {
                    icon.setColumn(9);
                } else {
                    icon.setColumn(0);
                }
            }
        }
    }

    /**
     * Draws hearts 21 pixels apart; a change animation that reaches its last row switches to its
     * level's steady column, and every icon advances once per paint.
     */
    public void paintHpIcons(Graphics graphics, int x, int y) {
        int iconX = x;
        int iconY = y;
        int spacing = 21;
        for (int i = 0; i < hpSprites.length; i++) {
            TileCell icon = hpSprites[i];
            icon.drawAt(graphics, iconX, iconY);
            iconX += spacing;
            int animation = icon.getColumn();
            if (animation == 2) {
                if (icon.isLastRow()) {
                    icon.setColumn(1);
                }
            } else if (animation == 4) {
                if (icon.isLastRow()) {
                    icon.setColumn(3);
                }
            } else if (animation == 6) {
                if (icon.isLastRow()) {
                    icon.setColumn(5);
                }
            } else if (animation == 8) {
                if (icon.isLastRow()) {
                    icon.setColumn(7);
                }
            } else if (animation == 9 && icon.isLastRow()) {
                icon.setColumn(0);
            }
            icon.advanceRow();
        }
    }

    /**
     * Key type 0 clears the panel; any other type plays the appear animation.
     */
    public void showKey(int key) {
        nextTarget = 0;
        targetIndex = key;
        if (targetIndex != 0) {
            playKeyAppear();
        } else {
            clearKey();
        }
    }

    /**
     * Queues a change to the given key, played the next time the panel shows a key.
     */
    public void setNextKey(int key) {
        nextTarget = key;
        pendingNext = true;
    }

    /**
     * Queues a vanish animation of the given key, played when the panel is empty.
     */
    public void setPrevKey(int key) {
        targetIndex = key;
        pendingPrev = true;
    }

    /**
     * Column is (kind - 1) * 3 + phase, with kinds 1 to 3 for normal, rare and special and phases
     * 0 appear, 1 vanish, 2 change; e.g. a rare key in phase 2 uses column 5.
     */
    private void setKeyFrame(int key, int phase) {
        int kind = 0;
        if (key == KeyTypes.normal) {
            kind = 1;
        } else if (key == KeyTypes.rare) {
            kind = 2;
        } else if (key == KeyTypes.special) {
            kind = 3;
        }
        int frame = (kind - 1) * 3;
        if (phase == 0) {
            frame += 0;
        } else if (phase == 1) {
            frame++;
        } else if (phase == 2) {
            frame += 2;
        }
        keySprite.setColumn(frame);
    }

    /**
     * Runs from paintKeyPanel: an empty panel plays a queued vanish; when that ends the appear
     * animation starts; a shown key plays a queued change; when that ends the panel empties.
     */
    private void updateKeyState() {
        switch (keyState) {
            case 0:
                if (pendingPrev) {
                    pendingPrev = false;
                    playKeyVanish();
                }
                break;
            case 1:
                if (keySprite.isLastRow()) {
                    playKeyAppear();
                }
                break;
            case 2:
                if (pendingNext) {
                    pendingNext = false;
                    playKeyChange();
                }
                break;
            case 3:
                if (keySprite.isLastRow()) {
                    clearKey();
                }
                break;
            default:
                break;
        }
    }

    private void playKeyVanish() {
        setKeyFrame(targetIndex, 1);
        keyState = 1;
        keyBorderSprite.setColumn(1);
    }

    private void playKeyAppear() {
        setKeyFrame(targetIndex, 0);
        keyState = 2;
        keyBorderSprite.setColumn(1);
    }

    private void playKeyChange() {
        setKeyFrame(nextTarget, 2);
        keyState = 3;
        keyBorderSprite.setColumn(0);
    }

    private void clearKey() {
        keyState = 0;
        keyBorderSprite.setColumn(0);
    }

    /**
     * The key icon is drawn 20 pixels above the frame and only while the panel is not empty.
     */
    public void paintKeyPanel(Graphics graphics, int x, int y) {
        updateKeyState();
        keyBorderSprite.drawAt(graphics, x, y);
        keyBorderSprite.advanceRow();
        if (keyState != 0) {
            keySprite.drawAt(graphics, x, y - 20);
            keySprite.advanceRow();
        }
    }

    /**
     * Anchor 36 is BOTTOM|LEFT; the orb digits start 45 pixels to the right of the portrait.
     */
    private void paintLifePanel(Graphics graphics, int x, int y) {
        graphics.drawImage(xiaoLvTouImage, x, y, 36);
        paintLifeIcons(graphics, x + 45, y);
    }

    /**
     * Draws the two orb cells right to left, 14 pixels apart; an even (change) column that reaches
     * its last row settles to the steady frame for the current count.
     */
    private void paintLifeIcons(Graphics graphics, int x, int y) {
        int spacing = 14;
        for (int i = 0; i < energyBars.length; i++) {
            if (energyBars[i].getColumn() % 2 == 0 && energyBars[i].isLastRow()) {
                setLifeFrame(i, currCounts[i]);
            }
            energyBars[i].drawAt(graphics, x - i * spacing, y);
            energyBars[i].advanceRow();
        }
    }

    /**
     * Per digit: a rise of one plays the animation in column count*2-2 (e.g. 3 gives 4), a larger
     * rise column 20, a drop column 18, and no change the steady frame.
     */
    public void refreshLifeIcons() {
        PlayerData player = ResourceManager.getInstance().level;
        prevCounts = ArrayUtil.toDigitsPadded(player.getPreviousOrbs(), 2);
        currCounts = ArrayUtil.toDigitsPadded(player.getOrbs(), 2);
        for (int i = 0; i < 2; i++) {
            int change = currCounts[i] - prevCounts[i];
            if (change > 0) {
                if (change == 1) {
                    energyBars[i].setColumn(currCounts[i] * 2 - 2);
                } else {
                    energyBars[i].setColumn(20);
                }
            } else if (change < 0) {
                energyBars[i].setColumn(18);
            } else {
                setLifeFrame(i, currCounts[i]);
            }
        }
    }

    /**
     * Steady frame is column 19 for zero, else count*2-1; e.g. 3 gives 5.
     */
    private void setLifeFrame(int index, int count) {
        if (count == 0) {
            energyBars[index].setColumn(19);
        } else {
            energyBars[index].setColumn(count * 2 - 1);
        }
    }

    /**
     * Picks the boss UI set by the first flag set among hasInfo, hasHero and hasBoss; the stats
     * counter sprites are also created here, once.
     */
    private void loadBossUi() {
        ResourceManager world = ResourceManager.getInstance();
        if (world.isBossStage()) {
            ResourceLoader loader = new ResourceLoader("/r12", false);
            String[] names = null;
            if (world.hasInfo) {
                names = new String[]{"boss1UI.png", "boss1UI.sprite", "boss1Icon.png"};
            } else if (world.hasHero) {
                names = new String[]{"boss2UI.png", "boss2UI.sprite", "boss2Icon.png"};
            } else if (world.hasBoss) {
                names = new String[]{"boss3UI.png", "boss3UI.sprite", "boss3Icon.png"};
            }
            DataSource[] data = loader.loadAll(names);
            Image image = data[0].toImage();
            SpriteAnimation animation = new SpriteAnimation(data[1]);
            bossUiSprite = new TileCell(image, animation);
            bossIcon = data[2].toImage();
            DataSource[] statsData = loader.loadAll(new String[]{"tongJi.png", "tongJi.sprite"});
            if (statsBgSprite == null) {
                Image statsImage = statsData[0].toImage();
                SpriteAnimation statsAnimation = new SpriteAnimation(statsData[1]);
                statsBgSprite = new TileCell(statsImage, statsAnimation);
                statSprites = new TileCell[3];
                for (int i = 0; i < statSprites.length; i++) {
                    statSprites[i] = new TileCell(statsImage, statsAnimation);
                }
                statsEndSprite = new TileCell(statsImage, statsAnimation);
            }
        }
    }

    public void releaseBossSprites() {
        bossUiSprite = null;
        bossIcon = null;
        statsBgSprite = null;
        statSprites = null;
        statsEndSprite = null;
    }

    // Shows an edge marker when the boss is off screen.
    private void paintBossIcon(Graphics graphics, int margin) {
        // The icon goes on the right edge when the boss is at or beyond the view's right edge,
        // otherwise on the left; anchor 3 centres it on the boss's screen y.
        Sprite boss = ResourceManager.getInstance().current;
        if (!boss.isInView()) {
            boolean onLeft = true;
            if (boss.getCellX() >= viewport.getX() + viewport.getWidth()) {
                onLeft = false;
            }
            int x = onLeft ? margin : GameFlags.width - margin;
            int y = viewport.toScreenY(boss.getPosY());
            graphics.drawImage(bossIcon, x, y, 3);
        }
    }

    /**
     * Column 3 is a flash that updateBossUi returns to column 2 when it ends.
     */
    public void flashBossUi() {
        bossUiSprite.setColumn(3);
    }

    public void onHeroDamaged() {
        flashBossUi();
    }

    public void onEnemyHit() {
        flashBossUi();
    }

    public void refreshHud() {
        flashBossUi();
    }

    private void resetBossUi() {
        bossUiSprite.setColumn(0);
    }

    /**
     * Both the intro (column 0) and the flash (column 3) settle to the steady column 2 at their
     * last row; the frame advances once per update.
     */
    private void updateBossUi() {
        switch (bossUiSprite.getColumn()) {
            case 0:
                if (bossUiSprite.isLastRow()) {
                    bossUiSprite.setColumn(2);
                }
                break;
            case 3:
                if (bossUiSprite.isLastRow()) {
                    bossUiSprite.setColumn(2);
                }
                break;
            default:
                break;
        }
        bossUiSprite.advanceRow();
    }

    /**
     * Centres the frame 32 pixels above the bottom; the health bar is drawn only in columns 2 and
     * 3, so it is hidden during the intro.
     */
    private void paintBossBar(Graphics graphics) {
        ResourceManager world = ResourceManager.getInstance();
        int frameIndex = 0;
        int barOffsetX = 0;
        int barOffsetY = 0;
        int barWidth = 1;
        if (world.hasInfo) {
            frameIndex = 13;
            barOffsetX = 32;
            barOffsetY = 13;
            barWidth = 107;
        } else if (world.hasHero) {
            frameIndex = 12;
            barOffsetX = 31;
            barOffsetY = 13;
            barWidth = 107;
        } else if (world.hasBoss) {
            frameIndex = 12;
            barOffsetX = 32;
            barOffsetY = 13;
            barWidth = 107;
        }
        int frameWidth = bossUiSprite.tileSet.getWidth(frameIndex);
        int x = (GameFlags.width - frameWidth) / 2;
        int y = GameFlags.height - 32;
        bossUiSprite.drawAt(graphics, x, y);
        int animation = bossUiSprite.getColumn();
        if (animation == 2 || animation == 3) {
            paintBossHp(graphics, x + barOffsetX, y + barOffsetY, barWidth, ResourceManager.getInstance().current.isEnraged());
        }
    }

    /**
     * Bar length is value * width / max; e.g. 30 of 60 over 107 pixels gives 53. The colour
     * changes while the boss is enraged.
     */
    private void paintBossHp(Graphics graphics, int x, int y, int width, boolean enraged) {
        Mover boss = ResourceManager.getInstance().current;
        int filled = boss.getValue() * width / boss.getMaxValue();
        graphics.setColor(enraged ? 15129476 : 10518847);
        graphics.fillRect(x, y, filled, 6);
    }

    /**
     * Wipes the screen, then travels to the pending exit's stage.
     */
    public void startExitTransition() {
        endType = 3;
        setState((byte) 4);
    }

    /**
     * Wipes the screen, then returns to the world map.
     */
    public void startWorldTransition() {
        endType = 5;
        setState((byte) 4);
    }

    /**
     * Created on first use with a 16 by 16 grid and speed 16, then reused.
     */
    private void ensureMenuScreen() {
        if (menuScreen == null) {
            menuScreen = new SegmentedBar();
            menuScreen.setGrid(GameFlags.width, GameFlags.height, 16, 16);
            menuScreen.setSpeed(16);
        }
    }

    private void startWipe() {
        ensureMenuScreen();
        switch (endType) {
            case 3:
                menuScreen.start();
                break;
            case 5:
                menuScreen.start();
                break;
            default:
                break;
        }
    }

    /**
     * When the wipe completes, the exit route for endType reloads or releases the stage, which
     * replaces this state.
     */
    private void updateWipe() {
        menuScreen.update();
        if (menuScreen.isDone()) {
            switch (endType) {
                case 3:
                    travelToExit();
                    break;
                case 5:
                    exitToWorld();
                    break;
                default:
                    break;
            }
        }
    }

    private void paintWipe(Graphics g) {
        menuScreen.paint(g, 0, 0, 0);
    }

    /**
     * Shows the cleared banner, which later leads into the exit wipe.
     */
    private void showClearedMessage() {
        setState((byte) 5);
    }

    /**
     * The mover is made once; each run moves the banner from one screen width right of its resting
     * x back to that x in phase 4, and play time is banked first.
     */
    private void initTransition() {
        if (transition == null) {
            transition = new PieceMover();
            transition.setX(GameFlags.centerX);
        }
        transition.startMove(GameFlags.width + GameFlags.centerX, transition.getX(), -40, 0, (byte) 4);
        loadCurrent();
        resumePlay();
    }

    /**
     * Phase 4 slides the banner in from the right, phase 1 holds it for 10 frames, and phase 5
     * slides it back out. At phase 0 the exit wipe starts.
     */
    private void updateTransition() {
        switch (transition.getDirection()) {
            case 1:
                transition.updateTarget(true, (byte) 5);
                if (transition.getDirection() == 5) {
                    transition.startMove(transition.getX(), GameFlags.width + GameFlags.centerX, 16, 16, (byte) 5);
                }
                break;
            case 4:
                transition.updateTarget(true, (byte) 1);
                if (transition.getDirection() == 1) {
                    transition.startCountdown(10);
                }
                break;
            case 5:
                transition.updateTarget(true, (byte) 0);
                if (transition.getDirection() == 0) {
                    startExitTransition();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Box width is the text width plus 32 and height the font height plus 20, with the text
     * centred inside; e.g. font height 16 gives a 36-pixel box with text 10 pixels down. The
     * banner follows the mover's target x; anchor 17 is HCENTER|TOP.
     */
    private void paintClearedMessage(Graphics graphics) {
        paintGame(graphics);
        String message = "\u5173\u5361\u5df2\u8bb0\u5f55";
        Font font = graphics.getFont();
        int centerX = transition.getTargetX();
        int boxWidth = font.stringWidth(message) + 32;
        int boxX = centerX - boxWidth / 2;
        int fontHeight = font.getHeight();
        int boxHeight = fontHeight + 20;
        int boxY = MessageBox.getInstance().getBoxY(boxHeight);
        int textY = boxY + (boxHeight - fontHeight) / 2;
        MessageBox.getInstance().paintBox(graphics, boxX, boxY, boxWidth, boxHeight);
        GraphicsUtil.drawOutlinedString(graphics, message, centerX, textY, 16766038, 5913891, 17);
    }

    /**
     * Notices 1 and 2 only change hint arrow columns; 3 to 6 also set the tutorial sprite and
     * pause into state 9. A notice already marked shown returns before pendingAction changes.
     */
    public void requestNotice(byte notice) {
        switch (notice) {
            case 1:
                if (!noticeShown1) {
                    jcSprites[0].setColumn(2);
                    break;
                }
                return;
            case 2:
                if (!noticeShown2) {
                    jcSprites[0].setColumn(1);
                    jcSprites[1].setColumn(0);
                    break;
                }
                return;
            case 3:
                if (!noticeShown3) {
                    jcSprite.setColumn(2);
                    setState((byte) 9);
                    break;
                }
                return;
            case 4:
                if (!noticeShown4) {
                    jcSprite.setColumn(2);
                    setState((byte) 9);
                    break;
                }
                return;
            case 5:
                if (!noticeShown5) {
                    jcSprite.setColumn(0);
                    setState((byte) 9);
                    break;
                }
                return;
            case 6:
                if (!noticeShown6) {
                    jcSprite.setColumn(0);
                    setState((byte) 9);
                    break;
                }
                return;
            default:
                break;
        }
        pendingAction = notice;
    }

    /**
     * Marking a notice stops requestNotice from repeating it and, for 1 and 2, hides its hint
     * arrows.
     */
    public void markNoticeShown(byte notice) {
        switch (notice) {
            case 1:
                noticeShown1 = true;
                break;
            case 2:
                noticeShown2 = true;
                break;
            case 3:
                noticeShown3 = true;
                break;
            case 4:
                noticeShown4 = true;
                break;
            case 5:
                noticeShown5 = true;
                break;
            case 6:
                noticeShown6 = true;
                break;
            default:
                break;
        }
    }

    /**
     * Each notice waits for its held key, then grants the matching ability, marks itself shown and
     * resumes play.
     */
    private void updateNotice() {
        PlayerData player = ResourceManager.getInstance().level;
        switch (pendingAction) {
            case 3:
                if (Globals.keys.isHeld(PlayerData.fireKey)) {
                    player.enableSwim();
                    markNoticeShown(pendingAction);
                    resumeFromNotice();
                }
                break;
            case 4:
                if (Globals.keys.isHeld(PlayerData.fireKey)) {
                    player.enableShoot();
                    markNoticeShown(pendingAction);
                    resumeFromNotice();
                }
                break;
            case 5:
                if (Globals.keys.isHeld(PlayerData.upKey)) {
                    player.setAbility(0, PlayerData.talkAbility);
                    markNoticeShown(pendingAction);
                    resumeFromNotice();
                }
                break;
            case 6:
                if (Globals.keys.isHeld(PlayerData.upKey)) {
                    player.enableBounce();
                    markNoticeShown(pendingAction);
                    resumeFromNotice();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the texts by whether the device has navigation keys, then draws the text of the
     * pending notice; other values draw nothing.
     */
    private void paintNotice(Graphics graphics) {
        String bounceText;
        String fireText;
        String swimText;
        String talkText;
        if (GameFlags.hasNavKeys) {
            bounceText = "\u6309\u4e0a\u952e\u5f39\u8d77";
            fireText = "\u6309\u786e\u8ba4\u952e\u53d1\u5c04";
            swimText = "\u957f\u6309\u786e\u8ba4\u952e\u6e38\u6cf3";
            talkText = "\u6309\u4e0a\u952e\u8df3\u8d77\u9876\u5bf9\u8bdd";
        } else {
            bounceText = "\u63092\u952e\u5f39\u8d77";
            fireText = "\u63095\u952e\u53d1\u5c04";
            swimText = "\u957f\u63095\u952e\u6e38\u6cf3";
            talkText = "\u63092\u952e\u8df3\u8d77\u9876\u5bf9\u8bdd";
        }
        switch (pendingAction) {
            case 3:
                paintNoticeText(graphics, swimText);
                break;
            case 4:
                paintNoticeText(graphics, fireText);
                break;
            case 5:
                paintNoticeText(graphics, talkText);
                break;
            case 6:
                paintNoticeText(graphics, bounceText);
                break;
            default:
                break;
        }
    }

    /**
     * Fast devices repaint the world under the dim layer; the tutorial sprite sits 16 pixels above
     * centre and the text at centre with anchor 17 (HCENTER|TOP).
     */
    private void paintNoticeText(Graphics graphics, String text) {
        if (GameFlags.fastDevice) {
            paintGame(graphics);
        }
        MessageBox.dimScreen(graphics, 0, 60);
        int spriteX = GameFlags.centerX;
        int spriteY = GameFlags.centerY - 16;
        jcSprite.drawAt(graphics, spriteX, spriteY);
        jcSprite.advanceRow();
        int color = 16769961;
        int textX = GameFlags.centerX;
        int textY = GameFlags.centerY;
        graphics.setColor(color);
        graphics.drawString(text, textX, textY, 17);
    }

    /**
     * Until notice 1 is marked, the hint shows 45 pixels above the player while its action is 2 or
     * 12.
     */
    private void paintBounceHint(Graphics graphics) {
        if (!noticeShown1) {
            Sprite player = ResourceManager.getInstance().level;
            byte action = player.getAction();
            if (action == 2 || action == 12) {
                int x = player.getScreenX();
                int y = player.getScreenY() - 45;
                jcSprites[2].drawAt(graphics, x, y);
                jcSprites[2].advanceRow();
            }
        }
    }

    /**
     * Until notice 2 is marked, two arrows show 20 pixels left and right of the player and 20
     * above it while its action is 6.
     */
    private void paintMoveHint(Graphics graphics) {
        if (!noticeShown2) {
            Sprite player = ResourceManager.getInstance().level;
            if (player.getAction() == 6) {
                int x = player.getScreenX();
                int y = player.getScreenY();
                int leftX = x - 20;
                int rightX = x + 20;
                int hintY = y - 20;
                jcSprites[0].drawAt(graphics, leftX, hintY);
                jcSprites[0].advanceRow();
                jcSprites[1].drawAt(graphics, rightX, hintY);
                jcSprites[1].advanceRow();
            }
        }
    }

    // Adds the time since the last reset to the record and the player.
    public void loadCurrent() {
        // Positive time only is added; callers call resumePlay afterwards so the same span is not
        // counted twice.
        timerNow = System.currentTimeMillis();
        long elapsed = timerNow - timerStart;
        if (elapsed > 0L) {
            saveData.timeA += elapsed;
            ResourceManager.getInstance().level.playTime += elapsed;
        }
    }

    /**
     * Starts a new timing span from now, so time before this call is not counted.
     */
    public void resumePlay() {
        timerNow = timerStart = System.currentTimeMillis();
    }

    /**
     * Shakes a camera vertically: its screen offset alternates above and below the rest value for
     * a fixed number of frames, then is restored.
     */
    static class ScreenShake {
        /**
         * Frames a shake lasts; startShake also uses it for the vibration length.
         */
        private static final int DURATION = 8;
        private Camera view;
        private int strength;
        private int restY;
        /**
         * -1 means no shake is running.
         */
        private int frame = -1;

        static int getDuration() {
            return DURATION;
        }

        void setViewport(Camera camera) {
            view = camera;
        }

        void setStrength(int value) {
            strength = value;
        }

        /**
         * The rest offset is read only when no shake is running, so restarting mid-shake keeps the
         * original rest position.
         */
        void start() {
            if (!isActive()) {
                restY = view.getOffsetY();
            }
            frame = 0;
        }

        boolean isActive() {
            return frame >= 0;
        }

        /**
         * Alternates the offset each frame; e.g. strength 3 and rest 0 give -3, 3, -3 on frames 1
         * to 7, and frame 8 stops and restores 0.
         */
        void update() {
            frame++;
            if (frame >= DURATION) {
                stop();
            } else {
                view.setOffsetY(restY + ((frame & 1) == 0 ? strength : -strength));
            }
        }

        /**
         * Restores the rest offset only when a shake was running, so stopping an idle shake leaves
         * the camera alone.
         */
        void stop() {
            if (isActive()) {
                view.setOffsetY(restY);
            }
            frame = -1;
        }
    }
}
