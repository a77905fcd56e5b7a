/*
 * A pickup sprite that is either read from a stream and placed by init, or built from a stage id
 * and placed by initAt. Its template's cols value chooses what fire does to the player. update
 * ticks the pickup timers, then fires when the player's tile overlaps and canFire allows it, which
 * applies the effect, shows a dialog and removes the pickup. Phase 1 counts down into phase 2,
 * during which paint blinks the sprite until removal. A type 200 command moves the pickup
 * vertically, and saveState and loadState persist only the removed flag.
 */
package game.actor;

import app.core.Rect;
import game.Effect;
import game.GameScene;
import game.ItemTable;
import game.LevelData;
import game.ResourceManager;
import game.SaveData;
import game.board.Command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Skill extends Sprite {

    private short unitX, unitY;
    private byte effectType;
    /**
     * soundId is the dialog id shown on fire; stateId is passed to LevelData.isItemEnabled when
     * the pickup fires.
     */
    private short soundId, stateId;
    /**
     * pendingFlag arms the 30-frame phase-1 timer in setMode. playerTurn lets the pickup fire in
     * any mode and stops tickPhase from moving it.
     */
    private boolean pendingFlag, playerTurn;
    private byte pickupPhase, phaseTimer;

    public boolean activated;
    public MapData template;

    public Skill() {
        phase = 7;
    }

    public void loadData(DataInputStream in) throws IOException {
        height = in.readShort();
        int stage = in.readInt();
        template = ItemTable.getInstance().getItem(stage);
        unitX = in.readShort();
        unitY = in.readShort();
        effectType = (byte) in.readShort();
        soundId = in.readShort();
        stateId = in.readShort();
    }

    public void init() {
        // The facing comes from effectType read by loadData, so loadData must run first.
        setStanceAndFacing((byte) 1, effectType);
        clearCurrentTile();
        setCellByPixel(unitX, unitY);
        // With pendingFlag false and the phase timer at 0, a pickup placed here never enters phase
        // 2 and stays until it fires.
        pendingFlag = false;
        playerTurn = isTwoPhase();
        setPhase((byte) 1);
        setMode(playerTurn
                ? (byte) 2
                : (byte) 1);
        activated = true;
    }

    private boolean isTwoPhase() {
        boolean selfFx = false;
        // Template kinds 1 and 2 start in mode 2 with playerTurn set; all others start in mode 1.
        switch (template.cols) {
            case 1:
            case 2:
                selfFx = true;
                break;
        }
        return selfFx;
    }

    public Skill(int stage) {
        phase = 7;
        template = ItemTable.getInstance().getItem(stage);
    }

    public void initAt(int cellX, int cellY, byte effectType) {
        setStanceAndFacing((byte) 1, effectType);
        clearCurrentTile();
        setCell(cellX, cellY);
        // Here setPhase(1) runs before setMode(1), so setMode sees phase 1 and sets the 30-frame
        // timer unless cols is 8. The pickup then blinks for 20 more frames in phase 2 and is
        // removed.
        pendingFlag = template.cols != 8;
        playerTurn = false;
        setPhase((byte) 1);
        setMode((byte) 1);
        activated = false;
    }

    public void setPlayerTurn(boolean turn) {
        playerTurn = turn;
    }

    protected int offsetByX(int value) {
        // Animation ids are relative to the template's animation base; for cols 8, stance 2 uses
        // base + 1.
        return value + template.animation;
    }

    public boolean canFire() {
        if (isRemoved()) {
            return false;
        }
        byte mode = getMode();
        if (playerTurn) {
            return true;
        } else if (mode == 1) {
            return true;
        }
        return false;
    }

    public void fire() {
        ResourceManager rmanager = ResourceManager.getInstance();
        PlayerData player = rmanager.level;
        byte slot = 0;
        // Any cols outside 1 to 7, including 8, returns here without a dialog and without removing
        // the pickup.
        switch (template.cols) {
            case 1:
                slot = fireMove();
                break;
            case 2:
                slot = fireSummon();
                break;
            case 3:
                slot = fireHeal();
                break;
            case 4:
                slot = fireBuff();
                break;
            case 5:
                slot = fireRestore();
                break;
            case 6:
                slot = fireScript();
                break;
            case 7:
                slot = fireShield();
                break;
            default:
                return;
        }
        if (slot != 0) {
            byte facing = getFacing();
            // Effects 1 to 3 appear at the pickup's own cell; any other nonzero effect, such as
            // the 15 from fireSummon, is attached to the player.
            switch (slot) {
                case 1:
                case 2:
                case 3:
                    int cellX = getCellX(), cellY = getCellY();
                    Effect.getInstance().spawn(slot, facing, cellX, cellY);
                    break;
                default:
                    Effect.getInstance().spawn(slot, facing, player);
            }
        }
        GameScene.getInstance().showDialog(soundId,
                (byte) 2);
        LevelData sdata = LevelData.getInstance();
        sdata.isItemEnabled(stateId);
        setRemoved(true);
    }

    private byte fireMove() {
        ResourceManager rmanager = ResourceManager.getInstance();
        PlayerData player = rmanager.level;
        // The coin amount goes to the player's gold and to stat 1; template.seed then picks the
        // effect through effectFor.
        int coins = template.getCoinAmount();
        player.addGold(coins);
        GameScene.getInstance().saveData.stats.add((byte) 1, coins);
        return effectFor(template.seed);
    }

    /**
     * Returns 1, 2 or 3 for the three MapData kinds and 0 for any other value, which means no
     * effect is spawned.
     */
    public static byte effectFor(int hand) {
        byte effect = 0;
        if (hand == MapData.FIRST_KIND) {
            effect = 1;
        } else if (hand == MapData.SECOND_KIND) {
            effect = 2;
        } else if (hand == MapData.THIRD_KIND) {
            effect = 3;
        }
        return effect;
    }

    private byte fireSummon() {
        ResourceManager rmanager = ResourceManager.getInstance();
        PlayerData player = rmanager.level;
        player.learnSkill(template.seed);
        GameScene.getInstance().saveData.stats.add((byte) 2,
                1);
        Effect.getInstance().show((byte) 14, getHeight());
        return 15;
    }

    private byte fireHeal() {
        ResourceManager rmanager = ResourceManager.getInstance();
        PlayerData player = rmanager.level;
        if (player.getValue() < player.getMaxValue()) {
            player.gainHealth(template.getHealAmount());
        } else {
            // At full value the heal is converted to addGold of ten times the amount; for
            // example, 5 becomes 50.
            player.addGold(template.getHealAmount() * 10);
        }
        return 0;
    }

    private byte fireBuff() {
        ResourceManager rmanager = ResourceManager.getInstance();
        PlayerData player = rmanager.level;
        player.addCarried(template.seed);
        player.setCarriedIndex(template.seed);
        return 0;
    }

    private byte fireRestore() {
        ResourceManager rmanager = ResourceManager.getInstance();
        PlayerData player = rmanager.level;
        player.addEquipped(template.seed);
        player.setWeapon(template.seed);
        GameScene.getInstance().showKey(template.seed);
        return 0;
    }

    private byte fireScript() {
        int tileCount = template.getMainTile();
        SaveData.getInstance().clearStage(tileCount);
        return 0;
    }

    private byte fireShield() {
        ResourceManager rmanager = ResourceManager.getInstance();
        PlayerData player = rmanager.level;
        player.addItem(template.seed);
        player.changeCostume(template.seed);
        return 0;
    }

    private void setPhase(byte newPhase) {
        // Re-entering the current phase leaves the timer running; entering phase 1 clears it to 0
        // and phase 2 sets 20 frames of blinking.
        if (pickupPhase != newPhase) {
            switch (newPhase) {
                case 1:
                    phaseTimer = 0;
                    break;
                case 2:
                    phaseTimer = 20;
                    break;
            }
            pickupPhase = newPhase;
        }
    }

    public void setMode(byte mode) {
        super.setMode(mode);
        switch (mode) {
            case 1:
                // The timer is armed only when the mode matches the pickup's turn (mode 1 without
                // playerTurn, mode 2 with it) and only in phase 1.
                if (!playerTurn
                        && pendingFlag) {
                    if (pickupPhase == 1) {
                        phaseTimer = 3 * 10;
                    }
                }
                break;
            case 2:
                if (playerTurn
                        && pendingFlag) {
                    if (pickupPhase == 1) {
                        phaseTimer = 3 * 10;
                    }
                }
                break;
        }
    }

    protected void onStateChanged(byte newStance, byte newFacing) {
        // Kind 8 switches between two animations by stance and leaves the facing frame alone;
        // every other kind keeps the base animation and only updates its frame for the facing.
        if (template.cols == 8) {
            switch (newStance) {
                case 1:
                    view.setAnimation(offsetByX(0));
                    break;
                case 2:
                    view.setAnimation(offsetByX(1));
                    break;
            }
        } else {
            view.setAnimation(offsetByX(0));
            setFrameForLeft(newFacing);
        }
    }

    public void update() {
        if (isRemoved()) {
            return;
        }
        // Phase timers run before the blocked check, so a pickup keeps counting down and can
        // expire while the player is blocked.
        tickPhase();
        Rect playerTile = ResourceManager.getInstance().level.currentTile();
        if (ResourceManager.getInstance().level.isBlocked()) {
            return;
        }
        if (canFire() && overlaps(playerTile)) {
            fire();
        }
        view.animate();
    }

    private void tickPhase() {
        // Without playerTurn the pickup moves on its own: mode 1 finishes the current step and
        // mode 2 runs idleAction.
        if (!playerTurn) {
            switch (getMode()) {
                case 1:
                    finishStep();
                    break;
                case 2:
                    idleAction();
                    break;
            }
        }
        switch (pickupPhase) {
            case 1:
                if (phaseTimer > 0) {
                    // Timers only count down from a positive value, so a timer left at 0 never
                    // changes phase.
                    if (--phaseTimer <= 0) {
                        setPhase((byte) 2);
                    }
                }
                break;
            case 2:
                if (phaseTimer > 0) {
                    if (--phaseTimer <= 0) {
                        setRemoved(true);
                    }
                }
        }
    }

    private void idleAction() {
        setBounds(Sprite.noneDir, Sprite.cellShift);
        advance();
        updateState((byte) 1, (byte) 1,
                (byte) 1);
    }

    protected boolean canFinish() {
        if (isOnGrid()) {
            return true;
        }
        return false;
    }

    protected void onFinish() {
        stopMoving();
    }

    public void paint(Graphics g) {
        if (isRemoved()) {
            return;
        }
        int x = getScreenX(), y = getScreenY();
        boolean show = true;
        if (pickupPhase == 2) {
            // blinks while the second phase runs out
            show = (phaseTimer % 2 == 0);
        }
        if (show) {
            view.paint(g, x, y);
        }
    }

    public void onActionStart(Command a) {
        switch (a.type) {
            case 200:
                applyShift(a);
                break;
        }
    }

    public boolean canStartAction(Command a) {
        tickCounter();
        setReady(false);
        boolean finish = false;
        switch (a.type) {
            case 200:
                finish = checkShift(a);
                break;
        }
        // The view is animated here only when no handler has marked the pickup ready on this pass.
        if (!isReady()) {
            view.animate();
        }
        return finish;
    }

    public Command newAction(int start, int end, int speed) {
        Command action = new Command();
        action.type = 200;
        action.args = new int[3];
        action.args[0] = start;
        action.args[1] = end;
        action.args[2] = speed;
        return action;
    }

    private void applyShift(Command a) {
        int start = a.args[0];
        int end = a.args[1];
        int speed = a.args[2];
        // A start row above the current cell flips the signs of both end and speed, so the shift
        // runs upward.
        if (start < getCellY()) {
            end = -end;
            speed = -speed;
        }
        setPrevY(end);
        setSpeed(speed);
    }

    private boolean checkShift(Command a) {
        int cellY = getCellY();
        int dy = getY();
        int speed = getSpeed();
        // Example: cellY 10, getY() 2, speed 3 and args[0] 20 give oy 12 and ny 5; oy is below 20
        // and ny is not negative, so the row moves to 12 and the command goes on. Direction is
        // taken from the sign of ny, and oy is clamped to args[0] once reached.
        int oy = cellY + dy;
        int ny = dy + speed;
        int end = a.args[0];
        boolean finish = false;
        if (ny >= 0) {
            if (oy >= end) {
                oy = end;
                finish = true;
            }
        } else {
            if (oy <= end) {
                oy = end;
                finish = true;
            }
        }
        setCellY(oy);
        setPrevY(ny);
        return finish;
    }

    public void loadState(DataInputStream in)
            throws IOException {
        boolean removed = in.readBoolean();
        setRemoved(removed);
    }

    public void saveState(DataOutputStream out)
            throws IOException {
        boolean removed = isRemoved();
        out.writeBoolean(removed);
    }

}
