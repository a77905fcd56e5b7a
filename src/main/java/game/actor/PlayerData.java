/*
 * Runs the player-controlled actor, one frame at a time, as a state machine. update() first hands
 * the current stance (getAction) to an input handler, then hands the current mode (getMode) to a
 * movement handler: ground, air, ladder, selector, rotating batch, portal, launch path or bounce.
 * Every stance change ends in onStanceChanged, which picks the animation frame and the anim base.
 * The class also keeps inventory and health state (hearts, orbs, gold, weapons, items, the carried
 * healing item, a 3×3 skill grid), copies it to and from SaveState, and runs scripted Commands
 * through canStartAction and onActionStart. readStatics and initStatics must run before any player
 * acts. targetId ties the player to the level object in use, looked up by kind number through
 * LevelData.findObject.
 */
package game.actor;

import app.input.KeyMap;
import app.core.ArrayUtil;
import app.core.FixedRect;
import app.core.GameFlags;
import app.core.Globals;
import app.core.MathUtil;
import app.core.Rect;
import app.tilemap.Camera;
import game.ActionQueue;
import game.Effect;
import game.GameScene;
import game.ItemTable;
import game.LevelData;
import game.MessageBox;
import game.ResourceManager;
import game.RecordBook;
import game.board.Command;
import game.level.Door;
import game.level.DrawableScene;
import game.level.ItemSelector;
import game.level.PortalLink;
import game.level.RecordData;
import game.level.Relay;
import game.level.RotatingBatch;
import game.level.ScriptedStep;
import game.level.TileFiller;
import game.level.Timer;
import game.level.Trap;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Builds on Mover's inherited state: view (animation), motion, target,
 * value/previousValue/maxValue (health) and the moving/aligned flags that the movement helpers
 * set.
 */
public class PlayerData extends Mover {
    /**
     * Fixed-point amount added to chargeSpeed on each frame fire is held long; reloaded from
     * levelText whenever stance 30 is entered.
     */
    public long chargeRate;
    /**
     * Launch speed, launch angle in degrees, and the horizontal speed given on impact; setMove
     * sets them, moveToTarget reads them, clearMove zeroes all three.
     */
    private short launchSpeed;
    private short launchAngle;
    private short landingSpeed;
    // fixed-point position while following a launch path
    private long posX;
    private long posY;
    private long jumpTimer;
    /**
     * Fixed-point value parsed from titleText at each beginMove; while up is held in the air it is
     * subtracted from the vertical value that airUpdate passes to setBounds.
     */
    private long gravity;
    /**
     * NPC-definition key that spawnAt uses when it is given -1; readMode loads it.
     */
    private byte defaultMode;
    /**
     * Hit box relative to the anchor, built once by initBounds; getHitRect expands it.
     */
    private Rect bounds;
    /**
     * Anim bases, stored one less than the stream value; applyAnimBase picks one of the four by
     * stance.
     */
    public static short frameWidth;
    public static short frameHeight;
    public static short frameOffsetX;
    public static short frameOffsetY;
    /**
     * Size of the bounds box, centred horizontally on the anchor and reaching spriteHeight up from
     * it.
     */
    public static short spriteWidth;
    public static short spriteHeight;
    /**
     * Per-frame horizontal moves: runDist for a held press, stepDist for a tap, parry or chest
     * walk, and crawlDist in the crawl stances 14 and 15. climbDist is the vertical step on a
     * ladder.
     */
    public static short runDist;
    public static short stepDist;
    public static short crawlDist;
    public static short climbDist;
    /**
     * Horizontal and vertical jump speeds; beginMove signs X by facing and negates Y.
     */
    public static short jumpSpeedX;
    public static short jumpSpeedY;
    /**
     * Text that MathUtil.parseFixed turns into gravity on every jump.
     */
    public static String titleText;
    /**
     * Starting chargeSpeed for stance 30, and the per-frame slide while fire is held or released
     * during a charge.
     */
    public static short speedStep;
    /**
     * Text that MathUtil.parseFixed turns into chargeRate when stance 30 starts.
     */
    public static String levelText;
    /**
     * Upper limit for chargeSpeed.
     */
    public static short fallDist;
    public static short defaultY;
    /**
     * Upward speed given by hop().
     */
    public static short hopHeight;
    /**
     * Horizontal speed set by a left or right press in stances 9 and 10.
     */
    public static short shiftDist;
    /**
     * Flash length given after a hit that leaves health above zero.
     */
    public static short hurtDelay;
    /**
     * Frame index of the downward probe rect, stored one less than read.
     */
    public static short belowX;
    /**
     * Range passed to the downward searches in tryAutoBattle.
     */
    public static short probeRange;
    /**
     * Vertical push applied to each unit hit by the downward probe.
     */
    public static short probeY;
    /**
     * Frame index of the upward probe rect, stored one less than read.
     */
    public static short aboveX;
    /**
     * Range passed to the upward searches in tryAutoBattle.
     */
    public static short probeDist;
    /**
     * Vertical move applied when a bounce (stance 51) finishes.
     */
    public static short bounceY;
    /**
     * Starting and maximum health for a new save; health is shown in heart slots of four units
     * each.
     */
    public static short tileCount;
    /**
     * Key masks checked against Globals.keys; they stay zero until initStatics runs.
     */
    public static long leftAltKey;
    public static long rightAltKey;
    public static long upAltKey;
    public static long downAltKey;
    public static long fireKey;
    public static long upKey;
    public static long key1;
    public static long key3;
    /**
     * While true, updateState skips tryGrabTrap, so a ladder just left or jumped from is not
     * grabbed again at once. Landing and beginMove clear it.
     */
    private boolean grabLocked;
    /**
     * Current charge move per frame, an int; reset to speedStep on entering stance 30 and capped
     * at fallDist.
     */
    private int chargeSpeed;
    /**
     * Set by markAttack when the player is still; canCounter consumes it to switch a crawl into
     * stance 5.
     */
    private boolean waitFlag;
    /**
     * Orb count before the last setOrbs, kept for the display.
     */
    private short previousOrbCount;
    private short orbCount;
    /**
     * Cap for orbCount; setOrbs clamps to 0..20.
     */
    private short maxOrbCount = 20;
    /**
     * Three equipment slots; 0 marks an empty slot.
     */
    private int[] equippedIds = new int[3];
    private int weaponId;
    /**
     * Weapon held before the last equipWeapon; setWeapon resets it to 0.
     */
    private int prevWeaponId;
    /**
     * Four item slots; 0 marks an empty slot.
     */
    private int[] itemIds = new int[4];
    /**
     * Costume id that bindSprite maps to the player's image and sprite set.
     */
    private int currentId;
    /**
     * One slot of carried healing items. carriedIndex holds an item id that is matched against
     * these entries, with 0 meaning none selected.
     */
    private int[] carriedIds = new int[1];
    private int carriedIndex;
    /**
     * Three skill rows of three entries. Public methods take row 1..3 and use index row-1; 0 marks
     * an empty entry.
     */
    private int[][] skills = new int[3][3];
    /**
     * Per heart slot fill (0..4): mapRowFlags for current health, mapColFlags for previousValue.
     * Both are built lazily by refreshMap.
     */
    private short[] mapRowFlags;
    private short[] mapColFlags;
    private int gold;
    private int previousGold;
    /**
     * Play time copied to and from SaveState; nothing in this class advances it.
     */
    public long playTime;
    /**
     * Id of the level object the player is attached to (selector, ladder, portal, batch or lever
     * trigger); 0 means none.
     */
    private short targetId;
    /**
     * When true, isHittable returns false whatever the mode.
     */
    private boolean frozen;

    /**
     * Sets the inherited phase to 1. findSwitch and findItems compare a Mover's phase against
     * their kind argument.
     */
    public PlayerData() {
        phase = 1;
    }

    /**
     * Reads the shared tuning values in a fixed order that must match the stream layout field for
     * field; a single misplaced read shifts every later value. Example: a stream value of 6 for
     * frameWidth is stored as 5.
     */
    public static void readStatics(DataInputStream stream) throws IOException {
        frameWidth = stream.readShort();
        frameHeight = stream.readShort();
        frameOffsetX = stream.readShort();
        frameOffsetY = stream.readShort();
        // The four anim bases are stored one lower than read; applyAnimBase passes them on as they
        // stand.
        frameWidth--;
        frameHeight--;
        frameOffsetX--;
        frameOffsetY--;
        spriteWidth = stream.readShort();
        spriteHeight = stream.readShort();
        runDist = stream.readShort();
        stepDist = stream.readShort();
        crawlDist = stream.readShort();
        climbDist = stream.readShort();
        jumpSpeedX = stream.readShort();
        jumpSpeedY = stream.readShort();
        titleText = stream.readUTF();
        speedStep = stream.readShort();
        levelText = stream.readUTF();
        fallDist = stream.readShort();
        defaultY = stream.readShort();
        hopHeight = stream.readShort();
        shiftDist = stream.readShort();
        hurtDelay = stream.readShort();
        // Stored one lower than read; it is passed straight to view.getRect as a frame index.
        belowX = (short) (stream.readShort() - 1);
        probeRange = stream.readShort();
        probeY = stream.readShort();
        aboveX = (short) (stream.readShort() - 1);
        probeDist = stream.readShort();
        bounceY = stream.readShort();
        // tileCount is read last; create() uses it as both health and maxHealth of a new save.
        tileCount = stream.readShort();
    }

    /**
     * upKey and upAltKey are the same UP_ALT bit. fireKey ORs KEY_5 with FIRE, so a mask test on
     * fireKey matches either key.
     */
    public static void initStatics() {
        leftAltKey = KeyMap.LEFT_ALT;
        rightAltKey = KeyMap.RIGHT_ALT;
        upAltKey = KeyMap.UP_ALT;
        downAltKey = KeyMap.DOWN_ALT;
        // Two bits in one mask; keys.consume(fireKey) in tryBlock and linkAction clears both.
        fireKey = KeyMap.KEY_5 | KeyMap.FIRE;
        upKey = KeyMap.UP_ALT;
        key1 = KeyMap.KEY_1;
        key3 = KeyMap.KEY_3;
    }

    /**
     * Order matters. applySave sets health, inventory and costume first; spawnAt then places the
     * player; clearTarget, setRemoved(false) and stopFlash wipe state left from before; initBounds
     * makes sure the hit box exists before getHitRect is used.
     */
    public void restore(SaveState save) {
        resetFlags();
        applySave(save);
        // An entry of -1 means none, so the save's spawn index is used instead; spawnAt itself
        // turns a remaining -1 into defaultMode.
        spawnAt(save.entry != -1 ? save.entry : save.spawnIndex);
        clearTarget();
        setRemoved(false);
        stopFlash();
        initBounds();
    }

    /**
     * Looks up the NPC definition and places the player by its kind. Kind 1 stands at a cell, 4
     * opens a selector, 5 boards a rotating batch, 6 grabs a ladder, 7 enters a portal, and 8
     * starts a launch. For kinds 4 to 7, record.delay is the id of the object to find; if it is
     * missing, the player is left where it was. Any other kind changes nothing.
     */
    public void spawnAt(int index) {
        // -1 falls back to the key read by readMode.
        int keyIndex = index == -1 ? defaultMode : index;
        RecordData record = LevelData.getInstance().findNpcDef(keyIndex);
        switch (record.kind) {
            case 1:
                setCellByPixel(record.width, record.height);
                setStanceAndFacing((byte) 1, record.direction);
                setMode((byte) 1);
                break;
            case 4: {
                // Kind 32 is an ItemSelector.
                ItemSelector selector = (ItemSelector) LevelData.getInstance().findObject(32, record.delay);
                if (selector != null) {
                    openChest(selector);
                }
                break;
            }
            case 5: {
                // Kind 38 is a RotatingBatch.
                RotatingBatch batch = (RotatingBatch) LevelData.getInstance().findObject(38, record.delay);
                if (batch != null) {
                    startRotating(batch, record.direction, true, record.enabled);
                }
                break;
            }
            case 6: {
                Trap trap = (Trap) LevelData.getInstance().findObject(36, record.delay);
                if (trap != null) {
                    // Only Y comes from the record; X stays where it was before the ladder is
                    // attached.
                    setCellY(Sprite.cellToPixelY(record.height));
                    // Stance 23 is the ladder idle stance read by climbIdleAction.
                    useItem(trap, (byte) 23);
                }
                break;
            }
            case 7: {
                // Kind 37 is a PortalLink.
                PortalLink link = (PortalLink) LevelData.getInstance().findObject(37, record.delay);
                if (link != null) {
                    usePortalAt(link, record.direction);
                }
                break;
            }
            case 8:
                setCellByPixel(record.width, record.height);
                // The record's rows, speed and id fields become setMove's speed, angle and landing
                // speed, in that order.
                setMove(record.rows, record.speed, record.id);
                break;
            default:
                break;
        }
        LevelData.getInstance().isItemEnabled(record.y);
    }

