/*
 * Loads a table of ids with grouped text rows into a ChoiceMenu, then opens the menu at a chosen
 * id in one of two modes and steps it each frame through a byte phase machine in which phase 0
 * means inactive. In mode 0 the shared border sprite plays its opening rows, then typewriter text
 * and a head icon appear; when the text finishes, a 10-update pause follows, and the menu either
 * shows its next text or plays the closing rows. In mode 1 a box is positioned through a
 * PieceMover, the text shows at once, and two keys fire the bound soft keys. loadLevels, setStyle
 * and, for mode 0, loadAssets must run before selectItem, update or paint, because those fields
 * are used without null checks.
 */
package game;

import app.core.ArrayUtil;
import app.core.DataSource;
import app.core.GameFlags;
import app.core.Globals;
import app.core.Rect;
import app.core.ResourceLoader;
import app.core.SpriteAnimation;
import app.core.TileCell;

import app.input.KeyMap;

import app.text.Callback;
import app.text.ChoiceMenu;
import app.text.TextBlock;
import app.text.TypewriterText;

import game.board.PieceMover;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// =============================================================
//  EVENT SYSTEM
// =============================================================

public class BattleMenu {
	// ----- data fields -----

	private short[] ids;          // event / scene ids
	private String[] labels;      // event labels

	// ----- menu state -----

	private ChoiceMenu menu;

	/** Current menu mode; mode 1 uses a larger layout and different colors. */
	private byte mode;

	/** Soft-key bindings for mode 1; {active, key, item}. */
	private boolean leftActive;
	private byte leftKey;
	private short leftItem;
	private boolean rightActive;
	private byte rightKey;
	private short rightItem;

	// ----- cursor state -----

	private byte phase = 0;    // state machine phase
	/**
	 * Counts down from 10 in mode-0 phase 3; the next step runs once it reaches 0.
	 */
	private byte timer;        // auto-advance timer

	/** Layout rectangles; meaning depends on {@link #mode}. */
	private Rect cursor;   // frame rect (mode 1) / icon anchor (mode 0)
	private Rect panel;    // text panel offset+size

	private TypewriterText     renderer;
	private Callback callback;

	// ----- mode-1 paint state -----

	private PieceMover meter;

	// ----- static assets (shared across instances) -----
	private static TileCell assets;
	private static Image headIcon;

	// =============================================================
	//  ASSETS AND CONSTRUCTOR
	// =============================================================

	public static void loadAssets() {
		ResourceLoader resourceLoader = new ResourceLoader("/r12", false);
		DataSource[] dataSources = resourceLoader.loadAll(
				new String[]{"dlgBorder.png", "dlgBorder.sprite", "head.png"});
		// All three entries are read on every call, but the sprite and icon are built only while
		// assets is null, so repeated calls keep the existing shared instances until unloadAssets
		// clears them.
		if (BattleMenu.assets == null) {
			Image image = dataSources[0].getImage();
			SpriteAnimation spriteSheet = new SpriteAnimation(dataSources[1]);
			BattleMenu.assets = new TileCell(image, spriteSheet);
			BattleMenu.headIcon = dataSources[2].getImage();
		}
	}

	public static void unloadAssets() {
		// After this, loadAssets must run again before any mode-0 update or paint, because both
		// dereference assets.
		BattleMenu.assets = null;
		BattleMenu.headIcon = null;
	}

	public BattleMenu() {
		meter = new PieceMover();
		cursor = new Rect();
		panel = new Rect();
	}

	// =============================================================
	//  DATA LOADING
	// =============================================================

