/*
 * Runs the game's screens as a state machine keyed by the byte in state. setState runs a state's
 * entry code once, updateState advances the state each frame, and paintState draws it; paintFrame
 * calls the update and then the paint, so every frame is one step followed by one draw. The
 * loading states spread resource loading over many frames with progress counters that grow by
 * five, so each state's images, fonts and sprites are in their fields before the state that paints
 * them begins. Most key handling fires numbered events on Animation buttons that share the
 * GameState listener instead of acting directly; public methods such as selectMainMenuItem,
 * enterSelectedStage and closeOptions carry out the chosen actions from outside this class. During
 * play (state 8) GameScene does the work, and this class supplies the pause menu, task notices,
 * stage banner and HUD panels, which PieceMover objects slide on and off screen. Sound, vibration
 * and volume settings pass through SaveData and Session.
 */
package game;

import app.core.ArrayUtil;
import app.core.DataSource;
import app.core.GameFlags;
import app.core.Globals;
import app.core.GraphicsUtil;
import app.core.Rect;
import app.core.ResourceLoader;
import app.core.SpriteData;
import app.core.TextFont;
import app.core.TileCell;
import app.core.TileSprite;
import app.draw.ColorStrip;
import app.draw.SpeedTable;
import app.input.KeyMap;
import game.actor.PlayerData;
import game.actor.SaveState;
import game.actor.MapData;
import game.actor.Sprite;
import game.board.Animation;
import game.board.CircularFlags;
import game.board.FlameEffect;
import game.board.Command;
import game.board.LogoSlideshow;
import game.board.PieceMover;
import game.board.TitleScreen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Globals {
	/**
	 * The most recently constructed canvas. getInstance returns it, and enableSound and mute reach
	 * their own object through it.
	 */
	private static GameCanvas instance;
	/**
	 * Current screen code. It selects the branch in setState, updateState and paintState; codes
	 * with no branch do nothing and draw nothing.
	 */
	private byte state;
	MessageBox messageBox = MessageBox.getInstance();
	/**
	 * Set by pauseGame when the current track can be resumed. resumeMusic consults it on every
	 * unpaused frame and clears it once the Session is no longer active.
	 */
	private boolean musicToResume;
	/**
	 * While set, updateState only watches the back soft key and paintState draws the pause overlay
	 * instead of the current state. resumeGame clears it.
	 */
	private boolean paused;
	/**
	 * Gradient of 24 entries built by initHudBars; paintStoryFrame draws it along the top and
	 * bottom of the story text area.
	 */
	private ColorStrip colorStrip;
	private LogoSlideshow logoShow;
	/**
	 * Vertical position shared by the title effect and the credits, which stop scrolling when
	 * creditsY reaches it.
	 */
	private static short titleY;
	private FlameEffect effect;
	private Image soundImage;
	private Image soundOnImage;
	private Image soundGoodImage;
	/**
	 * Selected row in the options screen when both volume and vibration are shown: 0 is the volume
	 * row, 1 the vibration row.
	 */
	private byte optionCursor;
	private boolean vibrationOn;
	/**
	 * Volume in steps from 0 to 5; levelToPercent turns it into the 0 to 100 value that SaveData
	 * and Session use.
	 */
	private byte volumeLevel;
	/**
	 * The six option icons below share one sprite sheet. Their columns pick an animation:
	 * setVolumeLevel and setVibration choose a transition, and updateOptionIcons moves it to a
	 * resting column once it ends.
	 */
	private static TileCell volumeMaxIcon;
	private static TileCell volumeMinIcon;
	private static TileCell volumeUpArrow;
	private static TileCell volumeDownArrow;
	private static TileCell vibrateOnIcon;
	private static TileCell vibrateOffIcon;
	/**
	 * Index into PriceTable.helpPages of the page shown in both help layouts.
	 */
	private byte helpPage;
	/**
	 * Records of stages 1 to 3 for the current save slot, stored at index stage minus 1; filled in
	 * stage-loading step 80.
	 */
	private SaveRecord[] stageRecords;
	private SaveState slotInfo;
	/**
	 * Progress of stage loading, 0 to 100 in steps of 5; updateStageLoading runs the work assigned
	 * to each exact value.
	 */
	private byte loadProgress;
	/**
	 * Stage menu phase: 1 waits for input, 2 plays the leaving animation, 3 plays the arriving
	 * animation.
	 */
	private byte stageMenuPhase;
	private boolean scrollForward;
	private boolean scrollingBack;
	/**
	 * Stage whose menu entry is selected when the stage menu opens; set by selectStage.
	 */
	private byte selectedStage;
	/**
	 * Five stage pictures in menu order, so index i belongs to menuIndexToStage(i).
	 */
	private TileCell[] stageSprites;
	private TileCell backFrame;
	private TileCell timeLabel;
	private TileCell goldLabel;
	private TileCell[] skillSlots;
	private TileCell[] taskSprites;
	private TileCell stageBanner;
	private TileCell stageTitle;
	private Image gameMenuBackground;
	private TextFont gameMenuFont;
	public PieceMover statsMover;
	public PieceMover taskMover;
	public PieceMover titleMover;
	private PieceMover menuPanelMover;
	private PieceMover noticeMover;
	private long playTime;
	private int gold;
	private int[] skillIds;
	private int[] timeDigits;
	private int[] goldDigits;
	private MapData[] skills = new MapData[3];
	private TextFont percentFont;
	private TileCell percentSprite;
	private PieceMover percentMover;
	/**
	 * Percentage from 0 to 100 whose digit cells are kept in percentDigits.
	 */
	private byte completion;
	/**
	 * Digit cells drawn by paintCompletion or paintSlotCompletion. setCompletion and
	 * setSlotCompletion rebuild it, so it holds whichever was called last.
	 */
	private int[] percentDigits = {0};
	/**
	 * Task notice phase: 1 sliding in, 2 holding, 3 sliding out.
	 */
	private byte noticePhase;
	private boolean noticeVisible;
	private TileCell noticeSprite;
	/**
	 * Pause menu phase, in the order 4 (title and panel in), 2 (stats and tasks in), 1 (input), 3
	 * (stats and tasks out), 5 (title and panel out, then the chosen action).
	 */
	private byte pauseMenuPhase;
	public boolean pauseMenuOpen = false;
	public boolean confirmingExit = false;
	/**
	 * Stage name fill colours, indexed by stage minus 1, so five stages are covered.
	 */
	private static int[] stageNameColors = {13098395, 14738648, 14738648, 16764878, 16449459};
	private static int[] stageNameOutline = {6310973};
	private byte bannerPhase;
	private boolean bannerVisible;
	private byte bannerTimer;
	/**
	 * Item ids of the pause menu rows. An id picks the label cell in gameMenuFont and the branch
	 * in selectPauseMenuItem and updatePauseOutro; updateRetryItem rewrites the retry row.
	 */
	private static byte[] pauseMenuItems;
	private static byte[] archiveItems;
	public Animation confirmButton;
	public Animation cancelButton;
	public Animation nextButton;
	public Animation backButton;
	public Animation menuArrowLeft;
	public Animation menuArrowRight;
	public Animation optionArrowLeft;
	public Animation optionArrowRight;
	public Animation pageUpArrow;
	public Animation pageDownArrow;
	public Animation bigArrowLeft;
	public Animation bigArrowRight;
	private StatusBar topBar;
	private StatusBar bottomBar;
	/**
	 * Main-menu loading progress, 0 to 100 in steps of 5, consumed by updateMainMenuLoading.
	 */
	private byte menuLoadProgress;
	/**
	 * dataLoaded, textLoaded and menuLoaded let later passes through main-menu loading, such as
	 * after the credits, skip work already done.
	 */
	private boolean dataLoaded = false;
	private boolean textLoaded = false;
	private boolean menuLoaded = false;
	/**
	 * False until the first main-menu load finishes; it picks the chase intro over the plain main
	 * menu and allows the logo fade to be created.
	 */
	private boolean introShown;
	/**
	 * Item ids of the main menu rows, built by initKeyTables; an id picks both the label cell and
	 * the branch in selectMainMenuItem.
	 */
	private static byte[] mainMenuItems;
	private Image coverImage;
	private TileSprite logoFade;
	private Image logoImage;
	private TextFont mainMenuFont;
	private TileCell menuItemBorder;
	private Image upArrowImage;
	public TextFont numberFont;
	private static Image helpImage;
	private static Image aboutImage;
	private static Image optionImage;
	private static TextFont optionTextFont;
	private CircularFlags mainMenu;
	private CircularFlags pauseMenu;
	public boolean pauseMenuActive;
	private CircularFlags archiveMenu;
	private CircularFlags stageMenu;
	/**
	 * True when options or help were opened from the pause menu. Those screens then draw over the
	 * game and return to state 8; otherwise they run on the ActionBar board over the main menu.
	 */
	public boolean fromGame;
	private static Image storyImage;
	private byte storyPhase;
	/**
	 * Alpha of the shade drawn behind the scrolling story text in credits phase 1.
	 */
	private short shadeAlpha = 60;
	/**
	 * Current y of the credits effect; it starts at the screen height and moves up to titleY.
	 */
	private short creditsY;
	private static short logoY = 10;
	private CircularFlags levelMenu;
	private TileCell[] slotFrames;
	private TextFont slotNumberFont;
	private TextFont slotLabelFont;
	private TextFont stageLabelFont;
	private TextFont slotPercentFont;
	private Image completionImage;
	private Image percentSignImage;
	private Animation hintButton;
	private byte archivePhase;
	/**
	 * Three save slots. slotInfos holds each slot's player summary, and slotRecords holds five
	 * stage records per slot loaded by loadSlotInfos.
	 */
	private CircularFlags slotCursor = new CircularFlags(3, 3);
	private SaveState[] slotInfos = new SaveState[3];
	private SaveRecord[][] slotRecords = new SaveRecord[3][5];
	/**
	 * Top of the save slot list; paintArchive overwrites it for layouts 10, 12 and 13 and keeps
	 * 110 otherwise.
	 */
	private int slotListY = 110;
	private int slotSpacing = 58;
	public short counter = 0;
	private TitleScreen soundPrompt;
	public TitleScreen helpScreen;
	/**
	 * Whole-screen buffer used when PriceTable.useOffscreen is set: paintOffscreen draws the state
	 * into it and then copies it to the screen.
	 */
	private Image offscreenImage;
	private Graphics offscreenGraphics;

	/**
	 * Setup order matters: the buttons must exist before the first states fire events on them, and
	 * initAudio loads the saved options that enableSound and mute later read.
	 */
	public GameCanvas() {
		instance = this;
		ResourceLoader.configure(true);
		GraphicsUtil.useFont(GraphicsUtil.defaultFont);
		initDisplay();
		loadButtons();
		initAudio();
		introShown = false;
		// The first screen is state 30, the sound prompt. Its answer leads through enableSound or
		// mute into main-menu loading (state 4).
		setState((byte) 30);
	}

	private void initDisplay() {
		// Device type 31 always paints through the offscreen buffer; other devices do so only if
		// the flag was already set.
		if (GameFlags.deviceType == 31) {
			PriceTable.useOffscreen = true;
		}
		if (PriceTable.useOffscreen) {
			initOffscreen();
		}
		titleY = (short) GameFlags.startY;
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	/**
	 * GameFlags.pauseOnHide chooses which pair of callbacks pauses and resumes: hideNotify and
	 * showNotify when set, appPaused and appResumed otherwise, so only one pair acts.
	 */
	protected void hideNotify() {
		if (GameFlags.pauseOnHide) {
			pauseGame();
		}
	}

	private void pauseGame() {
		// Keys are cleared so that a key still held when the game is interrupted does not act on
		// the next frame.
		Globals.keys.clear();
		if (PriceTable.hasSound) {
			Session.getInstance().stop();
			// Music that may be resumed is remembered in musicToResume. resumeMusic then plays
			// it again while the sound stays on.
			if (canResumeMusic()) {
				musicToResume = true;
			}
			// The sound prompt plays its own music, which the Session stop does not cover, so it
			// is stopped separately.
			if (getState() == 30 && soundPrompt != null) {
				soundPrompt.stopMusic();
			}
		}
		setPaused();
		// The pause menu opens by itself only during play (state 8), once GameScene reports it
		// is done, and only if it is not already open.
		if (!pauseMenuOpen && getState() == 8 && GameScene.getInstance().isPlaying()) {
			openPauseMenu();
		}
	}

	private void setPaused() {
		paused = true;
	}

	private void handlePauseInput() {
		// While paused, the back soft key, or a touch on its screen area, is the only input
		// handled; it fires event 32 on the back button.
		if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || isKeyPressed(KeyMap.SOFT_KEYS)) {
			backButton.fireId(32);
		}
	}

	private void paintPause(Graphics graphics) {
		// Shades the whole screen and centres the pause text at startY, with the back button in
		// soft-key slot 2.
		MessageBox.drawBox(graphics, 0, 0, GameFlags.width, GameFlags.height, 0, 60, true);
		GraphicsUtil.drawText(graphics, "\u6682\u505c", GameFlags.centerX, GameFlags.startY, 15790136, 8402984, 65);
		paintSoftKeys(graphics, (byte) 2, (byte) 4);
	}

	public void resumeGame() {
		// Clears the pause and restarts music; the sound prompt's own music is restarted only when
		// it has stopped.
		paused = false;
		if (PriceTable.hasSound) {
			resumeMusic();
			if (getState() == 30 && soundPrompt != null && !soundPrompt.isMusicPlaying()) {
				soundPrompt.playMusic();
			}
		}
	}

	/**
	 * Only clears keys. The paused flag stays set until resumeGame, so the game waits on the pause
	 * screen after returning to the foreground.
	 */
	private void resumeFromNotify() {
		Globals.keys.clear();
	}

	protected void showNotify() {
		if (GameFlags.pauseOnHide) {
			resumeFromNotify();
		}
	}

	@Override
	public void appResumed() {
		super.appResumed();
		if (!GameFlags.pauseOnHide) {
			resumeFromNotify();
		}
	}

	@Override
	public void appPaused() {
		if (!GameFlags.pauseOnHide) {
			pauseGame();
		}
		// pendingEvent is dropped on pause and on destroy, so an event queued before the
		// interruption is not delivered afterwards.
		pendingEvent = null;
	}

	@Override
	public void appDestroyed() {
		super.appDestroyed();
		pendingEvent = null;
	}

	public void resumeMusic() {
		// While musicToResume holds, the current track is played again (looping) unless it is
		// playing. Once the sound is off, musicToResume is cleared.
		if (musicToResume) {
			if (Session.getInstance().isActive()) {
				if (canResumeMusic()) {
					int key = Session.getInstance().currentTrack();
					Session.getInstance().playUnlessPlaying(key, -1);
				}
			} else {
				musicToResume = false;
			}
		}
	}

	private boolean canResumeMusic() {
		int key = Session.getInstance().currentTrack();
		// Music resumes only if a track is set that is neither -1 (none) nor 8 (stage clear), the
		// screen is not a loading or title state, and GameScene is not loading.
		if (key != -1 && key != 8 && !isInMenuState() && !GameScene.getInstance().isLoading()) {
			return true;
		}
		return false;
	}

	/**
	 * These are the loading and title states (1, 2, 4, 16, 18). Music is not resumed in them.
	 */
	private boolean isInMenuState() {
		boolean inMenu = false;
		switch (getState()) {
		case 1:
		case 2:
		case 4:
		case 16:
		case 18:
			inMenu = true;
			break;
		default:
			break;
		}
		return inMenu;
	}

	public void setState(byte newState) {
		// The state is stored before the entry code runs, so entry code that reads getState sees
		// the new state. Calling setState with the current state runs its entry code again; state
		// 8 has no entry code.
		state = newState;
		switch (state) {
		case 1:
			initLoading();
			break;
		case 2:
			loadSoundIcons();
			break;
		case 4:
			initMainMenuLoading();
			break;
		case 5:
			enterMainMenu();
			break;
		case 6:
			enterStageMenu();
			break;
		case 7:
			initStory();
			break;
		case 9:
			showVolumeMenu();
			break;
		case 10:
			initHelp();
			break;
		case 11:
			initAbout();
			break;
		case 13:
			initExitConfirm();
			break;
		case 15:
			initArchive();
			break;
		case 16:
			initTitle();
			break;
		case 18:
			initStageLoading();
			break;
		case 20:
			initCredits();
			break;
		case 22:
			initLevelSelect();
			break;
		case 23:
			startChase();
			break;
		case 24:
			startLogoFade();
			break;
		case 30:
			initSoundPrompt();
			break;
		case 31:
			initHelpScreen();
			break;
		default:
			break;
		}
	}

	public byte getState() {
		return state;
	}

	@Override
	protected void updateState() {
		// While paused, no state updates and no music resume happen.
		if (paused) {
			handlePauseInput();
			return;
		}
		// resumeMusic runs on every unpaused frame, so music interrupted by a pause restarts on
		// the first frame after the conditions in canResumeMusic allow it.
		if (PriceTable.hasSound) {
			resumeMusic();
		}
		switch (state) {
		case 1:
			updateLoading();
			break;
		case 2:
			updateSound();
			break;
		case 4:
			updateMainMenuLoading();
			break;
		case 5:
			updateMainMenu();
			break;
		case 6:
			updateStageMenu();
			break;
		case 7:
			updateStory();
			break;
		case 8:
			GameScene.getInstance().update();
			break;
		case 9:
			updateGameMenu();
			break;
		case 10:
			updateHelp();
			break;
		case 11:
			updateAbout();
			break;
		case 13:
			updateExitConfirm();
			break;
		case 15:
			updateArchive();
			break;
		case 16:
			updateTitle();
			break;
		case 18:
			updateStageLoading();
			break;
		case 20:
			updateCredits();
			break;
		case 22:
			updateLevelSelect();
			break;
		case 23:
			updateChase();
			break;
		case 24:
			updateLogoFade();
			break;
		case 30:
			updateSoundPrompt();
			break;
		case 31:
			updateHelpScreen();
			break;
		default:
			break;
		}
	}

	@Override
	protected void paintFrame(Graphics graphics) {
		// The font chosen by GraphicsUtil is applied first so all text in the frame uses it.
		Font font = GraphicsUtil.getFont();
		if (font != null) {
			graphics.setFont(font);
		}
		boolean landscape = false;
		// On device type 9 a screen wider than tall counts as landscape; updates stop and only the
		// warning is drawn until the device is turned back.
		if (GameFlags.deviceType == 9 && getWidth() > getHeight()) {
			landscape = true;
		}
		// When the GameState listener is busy the frame is still painted but the state does not
		// advance.
		if (!landscape && !GameState.getListener().busy) {
			updateState();
		}
		if (landscape) {
			paintLandscapeWarning(graphics);
		} else if (PriceTable.useOffscreen) {
			paintOffscreen(graphics);
		} else {
			paintState(graphics);
		}
	}

	private void paintLandscapeWarning(Graphics graphics) {
		int width = getWidth();
		int height = getHeight();
		// The two messages sit on either side of the centre line: the first is anchored at its
		// bottom 2 pixels above it and the second at its top 2 pixels below it, if 33 and 17 mean
		// bottom-centre and top-centre as in lcdui.
		GraphicsUtil.resetState(graphics);
		GraphicsUtil.setClip(graphics, 0, 0, width, height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		String topLine = "\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f";
		String bottomLine = "\u8bf7\u5173\u95ed\u952e\u76d8\u7ad6\u5c4f\u6e38\u620f";
		int centerX = width >> 1;
		int centerY = height >> 1;
		int textColor = 15790136;
		int outlineColor = 8402984;
		GraphicsUtil.drawText(graphics, topLine, centerX, centerY - 2, textColor, outlineColor, 33);
		GraphicsUtil.drawText(graphics, bottomLine, centerX, centerY + 2, textColor, outlineColor, 17);
		GraphicsUtil.flush(graphics);
	}

	private void paintState(Graphics graphics) {
		if (paused) {
			paintPause(graphics);
			return;
		}
		switch (state) {
		case 1:
			paintLoading(graphics);
			break;
		case 2:
			paintSoundIcons(graphics);
			break;
		case 4:
			paintMainMenuLoading(graphics);
			break;
		case 5:
			paintMainMenu(graphics);
			break;
		case 6:
			paintStageMenu(graphics);
			break;
		case 7:
			paintStory(graphics);
			break;
		case 8:
			GameScene.getInstance().paint(graphics);
			break;
		case 9:
			paintGameMenu(graphics);
			break;
		case 10:
			paintHelp(graphics);
			break;
		case 11:
			paintAbout(graphics);
			break;
		case 13:
			paintExitConfirm(graphics);
			break;
		case 15:
			paintArchive(graphics);
			break;
		case 16:
			paintTitle(graphics);
			break;
		case 18:
			paintStageLoading(graphics);
			break;
		case 20:
			paintCredits(graphics);
			break;
		case 22:
			paintLevelSelect(graphics);
			break;
		case 23:
			paintChase(graphics);
			break;
		case 24:
			paintLogoFade(graphics);
			break;
		case 30:
			paintSoundPrompt(graphics);
			break;
		case 31:
			paintHelpScreen(graphics);
			break;
		default:
			break;
		}
	}

	private void loadPlayerData() {
		// The resource is read whole into memory and parsed from there. A failure is logged and
		// not rethrown, so loading goes on with whatever PlayerData had already read.
		try {
			DataSource source = new ResourceLoader("/r5", false).open("player.typ");
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(source.getBytes()));
			PlayerData.readStatics(stream);
			stream.close();
		} catch (Exception ex) {
			ArrayUtil.logError(ex);
		}
	}

	private void loadConfig() {
		// Fields are read in stream order: four single bytes for Sprite, then the resource tables,
		// then the item table. Reordering these reads would shift every later value. Only
		// IOException is caught.
		try {
			DataSource source = new ResourceLoader("/r5", false).open("configure.cfg");
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(source.getBytes()));
			Sprite.noneDir = stream.readByte();
			Sprite.stepUnit = stream.readByte();
			Sprite.cellShift = stream.readByte();
			Sprite.effectKind = stream.readByte();
			ResourceManager.getInstance().loadTables(stream);
			ItemTable.getInstance().readFrom(stream);
			stream.close();
		} catch (IOException ex) {
			ArrayUtil.logError(ex);
		}
	}

	public void initAudio() {
		SaveData.loadOptions();
	}

	public void releaseAudio() {
		SaveData.saveOptions();
	}

	private void initLevelData() {
		initHudBars();
		GameScene.getInstance().initBorderFlash();
	}

	private void initHudBars() {
		// Builds a 24-entry strip: entries 0 to 15 go from the speed value for 100 to the value
		// for 60, and entries 16 to 23 from 60 to 0.
		int count = 24;
		int high = SpeedTable.valueFor(100);
		int middle = SpeedTable.valueFor(60);
		int low = SpeedTable.valueFor(0);
		colorStrip = new ColorStrip(count, false);
		colorStrip.fill(0, 0);
		colorStrip.adjust(0, 15, high, middle);
		colorStrip.adjust(16, count - 1, middle, low);
	}

	private void initKeyTables() {
		// Without extra menus and sound the options screen would have no setting to change, so
		// item 1 (options) is left out of the main menu.
		if (!GameFlags.extraMenus && !PriceTable.hasSound) {
			mainMenuItems = new byte[]{0, 5, 2, 3, 4};
		} else {
			mainMenuItems = new byte[]{0, 5, 1, 2, 3, 4};
		}
		archiveItems = new byte[]{0, 1, 2};
		if (GameFlags.deviceType == 6) {
			// Device type 6 has no item 2 (options) in the pause menu. The retry slot therefore
			// sits at index 3 there, and at index 4 elsewhere; see updateRetryItem.
			pauseMenuItems = new byte[]{0, 1, 3, 5, 4};
		} else {
			pauseMenuItems = new byte[]{0, 1, 2, 3, 5, 4};
		}
		// The second CircularFlags argument is smaller on device type 8: 3, 2 and 3 for the main,
		// save and pause menus, against 5, 3 and 5 elsewhere.
		if (GameFlags.deviceType == 8) {
			mainMenu = new CircularFlags(mainMenuItems.length, 3);
			archiveMenu = new CircularFlags(archiveItems.length, 2);
			pauseMenu = new CircularFlags(pauseMenuItems.length, 3);
		} else {
			archiveMenu = new CircularFlags(archiveItems.length, 3);
			mainMenu = new CircularFlags(mainMenuItems.length, 5);
			pauseMenu = new CircularFlags(pauseMenuItems.length, 5);
		}
	}

	private void initLoading() {
		logoShow = new LogoSlideshow(2);
		logoShow.restart();
	}

	private void updateLoading() {
		// Logo slideshow, then the title flame effect (state 16), then the sound icons (state 2)
		// or, without sound, straight to main-menu loading through releaseSoundIcons.
		logoShow.update();
		if (logoShow.isFinished()) {
			logoShow = null;
			setState((byte) 16);
		}
	}

	private void paintLoading(Graphics graphics) {
		logoShow.paint(graphics);
	}

	private void initTitle() {
		effect = new FlameEffect();
	}

	private void updateTitle() {
		effect.updateState();
		if (effect.isFinished()) {
			effect = null;
			if (PriceTable.hasSound) {
				setState((byte) 2);
			} else {
				releaseSoundIcons();
			}
		}
	}

	private void paintTitle(Graphics graphics) {
		effect.render(graphics, GameFlags.centerX, titleY);
	}

	private void loadSoundIcons() {
		DataSource[] sources = new ResourceLoader("/r1", false).openAll(new String[]{"sound.png", "openSound.png", "openSoundGood.png"});
		soundImage = sources[0].getImage();
		soundOnImage = sources[1].getImage();
		soundGoodImage = sources[2].getImage();
	}

	private void updateSound() {
		// The fire key, or a touch on its area, fires event 1 on the confirm button; otherwise the
		// soft key fires event 2 on the cancel button. Only one fires per frame.
		if (!Globals.keys.isPressed(KeyMap.FIRE_ALT) && !isKeyPressed(KeyMap.FIRE_ALT)) {
			if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || isKeyPressed(KeyMap.SOFT_KEYS)) {
				cancelButton.fireId(2);
			}
		} else {
			confirmButton.fireId(1);
		}
	}

	public void enableSound() {
		// A saved volume of 0 is raised to 60 so that turning sound on is audible; the level
		// applies at once and state 4 (main-menu loading) follows.
		if (SaveData.volume == 0) {
			SaveData.volume = 60;
		}
		Session.getInstance().setLevel(SaveData.volume);
		getInstance().releaseSoundIcons();
	}

	public void mute() {
		SaveData.volume = 0;
		Session.getInstance().setLevel(SaveData.volume);
		getInstance().releaseSoundIcons();
	}

	/**
	 * Drops the three prompt images and always moves on to main-menu loading (state 4);
	 * enableSound and mute end here too.
	 */
	public void releaseSoundIcons() {
		soundImage = null;
		soundOnImage = null;
		soundGoodImage = null;
		setState((byte) 4);
	}

	private void paintSoundIcons(Graphics graphics) {
		GraphicsUtil.clearScreen(graphics);
		// The three images are stacked at y 166, 173 and 193 around the screen's centre column.
		int iconY = 166;
		int onY = iconY + 7;
		int goodY = onY + 20;
		graphics.drawImage(soundImage, GameFlags.centerX, iconY, 33);
		graphics.drawImage(soundOnImage, GameFlags.centerX, onY, 17);
		graphics.drawImage(soundGoodImage, GameFlags.centerX, goodY, 17);
		paintSoftKeys(graphics, (byte) 1, (byte) 1);
		paintSoftKeys(graphics, (byte) 2, (byte) 2);
	}

	/**
	 * refreshVolume and syncVolume convert between the saved percentage and the 0 to 5 level. A
	 * saved 60 opens as level 3 and saves back as 60, but a saved 50 opens as level 2 and saves as
	 * 40, because of integer division.
	 */
	private void refreshVolume() {
		setVibration(SaveData.vibrationEnabled);
		setVolumeLevel(percentToLevel(SaveData.volume));
	}

	private void syncVolume() {
		SaveData.vibrationEnabled = vibrationOn;
		SaveData.volume = (byte) levelToPercent(volumeLevel);
	}

	private void showVolumeMenu() {
		// The board enters its state four here even when the options are opened from the game;
		// only the main-menu path later watches the board.
		refreshVolume();
		ActionBar.getInstance().enterStateFour();
	}

	private void updateGameMenu() {
		if (fromGame) {
			updateMenuKeys();
		} else {
			updateMenuState();
		}
	}

	private void updateMenuKeys() {
		updateMenuAction();
	}

	private void updateMenuState() {
		// Board state 4 is the opening animation and hands over to state 1, where input is taken;
		// state 5 is the closing animation and returns to the main menu. The chase scene keeps
		// running behind the board.
		ActionBar board = ActionBar.getInstance();
		switch (board.getState()) {
		case 1:
			updateMenuAction();
			break;
		case 4:
			if (board.isWaitingA()) {
				board.enterStateOne();
			}
			break;
		case 5:
			if (board.isWaitingC()) {
				showMainMenu();
			}
			break;
		default:
			break;
		}
		ChaseScene.getInstance().update();
	}

	/**
	 * The three option layouts depend on which settings exist. Sound gives volume, extra
	 * menus give vibration, and both together need the cursor. With neither, no key is handled.
	 */
	private void updateMenuAction() {
		if (PriceTable.hasSound && GameFlags.extraMenus) {
			updateMenuNav();
		} else if (!PriceTable.hasSound && GameFlags.extraMenus) {
			updateMenuPlain();
		} else if (PriceTable.hasSound && !GameFlags.extraMenus) {
			updateMenuBack();
		}
	}

	private void updateMenuNav() {
		// Up and down toggle the cursor between rows 0 and 1 with wrap-around; left and right
		// change the setting in the selected row. Volume stays in 0 to 5, and vibration changes
		// only when it would differ.
		if (Globals.keys.isPressed(KeyMap.UP_ALT)) {
			optionCursor--;
			if (optionCursor < 0) {
				optionCursor = 1;
			}
		} else if (Globals.keys.isPressed(KeyMap.DOWN_ALT)) {
			optionCursor++;
			if (optionCursor > 1) {
				optionCursor = 0;
			}
		} else if (Globals.keys.isPressed(KeyMap.LEFT_ALT)) {
			switch (optionCursor) {
			case 0:
				if (volumeLevel > 0) {
					setVolumeLevel(volumeLevel - 1);
				}
				break;
			case 1:
				if (vibrationOn) {
					setVibration(false);
				}
				break;
			default:
				break;
			}
		} else if (Globals.keys.isPressed(KeyMap.RIGHT_ALT)) {
			switch (optionCursor) {
			case 0:
				if (volumeLevel < 5) {
					setVolumeLevel(volumeLevel + 1);
				}
				break;
			case 1:
				if (!vibrationOn) {
					setVibration(true);
				}
				break;
			default:
				break;
			}
		} else if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || isKeyPressed(KeyMap.SOFT_KEYS)) {
			backButton.fireId(5);
		}
	}

	/**
	 * Vibration only: left turns it off, right turns it on, and the back soft key fires event 5.
	 */
	private void updateMenuPlain() {
		if (Globals.keys.isPressed(KeyMap.LEFT_ALT)) {
			if (vibrationOn) {
				setVibration(false);
			}
		} else if (Globals.keys.isPressed(KeyMap.RIGHT_ALT)) {
			if (!vibrationOn) {
				setVibration(true);
			}
		} else if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || isKeyPressed(KeyMap.SOFT_KEYS)) {
			backButton.fireId(5);
		}
	}

	/**
	 * Volume only: left and right step the level within 0 to 5, and the back soft key fires event
	 * 5.
	 */
	private void updateMenuBack() {
		if (Globals.keys.isPressed(KeyMap.LEFT_ALT)) {
			if (volumeLevel > 0) {
				setVolumeLevel(volumeLevel - 1);
			}
		} else if (Globals.keys.isPressed(KeyMap.RIGHT_ALT)) {
			if (volumeLevel < 5) {
				setVolumeLevel(volumeLevel + 1);
			}
		} else if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || isKeyPressed(KeyMap.SOFT_KEYS)) {
			backButton.fireId(5);
		}
	}

	public void closeOptions() {
		// The level and vibration fields must be copied into SaveData before saveOptions writes
		// them; the volume is then applied and the board closed or the game resumed.
		syncVolume();
		SaveData.saveOptions();
		Session.getInstance().setLevel(SaveData.volume);
		closeBoard();
	}

	private void setVibration(boolean enabled) {
		// Turning vibration on also vibrates once with the value 500 as feedback. The columns
		// start each icon's transition, which updateOptionIcons later swaps for its resting
		// column.
		if (enabled) {
			vibrateOnIcon.setColumn(4);
			vibrateOffIcon.setColumn(0);
			Vibrator.getInstance().vibrate(500);
		} else {
			vibrateOffIcon.setColumn(1);
			vibrateOnIcon.setColumn(3);
		}
		vibrationOn = enabled;
	}

	private void setVolumeLevel(int level) {
		// The old volumeLevel is compared with the new level before the assignment overwrites it. Moving
		// that assignment earlier would always take the last branch.
		if (level > volumeLevel) {
			volumeUpArrow.setColumn(7);
			volumeDownArrow.setColumn(8);
			if (volumeLevel == 0) {
				volumeMaxIcon.setColumn(4);
				volumeMinIcon.setColumn(0);
			}
		} else if (level < volumeLevel) {
			volumeDownArrow.setColumn(9);
			volumeUpArrow.setColumn(6);
			if (level == 0) {
				volumeMinIcon.setColumn(1);
				volumeMaxIcon.setColumn(3);
			}
		} else {
			volumeDownArrow.setColumn(8);
			volumeUpArrow.setColumn(6);
			volumeMinIcon.setColumn(0);
			volumeMaxIcon.setColumn(3);
			if (level == 0) {
				volumeMinIcon.setColumn(2);
			} else {
				volumeMaxIcon.setColumn(5);
			}
		}
		volumeLevel = (byte) level;
		// The new level is heard at once; SaveData is only updated when closeOptions runs.
		Session.getInstance().setLevel(levelToPercent(level));
	}

	private int percentToLevel(int percent) {
		// The multiplication comes first so small percentages survive: 60 gives 300 / 100 = 3,
		// while 5 * (60 / 100) would give 0. Anything below 20 maps to 0.
		return 5 * percent / 100;
	}

	private int levelToPercent(int level) {
		// Level 3 gives 300 / 5 = 60; level 5 gives 100.
		return level * 100 / 5;
	}

	private void paintGameMenu(Graphics graphics) {
		if (fromGame) {
			paintGameOptions(graphics);
		} else {
			paintMenuOptions(graphics);
		}
	}

	private void paintMenuOptions(Graphics graphics) {
		paintOptionsBoard(graphics);
	}

	private void paintGameOptions(Graphics graphics) {
		paintOptionsOverlay(graphics);
	}

	private void paintOptionsBoard(Graphics graphics) {
		// The option rows are drawn only once the board reaches state one, 174 pixels above the
		// board's y.
		ActionBar board = ActionBar.getInstance();
		int x = board.getX();
		int y = board.getY();
		paintMainBackground(graphics);
		board.paintBar(graphics);
		if (board.isStateOne()) {
			board.drawIcon(graphics, optionImage);
			paintOptionRows(graphics, x, y - 174, false);
		}
		paintSoftKeys(graphics, (byte) 2, (byte) 4);
	}

	private void paintOptionsOverlay(Graphics graphics) {
		GameScene.getInstance().paint(graphics);
		paintMenuBase(graphics);
		int centerX = GameFlags.centerX;
		int panelY = menuPanelMover.getTargetY();
		int imageY;
		int rowsY;
		// The options image and rows sit at fixed offsets below the pause panel's current y, with
		// offsets chosen by layout id.
		if (GameFlags.layoutId == 10) {
			imageY = panelY + 30;
			rowsY = panelY + 53;
		} else if (GameFlags.layoutId == 12) {
			imageY = panelY + 40;
			rowsY = panelY + 63;
		} else {
			imageY = panelY + 46;
			rowsY = panelY + 69;
		}
		graphics.drawImage(optionImage, centerX, imageY, 17);
		paintOptionRows(graphics, centerX, rowsY, true);
		paintSoftKeys(graphics, (byte) 2, (byte) 4);
	}

	private void paintOptionRows(Graphics graphics, int x, int y, boolean compact) {
		// The defaults are the non-compact positions for when both settings exist. With only one
		// setting, its rows move to where the first row would be, and compact mode draws every row
		// higher. The cursor arrows follow optionCursor only when both settings are shown.
		int volumeLabelX = x;
		int volumeLabelY = y;
		int minIconX = x - 33;
		int maxIconX = x + 34;
		int downArrowX = x - 19;
		int upArrowX = x + 19;
		int volumeRowY = y + 37;
		int levelX = x;
		int levelY = y + 24;
		int vibrateLabelX = x;
		int vibrateLabelY = y + 42;
		int vibrateOffX = x - 18;
		int vibrateOnX = x + 18;
		int vibrateRowY = y + 79;
		int arrowLeftX = x - 42;
		int arrowRightX = x + 42;
		int arrowY = y + 30;
		if (PriceTable.hasSound && GameFlags.extraMenus) {
			volumeLabelY = y;
			volumeRowY = y + 37;
			levelY = y + 24;
			vibrateLabelY = y + 42;
			vibrateRowY = y + 79;
			arrowY = 0;
			switch (optionCursor) {
			case 0:
				arrowY = y + 30;
				break;
			case 1:
				arrowY = y + 72;
				break;
			default:
				break;
			}
			if (compact) {
				volumeRowY = y + 31;
				levelY = y + 19;
				vibrateLabelY = y + 34;
				vibrateRowY = y + 65;
				switch (optionCursor) {
				case 0:
					arrowY = y + 24;
					break;
				case 1:
					arrowY = y + 58;
					break;
				default:
					break;
				}
			}
		} else if (!PriceTable.hasSound && GameFlags.extraMenus) {
			vibrateLabelY = y + 20;
			vibrateRowY = y + 57;
			arrowY = y + 50;
			if (compact) {
				vibrateLabelY = y + 5;
				vibrateRowY = y + 41;
				arrowY = y + 34;
			}
		} else if (PriceTable.hasSound && !GameFlags.extraMenus) {
			volumeLabelY = y + 20;
			volumeRowY = y + 57;
			levelY = y + 44;
			arrowY = y + 50;
			if (compact) {
				volumeLabelY = y + 5;
				volumeRowY = y + 41;
				levelY = y + 29;
				arrowY = y + 34;
			}
		}
		// Icon frames advance once per paint, so their animation speed follows the paint rate.
		updateOptionIcons();
		if (PriceTable.hasSound) {
			optionTextFont.drawCell(graphics, 0, 0, volumeLabelX, volumeLabelY, 17);
			volumeMinIcon.drawAt(graphics, minIconX, volumeRowY);
			volumeDownArrow.drawAt(graphics, downArrowX, volumeRowY);
			numberFont.drawCell(graphics, volumeLevel, 0, levelX, levelY, 17);
			volumeUpArrow.drawAt(graphics, upArrowX, volumeRowY);
			volumeMaxIcon.drawAt(graphics, maxIconX, volumeRowY);
		}
		if (GameFlags.extraMenus) {
			optionTextFont.drawCell(graphics, 1, 0, vibrateLabelX, vibrateLabelY, 17);
			vibrateOffIcon.drawAt(graphics, vibrateOffX, vibrateRowY);
			vibrateOnIcon.drawAt(graphics, vibrateOnX, vibrateRowY);
		}
		drawOptionArrows(graphics, arrowLeftX, arrowRightX, arrowY);
	}

	private void updateOptionIcons() {
		// Each pair names a transition column and the resting column that follows it once the
		// transition reaches its last row: 4 to 5, 1 to 2, 7 to 6 and 9 to 8.
		if (PriceTable.hasSound) {
			advanceIcon(volumeMaxIcon, (byte) 4, (byte) 5);
			advanceIcon(volumeMinIcon, (byte) 1, (byte) 2);
			advanceIcon(volumeUpArrow, (byte) 7, (byte) 6);
			advanceIcon(volumeDownArrow, (byte) 9, (byte) 8);
			volumeMaxIcon.advanceRow();
			volumeMinIcon.advanceRow();
			volumeUpArrow.advanceRow();
			volumeDownArrow.advanceRow();
		}
		if (GameFlags.extraMenus) {
			advanceIcon(vibrateOnIcon, (byte) 4, (byte) 5);
			advanceIcon(vibrateOffIcon, (byte) 1, (byte) 2);
			vibrateOnIcon.advanceRow();
			vibrateOffIcon.advanceRow();
		}
	}

	// Switches the icon to its follow-up animation once the transition animation has ended.
	private void advanceIcon(TileCell icon, byte from, byte to) {
		if (icon.getColumn() == from && icon.isLastRow()) {
			icon.setColumn(to);
		}
	}

	private void initHelp() {
		if (fromGame) {
			initGameHelp();
		} else {
			initMenuHelp();
		}
	}

	private void initGameHelp() {
		// In-game help wraps the page to the fixed help rectangle; menu help uses the board's
		// rectangle.
		setGameHelpPage(0);
		messageBox.setColors(5978403, 3750201, (byte) 0);
		messageBox.setContent(messageBox.gameHelpText, getGameHelpRect());
	}

	private void initMenuHelp() {
		ActionBar board = ActionBar.getInstance();
		board.enterStateFour();
		setMenuHelpPage(0);
		messageBox.setColors(5978403, 3750201, (byte) 0);
		messageBox.setContent(messageBox.menuHelpText, board.createBarRect());
	}

	private void setMenuHelpPage(int page) {
		// Pages are wrapped 10 pixels narrower than the board rectangle, and the wrapped lines are
		// kept in menuHelpText for setContent.
		int width = ActionBar.getInstance().createBarRect().width - 10;
		helpPage = (byte) page;
		String text = messageBox.setText(PriceTable.helpPages[helpPage]);
		messageBox.menuHelpText = messageBox.menuWrapper.wrap(text, width);
	}

	private void setGameHelpPage(int page) {
		int width = getGameHelpRect().width - 10;
		helpPage = (byte) page;
		String text = messageBox.setText(PriceTable.helpPages[helpPage]);
		messageBox.gameHelpText = messageBox.gameWrapper.wrap(text, width);
	}

	private void updateHelp() {
		if (fromGame) {
			updateGameHelpScreen();
		} else {
			updateMenuHelp();
		}
	}

	private void updateGameHelpScreen() {
		updateGameHelpKeys();
	}

	private void updateMenuHelp() {
		ActionBar board = ActionBar.getInstance();
		switch (board.getState()) {
		// Board states 2 and 3 are the page-turn animations started by previousMenuHelpPage and
		// nextMenuHelpPage; once the board is waiting again it returns to state 1 for input.
		case 1:
			updateMenuHelpKeys();
			break;
		case 2:
		case 3:
			if (board.isWaitingB()) {
				board.enterStateOne();
			}
			break;
		case 4:
			if (board.isWaitingA()) {
				board.enterStateOne();
			}
			break;
		case 5:
			if (board.isWaitingC()) {
				showMainMenu();
			}
			break;
		default:
			break;
		}
		ChaseScene.getInstance().update();
	}

	private void updateMenuHelpKeys() {
		messageBox.update();
		// Page arrows fire only when a page exists in that direction: with four pages, right works
		// on pages 0 to 2. The back key is checked separately, so it can fire in the same frame as
		// an arrow.
		if (Globals.keys.isPressed(KeyMap.LEFT_ALT)) {
			if (helpPage > 0) {
				bigArrowLeft.fireId(21);
			}
		} else if (Globals.keys.isPressed(KeyMap.RIGHT_ALT)) {
			int pageCount = getHelpPageCount();
			if (helpPage < pageCount - 1) {
				bigArrowRight.fireId(22);
			}
		}
		if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || isKeyPressed(KeyMap.SOFT_KEYS)) {
			backButton.fireId(4);
		}
	}

	public void previousMenuHelpPage() {
		ActionBar board = ActionBar.getInstance();
		setMenuHelpPage(helpPage - 1);
		messageBox.setContent(messageBox.menuHelpText, board.createBarRect());
		// The board plays its state two animation for a backward turn; nextMenuHelpPage uses state
		// three for a forward turn.
		board.enterStateTwo();
	}

	public void nextMenuHelpPage() {
		ActionBar board = ActionBar.getInstance();
		setMenuHelpPage(helpPage + 1);
		messageBox.setContent(messageBox.menuHelpText, board.createBarRect());
		board.enterStateThree();
	}

	private void updateGameHelpKeys() {
		messageBox.update();
		// Same rules as the menu help keys, but using the small page arrows with events 23 and 24.
		if (Globals.keys.isPressed(KeyMap.LEFT_ALT)) {
			if (helpPage > 0) {
				pageUpArrow.fireId(23);
			}
		} else if (Globals.keys.isPressed(KeyMap.RIGHT_ALT)) {
			int pageCount = getHelpPageCount();
			if (helpPage < pageCount - 1) {
				pageDownArrow.fireId(24);
			}
		}
		if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || isKeyPressed(KeyMap.SOFT_KEYS)) {
			backButton.fireId(4);
		}
	}

	public void previousGameHelpPage() {
		setGameHelpPage(helpPage - 1);
		messageBox.setContent(messageBox.gameHelpText, getGameHelpRect());
	}

	public void nextGameHelpPage() {
		setGameHelpPage(helpPage + 1);
		messageBox.setContent(messageBox.gameHelpText, getGameHelpRect());
	}

	private Rect getGameHelpRect() {
		// A box 168 pixels wide, centred across the screen, placed below the pause panel. On
		// layout 12 it fills down to 12 pixels above the bottom: with a screen 320 high and a
		// panel at 176, y is 237 and height 71.
		int width = 168;
		int height = 60;
		int x = (GameFlags.width - width) / 2;
		int y = menuPanelMover.getTargetY() + 66;
		if (GameFlags.layoutId == 10) {
			height = 53;
			y = menuPanelMover.getTargetY() + 50;
		} else if (GameFlags.layoutId == 13) {
			height = 70;
		} else if (GameFlags.layoutId == 12) {
			y = menuPanelMover.getTargetY() + 42 + 18 + 1;
			height = GameFlags.height - y - 11 - 1;
		}
		return new Rect(x, y, width, height);
	}

	public void closeBoard() {
		// From the game, closing returns to play at once; from the main menu, the board plays its
		// closing state five first.
		if (fromGame) {
			returnToGame();
		} else {
			ActionBar.getInstance().enterStateFive();
		}
	}

	private void paintHelp(Graphics graphics) {
		if (fromGame) {
			paintGameHelp(graphics);
		} else {
			paintMenuHelp(graphics);
		}
	}

	private void paintGameHelp(Graphics graphics) {
		GameScene.getInstance().paint(graphics);
		paintMenuBase(graphics);
		int centerX = GameFlags.centerX;
		int panelY = menuPanelMover.getTargetY();
		int imageY;
		int pageY;
		int arrowY;
		if (GameFlags.layoutId == 10) {
			imageY = panelY + 30;
			pageY = panelY + 125;
			arrowY = panelY + 82;
		} else if (GameFlags.layoutId == 13) {
			imageY = panelY + 46;
			pageY = panelY + 152;
			arrowY = panelY + 98;
		} else if (GameFlags.layoutId == 12) {
			imageY = panelY + 42;
			pageY = GameFlags.height;
			// On layout 12 the arrows sit halfway between the help image and the bottom of the
			// screen.
			arrowY = (GameFlags.height - imageY) / 2 + imageY;
		} else {
			imageY = panelY + 46;
			pageY = panelY + 142;
			arrowY = panelY + 98;
		}
		graphics.drawImage(helpImage, centerX, imageY, 17);
		messageBox.paintText(graphics);
		int pageCount = getHelpPageCount();
		drawPageNumber(graphics, helpPage + 1, pageCount, centerX, pageY);
		// The arrow for a direction is hidden on the first or last page.
		boolean hasPrevious = helpPage != 0;
		boolean hasNext = helpPage != pageCount - 1;
		drawPageArrows(graphics, 12, GameFlags.width - 12, arrowY, hasPrevious, hasNext);
		paintSoftKeys(graphics, (byte) 2, (byte) 4);
	}

	private void paintMenuHelp(Graphics graphics) {
		paintMainBackground(graphics);
		ActionBar board = ActionBar.getInstance();
		board.paintBar(graphics);
		int pageCount = getHelpPageCount();
		if (board.isStateOne()) {
			board.drawIcon(graphics, helpImage);
			messageBox.paintText(graphics);
			board.drawPageNumber(graphics, helpPage + 1, pageCount);
		}
		// Navigation arrows are hidden while the board opens or closes.
		if (!board.isStateFourOrFive()) {
			board.drawNavArrows(graphics, helpPage != 0, helpPage != pageCount - 1);
		}
		paintSoftKeys(graphics, (byte) 2, (byte) 4);
	}

	private int getHelpPageCount() {
		return PriceTable.helpPages.length;
	}

	public void drawUpArrow(Graphics graphics, int x, int y, int bottomY) {
		graphics.drawImage(upArrowImage, x, y, 17);
		// The same arrow image is drawn again at bottomY with transform 1 and anchor 33, so one
		// image serves both the top and the bottom arrow.
		GraphicsUtil.drawImageTransformed(graphics, upArrowImage, x, bottomY, 33, 1);
	}

	public void drawPageNumber(Graphics graphics, int page, int total, int x, int y) {
		// Digits are drawn from the last entry: page, separator (cell 10), total.
		int[] digits = new int[3];
		digits[0] = total;
		digits[1] = 10;
		digits[2] = page;
		numberFont.drawDigits(graphics, digits, x, y, 0, 33);
	}

	private void initAbout() {
		ActionBar board = ActionBar.getInstance();
		board.enterStateFour();
		// About text is wrapped once on entry, 10 pixels narrower than the board.
		int width = board.createBarRect().width - 10;
		String text = messageBox.setText(PriceTable.aboutText);
		messageBox.aboutText = messageBox.aboutWrapper.wrap(text, width);
		messageBox.setColors(5978403, 3750201, (byte) 0);
		messageBox.setContent(messageBox.aboutText, board.createBarRect());
	}

	private void updateAbout() {
		ActionBar board = ActionBar.getInstance();
		switch (board.getState()) {
		case 1:
			updateAboutKeys();
			break;
		case 4:
			if (board.isWaitingA()) {
				board.enterStateOne();
			}
			break;
		case 5:
			if (board.isWaitingC()) {
				showMainMenu();
			}
			break;
		default:
			break;
		}
		ChaseScene.getInstance().update();
	}

	private void updateAboutKeys() {
		messageBox.update();
		if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || isKeyPressed(KeyMap.SOFT_KEYS)) {
			backButton.fireId(3);
		}
	}

	private void paintAbout(Graphics graphics) {
		paintMainBackground(graphics);
		ActionBar board = ActionBar.getInstance();
		board.paintBar(graphics);
		if (board.isStateOne()) {
			board.drawScrollArrows(graphics);
			board.drawIcon(graphics, aboutImage);
			messageBox.paintText(graphics);
		}
		paintSoftKeys(graphics, (byte) 2, (byte) 4);
	}

	private void initStageLoading() {
		loadProgress = 0;
	}

	private void updateStageLoading() {
		// One step runs per frame, and only when loadProgress equals the case value exactly, so
		// new work must use a multiple of 5 below 100. The 20 steps from 0 to 95 take 20 frames,
		// and the 21st frame opens the stage menu (state 6).
		if (loadProgress < 100) {
			switch (loadProgress) {
			case 0:
				Session.getInstance().release();
				break;
			case 5:
				if (PriceTable.hasSound) {
					Session.getInstance().setMode(0);
					Session.getInstance().setLevel(SaveData.volume);
				}
				break;
			case 10:
				ItemTable.getInstance().reset();
				ItemTable.getInstance().load();
				break;
			case 20:
				loadStageNames();
				break;
			case 30:
				loadStatsPanel();
				loadPercentSprites();
				break;
			case 50:
				loadStageSprites();
				break;
			case 80:
				// Records 1 to 3 and the player summary come from the active slot named in
				// GameScene.saveSlotName.
				stageRecords = new SaveRecord[3];
				stageRecords[0] = GameScene.createRecord(GameScene.saveSlotName, (short) 1);
				stageRecords[1] = GameScene.createRecord(GameScene.saveSlotName, (short) 2);
				stageRecords[2] = GameScene.createRecord(GameScene.saveSlotName, (short) 3);
				slotInfo = SaveData.getInstance().loadPlayer(GameScene.saveSlotName);
				break;
			default:
				break;
			}
			loadProgress += 5;
		} else {
			setState((byte) 6);
		}
	}

	private void paintStageLoading(Graphics graphics) {
		GraphicsUtil.clearScreen(graphics);
		paintProgressBar(graphics, loadProgress);
	}

	public void loadStatsPanel() {
		byte stage = GameScene.getInstance().chapter;
		byte subStage = GameScene.getInstance().stage;
		// In play this condition is true only for stages other than 4 and 5 (the sub-stage terms
		// never change the result); the stage select (18) always needs the panels.
		if (getState() == 18 || stage != 4 && stage != 5 && (stage != 4 || subStage != 2) && (stage != 4 || subStage != 3) && (stage != 5 || subStage != 2)
				&& (stage != 5 || subStage != 3)) {
			DataSource[] sources = new ResourceLoader("/r1", false)
					.openAll(new String[]{"tongJiInfo.png", "tongJiInfo.sprite", "taskInfo.png", "taskInfo.sprite"});
			// Each set is built only once, so calling this again keeps the sprites and their
			// current frames. The three skill slots share one image and sprite data but are
			// separate cells, each with its own frame.
			if (timeLabel == null) {
				Image image = sources[0].getImage();
				SpriteData data = new SpriteData(sources[1]);
				timeLabel = new TileCell(image, data);
				timeLabel.setColumn(0);
				goldLabel = new TileCell(image, data);
				goldLabel.setColumn(1);
				skillSlots = new TileCell[3];
				for (int i = 0; i < skillSlots.length; i++) {
					skillSlots[i] = new TileCell(image, data);
					skillSlots[i].setColumn(2);
				}
			}
			if (taskSprites == null) {
				Image image = sources[2].getImage();
				SpriteData data = new SpriteData(sources[3]);
				taskSprites = new TileCell[3];
				for (int i = 0; i < taskSprites.length; i++) {
					taskSprites[i] = new TileCell(image, data);
				}
				noticeSprite = new TileCell(image, data);
			}
		}
	}

	private void loadStageSprites() {
		ResourceLoader loader = new ResourceLoader("/r2", false);
		// Entries come in image and sprite pairs at i * 2 and i * 2 + 1, in menu order stage1,
		// market1, stage2, market2, stage3, which matches menuIndexToStage's stages 1, 4, 2, 5 and
		// 3. All twelve resources are opened even when the sprites already exist.
		DataSource[] sources = loader.openAll(new String[]{"stage1.png", "stage1.sprite", "market1.png", "market1.sprite", "stage2.png",
				"stage2.sprite", "market2.png", "market2.sprite", "stage3.png", "stage3.sprite", "backFrame.png",
				"backFrame.sprite"});
		if (stageSprites == null) {
			stageSprites = new TileCell[5];
			for (int i = 0; i < stageSprites.length; i++) {
				Image image = sources[i * 2].getImage();
				SpriteData data = new SpriteData(sources[i * 2 + 1]);
				stageSprites[i] = new TileCell(image, data);
			}
		}
		if (backFrame == null) {
			Image image = sources[10].getImage();
			SpriteData data = new SpriteData(sources[11]);
			backFrame = new TileCell(image, data);
		}
	}

	private void enterStageMenu() {
		initStageMenu();
		resetMovers();
		startStageArrive();
		// The menu music (track 0) loops from entry unless it is playing, as also in enterMainMenu
		// and finishLoading.
		Session.getInstance().playUnlessPlaying(0, -1);
	}

	private void initStageMenu() {
		// The cursor starts on selectedStage's menu entry: stage 2 maps to index 2. Each entry's
		// flag is set from isStageCleared and decides whether enterSelectedStage starts it.
		if (stageMenu == null) {
			stageMenu = new CircularFlags(5, 1);
		}
		int index = stageToMenuIndex(selectedStage);
		stageMenu.resetAndAdvance(index);
		int size = stageMenu.getSize();
		for (int i = 0; i < size; i++) {
			byte stage = menuIndexToStage(i);
			boolean open = SaveData.getInstance().isStageCleared(stage);
			stageMenu.setFlag(i, open);
		}
	}

	private int stageToMenuIndex(int stage) {
		// Inverse of menuIndexToStage; an unknown stage maps to index 0.
		int index = 0;
		switch (stage) {
		case 1:
			index = 0;
			break;
		case 2:
			index = 2;
			break;
		case 3:
			index = 4;
			break;
		case 4:
			index = 1;
			break;
		case 5:
			index = 3;
			break;
		default:
			break;
		}
		return index;
	}

	private byte menuIndexToStage(int index) {
		int stage = 0;
		switch (index) {
		case 0:
			stage = 1;
			break;
		case 1:
			stage = 4;
			break;
		case 2:
			stage = 2;
			break;
		case 3:
			stage = 5;
			break;
		case 4:
			stage = 3;
			break;
		default:
			break;
		}
		return (byte) stage;
	}

	public void releaseStageSprites() {
		stageSprites = null;
		backFrame = null;
	}

	private void finishStageScroll() {
		resetStageAnimation();
		// Column 0 is the picture's resting animation.
		stageMenuPhase = 1;
	}

	private void startStageArrive() {
		// Column 1 arrives from one side and column 3 from the other, chosen by scrollingBack; on
		// first entry scrollingBack is false, so column 3 plays.
		playStageArrive();
		stageMenuPhase = 3;
	}

	private void startStageLeave() {
		// The panels are sent away before the leaving animation, and updateStageScrollOut waits
		// only for the picture.
		hideStageTitle();
		hideCompletion();
		hideStats();
		hideTasks();
		playStageLeave();
		stageMenuPhase = 2;
	}

	public void showRecord(SaveRecord record) {
		// For each task id in the record kind's table, the first stored record of that type sets
		// the matching task sprite's frame. A task with no stored record keeps its previous frame.
		// taskSprites must have at least as many entries as the table.
		setPlayTime(record.timeA);
		setGold(record.gold);
		byte[] taskIds = RecordBook.getTable(record.kind);
		Record[] tasks = record.stats.getRecords();
		for (int i = 0; i < taskIds.length; i++) {
			for (int j = 0; j < tasks.length; j++) {
				if (tasks[j].type == taskIds[i]) {
					int frame = RecordBook.computeIndex(record.kind, tasks[j]);
					taskSprites[i].setColumn(frame);
					break;
				}
			}
		}
	}

	public void setSkills(int[] ids) {
		skillIds = ids;
		// An id of 0 leaves that slot null, and paintStats then draws the empty slot frame there.
		skills = new MapData[ids.length];
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != 0) {
				MapData skill = ItemTable.getInstance().getItem(ids[i]);
				skills[i] = skill;
			}
		}
	}

	private void resetStageAnimation() {
		getStageSprite().setColumn(0);
	}

	private void playStageArrive() {
		getStageSprite().setColumn(scrollingBack ? 1 : 3);
	}

	private void playStageLeave() {
		getStageSprite().setColumn(scrollingBack ? 2 : 4);
	}

	private TileCell getStageSprite() {
		int index = stageMenu.getCursor();
		return stageSprites[index];
	}

	private void updateStageMenu() {
		switch (stageMenuPhase) {
		case 1: {
			// Keys are read only when the title, percentage, stats and task panels all rest at
			// direction 1, so no input lands while a panel is moving. The movers are still stepped
			// on every frame.
			byte titleState = titleMover.getDirection();
			byte percentState = percentMover.getDirection();
			byte statsState = statsMover.getDirection();
			byte taskState = taskMover.getDirection();
			if (titleState == 1 && percentState == 1 && statsState == 1 && taskState == 1) {
				updateStageMenuKeys();
			}
			break;
		}
		case 2:
			updateStageScrollOut();
			break;
		case 3:
			updateStageScrollIn();
			break;
		default:
			break;
		}
		stepMover(titleMover);
		stepMover(percentMover);
		stepMover(statsMover);
		stepMover(taskMover);
	}

	private void updateStageScrollOut() {
		TileCell sprite = getStageSprite();
		// When the leaving animation ends, the panels are hidden at once, the cursor moves and the
		// next picture starts arriving.
		if (sprite.isLastRow()) {
			resetMovers();
			moveStageCursor();
			startStageArrive();
		} else {
			sprite.advanceRow();
		}
	}

	private void updateStageScrollIn() {
		TileCell sprite = getStageSprite();
		// When the arriving animation ends, the panels are filled for the new stage and slid in.
		// Stages that are not story chapters keep the previous panel data.
		if (sprite.isLastRow()) {
			finishStageScroll();
			byte stage = menuIndexToStage(stageMenu.getCursor());
			setStageTitle(stage);
			if (GameScene.getInstance().isStoryChapter(stage)) {
				// This data is used only when GameScene reports a record for the stage.
				setCompletion(stageRecords[stage - 1].count);
				setSkills(slotInfo.skills[stage - 1]);
				showRecord(stageRecords[stage - 1]);
			}
			showStageTitle();
			showCompletion();
			showStats();
			showTasks();
		} else {
			sprite.advanceRow();
		}
	}

	private void moveStageCursor() {
		if (scrollForward) {
			stageMenu.advance(1);
		} else {
			stageMenu.retreat(1);
		}
	}

	private void updateStageMenuKeys() {
		// The cursor does not wrap: left fires event 25 only above index 0 and right fires event
		// 26 only below the last index. Fire sends event 7 even for a locked stage.
		if (Globals.keys.isPressed(KeyMap.LEFT_ALT)) {
			if (stageMenu.getCursor() > 0) {
				bigArrowLeft.fireId(25);
			}
		} else if (Globals.keys.isPressed(KeyMap.RIGHT_ALT)) {
			if (stageMenu.getCursor() < stageMenu.getSize() - 1) {
				bigArrowRight.fireId(26);
			}
		} else if (Globals.keys.isPressed(KeyMap.FIRE_ALT) || isKeyPressed(KeyMap.FIRE_ALT)) {
			confirmButton.fireId(7);
		}
	}

	public void scrollStageNext() {
		scrollingBack = false;
		scrollForward = true;
		startStageLeave();
	}

	public void scrollStagePrevious() {
		scrollingBack = true;
		scrollForward = false;
		startStageLeave();
	}

	public void enterSelectedStage() {
		int index = stageMenu.getCursor();
		// Locked entries do nothing. For open ones the menu art is released before GameScene
		// starts the stage at part 1.
		if (stageMenu.getFlag(index)) {
			releaseStageNames();
			releaseStatsSprites();
			releaseStageSprites();
			byte stage = menuIndexToStage(index);
			GameScene.getInstance().startStage(stage, 1);
		}
	}

	private void paintStageMenu(Graphics graphics) {
		// Drawing order is back to front: fill colour, frame, stage title, stage picture, panels,
		// then the locked-stage shade and text on top.
		GraphicsUtil.fillBackground(graphics, 11325112);
		Rect rect = backFrame.tileSet.getRect(0, 0);
		graphics.setColor(2966865);
		int centerX = GameFlags.centerX;
		int height = GameFlags.height;
		rect.fillAt(graphics, centerX, height);
		backFrame.drawCell(graphics, 0, 0, centerX, height);
		paintStageTitle(graphics);
		int size = stageMenu.getSize();
		int index = stageMenu.getCursor();
		stageSprites[index].drawAt(graphics, GameFlags.centerX, GameFlags.height);
		byte stage = menuIndexToStage(index);
		if (!GameScene.getInstance().isSpecialChapter(stage)) {
			paintCompletion(graphics);
			paintStats(graphics);
			paintTasks(graphics);
		}
		if (!stageMenu.getFlag(index)) {
			MessageBox.drawShade(graphics, 0, 60);
			int anchor = 65;
			int textX = GameFlags.centerX;
			int lineY1 = GameFlags.startY - 16;
			int lineY2 = lineY1 + 18;
			int lineY3 = lineY2 + 18;
			int textColor = 13817245;
			int hintColor = 6422451;
			graphics.setColor(textColor);
			graphics.drawString("\u5173\u5361\u672a\u5f00\u542f", textX, lineY1, anchor);
			// Only stages 2 and 3 get the extra lines about what opens them.
			if (stage == 2) {
				graphics.drawString("\u9700\u8981\u970d\u5e03\u65af\u5c0f\u9547\u5730\u56fe", textX, lineY2, anchor);
				graphics.setColor(hintColor);
				graphics.drawString("\u670d\u88c5\u5e97\u6709\u552e", textX, lineY3, anchor);
			} else if (stage == 3) {
				graphics.drawString("\u9700\u8981\u8f9b\u683c\u5c14\u7684\u8f66\u7968", textX, lineY2, anchor);
				graphics.setColor(hintColor);
				graphics.drawString("\u6742\u8d27\u5e97\u6709\u552e", textX, lineY3, anchor);
			}
		}
		drawNavArrows(graphics, GameFlags.centerX, 187, index != 0, index != size - 1);
		paintSoftKeys(graphics, (byte) 1, (byte) 1);
	}

	public void paintStats(Graphics graphics) {
		// Direction 0 means hidden, so nothing is drawn until showStats starts a move.
		if (statsMover.getDirection() == 0) {
			return;
		}
		int slotX = statsMover.getTargetX();
		int x = slotX;
		int y = 56;
		// Device type 8 places the panel 10 pixels higher. Gold sits 34 pixels below the time, the
		// skill row 36 below the gold, and skill slots are 31 pixels apart.
		if (GameFlags.deviceType == 8) {
			y = 46;
		}
		timeLabel.drawAt(graphics, x, y);
		timeLabel.advanceRow();
		paintTime(graphics, x + 17, y + 8);
		int goldX = x;
		int goldY = y + 34;
		goldLabel.drawAt(graphics, x, goldY);
		goldLabel.advanceRow();
		paintGold(graphics, goldX + 17, goldY + 8);
		int skillY = goldY + 36;
		for (int i = 0; i < skillSlots.length; i++) {
			if (skills != null && i < skills.length && skills[i] != null) {
				// An owned skill's icon is drawn 28 pixels lower than the empty frame it replaces.
				skills[i].icon.drawAt(graphics, slotX, skillY + 28);
				skills[i].icon.advanceRow();
			} else {
				skillSlots[i].drawAt(graphics, slotX, skillY);
				skillSlots[i].advanceRow();
			}
			slotX += 31;
		}
	}

	private void paintGold(Graphics graphics, int x, int y) {
		// With four digits and a cell 8 wide: goldDigits[3] at x, cell 12 at x + 8, then
		// goldDigits[2], [1] and [0] at x + 16, x + 26 and x + 36.
		int cellWidth = numberFont.getCellWidth();
		int step = cellWidth + 2;
		int unitX = x + cellWidth;
		numberFont.drawCell(graphics, 12, 0, unitX, y, 20);
		int rowY = y;
		int digitsX = unitX + cellWidth;
		int last = goldDigits.length - 1;
		for (int i = last; i >= 0; i--) {
			int digitX;
			if (i == last) {
				digitX = x;
			} else {
				digitX = digitsX + (last - 1 - i) * step;
			}
			numberFont.drawCell(graphics, goldDigits[i], 0, digitX, rowY, 20);
		}
	}

	private void paintTime(Graphics graphics, int x, int y) {
		// With four digits and a cell 8 wide: timeDigits[3] at x, [2] at x + 10, cell 11 at x +
		// 18, then [1] at x + 26 and [0] at x + 36.
		int cellWidth = numberFont.getCellWidth();
		int step = cellWidth + 2;
		int colonX = x + step + cellWidth;
		numberFont.drawCell(graphics, 11, 0, colonX, y, 20);
		int rowY = y;
		int minutesX = colonX + cellWidth;
		int last = timeDigits.length - 1;
		for (int i = last; i >= 0; i--) {
			int digitX;
			if (i >= 2) {
				digitX = x + (last - i) * step;
			} else {
				digitX = minutesX + (last - 2 - i) * step;
			}
			numberFont.drawCell(graphics, timeDigits[i], 0, digitX, rowY, 20);
		}
	}

	public void paintTasks(Graphics graphics) {
		if (taskMover.getDirection() == 0) {
			return;
		}
		int x = taskMover.getTargetX();
		// The three task sprites are stacked 32 pixels apart, 10 pixels higher on device type 8.
		int y = 62;
		if (GameFlags.deviceType == 8) {
			y = 52;
		}
		for (int i = 0; i < taskSprites.length; i++) {
			taskSprites[i].drawAt(graphics, x, y + 32 * i);
		}
	}

	public void startGame() {
		// Menu art, option art, the status bars and the story image are released before play
		// starts so they do not stay in memory during the game.
		ChaseScene.getInstance().releaseSprites();
		releaseMainMenuImages();
		releaseOptionImages();
		topBar = null;
		bottomBar = null;
		StatusBar.releaseAll();
		releaseStoryImage();
		setState((byte) 8);
	}

	public void loadPercentSprites() {
		ResourceLoader loader = new ResourceLoader("/r1", false);
		DataSource[] sources = loader.openAll(new String[]{"wanChengDu.png", "wanChengDu.sprite", "wanChengDuNums.png"});
		// The sprite and the 11-cell digit font are created together, only if the sprite is
		// missing, although the three resources are opened on every call.
		if (percentSprite == null) {
			Image image = sources[0].getImage();
			SpriteData data = new SpriteData(sources[1]);
			percentSprite = new TileCell(image, data);
			percentFont = TextFont.create(sources[2].getImage(), 1, 11);
		}
	}

	public void setCompletion(int value) {
		// Values above 100 are clamped to 100. The digit array is one entry longer than the
		// digits, because index 0 is kept for the sign cell; 100 gives four entries.
		completion = (byte) value;
		if (completion > 100) {
			completion = 100;
		}
		int[] digits = ArrayUtil.toDigits(completion);
		percentDigits = new int[digits.length + 1];
		for (int i = 0; i < digits.length; i++) {
			percentDigits[i + 1] = digits[i];
		}
		// Cell 10 is the percent sign, drawn after the digits.
		percentDigits[0] = 10;
		percentSprite.setColumn(0);
	}

	public void paintCompletion(Graphics graphics) {
		if (percentMover.getDirection() == 0) {
			return;
		}
		// The badge is right-aligned 20 pixels in from the screen edge, and the digits are drawn 1
		// pixel left and 4 pixels above its anchor.
		int x = GameFlags.width - percentSprite.getRect(0).width - 20;
		int y = percentMover.getTargetY();
		percentSprite.drawAt(graphics, x, y);
		percentSprite.advanceRow();
		percentFont.drawDigits(graphics, percentDigits, x - 1, y - 4, -1, 33);
	}

	public void showCompletion() {
		int startY = -25;
		int homeY = percentMover.getY();
		// Vertical slide from y -25, above the screen, to the resting y. Direction code 6 is
		// stepped by stepMover as a vertical move ending at 1; hideCompletion uses code 9, which
		// ends at 0.
		percentMover.startMove(startY, homeY, 12, -1, (byte) 6);
	}

	public void hideCompletion() {
		int homeY = percentMover.getY();
		percentMover.startMove(homeY, -25, -16, -16, (byte) 9);
	}

	private void initMovers() {
		// Each mover is created only once and keeps its resting position. Stats rest at x 19,
		// tasks and notices at the screen width, title and percentage at y 41, and the pause panel
		// at y 130 on device type 8 or 176 otherwise.
		if (statsMover == null) {
			statsMover = new PieceMover();
			statsMover.setX(19);
		}
		if (taskMover == null) {
			taskMover = new PieceMover();
			taskMover.setX(GameFlags.width);
		}
		if (titleMover == null) {
			titleMover = new PieceMover();
			titleMover.setY(41);
		}
		if (percentMover == null) {
			percentMover = new PieceMover();
			percentMover.setY(41);
		}
		if (menuPanelMover == null) {
			menuPanelMover = new PieceMover();
			if (GameFlags.deviceType == 8) {
				menuPanelMover.setY(130);
			} else {
				menuPanelMover.setY(176);
			}
		}
		if (noticeMover == null) {
			noticeMover = new PieceMover();
			noticeMover.setX(GameFlags.width);
		}
	}

	public void resetMovers() {
		// Direction 0 hides a piece at once without a move. noticeMover is not reset here, so a
		// task notice keeps going.
		statsMover.setDirection((byte) 0);
		taskMover.setDirection((byte) 0);
		titleMover.setDirection((byte) 0);
		percentMover.setDirection((byte) 0);
		menuPanelMover.setDirection((byte) 0);
	}

	public void stepMover(PieceMover mover) {
		// Codes 2 to 5 step along x and codes 6 to 9 along y. Codes 2, 4, 6 and 8 are show moves
		// whose step passes 1 and codes 3, 5, 7 and 9 are hide moves whose step passes 0; the
		// callers wait for those values.
		switch (mover.getDirection()) {
		case 2:
		case 4:
			mover.updateTarget(true, (byte) 1);
			break;
		case 3:
		case 5:
			mover.updateTarget(true, (byte) 0);
			break;
		case 6:
		case 8:
			mover.updateTarget(false, (byte) 1);
			break;
		case 7:
		case 9:
			mover.updateTarget(false, (byte) 0);
			break;
		default:
			break;
		}
	}

	public void holdMover(PieceMover mover) {
		// Only a resting mover (direction 1) is stepped. updateTaskNotice treats direction 0 as
		// the end of the 25-step hold started by holdNotice.
		switch (mover.getDirection()) {
		case 1:
			mover.updateTarget(true, (byte) 0);
			break;
		default:
			break;
		}
	}

	public void showStats() {
		// Stats slide in horizontally from x -94, off the left edge, with code 2 and leave back to
		// -94 with code 5; tasks slide between the screen width plus 100 and their rest with codes
		// 4 and 3.
		int startX = -94;
		int homeX = statsMover.getX();
		statsMover.startMove(startX, homeX, 35, -6, (byte) 2);
	}

	public void hideStats() {
		int homeX = statsMover.getX();
		statsMover.startMove(homeX, -94, -16, -16, (byte) 5);
	}

	public void showTasks() {
		int startX = GameFlags.width + 100;
		int homeX = taskMover.getX();
		taskMover.startMove(startX, homeX, -35, 6, (byte) 4);
	}

	public void hideTasks() {
		int homeX = taskMover.getX();
		int endX = GameFlags.width + 100;
		taskMover.startMove(homeX, endX, 16, 16, (byte) 3);
	}

	public void showStageTitle() {
		int startY = -25;
		int homeY = titleMover.getY();
		titleMover.startMove(startY, homeY, 12, -1, (byte) 6);
	}

	public void hideStageTitle() {
		int homeY = titleMover.getY();
		titleMover.startMove(homeY, -25, -16, -16, (byte) 9);
	}

	private void showMenuPanel() {
		// The panel rises from the bottom edge to its rest, 20 pixels lower on layout 13;
		// hideMenuPanel starts from that same point, so the panel does not jump when it leaves.
		int height = GameFlags.height;
		menuPanelMover.getY();
		int speed;
		int accel;
		int targetY;
		if (GameFlags.layoutId == 13) {
			speed = -35;
			accel = 4;
			targetY = menuPanelMover.getY() + 20;
		} else {
			speed = -35;
			accel = 4;
			targetY = menuPanelMover.getY();
		}
		menuPanelMover.startMove(height, targetY, speed, accel, (byte) 8);
	}

	private void hideMenuPanel() {
		int startY = menuPanelMover.getY();
		int height = GameFlags.height;
		if (GameFlags.layoutId == 13) {
			startY = menuPanelMover.getY() + 20;
		}
		menuPanelMover.startMove(startY, height, 16, 16, (byte) 7);
	}

	private void showNotice() {
		int startX = GameFlags.width + 100;
		int homeX = noticeMover.getX();
		noticeMover.startMove(startX, homeX, -35, 6, (byte) 4);
	}

	private void holdNotice() {
		noticeMover.startCountdown(25);
	}

	private void hideNotice() {
		int homeX = noticeMover.getX();
		int endX = GameFlags.width + 100;
		noticeMover.startMove(homeX, endX, 16, 16, (byte) 3);
	}

	public void showTaskNotice(Record task) {
		// The notice frame comes from the current chapter and the task. Phase 1 slides the notice
		// in from the right.
		int frame = RecordBook.computeIndex(GameScene.getInstance().chapter, task);
		noticeSprite.setColumn(frame);
		noticeVisible = true;
		showNotice();
		noticePhase = 1;
	}

	public void hideTaskNotice() {
		noticeVisible = false;
	}

	public void updateTaskNotice() {
		if (!noticeVisible) {
			return;
		}
		switch (noticePhase) {
		// Phase 1 waits for the slide to rest and starts the 25-step hold, phase 2 waits for the
		// hold to end and starts the slide out, and phase 3 hides the notice once it has left.
		case 1:
			stepMover(noticeMover);
			if (noticeMover.getDirection() == 1) {
				holdNotice();
				noticePhase = 2;
			}
			break;
		case 2:
			holdMover(noticeMover);
			if (noticeMover.getDirection() == 0) {
				hideNotice();
				noticePhase = 3;
			}
			break;
		case 3:
			stepMover(noticeMover);
			if (noticeMover.getDirection() == 0) {
				hideTaskNotice();
			}
			break;
		default:
			break;
		}
	}

	public void paintTaskNotice(Graphics graphics) {
		if (!noticeVisible) {
			return;
		}
		if (noticeMover.getDirection() == 0) {
			return;
		}
		int x = noticeMover.getTargetX();
		// Drawn at a fixed y of 94 and at the mover's current x.
		noticeSprite.drawAt(graphics, x, 94);
	}

	public void openPauseMenu() {
		// The retry row is updated first, and the title and panels are filled before the intro so
		// the first frame shows the current stage. pauseMenuActive stays false until an item is
		// chosen.
		pauseMenuOpen = true;
		updateRetryItem();
		GameScene director = GameScene.getInstance();
		PlayerData playerData = ResourceManager.getInstance().level;
		SaveRecord record = director.saveData;
		byte stage = director.chapter;
		setStageTitle(stage);
		if (GameScene.getInstance().isStoryChapter(stage)) {
			director.loadCurrent();
			showRecord(record);
			setSkills(playerData.getSkillRow(stage));
		}
		pauseMenu.reset();
		pauseMenuActive = false;
		resetMovers();
		startPauseMenuIn();
	}

	public void returnToGame() {
		setState((byte) 8);
	}

	public void closePauseMenu(boolean active) {
		// active true means an item was chosen and updatePauseOutro performs it after the panels
		// leave; false means the menu was dismissed and play resumes.
		confirmingExit = false;
		this.pauseMenuActive = active;
		hidePausePanels();
	}

	private void updateRetryItem() {
		// Without a checkpoint the retry row's flag is cleared and its id becomes 6, which has no
		// branch in selectPauseMenuItem, so choosing it does nothing. Device type 6 has one row
		// fewer, so the row sits at index 3 there.
		boolean canRetry = GameScene.getInstance().hasCheckpoint();
		if (GameFlags.deviceType == 6) {
			pauseMenu.setFlag(3, canRetry);
			pauseMenuItems[3] = (byte) (canRetry ? 5 : 6);
		} else {
			pauseMenu.setFlag(4, canRetry);
			pauseMenuItems[4] = (byte) (canRetry ? 5 : 6);
		}
	}

	public void updatePauseMenu() {
		// Each phase only steps its movers and moves on when all of them finish, so the phases
		// always run in the order 4, 2, 1, 3, 5.
		switch (pauseMenuPhase) {
		case 1:
			updatePauseMenuKeys();
			break;
		case 2:
			updatePausePanelsIn();
			break;
		case 3:
			updatePausePanelsOut();
			break;
		case 4:
			updatePauseIntro();
			break;
		case 5:
			updatePauseOutro();
			break;
		default:
			break;
		}
	}

	private void startPauseMenuIn() {
		showStageTitle();
		showMenuPanel();
		pauseMenuPhase = 4;
	}

	private void startPauseMenuOut() {
		hideStageTitle();
		hideMenuPanel();
		pauseMenuPhase = 5;
	}

	private void showPausePanels() {
		showStats();
		showTasks();
		pauseMenuPhase = 2;
	}

	private void hidePausePanels() {
		hideStats();
		hideTasks();
		pauseMenuPhase = 3;
	}

	private void setPauseMenuReady() {
		pauseMenuPhase = 1;
	}

	private void updatePauseIntro() {
		PieceMover title = this.titleMover;
		PieceMover panel = this.menuPanelMover;
		stepMover(title);
		stepMover(panel);
		byte titleState = title.getDirection();
		byte panelState = panel.getDirection();
		// Both title and panel must rest at direction 1 before the stats and task panels start.
		if (titleState == 1 && panelState == 1) {
			showPausePanels();
		}
	}

	private void updatePauseOutro() {
		PieceMover title = this.titleMover;
		PieceMover panel = this.menuPanelMover;
		stepMover(title);
		stepMover(panel);
		byte titleState = title.getDirection();
		byte panelState = panel.getDirection();
		// The chosen action runs only after every piece is hidden. Items 2 and 3 leave through
		// openOptions or openHelp and never reach this code; every path ends with resumePlay and
		// clears pauseMenuOpen.
		if (titleState == 0 && panelState == 0) {
			if (pauseMenuActive) {
				int index = pauseMenu.getCursor();
				switch (pauseMenuItems[index]) {
				case 0:
					GameScene.getInstance().resumeFromNotice();
					break;
				case 1:
					GameScene.getInstance().retryStage();
					break;
				case 4:
					fromGame = false;
					GameScene.getInstance().quitToMenu();
					break;
				case 5:
					GameScene.getInstance().continueFromCheckpoint();
					break;
				default:
					break;
				}
			} else {
				GameScene.getInstance().resumeFromNotice();
			}
			GameScene.getInstance().resumePlay();
			pauseMenuOpen = false;
		}
	}

	private void updatePausePanelsIn() {
		PieceMover stats = this.statsMover;
		PieceMover tasks = this.taskMover;
		stepMover(stats);
		stepMover(tasks);
		byte statsState = stats.getDirection();
		byte taskState = tasks.getDirection();
		if (statsState == 1 && taskState == 1) {
			setPauseMenuReady();
		}
	}

	private void updatePausePanelsOut() {
		PieceMover stats = this.statsMover;
		PieceMover tasks = this.taskMover;
		stepMover(stats);
		stepMover(tasks);
		byte statsState = stats.getDirection();
		byte taskState = tasks.getDirection();
		if (statsState == 0 && taskState == 0) {
			startPauseMenuOut();
		}
	}

	private void updatePauseMenuKeys() {
		// While the exit question is shown, fire confirms with event 33 and back cancels with
		// event 34. Otherwise fire sends events 18, 0 and 0 on the arrows and the confirm button,
		// and back sends event 19 with the argument 0.
		if (Globals.keys.isPressed(KeyMap.DOWN_ALT)) {
			pauseMenu.seekNext();
		} else if (Globals.keys.isPressed(KeyMap.UP_ALT)) {
			pauseMenu.seekPrevious();
		} else if (!Globals.keys.isPressed(KeyMap.FIRE_ALT) && !isKeyPressed(KeyMap.FIRE_ALT)) {
			if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || isKeyPressed(KeyMap.SOFT_KEYS)) {
				if (confirmingExit) {
					backButton.fireId(34);
				} else {
					Command event = new Command(19);
					event.args = new int[1];
					event.args[0] = 0;
					backButton.fire(event);
				}
			}
		} else if (confirmingExit) {
			confirmButton.fireId(33);
		} else {
			menuArrowLeft.fireId(18);
			menuArrowRight.fireId(0);
			confirmButton.fireId(0);
		}
	}

	public void selectPauseMenuItem() {
		// Items 0, 1 and 5 only start closing; their real action happens in updatePauseOutro. Item
		// 4 opens the exit question, which paintPauseMenu draws while confirmingExit is set.
		int index = pauseMenu.getCursor();
		switch (pauseMenuItems[index]) {
		case 0:
			closePauseMenu(true);
			break;
		case 1:
			closePauseMenu(true);
			break;
		case 2:
			openOptions(true);
			break;
		case 3:
			openHelp(true);
			break;
		case 4:
			confirmingExit = true;
			MessageBox.getInstance().setText("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f");
			break;
		case 5:
			closePauseMenu(true);
			break;
		default:
			break;
		}
	}

	public void paintPauseMenu(Graphics graphics) {
		// Shade, title, panels and items are drawn first, and the exit dialog on top of them.
		paintMenuBase(graphics);
		paintPauseItems(graphics);
		if (confirmingExit) {
			MessageBox.getInstance().paintDialog(graphics);
		}
		paintSoftKeys(graphics, (byte) 1, (byte) 1);
		paintSoftKeys(graphics, (byte) 2, (byte) 4);
	}

	private void paintMenuBase(Graphics graphics) {
		MessageBox.drawShade(graphics, 0, 60);
		paintStageTitle(graphics);
		byte stage = GameScene.getInstance().chapter;
		// Stats and tasks are drawn only outside the special chapters, as in the stage menu.
		if (!GameScene.getInstance().isSpecialChapter(stage)) {
			paintStats(graphics);
			paintTasks(graphics);
		}
		paintMenuPanel(graphics);
	}

	public void setStageTitle(int stage) {
		// The stage-name sheet holds three frames per stage; the title uses the middle one, so
		// stage 2 shows column 4, while setBannerPhase uses the first and last.
		stageTitle.setColumn((stage - 1) * 3 + 1);
	}

	public void paintStageTitle(Graphics graphics) {
		if (titleMover.getDirection() == 0) {
			return;
		}
		int centerX = GameFlags.centerX;
		int y = titleMover.getTargetY();
		stageTitle.drawAt(graphics, centerX, y);
		stageTitle.advanceRow();
	}

	public void paintStageName(Graphics graphics, int stage, int part) {
		// Names are indexed by stage minus 1 and part minus 1: stage 3, part 2 reads
		// stageNames[2][1] with colour stageNameColors[2]. The text is drawn over cell 18 of the
		// name sheet, 13 pixels above its y of 41.
		int stageIndex = stage - 1;
		String name = PriceTable.stageNames[stageIndex][part - 1];
		int centerX = GameFlags.centerX;
		int bannerY = 41;
		int textX = centerX;
		int textY = bannerY - 13;
		int color = stageNameColors[stageIndex];
		int outline = stageNameOutline[0];
		stageTitle.drawCell(graphics, 18, 0, GameFlags.centerX, 41);
		GraphicsUtil.drawOutlinedText(graphics, name, textX, textY, color, outline, 65);
	}

	public void showBanner() {
		setBannerPhase((byte) 1);
	}

	private void setBannerPhase(byte phase) {
		// Phase 1 plays the stage's first frame and shows the banner, phase 2 shows the second
		// frame and starts a 15-update hold, and phase 3 plays the third frame.
		int firstFrame = (GameScene.getInstance().chapter - 1) * 3;
		switch (phase) {
		case 1:
			stageBanner.setColumn(firstFrame);
			bannerVisible = true;
			break;
		case 2:
			stageBanner.setColumn(firstFrame + 1);
			bannerTimer = 15;
			break;
		case 3:
			stageBanner.setColumn(firstFrame + 2);
			break;
		default:
			break;
		}
		this.bannerPhase = phase;
	}

	public void updateBanner() {
		if (!bannerVisible) {
			return;
		}
		// Phases 1 and 3 end on the banner's last row, and phase 2 ends when the timer reaches 0.
		// The banner advances one row on every update, even during the hold.
		switch (bannerPhase) {
		case 1:
			if (stageBanner.isLastRow()) {
				setBannerPhase((byte) 2);
			}
			break;
		case 2:
			bannerTimer--;
			if (bannerTimer <= 0) {
				setBannerPhase((byte) 3);
			}
			break;
		case 3:
			if (stageBanner.isLastRow()) {
				bannerVisible = false;
			}
			break;
		default:
			break;
		}
		stageBanner.advanceRow();
	}

	public void paintBanner(Graphics graphics) {
		if (!bannerVisible) {
			return;
		}
		int centerX = GameFlags.centerX;
		// Drawn centred, 32 pixels above startY.
		int y = GameFlags.startY - 32;
		stageBanner.drawAt(graphics, centerX, y);
	}

	private void paintMenuPanel(Graphics graphics) {
		if (menuPanelMover.getDirection() == 0) {
			return;
		}
		int centerX = GameFlags.centerX;
		int panelY;
		if (GameFlags.layoutId == 10) {
			panelY = menuPanelMover.getTargetY() - 16;
		} else if (GameFlags.layoutId == 13) {
			panelY = menuPanelMover.getTargetY();
		} else {
			panelY = menuPanelMover.getTargetY();
		}
		// The panel image is drawn at the mover's y, 16 pixels higher on layout 10, and the area
		// below it is filled down to the bottom of the screen.
		graphics.drawImage(gameMenuBackground, centerX, panelY, 17);
		int fillY = panelY + gameMenuBackground.getHeight();
		int fillHeight = GameFlags.height - panelY;
		graphics.setColor(2966865);
		graphics.fillRect(0, fillY, GameFlags.width, fillHeight);
	}

	private void paintPauseItems(Graphics graphics) {
		if (menuPanelMover.getDirection() == 0) {
			return;
		}
		paintPauseMenuItems(graphics);
	}

	public void drawMenuArrows(Graphics graphics, int leftX, int rightX, int y) {
		menuArrowLeft.draw(graphics, leftX, y, 0);
		menuArrowRight.draw(graphics, rightX, y, 0);
	}

	public void drawOptionArrows(Graphics graphics, int leftX, int rightX, int y) {
		optionArrowLeft.draw(graphics, leftX, y, 0);
		optionArrowRight.draw(graphics, rightX, y, 0);
	}

	public void drawPageArrows(Graphics graphics, int leftX, int rightX, int y, boolean hasPrevious, boolean hasNext) {
		if (hasPrevious) {
			pageUpArrow.draw(graphics, leftX, y, 0);
		}
		if (hasNext) {
			pageDownArrow.draw(graphics, rightX, y, 0);
		}
	}

	public void drawNavArrows(Graphics graphics, int x, int y, boolean hasPrevious, boolean hasNext) {
		int leftX;
		int rightX;
		int arrowY;
		if (GameFlags.layoutId == 13) {
			int offset = GameFlags.centerX - 4;
			leftX = x - offset + 55;
			rightX = x + offset - 55;
			arrowY = y;
		} else {
			// The arrows sit 4 pixels in from each screen edge around x: with a screen 240 wide
			// and centre 120 they land at 4 and 236. Layout 13 moves each 55 pixels further in.
			int offset = GameFlags.centerX - 4;
			leftX = x - offset;
			rightX = x + offset;
			arrowY = y;
		}
		if (hasPrevious) {
			bigArrowLeft.draw(graphics, leftX, arrowY, 0);
		}
		if (hasNext) {
			bigArrowRight.draw(graphics, rightX, arrowY, 0);
		}
	}

	private void initMainMenuLoading() {
		menuLoadProgress = 0;
	}

	private void loadData() {
		// Runs at most once per canvas; later loading passes skip it.
		if (!dataLoaded) {
			loadPlayerData();
			loadConfig();
			dataLoaded = true;
		}
	}

	private void loadText() {
		if (!textLoaded) {
			PlayerData.initStatics();
			messageBox.init();
			textLoaded = true;
		}
	}

	private void loadMenu() {
		if (!menuLoaded) {
			initLevelData();
			initKeyTables();
			initMovers();
			loadArrows();
			menuLoaded = true;
		}
	}

	private void updateMainMenuLoading() {
		if (menuLoadProgress != 100) {
			// One step runs per frame when the counter equals the case value exactly. Data loads
			// before text, text before the menu tables and movers, and those before the images,
			// bars, save slots and help screen that use them. Values with no case, such as 15, are
			// idle frames.
			switch (menuLoadProgress) {
			case 0:
				Session.getInstance().release();
				break;
			case 5:
				if (PriceTable.hasSound) {
					Session.getInstance().setMode(0);
					Session.getInstance().setLevel(SaveData.volume);
				}
				break;
			case 10:
				loadData();
				break;
			case 20:
				loadText();
				break;
			case 30:
				loadMenu();
				break;
			case 40:
				ChaseScene.getInstance().loadSprites();
				break;
			case 55:
				loadMainMenuImages();
				break;
			case 65:
				loadOptionImages();
				break;
			case 70: {
				int barY = 190;
				if (GameFlags.layoutId == 13) {
					barY = 210;
				}
				topBar = StatusBar.create(barY);
				bottomBar = StatusBar.createBottom();
				break;
			}
			case 80:
				loadArchiveSprites();
				break;
			case 90:
				loadSlotInfos();
				break;
			case 95:
				createHelpScreen();
				helpScreen.loadLastImage();
				break;
			default:
				break;
			}
			menuLoadProgress += 5;
		} else {
			finishLoading();
		}
	}

	public void paintMainMenuLoading(Graphics graphics) {
		GraphicsUtil.clearScreen(graphics);
		paintProgressBar(graphics, menuLoadProgress);
	}

	private void finishLoading() {
		// The first load shows the chase intro (state 23) with the menu music; later loads reset
		// the cursor and go straight to the main menu.
		if (!introShown) {
			setState((byte) 23);
			introShown = true;
			Session.getInstance().playUnlessPlaying(0, -1);
		} else {
			mainMenu.reset();
			setState((byte) 5);
		}
	}

	private void paintProgressBar(Graphics graphics, int progress) {
		int barWidth = 120;
		int barHeight = 2;
		// The bar is 120 pixels wide and centred, 52 pixels above the bottom; progress 45 fills
		// 120 * 45 / 100 = 54 pixels.
		int fillWidth = barWidth * progress / 100;
		int fillHeight = 2;
		int backColor = 11305563;
		int fillColor = 14996656;
		int x = (GameFlags.width - barWidth) / 2;
		int y = GameFlags.height - 52;
		graphics.setColor(backColor);
		graphics.fillRect(x, y, barWidth, barHeight);
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, fillWidth, fillHeight);
	}

	private void startChase() {
		ChaseScene.getInstance().start();
	}

	private void updateChase() {
		ChaseScene.getInstance().update();
		// Once ChaseScene reports running, the intro hands over to the logo fade (state 24) when
		// fadeLogo is set and the device is not type 8, and to the main menu otherwise.
		if (ChaseScene.getInstance().isRunning()) {
			if (GameFlags.deviceType == 8) {
				setState((byte) 5);
			} else if (GameFlags.fadeLogo) {
				setState((byte) 24);
			} else {
				setState((byte) 5);
			}
		}
	}

	private void paintChase(Graphics graphics) {
		topBar.paint(graphics);
		paintCover(graphics);
		bottomBar.paint(graphics);
		ChaseScene.getInstance().paint(graphics);
	}

	private void startLogoFade() {
		logoFade.setAlpha(0);
	}

	private void updateLogoFade() {
		int alpha = logoFade.getAlpha();
		// Alpha rises by 20 per frame from 0 and passes 255 on the 13th update, at 260, when the
		// main menu opens with its cursor reset.
		alpha += 20;
		logoFade.setAlpha(alpha);
		if (logoFade.getAlpha() >= 255) {
			setState((byte) 5);
			mainMenu.reset();
		}
		ChaseScene.getInstance().update();
	}

	private void paintLogoFade(Graphics graphics) {
		topBar.paint(graphics);
		paintCover(graphics);
		bottomBar.paint(graphics);
		logoFade.draw(graphics, GameFlags.centerX, logoY, 17);
		ChaseScene.getInstance().paint(graphics);
	}

	private void enterMainMenu() {
		if (Session.getInstance().isActive()) {
			Session.getInstance().playUnlessPlaying(0, -1);
		}
	}

	private void updateMainMenu() {
		// Down and up move the cursor; fire sends events 17, 0 and 0 on the arrows and the confirm
		// button. The chase scene runs on every frame.
		if (Globals.keys.isPressed(KeyMap.DOWN_ALT)) {
			mainMenu.advance(1);
		} else if (Globals.keys.isPressed(KeyMap.UP_ALT)) {
			mainMenu.retreat(1);
		} else if (!Globals.keys.isPressed(KeyMap.FIRE_ALT) && !isKeyPressed(KeyMap.FIRE_ALT)) {
			if (Globals.keys.isPressed(KeyMap.LEFT_ALT)) {}
		} else {
			menuArrowLeft.fireId(17);
			menuArrowRight.fireId(0);
			confirmButton.fireId(0);
		}
		ChaseScene.getInstance().update();
	}

	private void paintMainMenu(Graphics graphics) {
		paintMainBackground(graphics);
		paintSoftKeys(graphics, (byte) 1, (byte) 1);
	}

	private void paintMainBackground(Graphics graphics) {
		// Shared background for the main menu, options, help, about and exit screens, drawn back
		// to front with the menu items last.
		GraphicsUtil.clearScreen(graphics);
		topBar.paint(graphics);
		paintCover(graphics);
		bottomBar.paint(graphics);
		ChaseScene.getInstance().paint(graphics);
		paintLogo(graphics);
		paintMainMenuItems(graphics, false);
	}

	private void paintCover(Graphics graphics) {
		graphics.drawImage(coverImage, GameFlags.centerX, GameFlags.height, 33);
	}

	public void paintMainMenuItems(Graphics graphics, boolean belowLogo) {
		CircularFlags menu = this.mainMenu;
		int rowHeight = 34;
		int centerX = GameFlags.centerX;
		int top = 32;
		// By default the list is centred around a point 35 pixels below y 32, adjusted by
		// messageBox.offsetY and 5 more on layout 13. With belowLogo that point starts at the
		// logo's bottom.
		if (belowLogo) {
			top = logoY + logoImage.getHeight();
		}
		int startY = 35 + top + messageBox.offsetY(top) - menu.getWindowSize() * rowHeight / 2;
		if (GameFlags.layoutId == 13) {
			startY = 40 + top + messageBox.offsetY(top) - menu.getWindowSize() * rowHeight / 2;
		}
		paintMenuItems(graphics, menu, mainMenuFont, mainMenuItems, centerX, startY, rowHeight, true, 8);
		paintMenuCursor(graphics, menu, centerX, startY, rowHeight, 53, 16);
	}

	public void paintPauseMenuItems(Graphics graphics) {
		CircularFlags menu = this.pauseMenu;
		int rowHeight = 18;
		int centerX = GameFlags.centerX;
		int startY;
		if (GameFlags.layoutId == 10) {
			startY = menuPanelMover.getTargetY() + 32;
		} else {
			startY = menuPanelMover.getTargetY() + 48;
		}
		paintMenuItems(graphics, menu, gameMenuFont, pauseMenuItems, centerX, startY, rowHeight, false, 0);
		paintMenuCursor(graphics, menu, centerX, startY, rowHeight, 38, 8);
	}

	private void paintMenuItems(Graphics graphics, CircularFlags menu, TextFont font, byte[] items, int x, int y, int rowHeight, boolean withBorder, int textOffset) {
		// Only the rows from getStart to getEnd are drawn, each placed relative to the first of
		// them, so the list scrolls as a window over the items.
		int first = menu.getStart();
		int last = menu.getEnd();
		for (int i = first; i <= last; i++) {
			int rowY = y + (i - first) * rowHeight;
			byte item = items[i];
			if (withBorder) {
				menuItemBorder.drawCell(graphics, 0, 0, x, rowY);
			}
			font.drawCell(graphics, item, 0, x, rowY + textOffset, 17);
		}
	}

	private void paintMenuCursor(Graphics graphics, CircularFlags menu, int x, int y, int rowHeight, int halfWidth, int offsetY) {
		int first = menu.getStart();
		// The arrows sit on the cursor's row within the window: cursor 3 with start 1, rows 34
		// high and an offset of 16 gives y + 84.
		drawMenuArrows(graphics, x - halfWidth, x + halfWidth, y + offsetY + (menu.getCursor() - first) * rowHeight);
	}

	public void selectMainMenuItem() {
		int index = mainMenu.getCursor();
		// Items 4 and 5 both open the help screen (state 31), in its states 6 and 5.
		switch (mainMenuItems[index]) {
		case 0:
			openArchive();
			break;
		case 1:
			openOptions(false);
			break;
		case 2:
			openHelp(false);
			break;
		case 3:
			openAbout();
			break;
		case 4:
			setState((byte) 31);
			helpScreen.setState((byte) 6);
			break;
		case 5:
			setState((byte) 31);
			helpScreen.setState((byte) 5);
			break;
		default:
			break;
		}
	}

	private void openArchive() {
		setState((byte) 15);
	}

	public void selectStage(int stage) {
		// Goes through stage loading (state 18), which then opens the stage menu with this stage
		// selected.
		selectedStage = (byte) stage;
		setState((byte) 18);
	}

	public void openOptions(boolean fromGame) {
		this.fromGame = fromGame;
		setState((byte) 9);
	}

	public void openHelp(boolean fromGame) {
		this.fromGame = fromGame;
		setState((byte) 10);
	}

	public void openAbout() {
		setState((byte) 11);
	}

	public void exitGame() {
		// Options are saved before the audio is released and the application exits.
		releaseAudio();
		Session.getInstance().release();
		Vibrator.getInstance().stop();
		GameMidlet.getInstance().exit();
	}

	public void showMainMenu() {
		setState((byte) 5);
	}

	private Rect getStoryRect() {
		// The story text box has an 8-pixel margin on each side, starts 4 pixels below the story
		// image and ends 4 pixels above the 24-pixel soft-key strip, so height is the screen
		// height minus y minus 28.
		int x = 8;
		int width = GameFlags.width - x * 2;
		int y = storyImage.getHeight() + 4;
		int height = GameFlags.height - y - (getSoftKeyHeight() + 4);
		return new Rect(x, y, width, height);
	}

	public void showStoryText(String text) {
		Rect rect = getStoryRect();
		messageBox.storyText = messageBox.storyWrapper.wrap(text, rect.width);
		messageBox.setColors(13817245, 3750201, (byte) 0);
		messageBox.setContent(messageBox.storyText, rect);
	}

	private void initStory() {
		// The story opens on page 0; the last story page is the one the credits' first phase
		// scrolls.
		loadStoryImage();
		showStoryText(PriceTable.storyPages[0]);
	}

	private void updateStory() {
		messageBox.update();
		// Fire sends event 30 on the next button with the arguments 1 and 1.
		if (Globals.keys.isPressed(KeyMap.FIRE_ALT) || isKeyPressed(KeyMap.FIRE_ALT)) {
			Command event = new Command(30);
			event.args = new int[2];
			event.args[0] = 1;
			event.args[1] = 1;
			nextButton.fire(event);
		}
	}

	private void paintStory(Graphics graphics) {
		GraphicsUtil.clearScreen(graphics);
		graphics.drawImage(storyImage, GameFlags.centerX, 0, 17);
		messageBox.paintText(graphics);
		// The decorative frame is skipped on device type 6 or without fancyBackground.
		if (GameFlags.fancyBackground && GameFlags.deviceType != 6) {
			paintStoryFrame(graphics);
		}
		paintSoftKeys(graphics, (byte) 1, (byte) 3);
	}

	private void setCreditsPhase(byte phase) {
		// Phase 1 sets up the last story page to scroll over the whole screen; phase 2 starts the
		// credits at the bottom edge. initCredits starts in phase 2.
		switch (phase) {
		case 1: {
			String text = PriceTable.storyPages[PriceTable.storyPages.length - 1];
			int width = MessageBox.getTextWidth();
			messageBox.storyText = messageBox.storyWrapper.wrap(text, width);
			messageBox.setColors(13817245, 3750201, (byte) 0);
			messageBox.scroller.setBounds(0, 0, GameFlags.width, GameFlags.height);
			messageBox.scroller.setTarget(messageBox.storyText);
			messageBox.scroller.alignStart();
			break;
		}
		case 2:
			creditsY = (short) GameFlags.height;
			break;
		default:
			break;
		}
		this.storyPhase = phase;
	}

	private void initCredits() {
		effect = new FlameEffect();
		setCreditsPhase((byte) 2);
	}

	private void updateCredits() {
		switch (storyPhase) {
		case 1:
			scrollStoryText();
			break;
		case 2:
			scrollCredits();
			break;
		default:
			break;
		}
	}

	private void scrollStoryText() {
		// Text moves up 2 pixels per frame, 4 with down held, and goes back 2 pixels with up held;
		// once it has left the screen the credits phase starts.
		int speed = -2;
		if (Globals.keys.wasHeld(KeyMap.DOWN_ALT)) {
			speed -= 2;
		} else if (Globals.keys.wasHeld(KeyMap.UP_ALT)) {
			speed += 4;
		}
		messageBox.scroller.advance(speed);
		if (messageBox.scroller.isOffscreen()) {
			setCreditsPhase((byte) 2);
		}
	}

	private void scrollCredits() {
		// Credits rise by the same speeds and clamp at titleY: from 320 to 160 at 2 per frame
		// takes 80 frames. Any key or touch then returns to main-menu loading, which skips work
		// already done.
		if (creditsY > titleY) {
			int speed = -2;
			if (Globals.keys.wasHeld(KeyMap.DOWN_ALT)) {
				speed -= 2;
			} else if (Globals.keys.wasHeld(KeyMap.UP_ALT)) {
				speed += 4;
			}
			creditsY += speed;
			if (creditsY <= titleY) {
				creditsY = titleY;
			}
		} else if (Globals.keys.hasPressed() || isKeyPressed(100L)) {
			effect = null;
			setState((byte) 4);
		}
	}

	private void paintCredits(Graphics graphics) {
		switch (storyPhase) {
		case 1:
			if (GameFlags.fancyBackground) {
				GameScene.getInstance().paintGame(graphics);
			}
			// The story text is drawn over a shade, with the game frame behind it only when
			// fancyBackground is set.
			MessageBox.drawShade(graphics, 0, shadeAlpha);
			messageBox.paintText(graphics);
			break;
		case 2:
			GraphicsUtil.fillBackground(graphics, 16777215);
			effect.renderOffset(graphics, GameFlags.centerX, creditsY);
			break;
		default:
			break;
		}
	}

	private void initExitConfirm() {
		messageBox.setText("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f");
	}

	private void updateExitConfirm() {
		// Fire exits at once without a button event; back fires event 9 on the cancel button.
		if (!Globals.keys.isPressed(KeyMap.FIRE_ALT) && !isKeyPressed(KeyMap.FIRE_ALT)) {
			if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || isKeyPressed(KeyMap.SOFT_KEYS)) {
				cancelButton.fireId(9);
			}
		} else {
			exitGame();
		}
		ChaseScene.getInstance().update();
	}

	private void paintExitConfirm(Graphics graphics) {
		paintMainBackground(graphics);
		messageBox.paintDialog(graphics);
		paintSoftKeys(graphics, (byte) 1, (byte) 1);
		paintSoftKeys(graphics, (byte) 2, (byte) 2);
	}

	public void paintSoftKeys(Graphics graphics, byte side, byte kind) {
		int x;
		int size;
		// Slot 1 is the left corner and slot 2 the right, swapped when swapSoftKeys is set. The
		// right corner uses size 40 and the left 36, whichever slot is there. Unknown slots or
		// kinds draw nothing.
		switch (side) {
		case 1:
			if (GameFlags.swapSoftKeys) {
				x = GameFlags.width - 33;
				size = 40;
				break;
			}
			x = 33;
			size = 36;
			break;
		case 2:
			if (GameFlags.swapSoftKeys) {
				x = 33;
				size = 36;
				break;
			}
			x = GameFlags.width - 33;
			size = 40;
			break;
		default:
			return;
		}
		int y = GameFlags.height - 0;
		Animation button;
		switch (kind) {
		case 1:
			button = this.confirmButton;
			break;
		case 2:
			button = cancelButton;
			break;
		case 3:
			button = nextButton;
			break;
		case 4:
			button = backButton;
			break;
		default:
			return;
		}
		button.draw(graphics, x, y, size);
	}

	public Animation getSoftKey(byte kind) {
		// Same kind numbers as paintSoftKeys: 1 confirm, 2 cancel, 3 next, 4 back; any other kind
		// gives null.
		Animation button = null;
		switch (kind) {
		case 1:
			button = confirmButton;
			break;
		case 2:
			button = cancelButton;
			break;
		case 3:
			button = nextButton;
			break;
		case 4:
			button = backButton;
			break;
		default:
			break;
		}
		return button;
	}

	private int getSoftKeyHeight() {
		return 24;
	}

	public void paintLogo(Graphics graphics) {
		if (logoImage != null) {
			graphics.drawImage(logoImage, GameFlags.centerX, logoY, 17);
		}
	}

	public void paintStoryFrame(Graphics graphics) {
		Rect rect = getStoryRect();
		int topY = rect.y;
		// The strip runs along the top of the text box and, flipped, along its bottom so that its
		// lower edge meets the box's bottom.
		int bottomY = rect.y + rect.height - colorStrip.size();
		colorStrip.paintHorizontal(graphics, 0, topY, GameFlags.width, false);
		colorStrip.paintHorizontal(graphics, 0, bottomY, GameFlags.width, true);
	}

	// Touch equivalent of a key: soft keys and the hint button have screen areas, 100 means any touch.
	public boolean isKeyPressed(long key) {
		if (!GameFlags.hasTouch) {
			return false;
		}
		boolean pressed = false;
		if (Globals.pointer.isPressed()) {
			// Fire maps to a 52 by 27 area 7 pixels from the left edge, the soft key to the same
			// size ending 7 pixels from the right, and 101 to a 42 by 20 area at the bottom
			// centre.
			if (key == KeyMap.FIRE_ALT) {
				if (Globals.pointer.isInside(7, GameFlags.height - 27, 52, 27)) {
					pressed = true;
				}
			} else if (key == KeyMap.SOFT_KEYS) {
				if (Globals.pointer.isInside(GameFlags.width - 33 - 26, GameFlags.height - 27, 52, 27)) {
					pressed = true;
				}
			} else if (key == 101L) {
				if (Globals.pointer.isInside(GameFlags.centerX - 21, GameFlags.height - 20, 42, 20)) {
					pressed = true;
				}
			} else if (key == 100L) {
				pressed = true;
			}
		}
		return pressed;
	}

	private void initLevelSelect() {
		// The menu is built once, with a window argument of 12 and one entry per
		// PriceTable.levelList row.
		if (levelMenu == null) {
			levelMenu = new CircularFlags(PriceTable.levelList.length, 12);
		}
	}

	private void updateLevelSelect() {
		if (Globals.keys.isPressed(KeyMap.UP_ALT)) {
			levelMenu.seekPrevious();
		} else if (Globals.keys.isPressed(KeyMap.DOWN_ALT)) {
			levelMenu.seekNext();
		} else if (Globals.keys.isPressed(KeyMap.FIRE_ALT) || isKeyPressed(KeyMap.FIRE_ALT)) {
			confirmButton.fireId(6);
		}
	}

	public void startSelectedLevel() {
		// Each levelList row holds a stage and a part.
		int index = levelMenu.getCursor();
		byte stage = PriceTable.levelList[index][0];
		byte part = PriceTable.levelList[index][1];
		GameScene.getInstance().startStage(stage, part);
	}

	private void paintLevelSelect(Graphics graphics) {
		GraphicsUtil.clearScreen(graphics);
		CircularFlags menu = this.levelMenu;
		int rowHeight = 20;
		// Rows 20 pixels apart are centred around messageBox.offsetY(0); each label reads stage,
		// underscore, part, and the selected row gets its own colour.
		int startY = messageBox.offsetY(0) - menu.getWindowSize() * rowHeight / 2;
		int first = menu.getStart();
		int last = menu.getEnd();
		int selected = menu.getCursor();
		int centerX = GameFlags.centerX;
		for (int i = first; i <= last; i++) {
			int rowY = startY + (i - first) * rowHeight;
			int color = i == selected ? 65280 : 16777215;
			byte stage = PriceTable.levelList[i][0];
			byte part = PriceTable.levelList[i][1];
			String label = new StringBuffer().append("").append(stage).append("_").append(part).toString();
			graphics.setColor(color);
			graphics.drawString(label, centerX, rowY, 65);
		}
		paintSoftKeys(graphics, (byte) 1, (byte) 1);
	}

	private void loadArchiveSprites() {
		ResourceLoader loader = new ResourceLoader("/r1", false);
		DataSource[] sources = loader.openAll(new String[]{"jiLuCao.png", "jiLuCao.sprite", "save.png", "timeAndGold.png",
				"wanChengDuZi.png", "caoZuoTiShi.png", "guanKaName.png", "jiLuBaiFeiHao.png", "jiLuBaiFeiShu.png"});
		Image image = sources[0].getImage();
		SpriteData data = new SpriteData(sources[1]);
		slotFrames = new TileCell[3];
		// The three slot frames share one image and sprite data, and slot i shows column i.
		for (int i = 0; i < 3; i++) {
			slotFrames[i] = new TileCell(image, data);
			slotFrames[i].setColumn(i);
		}
		slotNumberFont = TextFont.create(sources[2].getImage(), 3, 1);
		slotLabelFont = TextFont.create(sources[3].getImage(), 2, 1);
		completionImage = sources[4].getImage();
		Image hintImage = sources[5].getImage();
		stageLabelFont = TextFont.create(sources[6].getImage(), 5, 1);
		percentSignImage = sources[7].getImage();
		slotPercentFont = TextFont.create(sources[8].getImage(), 1, 10);
		// The hint button uses the same GameState listener as the other buttons.
		hintButton = new Animation(hintImage);
		hintButton.setListener(GameState.getListener());
	}

	private void initArchive() {
		archivePhase = 1;
	}

	private void updateArchive() {
		// Phase 1 browses the slots and phase 2 asks before deleting; the chase scene runs behind
		// both.
		switch (archivePhase) {
		case 1:
			updateArchiveKeys();
			break;
		case 2:
			updateDeleteConfirm();
			break;
		default:
			break;
		}
		ChaseScene.getInstance().update();
	}

	private void updateArchiveKeys() {
		long hintKey = KeyMap.HINT_KEY;
		// Keys are checked in the order down, up, fire, back, hint. Device type 9 uses another
		// hint key, and touching the bottom-centre area counts as the hint key.
		if (GameFlags.deviceType == 9) {
			hintKey = KeyMap.HINT_KEY_ALT;
		}
		if (Globals.keys.isPressed(KeyMap.DOWN_ALT)) {
			archiveMenu.advance(1);
		} else if (Globals.keys.isPressed(KeyMap.UP_ALT)) {
			archiveMenu.retreat(1);
		} else if (!Globals.keys.isPressed(KeyMap.FIRE_ALT) && !isKeyPressed(KeyMap.FIRE_ALT)) {
			if (!Globals.keys.isPressed(KeyMap.SOFT_KEYS) && !isKeyPressed(KeyMap.SOFT_KEYS)) {
				if (Globals.keys.isPressed(hintKey) || isKeyPressed(101L)) {
					hintButton.fireId(31);
				}
			} else {
				backButton.fireId(9);
			}
		} else {
			menuArrowLeft.fireId(20);
			menuArrowRight.fireId(0);
			confirmButton.fireId(0);
		}
	}

	public void confirmDeleteSave() {
		// Empty slots are ignored, so the question is only asked for a save that exists.
		int index = archiveMenu.getCursor();
		if (this.slotInfos[index].exists) {
			archivePhase = 2;
			messageBox.setText("\u786e\u5b9a\u8981\u5220\u9664\u6b64\u5b58\u6863\u5417\uff1f");
		}
	}

	private void updateDeleteConfirm() {
		// Fire deletes all four stores of the slot and reloads every slot's summary so the list
		// shows the change at once; back cancels.
		if (!Globals.keys.isPressed(KeyMap.FIRE_ALT) && !isKeyPressed(KeyMap.FIRE_ALT)) {
			if (Globals.keys.isPressed(KeyMap.SOFT_KEYS) || isKeyPressed(KeyMap.SOFT_KEYS)) {
				archivePhase = 1;
			}
		} else {
			deleteSave(saveName(archiveMenu.getCursor()));
			loadSlotInfos();
			archivePhase = 1;
		}
	}

	private void loadSlotInfos() {
		for (int i = 0; i < slotInfos.length; i++) {
			String name = saveName(i);
			slotInfos[i] = SaveData.getInstance().loadPlayer(name);
		}
		for (int i = 0; i < slotRecords.length; i++) {
			String name = saveName(i);
			// Each slot loads five records, numbered 1 to 5. Only the story chapters 1 to 3 set a
			// completion, so averageCompletion's division by 3 averages those.
			for (int j = 0; j < slotRecords[i].length; j++) {
				slotRecords[i][j] = new SaveRecord();
				SaveData.getInstance().loadRecord(slotRecords[i][j], name, (short) (j + 1));
			}
		}
	}

	/**
	 * Loads records 1 to 3 of the named save, one per story chapter.
	 */
	public static SaveRecord[] loadRecords(String name) {
		SaveRecord[] records = new SaveRecord[3];
		for (int i = 0; i < records.length; i++) {
			records[i] = new SaveRecord();
			SaveData.getInstance().loadRecord(records[i], name, (short) (i + 1));
		}
		return records;
	}

	public static int averageCompletion(SaveRecord[] records) {
		// The total is divided by 3 whatever the array length: counts 100, 50, 30, 0 and 0 give
		// 180 / 3 = 60.
		int total = 0;
		for (int i = 0; i < records.length; i++) {
			total += records[i].count;
		}
		return total / 3;
	}

	private String saveName(int index) {
		// Slot index 0 becomes the name save1, index 2 save3.
		return new StringBuffer().append("save").append(index + 1).toString();
	}

	private void deleteSave(String name) {
		SaveData.getInstance().deleteBigStage(name);
		SaveData.getInstance().deleteLevel(name);
		SaveData.getInstance().deletePlayer(name);
		SaveData.getInstance().deleteStageOpen(name);
	}

	public void loadSelectedSave() {
		// The slot name is stored globally before loading its stage progress. An existing save
		// resumes at its saved chapter and stage; an empty slot starts with the story (state 7).
		int index = archiveMenu.getCursor();
		SaveState info = this.slotInfos[index];
		GameScene.saveSlotName = saveName(index);
		SaveData.getInstance().loadStageProgress(GameScene.saveSlotName);
		if (info.exists) {
			short stage = this.slotInfos[index].chapter;
			short part = this.slotInfos[index].stage;
			GameScene.getInstance().startStage(stage, part);
		} else {
			setState((byte) 7);
		}
	}

	private void paintArchive(Graphics graphics) {
		// Subtraction binds tighter than the shift, so this is (width - frame width) / 2: width
		// 240 with a frame 168 wide gives 36.
		int centerX = GameFlags.width - slotFrames[0].getRect(0).width >> 1;
		GraphicsUtil.clearScreen(graphics);
		topBar.paint(graphics);
		paintCover(graphics);
		bottomBar.paint(graphics);
		ChaseScene.getInstance().paint(graphics);
		paintLogo(graphics);
		graphics.setColor(16643046);
		if (GameFlags.layoutId == 13) {
			slotListY = 139;
		} else if (GameFlags.layoutId == 10) {
			slotListY = 95;
		} else if (GameFlags.layoutId == 12) {
			slotListY = 95;
		}
		// Each of the three visible slots is drawn 58 pixels below the previous one, and the
		// cursor in paintArchiveCursor uses the same spacing.
		paintSlots(graphics, archiveMenu, archiveItems, centerX, slotListY, slotSpacing);
		hintButton.draw(graphics, GameFlags.centerX, GameFlags.height - 5, 33);
		paintArchiveCursor(graphics);
		switch (archivePhase) {
		case 1:
			paintSoftKeys(graphics, (byte) 1, (byte) 1);
			paintSoftKeys(graphics, (byte) 2, (byte) 4);
			break;
		case 2:
			messageBox.paintDialog(graphics);
			paintSoftKeys(graphics, (byte) 1, (byte) 1);
			paintSoftKeys(graphics, (byte) 2, (byte) 2);
			break;
		default:
			break;
		}
	}

	public void paintSlots(Graphics graphics, CircularFlags menu, byte[] items, int x, int y, int spacing) {
		int first = menu.getStart();
		int last = menu.getEnd();
		int textX = x - 70;
		for (int i = first; i <= last; i++) {
			SaveState info = slotInfos[i];
			// The gold, time and completion fields are rewritten for every existing slot on every
			// paint, so after painting they hold the last slot's values.
			int rowY = y + (i - first) * spacing;
			graphics.fillRect(x - 84, rowY + 26, 168, 36);
			slotFrames[i].drawAt(graphics, x, rowY + 38);
			slotNumberFont.drawCell(graphics, i, 0, textX - 10, rowY + 15, 20);
			if (info.exists) {
				int stageIndex = slotInfos[i].chapter - 1;
				stageLabelFont.drawCell(graphics, stageIndex, 0, textX - 10, rowY + 28, 20);
				graphics.drawImage(completionImage, textX, rowY + 46, 20);
				setSlotCompletion(averageCompletion(slotRecords[i]));
				paintSlotCompletion(graphics, textX + 50, rowY + 47);
				graphics.drawImage(percentSignImage, textX + 60, rowY + 47, 24);
				setGold(info.gold);
				slotLabelFont.drawCell(graphics, 0, 0, textX + 75, rowY + 28, 20);
				paintGold(graphics, textX + 100, rowY + 30);
				setPlayTime(info.time);
				slotLabelFont.drawCell(graphics, 1, 0, textX + 75, rowY + 44, 20);
				paintTime(graphics, textX + 100, rowY + 46);
			}
		}
	}

	public void paintArchiveCursor(Graphics graphics) {
		// Row height 58 matches slotSpacing so the cursor follows the slot rows.
		int rowHeight = 58;
		int centerX = GameFlags.centerX;
		int y = slotListY + 11;
		paintMenuCursor(graphics, archiveMenu, centerX, y, rowHeight, 90, 30);
	}

	private void setGold(int gold) {
		this.gold = gold;
		// Gold is padded to four digit cells for paintGold.
		goldDigits = ArrayUtil.padDigits(this.gold, 4);
	}

	private void setPlayTime(long time) {
		playTime = time;
		long[] parts = ArrayUtil.splitTime(playTime);
		// Two parts of the split time are combined as parts[3] * 100 + parts[2] and padded to four
		// digits: 12 and 5 give 1205.
		timeDigits = ArrayUtil.padDigits((int) (parts[3] * 100L + parts[2]), 4);
	}

	public void setSlotCompletion(int value) {
		// Like setCompletion but without the sign cell, because paintSlots draws percentSignImage
		// separately.
		completion = (byte) value;
		if (completion > 100) {
			completion = 100;
		}
		int[] digits = ArrayUtil.toDigits(completion);
		percentDigits = new int[digits.length];
		for (int i = 0; i < digits.length; i++) {
			percentDigits[i] = digits[i];
		}
	}

	public void paintSlotCompletion(Graphics graphics, int x, int y) {
		slotPercentFont.drawDigits(graphics, percentDigits, x, y, -1, 24);
	}

	public void loadButtons() {
		DataSource[] sources = new ResourceLoader("/r1", false).openAll(new String[]{"button.png", "button.sprite"});
		Image image = sources[0].getImage();
		SpriteData data = new SpriteData(sources[1]);
		// One sheet supplies all four soft-key buttons, with frame pairs 0 and 1, 2 and 3, 4 and
		// 5, 6 and 7, and each reports to GameState.
		TileCell sprite = new TileCell(image, data);
		GameState listener = GameState.getListener();
		confirmButton = new Animation(sprite, 0, 1, false);
		cancelButton = new Animation(sprite, 2, 3, false);
		nextButton = new Animation(sprite, 4, 5, false);
		backButton = new Animation(sprite, 6, 7, false);
		confirmButton.setListener(listener);
		cancelButton.setListener(listener);
		nextButton.setListener(listener);
		backButton.setListener(listener);
	}

	public void loadArrows() {
		DataSource[] sources = new ResourceLoader("/r1", false)
				.openAll(new String[]{"smallArrow.png", "smallArrow.sprite", "bigArrow.png", "bigArrow.sprite"});
		Image image = sources[0].getImage();
		SpriteData data = new SpriteData(sources[1]);
		TileCell smallArrow = new TileCell(image, data);
		Image bigImage = sources[2].getImage();
		SpriteData bigData = new SpriteData(sources[3]);
		TileCell bigArrow = new TileCell(bigImage, bigData);
		GameState listener = GameState.getListener();
		// Each left and right pair uses the same frames and differs only in the last constructor
		// argument.
		menuArrowLeft = new Animation(smallArrow, 0, 1, true);
		menuArrowRight = new Animation(smallArrow, 0, 1, false);
		menuArrowLeft.setListener(listener);
		menuArrowRight.setListener(listener);
		optionArrowLeft = new Animation(smallArrow, 0, 1, true);
		optionArrowRight = new Animation(smallArrow, 0, 1, false);
		optionArrowLeft.setListener(listener);
		optionArrowRight.setListener(listener);
		pageUpArrow = new Animation(smallArrow, 2, 0, false);
		pageDownArrow = new Animation(smallArrow, 2, 0, true);
		pageUpArrow.setListener(listener);
		pageDownArrow.setListener(listener);
		bigArrowLeft = new Animation(bigArrow, 0, 1, false);
		bigArrowRight = new Animation(bigArrow, 0, 1, true);
		bigArrowLeft.setListener(listener);
		bigArrowRight.setListener(listener);
	}

	public static void loadOptionImages() {
		byte stage = GameScene.getInstance().chapter;
		byte subStage = GameScene.getInstance().stage;
		// Sub-stages 2 and 3 of chapters 4 and 5 skip the option art; the other chapters load each
		// piece only if it is missing.
		if (stage == 4 && subStage == 2 || stage == 4 && subStage == 3 || stage == 5 && subStage == 2 || stage == 5 && subStage == 3) {
			return;
		}
		ResourceLoader loader = new ResourceLoader("/r1", false);
		DataSource[] sources = loader.openAll(new String[]{"help.png", "about.png", "option.png", "optionText.png", "optionSymbol.png",
				"optionSymbol.sprite"});
		if (helpImage == null) {
			helpImage = sources[0].getImage();
		}
		if (aboutImage == null) {
			aboutImage = sources[1].getImage();
		}
		if (optionImage == null) {
			optionImage = sources[2].getImage();
		}
		if (optionTextFont == null) {
			optionTextFont = TextFont.create(sources[3].getImage(), 2, 1);
		}
		if (volumeMaxIcon == null) {
			Image image = sources[4].getImage();
			SpriteData data = new SpriteData(sources[5]);
			// All six icons share one image and sprite data but are separate cells, so each keeps
			// its own column and row.
			volumeMaxIcon = new TileCell(image, data);
			volumeMinIcon = new TileCell(image, data);
			volumeUpArrow = new TileCell(image, data);
			volumeDownArrow = new TileCell(image, data);
			vibrateOnIcon = new TileCell(image, data);
			vibrateOffIcon = new TileCell(image, data);
		}
	}

	public static void releaseOptionImages() {
		helpImage = null;
		aboutImage = null;
		optionImage = null;
		optionTextFont = null;
		volumeMaxIcon = null;
		volumeMinIcon = null;
		volumeUpArrow = null;
		volumeDownArrow = null;
		vibrateOnIcon = null;
		vibrateOffIcon = null;
	}

	public static void loadStoryImage() {
		String[] names = {"juQingTu.png"};
		DataSource[] sources = new ResourceLoader("/r1", false).openAll(names);
		if (storyImage == null) {
			storyImage = sources[0].getImage();
		}
	}

	public static void releaseStoryImage() {
		storyImage = null;
	}

	public void loadMainMenuImages() {
		ResourceLoader loader = new ResourceLoader("/r1", false);
		DataSource[] sources = loader.openAll(new String[]{"cover.png"});
		if (coverImage == null) {
			coverImage = sources[0].getImage();
		}
		DataSource[] menuSources = loader.openAll(new String[]{"gameLogo.png", "mainMenu.png", "menuItemBorder.png",
				"menuItemBorder.sprite", "board.png", "board.sprite", "upArrow.png", "nums.png"});
		if (logoImage == null) {
			logoImage = menuSources[0].getImage();
			// The fading copy of the logo is made only before the intro has been shown and when
			// fadeLogo is set.
			if (!introShown && logoFade == null && GameFlags.fadeLogo) {
				logoFade = TileSprite.fromImage(logoImage);
			}
		}
		if (mainMenuFont == null) {
			mainMenuFont = TextFont.create(menuSources[1].getImage(), 6, 1);
		}
		if (menuItemBorder == null) {
			Image image = menuSources[2].getImage();
			SpriteData data = new SpriteData(menuSources[3]);
			menuItemBorder = new TileCell(image, data);
		}
		// ActionBar.renderer is shared by every board screen and is set only once.
		if (ActionBar.renderer == null) {
			Image image = menuSources[4].getImage();
			SpriteData data = new SpriteData(menuSources[5]);
			ActionBar.renderer = new TileCell(image, data);
		}
		if (upArrowImage == null) {
			upArrowImage = menuSources[6].getImage();
		}
		if (numberFont == null) {
			numberFont = TextFont.create(menuSources[7].getImage(), 1, 13);
		}
	}

	public void releaseMainMenuImages() {
		coverImage = null;
		logoImage = null;
		logoFade = null;
		mainMenuFont = null;
		menuItemBorder = null;
		upArrowImage = null;
		// The help screen is dropped with the menu art; createHelpScreen builds it again during
		// the next main-menu load.
		if (helpScreen != null) {
			helpScreen.releaseLastImage();
			helpScreen = null;
		}
	}

	public void loadStageNames() {
		DataSource[] sources = new ResourceLoader("/r1", false).openAll(new String[]{"stageName.png", "stageName.sprite"});
		// The banner and title share one sheet but are separate cells, so each keeps its own
		// frame.
		if (stageBanner == null) {
			Image image = sources[0].getImage();
			SpriteData data = new SpriteData(sources[1]);
			stageBanner = new TileCell(image, data);
			stageTitle = new TileCell(image, data);
		}
	}

	public void releaseStageNames() {
		stageBanner = null;
		stageTitle = null;
	}

	public void releaseStatsSprites() {
		percentFont = null;
		percentSprite = null;
		timeLabel = null;
		goldLabel = null;
		skillSlots = null;
		taskSprites = null;
	}

	public void loadGameMenuImages() {
		// The pause menu's panel background and label font come from /r12 and are loaded only if
		// missing.
		DataSource[] sources = new ResourceLoader("/r12", false).openAll(new String[]{"gameMenuBg.png", "gameMenu.png"});
		if (gameMenuBackground == null) {
			gameMenuBackground = sources[0].getImage();
		}
		if (gameMenuFont == null) {
			gameMenuFont = TextFont.create(sources[1].getImage(), 7, 1);
		}
	}

	/** The area level panels clip to; a registered tile area replaces the whole screen. */
	private static Rect bounds = new Rect(0, 0, GameFlags.width, GameFlags.height);

	/**
	 * Stays the whole screen until register replaces it.
	 */
	public static Rect getBounds() {
		return bounds;
	}

	public static void register(Rect rect) {
		bounds = rect;
	}

	public boolean isPaused() {
		return paused;
	}

	/** In-game HUD art: stage names, the stats and task panels and the completion sprites. */
	public void loadHud() {
		loadStageNames();
		loadStatsPanel();
		loadPercentSprites();
	}

	public void initHud() {
		initMovers();
	}

	public void releaseHud() {
		releaseStageNames();
		releaseStatsSprites();
	}

	public void resetHudState() {
		resetMovers();
	}

	public void initMenus() {
		resetMovers();
	}

	public void resetMenus() {
		resetMovers();
	}

	/** The option texts and symbols that the in-game options overlay draws. */
	public static void loadFonts() {
		loadOptionImages();
	}

	public static void releaseFonts() {
		releaseOptionImages();
	}

	public void releaseGameMenuImages() {
		gameMenuBackground = null;
		gameMenuFont = null;
	}

	private void initSoundPrompt() {
		// The prompt is told whether sound is available.
		soundPrompt = new TitleScreen(PriceTable.hasSound);
	}

	private void updateSoundPrompt() {
		soundPrompt.update();
	}

	private void paintSoundPrompt(Graphics graphics) {
		soundPrompt.paint(graphics);
		// The prompt's end is detected while painting: enableSound or mute records the choice and
		// moves to main-menu loading, and the prompt is then dropped.
		if (soundPrompt.isFinishedState()) {
			if (soundPrompt.soundEnabled) {
				enableSound();
			} else {
				mute();
			}
			soundPrompt = null;
		}
	}

	private void createHelpScreen() {
		// The help screen covers the full width and stops above the 24-pixel soft-key strip.
		Rect rect = new Rect();
		rect.x = 0;
		rect.width = GameFlags.width;
		rect.y = 0;
		rect.height = GameFlags.height - getSoftKeyHeight();
		helpScreen = new TitleScreen(rect);
	}

	// The help screen is created while the main menu loads.
	private void initHelpScreen() {}

	private void updateHelpScreen() {
		helpScreen.update();
	}

	private void paintHelpScreen(Graphics graphics) {
		helpScreen.paint(graphics);
	}

	private void initOffscreen() {
		// The buffer is created once, at the screen size from GameFlags.
		if (offscreenImage == null) {
			offscreenImage = Image.createImage(GameFlags.width, GameFlags.height);
			offscreenGraphics = offscreenImage.getGraphics();
		}
	}

	private void paintOffscreen(Graphics graphics) {
		// The whole state is painted into the buffer and then copied to the screen in one call,
		// with top-left anchor 20.
		paintState(offscreenGraphics);
		graphics.drawImage(offscreenImage, 0, 0, 20);
	}
}