    /**
     * Per-frame step in three stages: the stance handler reads input, the mode handler moves the
     * player unless removed, and while health remains the flash is advanced. ready is cleared
     * first; if anything sets it during the frame, the closing refreshView is skipped.
     */
    public void update() {
        byte action = getAction();
        setReady(false);
        switch (action) {
            case 1: {
                renderAction();
                // A coin flip picks stance 3 or 4 as the next idle animation.
                tickAndMove(ArrayUtil.random(100) < 50 ? (byte) 3 : (byte) 4);
                break;
            }
            case 3:
                renderAction();
                moveWhenReady((byte) 1);
                break;
            case 4:
                renderAction();
                // The effect is spawned only on the first frame of stance 4, not on every frame it
                // plays.
                if (view.getCount() == 1) {
                    spawnEffect((byte) 9);
                }
                moveWhenReady((byte) 1);
                break;
            case 5:
                // Stance 5, entered on a counter or from renderAction's run; it walks and turns.
                chestAction();
                break;
            case 6:
                // Stance 6: parry. It can jump out, step while keys are held, and snaps to the
                // grid.
                parryAction();
                break;
            case 9:
                // Stances 9 and 10 follow the air block started by tryBlock; both count as
                // isDying.
                jianAction();
                break;
            case 10:
                linkAction();
                break;
            case 12:
                // Stance 12 is the hurt stance set by addValueWithHeal; stance 13 is the blocking
                // stance it falls into at zero health.
                chooseState((byte) 53, (byte) 13);
                break;
            case 14:
                // Stance 14 is the crawl entered by pressing down; stance 15 is reached by a turn
                // or a crawl step.
                attackCycle();
                break;
            case 15:
                guardAction();
                break;
            case 16:
                // Stance 16 is set by pullLever.
                reopenSelector();
                break;
            case 29:
                walkAction();
                break;
            case 30:
                // Stance 30 is the charge stance, entered by fire in stance 29.
                chargeAction();
                break;
            case 31:
                moveWhenReady((byte) 14);
                break;
            case 34:
                hpAction();
                break;
            case 41:
                craftAction();
                break;
            case 42:
                // Stance 42 is set when up finds no ladder in the walk or charge stances; it hops
                // once the animation step ends.
                hopWhenReady();
                break;
            case 43:
                // Stance 43 is the landing stance that airUpdate hands to updateState.
                shieldAction();
                break;
            case 53:
                moveWhenReady((byte) 54);
                break;
            case 54: {
                tickAndMove((byte) 55);
                break;
            }
            case 55:
                moveWhenReady((byte) 1);
                break;
            case 60:
                // Stance 60 is set by finishClimb at the foot of a ladder.
                waitLanding();
                break;
            default:
                break;
        }

        if (!isRemoved()) {
            switch (getMode()) {
                case 1:
                    chase();
                    // finishStep follows chase on every ground frame; eventWaitPlay and
                    // updateState call it in the same way after moving.
                    finishStep();
                    break;
                case 2:
                    // Mode 2 is the air mode; the stance handlers above set the jump stance, and
                    // this moves the player.
                    airUpdate();
                    break;
                case 3:
                    // Mode 3 is entered through mpDisplayAction when isOnTile holds.
                    idleUpdate();
                    break;
                case 4:
                    skillAction();
                    break;
                case 5:
                    rotatingUpdate();
                    break;
                case 6:
                    climbUpdate();
                    break;
                case 7:
                    portalUpdate();
                    break;
                case 8:
                    // Mode 8 follows a launch path set by setMove.
                    moveToTarget();
                    break;
                case 11:
                    // Mode 11 is the impact after a launch path hits something.
                    attackTalkAction();
                    break;
                case 12:
                    // Mode 12 is the bounce or drop after tryAutoBattle finds a hit.
                    landAction();
                    break;
                default:
                    break;
            }
            // Flashing and autoAdjust run only while the player has health left.
            if (hasValue()) {
                updateFlash(true);
                autoAdjust();
            }
        }

        if (!isReady()) {
            refreshView();
        }
    }

    /**
     * Horizontal speed lives in the inherited prevX field; setSpeedY writes prevY, which
     * updateState reads back through getPrevY.
     */
    private void setSpeedX(int v) { setPrevX(v); }

    private void setSpeedY(int v) { setPrevY(v); }

    private boolean canFace(boolean forward) { return canTurn(forward); }

    // true while the tiles just above block standing up
    private boolean isItemActive() { return isMoving(); }


    /**
     * Same as makeWalkCommand: a type 100 command.
     */
    public Command newEventA(int x, int arg1, int arg2) { return makeWalkCommand(x, arg1, arg2); }

    /** Hittable, except while the hurt stance (12) plays or the hero flashes. */
    public boolean canAct() { return isHittable() && getAction() != 12 && !flashing; }

    /**
     * Same as addValueWithHeal; force lets a zero amount still play the hurt reaction.
     */
    public void advance(int amount, boolean force) { addValueWithHeal(amount, force); }

    protected void onStateChanged(byte stance, byte facing) { onStanceChanged(stance, facing); }

    /**
     * A unit open to this attack is hit when area overlaps its tile, taking range as damage.
     */
    private boolean isReachable(Mover unit, Rect area, boolean open, int range) {
        return open && tryHit(unit, area, range);
    }

    /**
     * The id is later passed to LevelData.findObject along with a kind number, so it must match
     * the kind the current mode looks up.
     */
    protected void setTarget(short targetId) {
        this.targetId = targetId;
    }

    protected void clearTargetId() {
        targetId = 0;
    }

    /**
     * For the launch stances 17, 18 and 19, returns the first cell rect of that launch animation's
     * frame (12, 35 or 13) instead of the normal tile, so hit tests follow the stretched launch
     * pose. Any other stance uses getTile().
     */
    public Rect currentTile() {
        Rect area = null;
        int index = -1;
        switch (getAction()) {
            case 17:
                index = view.tileSet.getFrame(12, 0);
                break;
            case 18:
                index = view.tileSet.getFrame(35, 0);
                break;
            case 19:
                index = view.tileSet.getFrame(13, 0);
                break;
            default:
                area = getTile();
                break;
        }
        // index stays -1 only in the default branch, where area was already set.
        if (index != -1) {
            area = view.getRect(index, 1);
        }
        return area;
    }

    /**
     * Called on air frames after the player moves, to land hits on what the player meets. A
     * positive getY() tests the aboveX probe against actors, the current Mover and timers; on any
     * hit the player bounces (mode 12, stance 51). A negative getY() tests the belowX probe
     * against actors, the current Mover and relays; on any hit the player drops (stance 52) and
     * each struck unit is pushed by probeY. A zero getY() tests nothing.
     */
    private void tryAutoBattle() {
        if (isDying()) {
            return;
        }

        int direction = getY();
        if (direction > 0) {
            Rect area = aboveProbe();
            // Every search passes single=true, so each list gives at most one hit per frame.
            Vector hitsA = findVisibleTriggers(area, probeDist, true, (byte) 3);
            Vector hitsB = findItems(area, probeDist, true, (byte) 0);
            Vector hitsC = findNpcs(area, true);

            // Kills are counted before the sizes are read; markHitEffects only reads hitsA, whose
            // elements are BattleUnits.
            markHitEffects(hitsA);
            int sizeA = hitsA.size();
            int sizeB = hitsB.size();
            int sizeC = hitsC.size();
            if (sizeA > 0 || sizeB > 0 || sizeC > 0) {
                // Mode 12 makes the player unhittable until landAction finishes the bounce and
                // returns to mode 2.
                setMode((byte) 12);
                setStance((byte) 51);
                spawnEffect((byte) 8);
            }
        } else if (direction < 0) {
            Rect area = belowProbe();
            Vector hitsA = findTriggers(area, probeRange, true, (byte) 0);
            Vector hitsB = findSwitch(area, probeRange, true, (byte) 0);
            boolean hasRelay = relayHit(area);

            markHitEffects(hitsA);
            int sizeA = hitsA.size();
            int sizeB = hitsB.size();
            if (sizeA > 0 || sizeB > 0 || hasRelay) {
                setMode((byte) 12);
                setStance((byte) 52);
                spawnEffect((byte) 7);
                // Only units actually hit are pushed; a relay hit alone still triggers the drop,
                // but it pushes nothing.
                for (int i = 0; i < sizeA; i++) {
                    ((BattleUnit) hitsA.elementAt(i)).moveBy(0, probeY);
                }
                for (int i = 0; i < sizeB; i++) {
                    ((Mover) hitsB.elementAt(i)).moveBy(0, probeY);
                }
            }
        }
    }

    private Rect belowProbe() {
        return view.getRect(belowX, 0);
    }

    private Rect aboveProbe() {
        return view.getRect(aboveX, 0);
    }