	public void loadLevels(String fileBase, String entryName) {
		try {
			ResourceLoader loader = new ResourceLoader(fileBase, false);
			DataSource lv = loader.load(entryName);

			// Stream layout: a short count, then for each entry a short id, a UTF label, a short
			// sub-count and that many UTF strings. Each entry becomes one menu row, so row i
			// matches ids[i].
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(lv.getBytes()));

			// A count of 0 gives empty arrays and an empty menu, so indexOf never matches and
			// selectItem returns false.
			short count = dis.readShort();
			ids = new short[count];
			labels = new String[count];

			menu = new ChoiceMenu();

			for (int i = 0; i < count; i++) {
				ids[i] = dis.readShort();
				labels[i] = dis.readUTF();
				short subCount = dis.readShort();
				String[] group = new String[subCount];
				for (int j = 0; j < subCount; j++)
					group[j] = dis.readUTF();
				menu.addRow(group);
			}

			dis.close();
			lv = null;

		} catch (IOException ex) {
			ArrayUtil.logError(ex);
		}
	}

	// =============================================================
	//  EVENT LOOKUP
	// =============================================================

	public void setStyle(TypewriterText r) {
		this.renderer = r;
	}

	public void setCallback(Callback cb) {
		this.callback = cb;
	}

	/** Whether the current menu mode is mode 1 rather than mode 0. */
	public boolean isBlocking() {
		// Reports only the mode, so it stays true for a mode-1 menu even after it returns to phase
		// 0.
		return mode == 1;
	}

	/** Linear search; returns -1 when not found. */
	private int indexOf(int targetId) {
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == targetId) {
					return i;
				}
			}
		}
		return -1;
	}

	// =============================================================
	//  SHOW — open the menu at an id
	// =============================================================

	public boolean selectItem(int targetId, byte newMode) {
		// For an unknown id, phase, mode and layout are left exactly as they were.
		int idx = indexOf(targetId);
		if (idx == -1)
			return false;
		phase = 0;
		mode = newMode;

		if (newMode == 1) {
			// mode-1 layout rectangle
			cursor.x = 8;
			cursor.y = (short) MessageBox.getInstance().scale(70) - 16;
			// With a 240-pixel screen this gives a width of 224, so the panel below becomes 212 by
			// 58.
			cursor.width = GameFlags.screenWidth - cursor.x * 2;
			cursor.height = 70;
			// mode-1 text panel inside frame
			panel.x = 6;
			panel.y = 6;
			panel.width = cursor.width - panel.x * 2;
			panel.height = cursor.height - panel.y * 2;
			// init meter
			meter.setX(cursor.x);
			meter.setY(cursor.y);
		} else {
			// mode-0 cursor icon anchor
			cursor.x = 8;
			cursor.y = 140;
			// mode-0 text panel, sized per screen kind
			int sw = 80, sh = 67, spw = 218 - sw, sph = 61;
			if (GameFlags.screenKind == 13) {
				sh = 81;
				spw = 320 - sw;
				sph = 73;
			} else if (GameFlags.screenKind == 12) {
				sh = 95;
				spw = 270 - sw;
			}
			panel.setBounds(4 + sw, -sh, spw, sph);
		}

		// The layout must be set before open, which takes the panel size; select runs after open
		// so the chosen row applies to the opened menu.
		applyTheme(newMode);
		menu.open(callback, panel.width, panel.height);
		menu.select(idx);

		if (newMode == 1) {
			// Mode 1 skips phase 1: commit sets the meter target and enters phase 2 directly.
			commit(); // go straight to active phase
		} else {
			startIdle(); // play the opening animation first
		}
		return true;
	}

	// =============================================================
	//  APPLY THEME  (text style per mode)
	// =============================================================

	public void applyTheme(byte theme) {
		// Any theme value other than 1 gets the mode-0 text color; the background, cursor color
		// and style are the same for both.
		if (theme == 1) {
			renderer.setColor(13817245);
		} else {
			renderer.setColor(5978403);
		}
		renderer.setBackColor(3750201);
		renderer.setCursorColor(0x808080);
		renderer.setStyle((byte) 0);
	}

	// Feed latest menu rows into the active renderer.
	private void refreshMenu() {
		TextBlock block = menu.buildText();
		renderer.setText(block);
	}

	// =============================================================
	//  UPDATE
	// =============================================================

	public boolean isActive() {
		return phase != 0;
	}

	/**
	 * Mode 1 slides the meter out through beginWait; mode 0 plays the closing rows. Both end in
	 * phase 4.
	 */
	private void advance() {
		if (mode == 1) {
			beginWait();
		} else {
			beginRelease();
		}
	}

	public void tick() {
		if (!isActive()) return;
		// Phase 4 is already closing, so repeated ticks do not restart it. In mode 0 a tick skips
		// any remaining text.
		if (phase == 4) {
			return;
		}
		advance();
	}

	public void reset() {
		menu.reset();
		// Phase 0 makes update and paint no-ops; mode and soft-key bindings are kept.
		phase = 0;
	}

	public void update() {
		if (!isActive())
			return;
		if (mode == 1) {
			runPhase();
		} else {
			updatePhase();
		}
	}

	// =============================================================
	//  PAINT
	// =============================================================

	public void paint(Graphics g) {
		if (!isActive())
			return;
		if (mode == 1) {
			paintPlaying(g);
		} else {
			paintIdle(g);
		}
	}

	public void setLeft(boolean defined, byte keyCode, short itemId) {
		leftActive = defined;
		leftKey = keyCode;
		leftItem = itemId;
	}

	public void setRight(boolean defined, byte keyCode, short itemId) {
		rightActive = defined;
		rightKey = keyCode;
		rightItem = itemId;
	}

	private void runPhase() {
		// Phase 3 has no case here, so a mode-1 menu in that phase would sit unchanged.
		switch (phase) {
			case 1: this.confirmChoice(); break;
			case 2: this.resolveHit(); break;
			case 4: this.finishCast(); break;
		}
	}

	// =============================================================
	//  MODE-1 PAINT
	// =============================================================

	private void paintPlaying(Graphics g) {
		// x comes from the meter's target and y from its current position.
		int px = meter.getTargetX();
		int py = meter.getY();

		MessageBox.getInstance().paintBox(g, px, py, cursor.width, cursor.height);

		// Text shows only in phase 2, so it disappears while the box slides out in phase 4.
		if (phase == 2) {
			int sx = px + panel.x;
			int sy = py + panel.y;
			renderer.draw(g, sx, sy, 20);
		}

		if (leftActive)
			GameCanvas.getInstance().paintSoftKeys(g, (byte) 1, leftKey);
		if (rightActive)
			GameCanvas.getInstance().paintSoftKeys(g, (byte) 2, rightKey);
	}

	// =============================================================
	//  MODE-1 STATE MACHINE
	// =============================================================

	private void confirmChoice() {
		meter.updateTarget(true, (byte) 1);
		// Polled every update until the meter reports direction 1.
		if (meter.getDirection() == 1) {
			commit();
		}
	}

	private void commit() {
		meter.setTargetX(cursor.x);
		refreshMenu();
		phase = 2;
	}

	private void resolveHit() {
		// FIRE_ALT is checked first, so if both keys are down in one update only it is handled.
		// The key is consumed and feedback plays even when its binding is inactive.
		if (Globals.keys.isDown(KeyMap.FIRE_ALT)
				|| GameCanvas.getInstance().isKeyPressed(KeyMap.FIRE_ALT)) {
			Globals.keys.consume(KeyMap.FIRE_ALT);
			Globals.feedback.play();
			if (leftActive) {
				// Ids 10 and 11 are sent to the soft key bound on the left or right side.
				GameCanvas.getInstance().getSoftKey(leftKey).fireId(10);
			}
		} else if (Globals.keys.isDown(KeyMap.SOFT_KEYS)
				|| GameCanvas.getInstance().isKeyPressed(KeyMap.SOFT_KEYS)) {
			Globals.keys.consume(KeyMap.SOFT_KEYS);
			Globals.feedback.play();
			if (rightActive) {
				GameCanvas.getInstance().getSoftKey(rightKey).fireId(11);
			}
		}
	}

	public void exitToMenu() {
		reset();
		// reset runs first so the menu is already inactive; the returned value is discarded.
		LevelData.getInstance().isItemEnabled(leftItem);
	}

	public void exitToScreen() {
		reset();
		LevelData.getInstance().isItemEnabled(rightItem);
	}

	private void beginWait() {
		// Moves the meter by the panel width; finishCast then polls until its direction reads 0
		// and resets.
		meter.stepUp(panel.width);
		phase = 4;
	}

	private void finishCast() {
		meter.updateTarget(true, (byte) 0);
		if (meter.getDirection() == 0) {
			reset();
		}
	}

	// =============================================================
	//  MODE-0 FRAME STATE MACHINE
	// =============================================================

	private void updatePhase() {
		// Mode-0 phases are 1 for opening rows, 2 for typing text, 3 for the pause and 4 for
		// closing rows.
		switch (phase) {
			case 1:
				waitForInput();
				break;
			case 2:
				waitAck();
				break;
			case 3:
				tickTimer();
				break;
			case 4:
				endIfReady();
				break;
		}
		// Runs in every active phase and drives the isLastRow checks in phases 1 and 4.
		assets.advanceRow();
	}

	private void paintIdle(Graphics g) {
		int cx = cursor.x;
		int cy = cursor.y;

		int tile = assets.getTileId();
		// Only sprite tile ids 1 to 5 get a filled rect behind the border.
		if (tile >= 1 && tile <= 5) {
			Rect iconRect = assets.tileSet.getRectAt(tile, 0);
			g.setColor(14212304);
			iconRect.fillAt(g, cx, cy);
		}

		// The icon is drawn before the border so the border overlays it; the text is drawn last,
		// on top.
		if (phase == 2 || phase == 3) {
			g.drawImage(headIcon, cx + 4, cy - 8,
					Graphics.LEFT | Graphics.BOTTOM);
		}

		assets.drawAt(g, cx, cy);

		if (phase == 2 || phase == 3) {
			int sx = cx + panel.x;
			int sy = cy + panel.y;
			renderer.draw(g, sx, sy, 20);
		}
	}

	private void startIdle() {
		// Column 0 holds the opening rows, column 1 is used while text shows and column 2 holds
		// the closing rows.
		assets.setColumn(0);
		phase = 1;
	}

	private void waitForInput() {
		if (assets.isLastRow()) {
			beginActive();
		}
	}

	private void beginActive() {
		assets.setColumn(1);
		refreshMenu();
		phase = 2;
	}

	private void startTimer() {
		timer = 10;
		phase = 3;
	}

	private void tickTimer() {
		// Because the check is timer > 0 and not an exact match, any value at or below 1 before
		// the decrement ends the pause.
		timer--;
		if (timer > 0)
			return;

		// When the menu has more text, it advances and phase 2 runs again with the new text;
		// otherwise the closing rows start.
		if (menu.hasMore()) {
			menu.advance();
			refreshMenu();
			beginActive();
		} else {
			beginRelease();
		}
	}

	private void waitAck() {
		// Phase 2 lasts until the renderer has finished drawing its text.
		if (renderer.isFinished()) {
			startTimer();
		}
	}

	private void beginRelease() {
		assets.setColumn(2);
		phase = 4;
	}

	private void endIfReady() {
		if (assets.isLastRow()) {
			reset();
		}
	}
}