    /**
     * Walks ResourceManager.actors and hits each BattleUnit whose config.type differs from kind,
     * that isHittable, and that isReachable while its motion reports right-moving. A hit unit gets
     * this player as attacker (except type 4), is added to the result, and gets onEvent(range).
     * With single, the walk stops at the first hit; without it, every match is hit.
     */
    public Vector findTriggers(Rect area, int range, boolean single, byte kind) {
        Vector list = ResourceManager.getInstance().actors;
        Vector result = single ? new Vector(1) : new Vector(5);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            BattleUnit unit = (BattleUnit) list.elementAt(i);
            // The only difference from findVisibleTriggers is the motion flag tested here,
            // isRightMoving instead of isLeftMoving.
            if (unit.config.type != kind && unit.isHittable() && isReachable(unit, area, unit.motion.isRightMoving(), range)) {
                if (unit.config.type != 4) {
                    unit.setAttacker(this);
                }
                result.addElement(unit);
                unit.onEvent(range);
                if (single) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Tests only ResourceManager.current, so the result holds zero or one element whatever single
     * is; single only sets the Vector's starting size.
     */
    public Vector findSwitch(Rect area, int range, boolean single, byte kind) {
        Mover current = ResourceManager.getInstance().current;
        Vector result = single ? new Vector(1) : new Vector(5);
        // The phase is compared with kind the way findTriggers compares config.type.
        if (current != null && current.getPhase() != kind && current.isHittable() && isReachable(current, area, current.motion.isRightMoving(), range)) {
            current.setAttacker(this);
            result.addElement(current);
            current.onEvent(range);
        }
        return result;
    }

    /**
     * Same walk as findTriggers, but a unit counts as open when its motion is left-moving.
     */
    public Vector findVisibleTriggers(Rect area, int range, boolean single, byte kind) {
        Vector list = ResourceManager.getInstance().actors;
        Vector result = single ? new Vector(1) : new Vector(5);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            BattleUnit unit = (BattleUnit) list.elementAt(i);
            if (unit.config.type != kind && unit.isHittable() && isReachable(unit, area, unit.motion.isLeftMoving(), range)) {
                if (unit.config.type != 4) {
                    unit.setAttacker(this);
                }
                result.addElement(unit);
                unit.onEvent(range);
                if (single) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Tests only ResourceManager.current. A phase-4 current is a Stage and counts only while
     * isIdle.
     */
    public Vector findItems(Rect area, int range, boolean single, byte kind) {
        Mover current = ResourceManager.getInstance().current;
        Vector result = single ? new Vector(1) : new Vector(5);
        if (current != null && current.getPhase() != kind) {
            boolean ok = true;
            if (current.getPhase() == 4 && !((Stage) current).isIdle()) {
                ok = false;
            }
            if (ok && current.isHittable() && isReachable(current, area, current.motion.isLeftMoving(), range)) {
                current.setAttacker(this);
                result.addElement(current);
                current.onEvent(range);
            }
        }
        return result;
    }

    /**
     * Walks LevelData.bullets as Timers. Every Timer that canAdvance and overlaps area is
     * restarted and returned. While an overlay is active, each hit also starts recovery with
     * stepDist and puts the scene in mode 2, which makes isHittable and canInteract return false.
     */
    public Vector findNpcs(Rect area, boolean single) {
        Vector list = LevelData.getInstance().bullets;
        Vector result = single ? new Vector(1) : new Vector(5);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Timer lantern = (Timer) list.elementAt(i);
            if (lantern.canAdvance() && area.intersects(lantern.getBounds())) {
                result.addElement(lantern);
                lantern.restart();
                if (ResourceManager.getInstance().hasActiveOverlay()) {
                    ActionQueue.getInstance().startRecovery(stepDist);
                    GameScene.getInstance().setMode((byte) 2);
                }
                if (single) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Waits in mode 12 for the bounce (51) or drop (52) animation set by tryAutoBattle.
     */
    private void landAction() {
        switch (getAction()) {
            case 51:
                finishBounce();
                break;
            case 52:
                finishDrop();
                break;
            default:
                break;
        }
    }

    /**
     * Once the drop animation steps, restores the air bounds and goes back to air mode, falling
     * (stance 8).
     */
    private void finishDrop() {
        if (view.canStep()) {
            setBounds(Sprite.noneDir, Sprite.cellShift);
            moveBy(0, 0);
            setMode((byte) 2);
            setStance((byte) 8);
        }
    }

    /**
     * Once the bounce animation steps, restores the air bounds, moves by bounceY and goes back to
     * air mode rising (stance 7).
     */
    private void finishBounce() {
        if (view.canStep()) {
            setBounds(Sprite.noneDir, Sprite.cellShift);
            moveBy(0, bounceY);
            setMode((byte) 2);
            setStance((byte) 7);
        }
    }

    /**
     * Adds to the save statistics for each unit whose value fell to zero or below. The slot
     * follows config.type: 1 to slot 3, 2 to slot 5, 3 to slot 4; an elite also adds to slot 6.
     * Example: a killed elite of type 2 adds 1 to slots 5 and 6.
     */
    private void markHitEffects(Vector hits) {
        RecordBook stats = GameScene.getInstance().saveData.stats;
        int size = hits.size();
        for (int i = 0; i < size; i++) {
            BattleUnit unit = (BattleUnit) hits.elementAt(i);
            if (unit.getValue() <= 0) {
                switch (unit.config.type) {
                    case 1:
                        stats.add((byte) 3, 1);
                        break;
                    case 2:
                        stats.add((byte) 5, 1);
                        break;
                    case 3:
                        stats.add((byte) 4, 1);
                        break;
                    default:
                        break;
                }
                if (unit.isElite()) {
                    stats.add((byte) 6, 1);
                }
            }
        }
    }

    /**
     * Walks LevelData.monsters as Doors and pulls the first that canUse this player; true ends
     * renderAction's fire handling.
     */
    private boolean tryLevers() {
        Vector list = LevelData.getInstance().monsters;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Door lever = (Door) list.elementAt(i);
            if (lever.canUse(this)) {
                pullLever(lever);
                return true;
            }
        }
        return false;
    }

    /**
     * Stance 16 keeps isHittable, canInteract and canOpenMenu false. The trigger id becomes
     * targetId, so reopenSelector can find the kind-32 selector with that id once the animation
     * steps.
     */
    private void pullLever(Door lever) {
        lever.tryActivate(this);
        setStance((byte) 16);
        setTarget(lever.getTriggerId());
        GameScene.getInstance().tickDialog();
    }

    /**
     * Runs in stance 16. After the animation steps, opens the selector linked by pullLever, or
     * returns to stance 1 if no selector has that id.
     */
    private void reopenSelector() {
        if (view.canStep()) {
            ItemSelector selector = (ItemSelector) LevelData.getInstance().findObject(32, targetId);
            if (selector != null) {
                openChest(selector);
            } else {
                setStance((byte) 1);
            }
        }
    }

    /**
     * Walks LevelData.lights as Traps; the first that allows entry from below attaches the player
     * in stance 32, which climbStartAction turns into 33.
     */
    private boolean tryClimbUp() {
        Vector list = LevelData.getInstance().lights;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Trap trap = (Trap) list.elementAt(i);
            if (trap.canEnterUp(this)) {
                useItem(trap, (byte) 32);
                return true;
            }
        }
        return false;
    }

    /**
     * As tryClimbUp but entering from above, in stance 44, which finishClimbDown plays out.
     */
    private boolean tryClimbDown() {
        Vector list = LevelData.getInstance().lights;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Trap trap = (Trap) list.elementAt(i);
            if (trap.canEnterDown(this)) {
                useItem(trap, (byte) 44);
                return true;
            }
        }
        return false;
    }

    /**
     * Called by updateState while falling (unless grabLocked). A hurt or blocked player never
     * grabs; otherwise the first enabled trap the player isBehind is grabbed in stance 33.
     */
    private boolean tryGrabTrap() {
        if (isBlocked()) {
            return false;
        }
        Vector list = LevelData.getInstance().lights;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Trap trap = (Trap) list.elementAt(i);
            if (trap.isEnabled() && isBehind(trap)) {
                useItem(trap, (byte) 33);
                return true;
            }
        }
        return false;
    }

    /**
     * Ladder idle (stance 23). Up or down held starts a climb move in stance 22; a jump-key press
     * leaves the ladder by jumping left (facing 3) or right (facing 4). When GameFlags.mirrored is
     * set, leftAltKey and rightAltKey replace key1 and key3 as the jump keys. Checks go in order,
     * so up wins over down and both win over jumping.
     */
    private void climbIdleAction() {
        long leftJumpKey = PlayerData.key1;
        long rightJumpKey = PlayerData.key3;
        if (GameFlags.mirrored) {
            leftJumpKey = leftAltKey;
            rightJumpKey = rightAltKey;
        }
        if (Globals.keys.isHeld(upAltKey)) {
            setStance((byte) 22);
            moveBackward(climbDist);
        } else if (Globals.keys.isHeld(downAltKey)) {
            setStance((byte) 22);
            moveForward(climbDist);
        } else if (Globals.keys.isPressed(leftJumpKey)) {
            jumpOff((byte) 3);
        } else if (Globals.keys.isPressed(rightJumpKey)) {
            jumpOff((byte) 4);
        }
    }

    /**
     * Ladder move (stance 22). Same keys as climbIdleAction without the stance change; when no key
     * is active the player drops back to the idle stance 23.
     */
    private void climbMoveAction() {
        long leftJumpKey = PlayerData.key1;
        long rightJumpKey = PlayerData.key3;
        if (GameFlags.mirrored) {
            leftJumpKey = leftAltKey;
            rightJumpKey = rightAltKey;
        }
        if (Globals.keys.isHeld(upAltKey)) {
            moveBackward(climbDist);
        } else if (Globals.keys.isHeld(downAltKey)) {
            moveForward(climbDist);
        } else if (Globals.keys.isPressed(leftJumpKey)) {
            jumpOff((byte) 3);
        } else if (Globals.keys.isPressed(rightJumpKey)) {
            jumpOff((byte) 4);
        } else {
            setStance((byte) 23);
        }
    }

    /**
     * Negative distance moves up the ladder; mode 1 is passed through to tryMoveAlong.
     */
    private void moveBackward(int distance) {
        tryMoveAlong(-distance, 1);
    }

    /**
     * Must run only while targetId names a kind-36 trap, because findObject's result is
     * dereferenced directly. While the trap still allows entry from above, the move uses mode 3.
     * Otherwise it uses mode 1 and, once the player is on the grid, finishClimb takes them off the
     * ladder.
     */
    private void moveForward(int distance) {
        if (((Trap) LevelData.getInstance().findObject(36, targetId)).canEnterDown(this)) {
            tryMoveAlong(distance, 3);
        } else {
            tryMoveAlong(distance, 1);
            if (isOnGrid()) {
                finishClimb();
            }
        }
    }

    /**
     * Stance 32 plays to its step, then becomes 33, which finishClimbUp handles.
     */
    private void climbStartAction() {
        if (view.canStep()) {
            setStance((byte) 33);
        }
    }

    /**
     * After the animation step, moves 2 up in mode 3; it then switches to ladder idle (23) once
     * moveWhenReady allows.
     */
    private void finishClimbUp() {
        if (view.canStep()) {
            tryMoveAlong(-2, 3);
        }
        moveWhenReady((byte) 23);
    }

    /**
     * From the seventh animation frame on, moves 2 down per frame in mode 3; it then switches to
     * ladder idle.
     */
    private void finishClimbDown() {
        if (view.getCount() >= 7) {
            tryMoveAlong(2, 3);
        }
        moveWhenReady((byte) 23);
    }

    /**
     * Returns to stance 1 on the frame where the animation count is 1.
     */
    private void waitLanding() {
        if (view.getCount() == 1) {
            setStance((byte) 1);
        }
    }

    /**
     * Runs the ladder stance handler, then checkFacing every frame, so being hurt or moving off
     * the trap drops the player even mid-climb.
     */
    private void climbUpdate() {
        switch (getAction()) {
            case 22:
                climbMoveAction();
                break;
            case 23:
                climbIdleAction();
                break;
            case 32:
                climbStartAction();
                break;
            case 33:
                finishClimbUp();
                break;
            case 44:
                finishClimbDown();
                break;
            default:
                break;
        }
        checkFacing();
    }

    /**
     * With no trap for targetId, does nothing. With one, leaves the ladder when the player is in
     * stance 12 or 13 or is no longer behind the trap.
     */
    private void checkFacing() {
        Trap object = LevelData.getInstance().findObject(36, targetId);
        if (object != null && (isBlocked() || !isBehind(object))) {
            leaveLadder();
        }
    }

    /**
     * Mode 6 makes notPoisoned false, so a hit on a ladder skips the hurt stance 12. targetId
     * keeps the trap for moveForward and checkFacing.
     */
    private void useItem(Trap trap, byte stance) {
        trap.attach(this);
        setMode((byte) 6);
        setStance(stance);
        setTarget(trap.getId());
    }

    /**
     * grabLocked stops updateState from grabbing the same ladder on the next falling frame; stance
     * 8 starts the fall.
     */
    private void leaveLadder() {
        grabLocked = true;
        clearTargetId();
        setStance((byte) 8);
        stopMoving();
    }

    /**
     * grabLocked is set after beginMove because beginMove clears it; in the other order the player
     * could grab the ladder again at once.
     */
    private void jumpOff(byte facing) {
        clearTargetId();
        setStanceAndFacing((byte) 7, facing);
        beginMove(jumpSpeedX, jumpSpeedY);
        grabLocked = true;
        GameScene.getInstance().markNoticeShown((byte) 2);
    }

    /**
     * Stance 60 returns to stance 1 through waitLanding.
     */
    private void finishClimb() {
        clearTargetId();
        setMode((byte) 1);
        setStance((byte) 60);
    }

    private void skillAction() {
        switch (getAction()) {
            case 28:
                selectorInput();
                break;
            default:
                break;
        }
    }

    /**
     * Runs in stance 28 while the selector is open. A left or right press moves the selection by
     * one; fire cancels the selector and shows stance 50.
     */
    private void selectorInput() {
        ItemSelector selector = (ItemSelector) LevelData.getInstance().findObject(32, targetId);
        if (0 != 0) {
            if (Globals.keys.isHeld(leftAltKey)) {
                selector.scrollBack(1);
            } else if (Globals.keys.isHeld(rightAltKey)) {
                selector.scrollForward(1);
            }
        } else if (Globals.keys.isPressed(leftAltKey)) {
            selector.selectPrevious();
        } else if (Globals.keys.isPressed(rightAltKey)) {
            selector.selectNext();
        }
        if (Globals.keys.isPressed(fireKey)) {
            setStance((byte) 50);
            selector.cancel();
        }
    }

    /**
     * Mode 4 makes the player unhittable and blocks the menu. targetId keeps the selector for
     * selectorInput and closeSelector.
     */
    public void openChest(ItemSelector selector) {
        selector.attach(this);
        setMode((byte) 4);
        setStance((byte) 28);
        setTarget(selector.getId());
        GameScene.getInstance().requestNotice((byte) 4);
    }

    /**
     * Confirms the selection through the selector named by targetId; if none is found, nothing
     * changes.
     */
    public void closeSelector() {
        ItemSelector selector = (ItemSelector) LevelData.getInstance().findObject(32, targetId);
        if (selector != null) {
            setStance((byte) 50);
            selector.confirm();
        }
    }

    /**
     * Starts a launch path from the current cell; posX and posY hold fixed-point copies so
     * fractional steps build up across frames. Facing is 4 for angles 0 to 90 and 3 for 91 to 180;
     * other angles keep 4. Stance is 18 for 0 or 180, 17 for exactly 90, 19 for other angles
     * strictly between 0 and 180, and 18 outside that range. Example: angle 135 gives facing 3 and
     * stance 19.
     */
    public void setMove(int speed, int angle, int landing) {
        launchSpeed = (short) speed;
        launchAngle = (short) angle;
        landingSpeed = (short) landing;
        posX = MathUtil.toFixed(getCellX());
        posY = MathUtil.toFixed(getCellY());
        int facing = 4;
        if (angle >= 0 && angle < 90) {
            facing = 4;
        } else if (angle > 90 && angle <= 180) {
            facing = 3;
        } else if (angle == 90) {
            facing = 4;
        }
        int stance = 18;
        if (angle != 0 && angle != 180) {
            if (angle > 0 && angle < 90 || angle > 90 && angle < 180) {
                stance = 19;
            } else if (angle == 90) {
                stance = 17;
            }
        } else {
            stance = 18;
        }
        setMode((byte) 8);
        setStanceAndFacing((byte) stance, (byte) facing);
        clearTargetId();
    }

    /**
     * Moves one step of the launch each frame. Sprite.makeBounds gives the fixed-point step for
     * launchSpeed and launchAngle; X and then Y are tried against collisions. With no hit, the
     * fixed position advances and the cell is set from it. With a hit, the player snaps to the
     * tile edge it hit, enters impact mode 11 with stance 20 or 21, shakes the scene, takes
     * landingSpeed as horizontal speed and drops the launch.
     */
    private void moveToTarget() {
        int x0 = (int) MathUtil.fromFixed(posX);
        int y0 = (int) MathUtil.fromFixed(posY);
        FixedRect step = Sprite.makeBounds(0, 0, launchSpeed, launchAngle);
        int dx = (int) MathUtil.fromFixed(step.x);
        int dy = (int) MathUtil.fromFixed(step.y);
        boolean hitX = tryMove(dx, 2);
        boolean hitY = tryMoveAlong(dy, 2);
        // When only X is blocked, the Y move tryMoveAlong made this frame is undone by putting the
        // cell back at posY's integer value.
        if (hitX && !hitY) {
            setCellY(y0);
        }

        byte action = getAction();
        if (!hitX && !hitY) {
            if (!hitX) {
                posX += step.x;
            }
            if (!hitY) {
                posY += step.y;
            }
            // The cell comes from the fixed-point totals rather than dx and dy, so fractions lost
            // in conversion are not lost overall.
            setCell((int) MathUtil.fromFixed(posX), (int) MathUtil.fromFixed(posY));
        } else {
            if (hitX) {
                applyDirectionalOffset((byte) 2);
            }
            if (hitY) {
                // A Y hit snaps to the tile top and may also reset the current Stage's turn.
                applyDirectionalOffset((byte) 1);
                stopAfterMove();
            }
            setMode((byte) 11);
            // Stance 21 (pushed back horizontally by attackTalkAction) is used for horizontal
            // launches and for diagonal launches that hit in X. Stance 20 (pushed down) is used
            // for diagonal Y hits and vertical launches.
            if (action == 18) {
                setStance((byte) 21);
            } else if (action == 19) {
                if (hitX) {
                    setStance((byte) 21);
                } else if (hitY) {
                    setStance((byte) 20);
                }
            } else {
                setStance((byte) 20);
            }
            GameScene.getInstance().shake(1, true);
            setSpeedX(landingSpeed);
            clearMove();
        }
        // Runs every launch frame, moving or not, so gates the player passes behind are reset.
        updateGates();
    }

    private void clearMove() {
        launchAngle = 0;
        launchSpeed = 0;
        landingSpeed = 0;
    }

    /**
     * On a vertical impact, a phase-4 current Mover is a Stage; its turn is reset only if it
     * allows it.
     */
    private void stopAfterMove() {
        Sprite current = ResourceManager.getInstance().current;
        if (current != null && current.getPhase() == 4) {
            Stage stage = (Stage) current;
            if (stage.canResetTurn()) {
                stage.resetTurn();
            }
        }
    }

    /**
     * Walks LevelData.carts as TileFillers and resets each that canAct and that the player
     * isBehind.
     */
    private void updateGates() {
        Vector list = LevelData.getInstance().carts;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            TileFiller filler = (TileFiller) list.elementAt(i);
            if (filler.canAct() && isBehind(filler)) {
                filler.reset();
            }
        }
    }

    /**
     * Impact mode 11. Once the impact animation steps, the player goes into the air falling and is
     * moved clear: stance 20 moves down by the tile height, stance 21 moves back by the tile
     * width.
     */
    private void attackTalkAction() {
        switch (getAction()) {
            case 20:
                if (view.canStep()) {
                    setMode((byte) 2);
                    setStance((byte) 8);
                    applyDirectionalOffset((byte) 3);
                }
                break;
            case 21:
                if (view.canStep()) {
                    setMode((byte) 2);
                    setStance((byte) 8);
                    applyDirectionalOffset((byte) 4);
                }
                break;
            default:
                break;
        }
    }

    private void idleUpdate() {
    }

    /**
     * Enters mode 3 with stance 41; canFinish and updateState call this when isOnTile holds.
     */
    private void mpDisplayAction() {
        setMode((byte) 3);
        setStance((byte) 41);
    }

    /**
     * A jump with no horizontal speed, rising hopHeight.
     */
    private void hop() {
        setStance((byte) 7);
        beginMove(0, hopHeight);
    }

    /**
     * Runs in stance 41. After the animation step, switches to stance 29, shifts the player and
     * asks the scene for notice 3.
     */
    private void craftAction() {
        if (view.canStep()) {
            setStance((byte) 29);
            nudgeForward();
            GameScene.getInstance().requestNotice((byte) 3);
        }
    }

    /**
     * Shifts the cell 10 away from the facing pickAlignedFacing returns: facing 3 adds 10 and
     * facing 4 subtracts 10. Example: x 100 with facing 3 gives 110. Other facings leave x as it
     * is.
     */
    private void nudgeForward() {
        int facing = pickAlignedFacing();
        int cellX = getCellX();
        if (facing == 3) {
            setCellX(cellX + 10);
        } else if (facing == 4) {
            setCellX(cellX - 10);
        }
    }

    private void hopWhenReady() {
        if (view.canStep()) {
            hop();
        }
    }

    /**
     * Stance 29. Up climbs a ladder if one allows it, otherwise sets stance 42 (a hop). Left or
     * right only turns. Fire starts the charge stance 30. Only one key is acted on per frame, in
     * that order.
     */
    private void walkAction() {
        byte facing = getFacing();
        if (Globals.keys.isPressed(upKey)) {
            if (tryClimbUp()) {
                return;
            }
            setStance((byte) 42);
        } else if (Globals.keys.isPressed(leftAltKey)) {
            if (facing != 3) {
                setFacing((byte) 3);
            }
        } else if (Globals.keys.isPressed(rightAltKey)) {
            if (facing != 4) {
                setFacing((byte) 4);
            }
        } else if (Globals.keys.isPressed(fireKey)) {
            setStance((byte) 30);
        }
    }

    /**
     * Stance 30. While fire is held long, chargeSpeed grows by chargeRate, rounded through fixed
     * point, and is capped at fallDist; the player is moved that far toward the facing. The second
     * chain then handles up, turns and the plain hold or release. So on one frame the player can
     * move by chargeSpeed and then also by speedStep.
     */
    private void chargeAction() {
        byte facing = getFacing();
        if (Globals.keys.isHeldLong(fireKey)) {
            chargeSpeed = (int) MathUtil.fromFixed(MathUtil.toFixed(chargeSpeed) + chargeRate);
            // Example: chargeSpeed 12 with fallDist 10 is cut to 10.
            if (chargeSpeed > fallDist) {
                chargeSpeed = fallDist;
            }
            if (facing == 3) {
                tryMove(-chargeSpeed, 1);
            } else if (facing == 4) {
                tryMove(chargeSpeed, 1);
            }
        }
        if (Globals.keys.isPressed(upKey)) {
            if (tryClimbUp()) {
                return;
            }
            setStance((byte) 42);
        } else if (Globals.keys.isPressed(leftAltKey)) {
            if (facing != 3) {
                setFacing((byte) 3);
            }
        } else if (Globals.keys.isPressed(rightAltKey)) {
            if (facing != 4) {
                setFacing((byte) 4);
            }
        } else if (Globals.keys.isHeld(fireKey)) {
            if (facing == 3) {
                tryMove(-speedStep, 1);
            } else if (facing == 4) {
                tryMove(speedStep, 1);
            }
        } else {
            if (facing == 3) {
                tryMove(-speedStep, 1);
            } else if (facing == 4) {
                tryMove(speedStep, 1);
            }
            if (view.canStep()) {
                setStance((byte) 29);
            }
        }
    }

    public void displayAction() {
        setStance((byte) 30);
    }

    /**
     * Crawl handler for stance 14. A pending counter mark switches to stance 5 first. A jump-key
     * press with isItemActive false tries tryEscape and ends the frame; a down press with
     * isItemActive false stands up (stance 1). A left or right press then moves to stance 15
     * facing that way, marks a possible counter and crawls crawlDist.
     */
    private void attackCycle() {
        if (canCounter()) {
            setStance((byte) 5);
            return;
        }
        if (isAttacking()) {
            // When isItemActive is true, a jump press is ignored and input carries on to the
            // left/right checks.
            if (!isItemActive()) {
                tryEscape();
                return;
            }
        } else if (Globals.keys.isPressed(downAltKey) && !isItemActive()) {
            setStance((byte) 1);
        }
        if (Globals.keys.isPressed(leftAltKey)) {
            setStanceAndFacing((byte) 15, (byte) 3);
            markAttack();
            tryMove(-crawlDist, 1);
        } else if (Globals.keys.isPressed(rightAltKey)) {
            setStanceAndFacing((byte) 15, (byte) 4);
            markAttack();
            tryMove(crawlDist, 1);
        }
    }

    /**
     * waitFlag lets the next canCounter turn this crawl into stance 5 if the player is still.
     */
    private void markAttack() {
        if (isStill()) {
            waitFlag = true;
        }
    }

    /**
     * Crawl handler for stance 15; it reads held keys rather than presses. The first held frame
     * facing the other way only turns (stance 14). Later frames crawl crawlDist and may switch to
     * stance 5 through canCounter. With no key held it returns to stance 14.
     */
    private void guardAction() {
        if (isAttacking()) {
            if (!isItemActive()) {
                tryEscape();
                return;
            }
        } else if (Globals.keys.isPressed(downAltKey) && !isItemActive()) {
            setStance((byte) 1);
        }
        byte facing = getFacing();
        if (Globals.keys.isHeld(leftAltKey)) {
            if (facing != 3) {
                setStanceAndFacing((byte) 14, (byte) 3);
                return;
            }
            tryMove(-crawlDist, 1);
            markAttack();
            if (canCounter()) {
                setStance((byte) 5);
                return;
            }
        } else if (Globals.keys.isHeld(rightAltKey)) {
            if (facing != 4) {
                setStanceAndFacing((byte) 14, (byte) 4);
                return;
            }
            tryMove(crawlDist, 1);
            markAttack();
            if (canCounter()) {
                setStance((byte) 5);
                return;
            }
        } else {
            setStance((byte) 14);
        }
    }

    /**
     * Consumes waitFlag only when canAct also holds; otherwise the flag stays set for a later
     * frame.
     */
    private boolean canCounter() {
        if (waitFlag && canAct()) {
            waitFlag = false;
            return true;
        }
        return false;
    }

    /**
     * True when any of key1, key3 or upKey is pressed, the same keys tryEscape acts on.
     */
    private boolean isAttacking() {
        if (Globals.keys.isPressed(key1 | key3 | upKey)) {
            return true;
        }
        return false;
    }

    /**
     * Stance 6. A jump leaves at once. Otherwise held left or right turns first (stance 1) or
     * steps stepDist, then the player snaps to the grid and returns to stance 1 when ready.
     */
    private void parryAction() {
        if (tryEscape()) {
            return;
        }
        if (Globals.keys.isHeld(leftAltKey)) {
            if (getFacing() != 3) {
                setStanceAndFacing((byte) 1, (byte) 3);
                return;
            }
            tryMove(-stepDist, 1);
        } else if (Globals.keys.isHeld(rightAltKey)) {
            if (getFacing() != 4) {
                setStanceAndFacing((byte) 1, (byte) 4);
                return;
            }
            tryMove(stepDist, 1);
        }
        snapToGrid();
        moveWhenReady((byte) 1);
    }

    /**
     * Stance 9 in the air. A left or right press turns and sets horizontal speed to shiftDist in
     * that direction; stance 10 follows when moveWhenReady allows.
     */
    private void jianAction() {
        if (Globals.keys.isPressed(leftAltKey)) {
            setSpeedX(0);
            if (getFacing() != 3) {
                setFacing((byte) 3);
            }
            setSpeedX(-shiftDist);
        } else if (Globals.keys.isPressed(rightAltKey)) {
            setSpeedX(0);
            if (getFacing() != 4) {
                setFacing((byte) 4);
            }
            setSpeedX(shiftDist);
        }
        moveWhenReady((byte) 10);
    }

    /**
     * Stance 10. The same left/right handling as jianAction; fire ends the block by falling
     * (stance 8) and consumes fire and both side keys so they do not act again this frame.
     */
    private void linkAction() {
        if (Globals.keys.isPressed(leftAltKey)) {
            setSpeedX(0);
            if (getFacing() != 3) {
                setFacing((byte) 3);
            }
            setSpeedX(-shiftDist);
        } else if (Globals.keys.isPressed(rightAltKey)) {
            setSpeedX(0);
            if (getFacing() != 4) {
                setFacing((byte) 4);
            }
            setSpeedX(shiftDist);
        } else if (Globals.keys.isPressed(fireKey)) {
            setStance((byte) 8);
            Globals.keys.consume(fireKey | leftAltKey | rightAltKey);
        }
        checkSlideEnd();
    }

    /**
     * Reads the inherited moving and aligned flags: when moving, horizontal speed is cleared and,
     * unless blocked, the player falls in stance 8; when aligned, the player is back on the ground
     * in mode 1 and, unless blocked, stance 1.
     */
    private void checkSlideEnd() {
        if (moving) {
            setSpeedX(0);
            if (!isBlocked() && getAction() != 8) {
                setStance((byte) 8);
            }
        }
        if (aligned) {
            setMode((byte) 1);
            if (!isBlocked()) {
                setStance((byte) 1);
            }
        }
    }

    /**
     * Stops the move and, unless hurt or blocked, switches to the fall stance 8.
     */
    protected void onFinish() {
        stopMoving();
        if (!isBlocked()) {
            setStance((byte) 8);
        }
    }

    /**
     * Clears target and tests the player's surroundings in a fixed priority order: grid, tile
     * (which also enters mode 3), then the level lists from heroes to tiles. The first hit stays
     * in target and ends the search; platforms also request notice 6. tryEventScript later reads
     * target.
     */
    protected boolean canFinish() {
        target = null;
        if (isOnGrid()) {
            return true;
        }
        if (isOnTile()) {
            mpDisplayAction();
            return true;
        }
        LevelData level = LevelData.getInstance();
        target = pickTarget(level.heroes);
        if (target != null) {
            return true;
        }
        target = pickTarget(level.towers);
        if (target != null) {
            return true;
        }
        target = pickTarget(level.platforms);
        if (target != null) {
            GameScene.getInstance().requestNotice((byte) 6);
            return true;
        }
        target = pickTarget(level.monsters);
        if (target != null) {
            return true;
        }
        target = pickTarget(level.waters);
        if (target != null) {
            return true;
        }
        target = pickTarget(level.ropes);
        if (target != null) {
            return true;
        }
        target = pickTarget(level.spikes);
        if (target != null) {
            return true;
        }
        target = pickTarget(level.carts);
        if (target != null) {
            return true;
        }
        target = pickTarget(level.shops);
        if (target != null) {
            return true;
        }
        target = pickTarget(level.particles);
        if (target != null) {
            return true;
        }
        target = pickTarget(level.tiles);
        if (target != null) {
            return true;
        }
        return false;
    }

    /**
     * Handler for stances 1, 3 and 4. A jump takes priority. Then left or right: a press runs
     * runDist and a tap steps stepDist, but when canFace holds the player turns into stance 15
     * instead of moving. Down tries a ladder, else crawls (stance 14). Fire tries doors, levers,
     * portals and hooks in order; the first that acts ends the frame.
     */
    private void renderAction() {
        if (tryEscape()) {
            return;
        }
        if (Globals.keys.isPressed(leftAltKey)) {
            if (canFace(false)) {
                setStanceAndFacing((byte) 15, (byte) 3);
                return;
            }
            setStanceAndFacing((byte) 5, (byte) 3);
            tryMove(-runDist, 1);
        } else if (Globals.keys.isPressed(rightAltKey)) {
            if (canFace(true)) {
                setStanceAndFacing((byte) 15, (byte) 4);
                return;
            }
            setStanceAndFacing((byte) 5, (byte) 4);
            tryMove(runDist, 1);
        } else if (Globals.keys.isTapped(leftAltKey)) {
            if (canFace(false)) {
                setStanceAndFacing((byte) 15, (byte) 3);
                return;
            }
            setStanceAndFacing((byte) 5, (byte) 3);
            tryMove(-stepDist, 1);
        } else if (Globals.keys.isTapped(rightAltKey)) {
            if (canFace(true)) {
                setStanceAndFacing((byte) 15, (byte) 4);
                return;
            }
            setStanceAndFacing((byte) 5, (byte) 4);
            tryMove(stepDist, 1);
        } else if (Globals.keys.isPressed(downAltKey)) {
            if (tryClimbDown()) {
                return;
            }
            setStance((byte) 14);
        } else if (Globals.keys.isPressed(fireKey)) {
            if (tryKnives()) {
                return;
            }
            if (tryLevers()) {
                return;
            }
            if (tryFlagPortals()) {
                return;
            }
            if (tryHooks()) {
                return;
            }
        }
    }

    /**
     * Fires only when canFinish left a ScriptedStep (kind 31) in target and it agrees to fire.
     */
    private boolean tryEventScript() {
        if (this.target != null && this.target.getKind() == 31) {
            ScriptedStep step = (ScriptedStep) this.target;
            if (step.canFire(this)) {
                step.onHit(this);
                return true;
            }
        }
        return false;
    }

    /**
     * Walks LevelData.doors. An open door is triggered and a closed one activated; the first that
     * reports success stops the walk.
     */
    private boolean tryKnives() {
        Vector list = LevelData.getInstance().doors;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            boolean hit = false;
            Door door = (Door) list.elementAt(i);
            if (door.canUse(this)) {
                if (door.isOpen()) {
                    hit = door.tryTrigger(this);
                } else {
                    hit = door.tryActivate(this);
                }
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks LevelData.blocks as DrawableScenes; only closed ones this player can use are
     * processed, and the first success stops the walk.
     */
    private boolean tryHooks() {
        Vector list = LevelData.getInstance().blocks;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            boolean hit = false;
            DrawableScene drawable = (DrawableScene) list.elementAt(i);
            if (drawable.canUse(this) && drawable.isClosed()) {
                hit = drawable.tryProcess(this);
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stance 43 after landing. A jump can leave it; held left or right runs; with neither held it
     * returns to stance 1 when ready.
     */
    private void shieldAction() {
        if (tryEscape()) {
            return;
        }
        if (Globals.keys.isHeld(leftAltKey)) {
            setStanceAndFacing((byte) 5, (byte) 3);
            tryMove(-runDist, 1);
        } else if (Globals.keys.isHeld(rightAltKey)) {
            setStanceAndFacing((byte) 5, (byte) 4);
            tryMove(runDist, 1);
        } else {
            moveWhenReady((byte) 1);
        }
    }

    /**
     * Stance 34 switches to stance 40 after its animation step.
     */
    private void hpAction() {
        if (view.canStep()) {
            setStance((byte) 40);
        }
    }

    /**
     * Walks LevelData.spikes as PortalLinks and uses the first whose canUseA accepts this player.
     */
    private boolean tryFlagPortals() {
        Vector list = LevelData.getInstance().spikes;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            PortalLink link = (PortalLink) list.elementAt(i);
            if (link.canUseA(this)) {
                usePortal(link);
                return true;
            }
        }
        return false;
    }

    private void portalUpdate() {
        switch (getAction()) {
            case 24:
                startPortalRotation();
                break;
            case 35:
                useItemAction();
                break;
            default:
                break;
        }
    }

    /**
     * Stance 24. After the animation step, boards the RotatingBatch whose id is the link's getCost
     * value, passing the link's open state as flagB. If no batch has that id, the player stays in
     * stance 24.
     */
    private void startPortalRotation() {
        if (view.canStep()) {
            PortalLink link = (PortalLink) LevelData.getInstance().findObject(37, targetId);
            boolean open = link.isOpen();
            short cost = link.getCost();
            RotatingBatch batch = (RotatingBatch) LevelData.getInstance().findObject(38, cost);
            if (batch != null) {
                startRotating(batch, getFacing(), true, open);
            }
        }
    }

    /**
     * Stance 24 and mode 7 (unhittable, no menu); startPortalRotation reads the link back through
     * targetId.
     */
    public void usePortal(PortalLink link) {
        link.play(this);
        setStance((byte) 24);
        setMode((byte) 7);
        setTarget(link.getId());
        GameScene.getInstance().tickDialog();
    }

    /**
     * Unlike usePortal, this keeps targetId and uses stance 35, which useItemAction ends by
     * stepping out.
     */
    public void usePortalAt(PortalLink link, byte facing) {
        link.use(this);
        setStanceAndFacing((byte) 35, facing);
        setMode((byte) 7);
    }

    /**
     * Stance 35. After the animation step, steps out of the portal and falls (mode 2, stance 8).
     */
    private void useItemAction() {
        if (view.canStep()) {
            stepOut();
            setMode((byte) 2);
            setStance((byte) 8);
        }
    }

    /**
     * Moves 30 in the facing direction and 11 down. Example: facing 3 at (200, 50) goes to (170,
     * 61).
     */
    private void stepOut() {
        int dx = 30;
        int dy = 11;
        if (getFacing() == 3) {
            dx = -dx;
        }
        setCell(dx + getCellX(), dy + getCellY());
    }

    /**
     * Mode 5. Stance 27 returns to 25 when ready. Each frame every spike PortalLink is checked;
     * one that accepts the player through canUseB stops the batch and sends the player through
     * that portal.
     */
    private void rotatingUpdate() {
        switch (getAction()) {
            case 27:
                moveWhenReady((byte) 25);
                break;
            default:
                break;
        }
        RotatingBatch batch = (RotatingBatch) LevelData.getInstance().findObject(38, targetId);
        Vector list = LevelData.getInstance().spikes;
        for (int i = 0; i < list.size(); i++) {
            PortalLink link = (PortalLink) list.elementAt(i);
            if (link.canUseB(this)) {
                if (batch != null) {
                    stopRotating(batch);
                }
                usePortalAt(link, getFacing());
            }
        }
    }

    /**
     * flagA picks stance 26 over 25; targetId keeps the batch for rotatingUpdate.
     */
    public void startRotating(RotatingBatch batch, byte facing, boolean flagA, boolean flagB) {
        batch.run(this, flagA, flagB);
        setStanceAndFacing(flagA ? (byte) 26 : (byte) 25, facing);
        setMode((byte) 5);
        setTarget(batch.getId());
    }

    /**
     * Clears targetId, so rotatingUpdate finds no batch for the rest of that frame's checks.
     */
    public void stopRotating(RotatingBatch batch) {
        batch.stop();
        clearTargetId();
    }

    /**
     * True as soon as one active relay overlaps area.
     */
    private boolean relayHit(Rect area) {
        Vector list = LevelData.getInstance().obstacles;
        for (int i = 0; i < list.size(); i++) {
            Relay relay = (Relay) list.elementAt(i);
            if (area.intersects(relay.getBounds()) && relay.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * key1 jumps toward facing 3 and key3 toward facing 4, both with full jump speeds. Up first
     * tries a scripted step, then a ladder, and otherwise jumps straight up. Returns false only
     * when none of the three keys is pressed.
     */
    private boolean tryEscape() {
        boolean result = true;
        if (Globals.keys.isPressed(key1)) {
            setStanceAndFacing((byte) 7, (byte) 3);
            beginMove(jumpSpeedX, jumpSpeedY);
        } else if (Globals.keys.isPressed(key3)) {
            setStanceAndFacing((byte) 7, (byte) 4);
            beginMove(jumpSpeedX, jumpSpeedY);
        } else if (Globals.keys.isPressed(upKey)) {
            if (tryEventScript()) {
                return true;
            }
            if (tryClimbUp()) {
                return true;
            }
            setStance((byte) 7);
            beginMove(0, jumpSpeedY);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Stance 5. A jump leaves first. Held left or right turns into stance 15 when canFace holds,
     * turns in stance 1 when facing the other way, and otherwise steps stepDist. With neither held
     * it returns to stance 1. A down press then shifts by stepDist and enters stance 31.
     */
    private void chestAction() {
        if (tryEscape()) {
            return;
        }
        if (Globals.keys.isHeld(leftAltKey)) {
            if (canFace(false)) {
                setStanceAndFacing((byte) 15, (byte) 3);
                return;
            }
            if (getFacing() != 3) {
                setStanceAndFacing((byte) 1, (byte) 3);
                return;
            }
            tryMove(-stepDist, 1);
        } else if (Globals.keys.isHeld(rightAltKey)) {
            if (canFace(true)) {
                setStanceAndFacing((byte) 15, (byte) 4);
                return;
            }
            if (getFacing() != 4) {
                setStanceAndFacing((byte) 1, (byte) 4);
                return;
            }
            tryMove(stepDist, 1);
        } else {
            setStance((byte) 1);
        }
        if (Globals.keys.isPressed(downAltKey)) {
            moveByAmount(stepDist, Sprite.effectKind);
            setStance((byte) 31);
        }
    }

    /**
     * Starts any jump: speedX is signed by facing, speedY is negated to go upward, and gravity is
     * reloaded. The jump keys are reset so a held key does not start a second jump, and grabLocked
     * is cleared.
     */
    public void beginMove(int speedX, int speedY) {
        int directed = Sprite.signByFacing(speedX, getFacing());
        int upward = -speedY;
        jumpTimer = MathUtil.toFixed(0L);
        gravity = MathUtil.parseFixed(titleText);
        moveAndHalt(directed, upward);
        Globals.keys.reset(key1 | key3 | upKey);
        grabLocked = false;
    }

    /**
     * Mode 2, each frame. Unless blocked or in stance 17, a fire press blocks and ends the frame
     * at once; holding up (outside stance 8) lowers the vertical value by gravity; holding left or
     * right sets horizontal speed to jumpSpeedX. The player then moves, updateState picks rise,
     * fall and land stances (7, 8, 43), and tryAutoBattle checks for hits.
     */
    private void airUpdate() {
        byte facing = getFacing();
        byte action = getAction();
        long speedY = MathUtil.toFixed(Sprite.noneDir);
        if (!isBlocked() && action != 17) {
            boolean holdingUp = wasMoving();
            if (tryBlock()) {
                return;
            }
            if (holdingUp) {
                if (isDying()) {
                    return;
                }
                if (action != 8) {
                    speedY -= gravity;
                }
            }
            if (Globals.keys.isHeld(leftAltKey)) {
                if (facing != 3) {
                    setFacing((byte) 3);
                }
                setSpeedX(-jumpSpeedX);
            } else if (Globals.keys.isHeld(rightAltKey)) {
                if (facing != 4) {
                    setFacing((byte) 4);
                }
                setSpeedX(jumpSpeedX);
            }
        }
        setBounds((int) MathUtil.fromFixed(speedY), Sprite.cellShift);
        advance();
        updateState((byte) 7, (byte) 8, (byte) 43);
        tryAutoBattle();
    }

    /**
     * True while up is held, unless the player is in the block stances 9 or 10.
     */
    private boolean wasMoving() {
        boolean result = false;
        if (!isDying() && Globals.keys.isHeld(upKey)) {
            result = true;
        }
        return result;
    }

    /**
     * A negative prevY means rising: hitting something (aligned) stops vertical speed, and the
     * rise stance becomes the fall stance once getY() is no longer negative. Otherwise the player
     * is falling. A tile enters mode 3; a ladder is grabbed unless grabLocked; hitting a side
     * stops horizontal speed; landing (aligned) clears grabLocked, returns to mode 1 with the land
     * stance and calls finishStep.
     */
    protected void updateState(byte riseStance, byte fallStance, byte landStance) {
        byte action = getAction();
        if (getPrevY() < 0) {
            if (aligned) {
                setSpeedY(0);
            }
            if (getY() >= 0 && action == riseStance) {
                setStance(fallStance);
            }
        } else {
            if (isOnTile()) {
                setSpeedY(0);
                mpDisplayAction();
                return;
            }
            if (!grabLocked) {
                if (tryGrabTrap()) {
                    setSpeedY(0);
                    return;
                }
            }
            markEvent(landStance);
            if (moving) {
                setSpeedX(0);
                if (!isBlocked() && action != fallStance) {
                    setStance(fallStance);
                }
            }
            if (aligned) {
                grabLocked = false;
                setMode((byte) 1);
                if (!isBlocked()) {
                    setStance(landStance);
                }
                finishStep();
            }
        }
    }

    private void markEvent(byte stance) {
    }

    /**
     * True while the player has health and is not in the blocking stance 13.
     */
    public boolean canControl() {
        if (!isMoveBlocked() && hasValue()) {
            return true;
        }
        return false;
    }

    /**
     * True in the hurt stance 12 and the blocking stance 13.
     */
    public boolean isBlocked() {
        byte action = getAction();
        if (action != 13 && action != 12) {
            return false;
        }
        return true;
    }

    public boolean isMoveBlocked() {
        if (getAction() == 13) {
            return true;
        }
        return false;
    }

    public boolean isInAir() {
        if (getMode() == 2) {
            return true;
        }
        return false;
    }

    public boolean isPortalMode() {
        if (getMode() == 7) {
            return true;
        }
        return false;
    }

    public boolean isRotatingMode() {
        if (getMode() == 5) {
            return true;
        }
        return false;
    }

    public boolean isSelectorMode() {
        if (getMode() == 4) {
            return true;
        }
        return false;
    }

    /**
     * Fire in the air starts the block (stance 9) with vertical speed cleared; consuming fire
     * keeps the same press from acting again this frame.
     */
    private boolean tryBlock() {
        if (!isDying() && Globals.keys.isPressed(fireKey)) {
            setSpeedY(0);
            spawnEffect((byte) 10);
            setStance((byte) 9);
            Globals.keys.consume(fireKey);
            return true;
        }
        return false;
    }

    /**
     * True in the block stances 9 and 10 that tryBlock starts.
     */
    protected boolean isDying() {
        byte action = getAction();
        if (action != 10 && action != 9) {
            return false;
        }
        return true;
    }

    /**
     * False when frozen, while the scene is in mode 2, in modes 4, 5, 7, 8, 11 and 12, in stance
     * 16, or with no health left.
     */
    public boolean isHittable() {
        if (frozen) {
            return false;
        }
        byte mode = getMode();
        if (mode != 4 && mode != 5 && mode != 7 && mode != 8 && mode != 11 && mode != 12 && GameScene.getInstance().getMode() != 2) {
            if (getAction() == 16) {
                return false;
            }
            if (!hasValue()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Like isHittable but allows modes 8, 11 and 12 and ignores frozen.
     */
    public boolean canInteract() {
        if (GameScene.getInstance().getMode() == 2) {
            return false;
        }
        byte mode = getMode();
        if (mode != 4 && mode != 5 && mode != 7) {
            if (getAction() == 16) {
                return false;
            }
            if (!hasValue()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * False in ladder mode 6, so being hit there skips the hurt stance.
     */
    private boolean notPoisoned() {
        boolean result = true;
        if (getMode() == 6) {
            result = false;
        }
        return result;
    }

    public void takeDamage(int amount) {
        addValueWithHeal(amount, true);
    }

    /**
     * A non-positive amount is ignored unless force is set. If the player holds any orb, one orb
     * is scattered and takes the whole hit; otherwise health drops and the border flashes.
     * Example: 3 orbs and amount 2 leave 2 orbs and health unchanged, but the hurt stance, flash
     * and vibration still play.
     */
    public void addValueWithHeal(int amount, boolean force) {
        if (amount <= 0 && !force) {
            return;
        }
        boolean absorbed = false;
        if (getOrbs() > 0) {
            scatterOrbs(1);
            absorbed = true;
        }
        if (amount > 0 && !absorbed) {
            loseHealth(amount);
            GameScene.getInstance().startBorderFlash();
        }
        // At zero health, the selected carried item is used up to heal if it is in a slot.
        // Otherwise the player enters stance 13, which isBlocked and isMoveBlocked treat as
        // blocking.
        if (getValue() > 0) {
            if (notPoisoned()) {
                setStance((byte) 12);
            }
            setFlash(hurtDelay);
        } else if (carriedIndex != 0 && isCarrying(carriedIndex)) {
            applyCarried();
        } else {
            setStance((byte) 13);
            stopFlash();
        }
        // Every call that gets past the first check vibrates, whether or not health was lost.
        GameScene.vibrate(500);
    }

    /**
     * Both adjusters go through setOrbs' clamp, then refresh the life icons.
     */
    public void addOrbs(int amount) {
        setOrbs(orbCount + amount);
        applyHealth();
    }

    public void removeOrbs(int amount) {
        setOrbs(orbCount - amount);
        applyHealth();
    }

    /**
     * Clamps to 0..maxOrbCount before storing. Example: 25 becomes 20 and -3 becomes 0. The old
     * count is kept for the display.
     */
    public void setOrbs(int value) {
        if (value > maxOrbCount) {
            value = maxOrbCount;
        } else if (value < 0) {
            value = 0;
        }
        previousOrbCount = orbCount;
        orbCount = (short) value;
    }

    public short getOrbs() {
        return orbCount;
    }

    public short getPreviousOrbs() {
        return previousOrbCount;
    }

    public boolean hasMaxOrbs() {
        if (orbCount >= maxOrbCount) {
            return true;
        }
        return false;
    }

    /**
     * Scatters at most as many orbs as the player holds. Each is spawned as a widget above the
     * player's cell, raised by at least half the tile height, with a random sideways spread whose
     * sign picks facing 3 or 4 and a random speed. The orbs actually spawned are then removed.
     */
    public void scatterOrbs(int amount) {
        int baseX = getCellX();
        int baseY = getCellY();
        int halfHeight = getTile().height / 2;
        int count = Math.min(amount, orbCount);
        for (int i = 0; i < count; i++) {
            int dx = 0;
            int rise = ArrayUtil.randomBetween(0, halfHeight) + halfHeight;
            int px = baseX + dx;
            int py = baseY - rise;
            int spread = ArrayUtil.random(11) - 5;
            int speed = ArrayUtil.randomBetween(4, 9);
            int facing = spread < 0 ? 3 : 4;
            ResourceManager.getInstance().addWidget(px, py, (byte) facing, Math.abs(spread), Math.abs(speed));
        }
        if (count > 0) {
            removeOrbs(count);
        }
    }

    private void applyHealth() {
        GameScene.getInstance().refreshLifeIcons();
    }

    /**
     * 0 marks an empty slot, so hasEquipped(0) is true while any slot is free.
     */
    public boolean hasEquipped(int item) {
        for (int i = 0; i < equippedIds.length; i++) {
            if (equippedIds[i] == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the first empty slot; with all three full the item is not stored, and the same id can
     * be stored twice.
     */
    public void addEquipped(int item) {
        for (int i = 0; i < equippedIds.length; i++) {
            if (equippedIds[i] == 0) {
                equippedIds[i] = item;
                break;
            }
        }
    }

    /**
     * Tells the scene about the old and new weapon, each only when non-zero.
     */
    public void equipWeapon(int weapon) {
        prevWeaponId = weaponId;
        weaponId = weapon;
        if (prevWeaponId != 0) {
            GameScene.getInstance().setPrevKey(prevWeaponId);
        }
        if (weaponId != 0) {
            GameScene.getInstance().setNextKey(weaponId);
        }
    }

    /**
     * Sets the weapon without telling the scene; applySave uses this, and refreshAll shows the
     * weapon later.
     */
    public void setWeapon(int weapon) {
        prevWeaponId = 0;
        weaponId = weapon;
    }

    public int getWeapon() {
        return weaponId;
    }

    private void showWeapon() {
        GameScene.getInstance().showKey(weaponId);
    }

    public boolean hasItem(int item) {
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the first of the four empty slots; with none free the item is not stored.
     */
    public void addItem(int item) {
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == 0) {
                itemIds[i] = item;
                break;
            }
        }
    }

    /**
     * Rebinds the images and reapplies the current stance and facing so the frame comes from the
     * new costume.
     */
    public void changeCostume(int id) {
        currentId = id;
        bindSprite(id);
        applyStanceFacing(getAction(), getFacing());
    }

    /**
     * Both ids from ResourceManager are 1-based indexes into the player image and sprite tables.
     */
    public void bindSprite(int id) {
        ResourceManager res = ResourceManager.getInstance();
        int sizeIndex = ResourceManager.imageIdFor(id);
        int column = ResourceManager.spriteIdFor(id);
        setImage(res.playerImages[sizeIndex - 1], res.playerSprites[column - 1]);
    }

    public void setCostume(int id) {
        currentId = id;
    }

    public int getCostume() {
        return currentId;
    }

    /**
     * Each of TILE_B, C and D checks skill row 1, 2 or 3; the result is true for every key.
     */
    public boolean useKey(int key) {
        if (key == MapData.TILE_A) {
            // the first tile has no skill row to check
        } else if (key == MapData.TILE_B) {
            isRowComplete(1);
        } else if (key == MapData.TILE_C) {
            isRowComplete(2);
        } else if (key == MapData.TILE_D) {
            isRowComplete(3);
        }
        return true;
    }

    public boolean hasCarried() {
        for (int i = 0; i < carriedIds.length; i++) {
            if (carriedIds[i] != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isCarrying(int id) {
        for (int i = 0; i < carriedIds.length; i++) {
            if (carriedIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    public void addCarried(int id) {
        for (int i = 0; i < carriedIds.length; i++) {
            if (carriedIds[i] == 0) {
                carriedIds[i] = id;
                break;
            }
        }
    }

    /**
     * A non-zero selection shows the carried-item effect at once.
     */
    public void setCarried(int index) {
        carriedIndex = index;
        if (carriedIndex != 0) {
            spawnCarriedEffect();
        }
    }

    /**
     * Heals only when the selected id sits in a carried slot: health rises by the item's table
     * value, effects play, and both the slot and the selection are cleared. Otherwise nothing
     * changes.
     */
    public void applyCarried() {
        int slot = -1;
        for (int i = 0; i < carriedIds.length; i++) {
            if (carriedIds[i] == carriedIndex) {
                slot = i;
                break;
            }
        }
        if (slot != -1) {
            gainHealth(ItemTable.getInstance().getItem(carriedIndex).value);
            Effect.getInstance().play((byte) 5);
            Effect.getInstance().spawn((byte) 6, getFacing(), this);
            carriedIds[slot] = 0;
            carriedIndex = 0;
        }
    }

    /**
     * Sets the selection without the effect; applySave uses this.
     */
    public void setCarriedIndex(int index) {
        carriedIndex = index;
    }

    public int getCarried() {
        return carriedIndex;
    }

    private void showCarried() {
        if (carriedIndex != 0) {
            spawnCarriedEffect();
        }
    }

    private void spawnCarriedEffect() {
        Effect.getInstance().spawn((byte) 5, getFacing(), this).setLayer(-1);
    }

    /**
     * False in portal, rotating and selector modes and in the stances listed here (portal,
     * selector, lever, impact, timed and others).
     */
    public boolean canOpenMenu() {
        byte action = getAction();
        if (action != 24 && action != 35 && !isPortalMode() && !isRotatingMode() && !isSelectorMode() && action != 16 && action != 28 && action != 20 && action != 21 && action != 39
                && action != 61) {
            return true;
        }
        return false;
    }

    /**
     * Rows outside 1..3 are ignored. The id fills the first empty entry, and a full row ignores
     * it. Example: addSkill(7, 2) on row {4, 0, 0} gives {4, 7, 0}.
     */
    public void addSkill(int id, int row) {
        int index = row - 1;

        if (index < 0 || index > skills.length - 1) {
            return;
        }
        for (int i = 0; i < skills[index].length; i++) {
            if (skills[index][i] == 0) {
                skills[index][i] = id;
                return;
            }
        }
    }

    /**
     * The scene's chapter is the row, so chapters above 3 learn nothing.
     */
    public void learnSkill(int id) {
        addSkill(id, GameScene.getInstance().chapter);
    }

    /**
     * True only for a row 1..3 with all three entries non-zero.
     */
    public boolean isRowComplete(int row) {
        int index = row - 1;

        if (index < 0 || index > skills.length - 1) {
            return false;
        }
        for (int i = 0; i < skills[index].length; i++) {
            if (skills[index][i] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * row must be 1..3, or the array access throws; the returned array is the live row.
     */
    public int[] getSkillRow(int row) {
        return skills[row - 1];
    }

    public boolean isRowFull(int row) {
        int index = row - 1;

        if (index < 0 || index >= skills.length) {
            return false;
        }
        for (int i = 0; i < skills[index].length; i++) {
            if (skills[index][i] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each stance to an animation frame, with extra work for some stances: 1 arms a 25-frame
     * timer, 9 marks notice 1, 20 and 21 spawn impact effects, 30 resets the charge, and 54 arms a
     * 5-frame timer. Then the anim base is applied. Stance 18 resets the map index and motion
     * speed. Stances 22, 23, 25 and 33 keep their frame for either facing; every other stance
     * takes the left-facing frame through setFrameForLeft.
     */
    protected void onStanceChanged(byte stance, byte facing) {
        switch (stance) {
            case 1:
                view.setFrame(5);
                setTimer(25);
                break;
            case 3:
                view.setFrame(6);
                break;
            case 4:
                view.setFrame(7);
                break;
            case 5:
                view.setFrame(0);
                break;
            case 6:
                view.setFrame(5);
                break;
            case 7:
                view.setFrame(1);
                break;
            case 8:
                view.setFrame(2);
                break;
            case 9:
                view.setFrame(3);
                GameScene.getInstance().markNoticeShown((byte) 1);
                break;
            case 10:
                view.setFrame(4);
                break;
            case 12:
                view.setFrame(37);
                break;
            case 13:
                view.setFrame(25);
                break;
            case 14:
                view.setFrame(9);
                break;
            case 15:
                view.setFrame(10);
                break;
            case 16:
                view.setFrame(11);
                break;
            case 17:
                view.setFrame(12);
                break;
            case 18:
                // The horizontal launch uses a separate frame for each facing: 35 for facing 4, 41
                // otherwise.
                if (facing == 4) {
                    view.setFrame(35);
                    break;
                }
                view.setFrame(41);
                break;
            case 19:
                view.setFrame(13);
                break;
            case 20:
                view.setFrame(15);
                spawnEffect((byte) 12);
                break;
            case 21:
                view.setFrame(36);
                spawnEffect((byte) 11);
                break;
            case 22:
                view.setFrame(19);
                break;
            case 23:
                view.setFrame(20);
                break;
            case 24:
                view.setFrame(11);
                break;
            case 25:
                view.setFrame(24);
                break;
            case 26:
                view.setFrame(22);
                break;
            case 27:
                view.setFrame(23);
                break;
            case 28:
            case 50:
                view.setFrame(29);
                break;
            case 29:
                view.setFrame(28);
                break;
            case 30:
                view.setFrame(16);
                // Each entry into stance 30 restarts the charge at speedStep with a fresh rate.
                chargeRate = MathUtil.parseFixed(levelText);
                chargeSpeed = speedStep;
                break;
            case 31:
                view.setFrame(9);
                break;
            case 32:
                view.setFrame(17);
                break;
            case 33:
                view.setFrame(18);
                break;
            case 34:
                view.setFrame(17);
                break;
            case 35:
                view.setFrame(14);
                break;
            case 37:
                view.setFrame(21);
                break;
            case 38:
                view.setFrame(17);
                break;
            case 39:
                view.setFrame(21);
                break;
            case 40:
                view.setFrame(21);
                break;
            case 41:
                view.setFrame(31);
                break;
            case 42:
                view.setFrame(32);
                break;
            case 43:
                view.setFrame(30);
                break;
            case 44:
                view.setFrame(27);
                break;
            case 45:
                view.setFrame(28);
                break;
            case 51:
                view.setFrame(33);
                break;
            case 52:
                view.setFrame(34);
                break;
            case 53:
                view.setFrame(38);
                break;
            case 54:
                view.setFrame(40);
                setTimer(5);
                break;
            case 55:
                view.setFrame(39);
                break;
            case 56:
                view.setFrame(26);
                break;
            case 60:
                view.setFrame(9);
                break;
            case 61:
                view.setFrame(29);
                break;
            default:
                break;
        }
        applyAnimBase(stance);
        switch (stance) {
            case 18:
                view.setMapIndex(0);
                motion.setSpeed(0);
                break;
            case 22:
            case 23:
            case 25:
            case 33:
                break;
            default:
                setFrameForLeft(facing);
                break;
        }
    }

    public void paint(Graphics graphics) {
        super.paint(graphics);
        // Stance 39 also draws a progress box over the player.
        if (getAction() == 39) {
            paintTimer(graphics);
        }
    }

    /**
     * Progress is (count + 1) * 100 / total. Example: count 4 of total 10 gives 50. The box rect
     * is moved from world to screen coordinates through the camera before drawing.
     */
    private void paintTimer(Graphics graphics) {
        int total = view.getTotal();
        int percent = (view.getCount() + 1) * 100 / total;
        Rect area = view.getCurrentRect();
        Camera camera = Sprite.world.getCamera();
        area.x = camera.toScreenX(area.x);
        area.y = camera.toScreenY(area.y);
        MessageBox.drawBox(graphics, area.x, area.y, area.width, area.height, 0, percent, true);
    }

    public boolean isGuarding() {
        byte action = getAction();
        if (action != 14 && action != 15) {
            return false;
        }
        return true;
    }

    /**
     * Passes frameWidth by default, frameHeight for the crawl stances 14 and 15, frameOffsetY for
     * the launch stances 17 to 19, and frameOffsetX for the rotating stances 25 to 27.
     */
    private void applyAnimBase(byte stance) {
        short frame = frameWidth;
        switch (stance) {
            case 14:
            case 15:
                frame = frameHeight;
                break;
            case 17:
            case 18:
            case 19:
                frame = frameOffsetY;
                break;
            case 25:
            case 26:
            case 27:
                frame = frameOffsetX;
                break;
            default:
                break;
        }
        clearTileAt(frame);
    }

    /**
     * bounds is set only by initBounds, which restore calls.
     */
    public Rect getHitRect() {
        return expandBounds(bounds);
    }

    /**
     * Builds the box once. Example: width 20 and height 30 give x from -10 to 10 and y from -30 to
     * 0 around the anchor.
     */
    private void initBounds() {
        if (bounds == null) {
            bounds = new Rect(-(spriteWidth >> 1), -spriteHeight, spriteWidth, spriteHeight);
        }
    }

    // number of four-part heart slots needed for the full health
    public static int heartSlotCount() {
        // Example: tileCount 10 gives 2 whole slots plus 1 for the remainder, 3 in all.
        int count = tileCount / 4;
        if (tileCount % 4 != 0) {
            ++count;
        }
        return count;
    }

    private void initHearts() {
        int count = heartSlotCount();
        mapRowFlags = new short[count];
        mapColFlags = new short[count];
    }

    /**
     * Fills slots with 4 up to amount / 4, puts the remainder in the next slot and zeroes the
     * rest. Example: amount 10 over 3 slots gives 4, 4, 2; amount 8 gives 4, 4, 0.
     */
    private void fillHearts(short amount, short[] flags) {
        int whole = amount / 4;
        int rem = amount % 4;
        for (int i = 0; i < flags.length; ++i) {
            if (i < whole) {
                flags[i] = 4;
            } else if (i == whole) {
                flags[i] = (short) rem;
            } else {
                flags[i] = 0;
            }
        }
    }

    /**
     * Both adjusters change health through setValue and then redraw the hearts.
     */
    public void gainHealth(int amount) {
        setValue(value + amount);
        refreshMap();
    }

    public void loseHealth(int amount) {
        setValue(value - amount);
        refreshMap();
    }

    /**
     * Builds the heart arrays on first use, fills them from current and previous health, and hands
     * both to the scene.
     */
    private void refreshMap() {
        if (mapRowFlags == null || mapColFlags == null) {
            initHearts();
        }
        fillHearts(value, mapRowFlags);
        fillHearts(previousValue, mapColFlags);
        GameScene.getInstance().updateStats(mapRowFlags, mapColFlags);
    }

    /**
     * Redraws the whole health, weapon, carried item and life display, for example after a load.
     */
    public void refreshAll() {
        refreshMap();
        showWeapon();
        showCarried();
        applyHealth();
    }

    /**
     * The effect is spawned even for zero or negative amounts; the score rolls up only for
     * positive ones.
     */
    public void addGold(int amount) {
        GameScene scene = GameScene.getInstance();
        // The running total in the save data counts every amount, including negative ones, before
        // the live gold is clamped.
        scene.saveData.score += amount;
        setGold(gold + amount);
        if (amount > 0) {
            scene.rollScoreUp();
        }
        scene.addEffect(amount, getCellX(), getTile().y);
    }

    /**
     * Clamped at 0 through setGold; the score rolls down only for a positive amount.
     */
    public void spendGold(int amount) {
        setGold(gold - amount);
        if (amount > 0) {
            GameScene.getInstance().rollScoreDown();
        }
    }

    /**
     * Only the lower bound is clamped; gold has no upper limit here. The previous value is kept
     * for the display.
     */
    public void setGold(int newGold) {
        if (newGold < 0) {
            newGold = 0;
        }
        previousGold = gold;
        gold = newGold;
    }

    public int getGold() {
        return gold;
    }

    public int getPreviousGold() {
        return previousGold;
    }

    /**
     * Starts a scripted command: 100 faces its x, 101 jumps, 105 takes the ladder move stance, and
     * 106 and 107 go to the inherited handlers.
     */
    public void onActionStart(Command cmd) {
        switch (cmd.type) {
            case 100:
                eventFace(cmd);
                break;
            case 101:
                eventSwitch(cmd);
                break;
            case 105:
                eventLoot(cmd);
                break;
            case 106:
                onActionBegin(cmd);
                break;
            case 107:
                onActionStep(cmd);
                break;
            default:
                break;
        }
    }

    /**
     * Polled each frame while a command runs; it clears target and ready first, as update does.
     * The per-type check says whether the command is done, and checkFinish receives that answer
     * before it is returned.
     */
    public boolean canStartAction(Command cmd) {
        clearTarget();
        setReady(false);
        boolean result = false;
        switch (cmd.type) {
            case 100:
                result = eventWaitPlay(cmd);
                break;
            case 101:
                result = eventPass(cmd);
                break;
            case 105:
                result = eventMoveCheck(cmd);
                break;
            case 106:
                result = isActionDone(cmd);
                break;
            case 107:
                result = canRun(cmd);
                break;
            default:
                break;
        }
        checkFinish(result);
        return result;
    }

    protected void updateFlashIfAlive() {
        if (hasValue()) {
            updateFlash(true);
            autoAdjust();
        }
    }

    /**
     * One air frame as in airUpdate, but with no input, gravity or tryAutoBattle.
     */
    private void airStep() {
        setBounds(Sprite.noneDir, Sprite.cellShift);
        advance();
        updateState((byte) 7, (byte) 8, (byte) 43);
    }

    /**
     * Builds a type 100 command; eventFace reads args[0] as x, and eventWaitPlay passes args[0]
     * and args[2] to isAtPosition.
     */
    public Command makeWalkCommand(int x, int arg1, int arg2) {
        Command cmd = new Command(100);
        cmd.args = new int[3];
        cmd.args[0] = x;
        cmd.args[1] = arg1;
        cmd.args[2] = arg2;
        return cmd;
    }

    /**
     * Only on the ground: faces 4 when the player is at or left of x, otherwise 3, in stance 5.
     */
    private void eventFace(Command cmd) {
        if (getMode() == 1) {
            setStanceAndFacing((byte) 5, getCellX() <= cmd.args[0] ? (byte) 4 : (byte) 3);
        }
    }

    /**
     * Done when the grounded player reaches x, which then snaps the cell to x in stance 1. In the
     * air it steps the fall and re-faces on landing; in mode 12 it finishes the bounce. Flash
     * still runs while health remains.
     */
    private boolean eventWaitPlay(Command cmd) {
        boolean result = false;
        switch (getMode()) {
            case 1: {
                int x = cmd.args[0];
                result = isAtPosition(x, cmd.args[2]);
                if (result) {
                    setStance((byte) 1);
                    setCellX(x);
                }
                finishStep();
                break;
            }
            case 2:
                airStep();
                if (getMode() == 1) {
                    eventFace(cmd);
                }
                break;
            case 12:
                landAction();
                break;
            default:
                break;
        }
        updateFlashIfAlive();
        return result;
    }

    /**
     * args are target Y, step size and direction (1 moves up, 2 moves down), read by
     * eventMoveCheck.
     */
    public Command makeClimbCommand(int y, int step, byte dir) {
        Command cmd = new Command(105);
        cmd.args = new int[3];
        cmd.args[0] = y;
        cmd.args[1] = step;
        cmd.args[2] = dir;
        return cmd;
    }

    private void eventLoot(Command cmd) {
        setStance((byte) 22);
    }

    /**
     * Moves one ladder step toward targetY in the given direction, then checks whether the ladder
     * is still held. Done when the step reaches or passes targetY (snapping to it) or when the
     * ladder was left. Example: from Y 104 with target 100, dir 1 and step 8, the player reaches
     * 96 and is snapped to 100.
     */
    private boolean eventMoveCheck(Command cmd) {
        int targetY = cmd.args[0];
        int step = cmd.args[1];
        byte dir = (byte) cmd.args[2];
        int curY = getCellY();
        if (curY > targetY && dir == 1) {
            moveBackward(step);
        } else if (curY < targetY && dir == 2) {
            moveForward(step);
        }
        checkFacing();
        if (LevelData.getInstance().findObject(36, targetId) != null) {
            if (curY > targetY) {
                int newY = getCellY();
                if (newY <= targetY) {
                    setCellY(targetY);
                    return true;
                }
            } else if (curY < targetY) {
                int newY = getCellY();
                if (newY >= targetY) {
                    setCellY(targetY);
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * args are facing, horizontal speed and vertical speed for a scripted jump.
     */
    public void eventSwitch(Command cmd) {
        byte facing = (byte) cmd.args[0];
        int x = cmd.args[1];
        int y = cmd.args[2];
        setStanceAndFacing((byte) 7, facing);
        beginMove(x, y);
    }

    /**
     * Done at once on the ground. In the air it steps the fall and checks for hits; it is done
     * when a bounce starts or the player lands.
     */
    public boolean eventPass(Command cmd) {
        boolean result = false;
        switch (getMode()) {
            case 1:
                result = true;
                finishStep();
                break;
            case 2:
                airStep();
                tryAutoBattle();
                if (getMode() == 12 && getAction() == 51) {
                    result = true;
                }
                if (getMode() == 1) {
                    result = true;
                }
                break;
            default:
                break;
        }
        updateFlashIfAlive();
        return result;
    }

    public void readMode(DataInputStream stream) throws IOException {
        defaultMode = stream.readByte();
    }

    /**
     * Copies every saved field into the player. The copy lengths come from this player's arrays,
     * so the save's arrays must be at least as long. maxValue is assigned before setValue receives
     * the saved health.
     */
    private void applySave(SaveState save) {
        playTime = save.time;
        maxValue = save.maxHealth;
        setValue(save.health);
        setGold(save.gold);
        setOrbs(save.orbs);
        System.arraycopy(save.slots, 0, equippedIds, 0, equippedIds.length);
        setWeapon(save.weapon);
        System.arraycopy(save.itemIds, 0, itemIds, 0, itemIds.length);
        setCostume(save.costume);
        System.arraycopy(save.carriedIds, 0, carriedIds, 0, carriedIds.length);
        setCarriedIndex(save.carried);
        for (int i = 0; i < skills.length; ++i) {
            System.arraycopy(save.skills[i], 0, skills[i], 0, skills[i].length);
        }
    }

    /**
     * A fresh save starts at stage and chapter 1 with full tileCount health, TILE_A in the first
     * item slot and TILE_A as the costume.
     */
    public static SaveState create(String name) {
        SaveState save = new SaveState();
        save.name = name;
        save.dirty = false;
        save.stage = 1;
        save.chapter = 1;
        save.state = 0;
        save.maxHealth = tileCount;
        save.health = tileCount;
        int firstTile = MapData.TILE_A;
        save.itemIds[0] = firstTile;
        save.costume = firstTile;
        return save;
    }

    /**
     * Snapshots the player into a new SaveState. state is set to the chapter only for chapters 4
     * and 5; otherwise it keeps SaveState's default.
     */
    public SaveState saveState(String name) {
        GameScene scene = GameScene.getInstance();
        SaveState save = new SaveState();
        save.name = name;
        save.time = playTime;
        save.chapter = (short) scene.chapter;
        save.stage = (short) scene.stage;
        if (scene.chapter == 4 || scene.chapter == 5) {
            save.state = (short) scene.chapter;
        }
        save.maxHealth = maxValue;
        save.health = value;
        save.gold = gold;
        save.orbs = orbCount;
        System.arraycopy(equippedIds, 0, save.slots, 0, equippedIds.length);
        save.weapon = weaponId;
        System.arraycopy(itemIds, 0, save.itemIds, 0, itemIds.length);
        save.costume = currentId;
        System.arraycopy(carriedIds, 0, save.carriedIds, 0, carriedIds.length);
        save.carried = carriedIndex;
        for (int i = 0; i < skills.length; ++i) {
            System.arraycopy(skills[i], 0, save.skills[i], 0, skills[i].length);
        }
        return save;
    }

    // abilities learnt from the tutorial notices, one bit each: 1 swim, 2 shoot, 4 talk, 8 bounce
    public static final int talkAbility = 4;
    private int abilities;

    /** Clears the abilities in lost, then adds those in gained. */
    public void setAbility(int lost, int gained) {
        // & binds tighter than |, so lost is cleared first. Example: abilities 5 with lost 4 and
        // gained 2 gives 5 & ~4 = 1, then 1 | 2 = 3.
        abilities = abilities & ~lost | gained;
    }

    public void enableSwim() {
        setAbility(0, 1);
    }

    public void enableShoot() {
        setAbility(0, 2);
    }

    public void enableBounce() {
        setAbility(0, 8);
    }

    // mode 3 is entered on water tiles
    public boolean isSwimming() {
        return getMode() == 3;
    }

    /** Drops a pending launch and the ladder and counter marks, then redraws the whole HUD. */
    public void resetState() {
        clearMove();
        grabLocked = false;
        waitFlag = false;
        refreshAll();
    }

    /** True once the death animation (stance 13) has played out. */
    public boolean hasReachedExit() {
        return getAction() == 13 && view.isLastRow();
    }

    // the camera stops following once the player is dead, e.g. after a fall out of the map
    public boolean isCameraTracking() {
        return hasValue();
    }

    /**
     * Unlike eventSwitch, the stance is set after beginMove, so the jump uses the facing held
     * before the call.
     */
    public void jump(int x, int y) {
        beginMove(x, y);
        setStance((byte) 7);
    }

    /**
     * Fires a ScriptedStep left in target by canFinish; nothing happens otherwise.
     */
    public void tryScript() {
        tryEventScript();
    }

    /**
     * Snaps or pushes the cell against the player's tile: 1 snaps Y to the tile top; 2 snaps X to
     * the tile's left edge (facing 3) or right edge (facing 4); 3 moves down by height + 1; 4
     * moves against the facing by width + 1. Example: step 4, facing 4, x 100 and width 16 give
     * 83.
     */
    private void applyDirectionalOffset(byte step) {
        Rect area = getTile();
        byte facing = getFacing();
        if (step == 1) {
            setCellY(area.y);
        } else if (step == 2) {
            if (facing == 3) {
                setCellX(area.x);
            } else if (facing == 4) {
                setCellX(area.x + area.width);
            }
        } else if (step == 3) {
            setCellY(getCellY() + area.height + 1);
        } else if (step == 4) {
            if (facing == 3) {
                setCellX(getCellX() + area.width + 1);
            } else if (facing == 4) {
                setCellX(getCellX() - area.width - 1);
            }
        }
    }

    /**
     * Places each effect relative to the player: 7 at the tile top, 8 two below the anchor, 9
     * fifty ahead in the facing and sixteen up, 10 attached to the player, 11 and 12 at the
     * anchor. Other kinds spawn nothing.
     */
    private void spawnEffect(byte kind) {
        Rect area = getTile();
        int x = getCellX();
        int y = getCellY();
        byte facing = getFacing();
        switch (kind) {
            case 7:
                Effect.getInstance().spawnAt(kind, facing, x, area.y);
                break;
            case 8:
                Effect.getInstance().spawnAt(kind, facing, x, y + 2);
                break;
            case 9: {
                int effectX;
                if (facing == 4) {
                    effectX = x + 50;
                } else {
                    effectX = x - 50;
                }
                Effect.getInstance().spawnAt(kind, facing, effectX, y - 16);
                break;
            }
            case 10:
                Effect.getInstance().spawn(kind, facing, this);
                break;
            case 11:
                Effect.getInstance().spawnAt(kind, facing, x, y);
                break;
            case 12:
                Effect.getInstance().spawnAt(kind, facing, x, y);
                break;
            default:
                break;
        }
    }
}
