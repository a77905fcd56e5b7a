/*
 * Runs one scripted sequence of Commands at a time, such as a framed move, a door passage or a
 * camera pan. Each start method replaces the queue with a new CommandList, fills its slots and
 * links them through each command's next index, ending with -1. Some start methods also record the
 * skill index, or the object type and id, that later commands address. process is then called
 * repeatedly: it starts the current command through dispatch, polls it through evaluate and
 * follows next until the chain ends. The hundreds digit of a command's type picks which game
 * object receives it.
 */
package game;

import app.core.Point;
import game.actor.BattleScript;
import game.actor.Hero;
import game.actor.Mover;
import game.actor.PlayerData;
import game.actor.Skill;
import game.actor.Sprite;
import game.actor.Stage;
import game.board.Command;
import game.board.CommandList;
import game.level.Door;
import game.level.DrawableScene;
import game.level.Timer;

/**
 * Created lazily by getInstance, so every caller shares this one instance and its single chain.
 */
public final class ActionQueue {
  /**
   * The active chain, or null after reset or before any start method; process does nothing while
   * it is null.
   */
  private CommandList queue;
  /**
   * Skill index set by startStage; dispatch and evaluate use it for every 2xx command.
   */
  private short stageIndex;
  /**
   * Object type and id that 3xx commands reach through LevelData.findObject. Start methods that
   * target a door, shop or timer set both before building the chain; startBattle, startStage,
   * startPrompt, startPopup and startApproach leave the previous pair in place.
   */
  private byte actionType;
  private short targetId;
  private static ActionQueue instance;

  private ActionQueue() {
  }

  public static ActionQueue getInstance() {
    if (instance == null) {
      instance = new ActionQueue();
    }
    return instance;
  }

  /**
   * Drops the chain and the routing values, so process returns true until a start method runs
   * again.
   */
  public void reset() {
    queue = null;
    stageIndex = 0;
    actionType = 0;
    targetId = 0;
  }

  /**
   * True only while a chain exists, its mode is 1 and the current command has the given type; in
   * mode 0, which process treats as not yet dispatched, a matching type still gives false.
   */
  public boolean isCurrent(short type) {
    if (queue != null && queue.getMode() == 1
        && queue.currentCommand().type == type) {
      return true;
    }
    return false;
  }

  /**
   * Returns true when there is nothing to run: no chain, a current command whose type is 0 or
   * below, or a finished command whose next lies outside the list. Otherwise it returns false,
   * meaning the chain is still running and process must be called again.
   */
  public boolean process() {
    if (queue == null) {
      return true;
    }
    Command command = queue.currentCommand();
    if (command.type <= 0) {
      return true;
    }
    // In mode 0 the command is started and marked executed. Only a command flagged done is also
    // evaluated in this same call; the rest are evaluated on a later call in which getMode reports
    // 1.
    byte mode = queue.getMode();
    if (mode == 0) {
      dispatch(command);
      queue.markExecuted();
      if (command.done) {
        mode = 1;
      }
    }
    boolean finished = false;
    if (mode == 1) {
      finished = evaluate(command, finished);
    }
    // Read again because the receiver may have moved the list during dispatch or evaluate; a
    // changed type counts as an advance without following next.
    Command current = queue.currentCommand();
    int advanced = 0;
    if (command.type != current.type) {
      advanced = 1;
    } else if (finished) {
      short next = command.next;
      // For example, next -1 or next equal to size ends the chain here: markSkipped is called and
      // true returned. Any index inside the list is made current by seek.
      if (next < 0 || next >= queue.size()) {
        queue.markSkipped();
        return true;
      }
      queue.seek(next);
      current = queue.currentCommand();
      advanced = 1;
    }
    // A following command flagged done is handled in the same call.
    if (advanced != 0 && current.done) {
      return process();
    }
    return false;
  }

  /**
   * Starts a command at the receiver picked by type / 100: 0 the scene, 1 ResourceManager.level, 2
   * the skill at stageIndex, 3 the object at actionType and targetId, 5 ResourceManager.current.
   * Any other hundreds, such as 4xx, does nothing. For example, type 305 goes to the 3xx object
   * and type 106 to ResourceManager.level.
   */
  private void dispatch(Command command) {
    switch (command.type / 100) {
      case 0:
        GameScene.getInstance().runAction(command);
        break;
      case 1:
        ResourceManager.getInstance().level.onActionStart(command);
        break;
      case 2:
        ItemTable.getInstance().getSkill(stageIndex).onActionStart(command);
        break;
      case 3:
        LevelData.getInstance().findObject(actionType, targetId)
            .onActionStart(command);
        break;
      case 5:
        ResourceManager.getInstance().current.onActionStart(command);
        break;
      default:
        break;
    }
  }

  /**
   * Polls the same receiver that dispatch used, so one object both starts and checks a command.
   * For hundreds outside 0, 1, 2, 3 and 5 the passed-in false comes back, so such a command is
   * never treated as finished.
   */
  private boolean evaluate(Command command, boolean finished) {
    switch (command.type / 100) {
      case 0:
        finished = GameScene.getInstance().checkAction(command);
        break;
      case 1:
        finished = ResourceManager.getInstance().level.canStartAction(command);
        break;
      case 2:
        finished = ItemTable.getInstance().getSkill(stageIndex)
            .canStartAction(command);
        break;
      case 3:
        finished = LevelData.getInstance().findObject(actionType, targetId)
            .canStartAction(command);
        break;
      case 5:
        finished = ResourceManager.getInstance().current.canStartAction(command);
        break;
      default:
        break;
    }
    return finished;
  }

  /**
   * Forwards the four movement flags to the Mover held in ResourceManager.level.
   */
  public void setViewOptions(boolean forward, boolean back, boolean up, boolean autoRecover) {
    Mover mover = ResourceManager.getInstance().level;
    mover.setCanMoveForward(forward);
    mover.setCanMoveBack(back);
    mover.setCanMoveUp(up);
    mover.setAutoRecover(autoRecover);
  }

  /**
   * Builds an optional letterbox in, a move and an optional letterbox out; room for three, and
   * without framing only slot 0 is used.
   */
  public void startBattle(int x, int y, int moveParam, boolean framed) {
    Command command;
    GameScene scene = GameScene.getInstance();
    PlayerData player = ResourceManager.getInstance().level;
    queue = new CommandList(3);
    short index = 0;
    if (framed) {
      command = scene.makeLetterboxIn(16, 4);
      queue.setCommand(index, command);
      ++index;
      command.next = index;
    }
    command = player.newEventA(x, y, moveParam);
    queue.setCommand(index, command);
    short last = (short) (index + 1);
    // With framing the move sits in slot 1 and links to slot 2, the letterbox out; without framing
    // the move is slot 0 and ends the chain.
    command.next = framed ? last : (short) -1;
    if (framed) {
      command = scene.makeLetterboxOut(0, 4);
      queue.setCommand(last, command);
      command.next = -1;
    }
  }

  /**
   * Always framed: letterbox in, the skill's command, letterbox out. stageIndex is kept so that 2xx
   * commands can find this skill later.
   */
  public void startStage(short stage, int x, int y) {
    Command command;
    GameScene scene = GameScene.getInstance();
    queue = new CommandList(3);
    command = scene.makeLetterboxIn(16, 4);
    queue.setCommand(0, command);
    command.next = 1;
    stageIndex = stage;
    Skill skill = ItemTable.getInstance().getSkill(stage);
    skill.setPlayerTurn(true);
    command = skill.newAction(x, y, 0);
    queue.setCommand(1, command);
    command.next = 2;
    command = scene.makeLetterboxOut(0, 4);
    queue.setCommand(2, command);
    command.next = -1;
  }

  /**
   * A one-command chain: a scene fade with the given amplitude and duration, which ends the chain
   * once it finishes.
   */
  public void startPrompt(int amplitude, int duration) {
    GameScene scene = GameScene.getInstance();
    queue = new CommandList(1);
    Command command = scene.makeFadeAction(amplitude, duration);
    queue.setCommand(0, command);
    command.next = -1;
  }

  /**
   * A one-command chain that waits the given number of frames through the scene.
   */
  public void startPopup(int frames) {
    GameScene scene = GameScene.getInstance();
    queue = new CommandList(1);
    Command command = scene.makeWaitFrames(frames);
    queue.setCommand(0, command);
    command.next = -1;
  }

  /**
   * With framing the five slots hold: 0 letterbox in, 1 door open, 2 move to (x, y), 3 door close,
   * 4 letterbox out. Without framing the door steps start at 0, and the close at slot 2 ends the
   * chain. The door is looked up as type 39 and the same pair is stored, so 3xx commands from the
   * door are routed back to it.
   */
  public void startEncounter(short id, byte facing, int x, int y, int moveParam, boolean framed) {
    Command command;
    GameScene scene = GameScene.getInstance();
    PlayerData player = ResourceManager.getInstance().level;
    Door door = (Door) LevelData.getInstance().findObject((byte) 39, id);
    actionType = 39;
    targetId = id;
    queue = new CommandList(5);
    short index = 0;
    if (framed) {
      command = scene.makeLetterboxIn(16, 4);
      queue.setCommand(index, command);
      ++index;
      command.next = index;
    }
    command = door.createOpenCommand(facing);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = player.newEventA(x, y, moveParam);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    // Closing uses the opposite of the facing used for opening.
    command = door.createCloseCommand(Sprite.oppositeFacing(facing));
    queue.setCommand(index, command);
    short last = (short) (index + 1);
    command.next = framed ? last : (short) -1;
    if (framed) {
      command = scene.makeLetterboxOut(0, 4);
      queue.setCommand(last, command);
      command.next = -1;
    }
  }

  /**
   * The same door passage as startEncounter, followed by a scene shop action built from actionArg.
   * Framed, it uses all six slots: in, open, move, close, shop, out; without framing the shop
   * action at slot 3 ends the chain.
   */
  public void startSpecialAttack(short id, byte facing, int x, int y, int moveParam, boolean framed, byte actionArg) {
    Command command;
    GameScene scene = GameScene.getInstance();
    PlayerData player = ResourceManager.getInstance().level;
    Door door = (Door) LevelData.getInstance().findObject((byte) 39, id);
    actionType = 39;
    targetId = id;
    queue = new CommandList(6);
    short index = 0;
    if (framed) {
      command = scene.makeLetterboxIn(16, 4);
      queue.setCommand(index, command);
      ++index;
      command.next = index;
    }
    command = door.createOpenCommand(facing);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = player.newEventA(x, y, moveParam);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = door.createCloseCommand(Sprite.oppositeFacing(facing));
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = scene.makeShopAction(actionArg);
    queue.setCommand(index, command);
    ++index;
    command.next = framed ? index : (short) -1;
    if (framed) {
      command = scene.makeLetterboxOut(0, 4);
      queue.setCommand(index, command);
      command.next = -1;
    }
  }

  /**
   * Builds exactly the chain of startShop, with the arguments unchanged.
   */
  public void healOrHurt(short id, boolean framed) {
    startShop(id, framed);
  }

  /**
   * Looks up object type 41 and stores the pair so its 3xx commands come back to it. With framing:
   * 0 letterbox in, 1 player move, 2 target event A, 3 to 5 player actions 106 with 38, 39 and 61,
   * 6 and 7 target events B and C, filling eight of the nine slots. Without framing each step
   * moves down one slot. Event C ends the chain in both cases.
   */
  public void startShop(short id, boolean framed) {
    Command command;
    GameScene scene = GameScene.getInstance();
    PlayerData player = ResourceManager.getInstance().level;
    DrawableScene target = (DrawableScene) LevelData.getInstance()
        .findObject((byte) 41, id);
    actionType = 41;
    targetId = id;
    queue = new CommandList(9);
    short index = 0;
    if (framed) {
      command = scene.makeLetterboxIn(16, 4);
      queue.setCommand(index, command);
      ++index;
      command.next = index;
    }
    Point region = target.getRegion();
    // The target's region point gives the destination, and PlayerData.defaultY is passed as the
    // move parameter.
    command = player.newEventA(region.x, region.y, PlayerData.defaultY);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = target.newEventA();
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    // Type 106 is 1xx, so process starts and polls these three commands through
    // ResourceManager.level.
    command = player.createAction((short) 106, (byte) 38, -1);
    queue.setCommand(index, command);
    short step = (short) (index + 1);
    command.next = step;
    command = player.createAction((short) 106, (byte) 39, -1);
    queue.setCommand(step, command);
    step = (short) (step + 1);
    command.next = step;
    command = player.createAction((short) 106, (byte) 61, -1);
    queue.setCommand(step, command);
    step = (short) (step + 1);
    command.next = step;
    command = target.newEventB();
    queue.setCommand(step, command);
    step = (short) (step + 1);
    command.next = step;
    command = target.newEventC();
    queue.setCommand(step, command);
    step = (short) (step + 1);
    command.next = -1;
  }

  /**
   * Stores type 36 and the id as the 3xx target without looking the object up here. With framing:
   * 0 letterbox in, 1 climb, 2 letterbox out; without framing the climb alone ends the chain.
   */
  public void startAttack(short id, byte facing, int x, int y, int moveParam, boolean framed) {
    Command command;
    GameScene scene = GameScene.getInstance();
    PlayerData player = ResourceManager.getInstance().level;
    actionType = 36;
    targetId = id;
    queue = new CommandList(5);
    short index = 0;
    if (framed) {
      command = scene.makeLetterboxIn(16, 4);
      queue.setCommand(index, command);
      ++index;
      command.next = index;
    }
    command = player.makeClimbCommand(y, moveParam, facing);
    queue.setCommand(index, command);
    ++index;
    command.next = framed ? index : (short) -1;
    if (framed) {
      command = scene.makeLetterboxOut(0, 4);
      queue.setCommand(index, command);
      command.next = -1;
    }
  }

  /**
   * Walks to (walkX, walkY), then runs the door sequence of startEncounter. With framing this
   * makes six commands, which fills CommandList(6).
   */
  public void startCombo(short walkX, short walkY, short id, byte facing, short x, short y, short moveParam, boolean framed) {
    Command command;
    GameScene scene = GameScene.getInstance();
    PlayerData player = ResourceManager.getInstance().level;
    Door door = (Door) LevelData.getInstance().findObject((byte) 39, id);
    actionType = 39;
    targetId = id;
    queue = new CommandList(6);
    short index = 0;
    if (framed) {
      command = scene.makeLetterboxIn(16, 4);
      queue.setCommand(index, command);
      ++index;
      command.next = index;
    }
    // The first walk goes to (walkX, walkY) with the same moveParam as the later move through the
    // door.
    command = player.newEventA(walkX, walkY, moveParam);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = door.createOpenCommand(facing);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = player.newEventA(x, y, moveParam);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = door.createCloseCommand(Sprite.oppositeFacing(facing));
    queue.setCommand(index, command);
    short last = (short) (index + 1);
    command.next = framed ? last : (short) -1;
    if (framed) {
      command = scene.makeLetterboxOut(0, 4);
      queue.setCommand(last, command);
      command.next = -1;
    }
  }

  /**
   * Always framed, filling CommandList(6): 0 letterbox in, 1 door open, 2 move, 3 hero action 502
   * over from to to, 4 hero action 501, 5 letterbox out. The door is found with the type 39 and id
   * stored just before.
   */
  public void startCounter(short id, byte facing, int x, int moveParam, int from, int to) {
    GameScene scene = GameScene.getInstance();
    PlayerData player = ResourceManager.getInstance().level;
    // The cast throws unless ResourceManager.current is a Hero. Types 502 and 501 are 5xx, so
    // dispatch and evaluate reach this same object through ResourceManager.current.
    Hero hero = (Hero) ResourceManager.getInstance().current;
    actionType = 39;
    targetId = id;
    Door door = (Door) LevelData.getInstance().findObject(actionType,
        targetId);
    queue = new CommandList(6);
    int start = 0;
    Command command = scene.makeLetterboxIn(16, 4);
    queue.setCommand(start, command);
    short index = (short) (start + 1);
    command.next = index;
    command = door.createOpenCommand(facing);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    // getCellY keeps the player's current y, so only x changes.
    command = player.newEventA(x, player.getCellY(), moveParam);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = hero.createActionRange((short) 502, (byte) 1, from, to);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = hero.createAction((short) 501, (byte) 4, -1);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = scene.makeLetterboxOut(0, 4);
    queue.setCommand(index, command);
    command.next = -1;
  }

  /**
   * Always framed, using all eight slots: in, open, move, 531 with 1, 532, 534 stepping from to
   * to, 531 with 11, out. The cast throws unless ResourceManager.current is a Stage.
   */
  public void startHeal(short id, byte facing, int x, int moveParam, int from, int to) {
    GameScene scene = GameScene.getInstance();
    PlayerData player = ResourceManager.getInstance().level;
    Stage stage = (Stage) ResourceManager.getInstance().current;
    actionType = 39;
    targetId = id;
    Door door = (Door) LevelData.getInstance().findObject(actionType,
        targetId);
    queue = new CommandList(8);
    int start = 0;
    Command command = scene.makeLetterboxIn(16, 4);
    queue.setCommand(start, command);
    short index = (short) (start + 1);
    command.next = index;
    command = door.createOpenCommand(facing);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = player.newEventA(x, player.getCellY(), moveParam);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = stage.createAction((short) 531, (byte) 1, 0);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = stage.createActionSimple((short) 532, (byte) 3);
    // Flagged done, so when the 531 before it finishes, process advances here and recurses in that
    // same call, and a done command is evaluated right after its dispatch.
    command.done = true;
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = stage.createStep((short) 534, (byte) 3, from, to);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = stage.createAction((short) 531, (byte) 11, -1);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = scene.makeLetterboxOut(0, 4);
    queue.setCommand(index, command);
    command.next = -1;
  }

  /**
   * Same shape as startCounter, but ResourceManager.current is cast to BattleScript and supplies
   * the 5xx actions: 562 over from to to, then 561.
   */
  public void startGuard(short id, byte facing, int x, int moveParam, int from, int to) {
    GameScene scene = GameScene.getInstance();
    PlayerData player = ResourceManager.getInstance().level;
    BattleScript script = (BattleScript) ResourceManager.getInstance().current;
    actionType = 39;
    targetId = id;
    Door door = (Door) LevelData.getInstance().findObject(actionType,
        targetId);
    queue = new CommandList(6);
    int start = 0;
    Command command = scene.makeLetterboxIn(16, 4);
    queue.setCommand(start, command);
    short index = (short) (start + 1);
    command.next = index;
    command = door.createOpenCommand(facing);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = player.newEventA(x, player.getCellY(), moveParam);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = script.createActionRange((short) 562, (byte) 4, from, to);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = script.createAction((short) 561, (byte) 1, -1);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = scene.makeLetterboxOut(0, 4);
    queue.setCommand(index, command);
    command.next = -1;
  }

  /**
   * Builds exactly the chain of startCameraPan.
   */
  public void startVictory() {
    startCameraPan();
  }

  /**
   * Pans to the timer object with type 9 and id 1, sets its flag, shows dialog 5, then pans back to
   * the player.
   */
  public void startCameraPan() {
    GameScene scene = GameScene.getInstance();
    Sprite player = ResourceManager.getInstance().level;
    actionType = 9;
    targetId = 1;
    Sprite timer = (Timer) LevelData.getInstance().findObject(actionType,
        targetId);
    queue = new CommandList(6);
    int start = 0;
    Command command = scene.makeLetterboxIn(16, 4);
    queue.setCommand(start, command);
    short index = (short) (start + 1);
    command.next = index;
    command = scene.makeCameraMove(timer.getCellX(), timer.getCellY(), 6, 6);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    // Type 305 is 3xx, and actionType and targetId were just set to 9 and 1, so process sends this
    // flag command back to the same timer.
    command = timer.createFlagAction((short) 305, true);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = scene.makeDialogAction(5);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = scene.makeCameraMove(player.getCellX(), player.getCellY(), 6, 6);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = scene.makeLetterboxOut(0, 4);
    queue.setCommand(index, command);
    command.next = -1;
  }

  /**
   * Builds exactly the chain of startApproach.
   */
  public void startRecovery(int moveParam) {
    startApproach(moveParam);
  }

  /**
   * Always framed, six slots: in, move beside the timer, player action 107, item animation 8,
   * letterbox out, then state action 3 as the last command. actionType and targetId keep their
   * previous values.
   */
  public void startApproach(int moveParam) {
    Command command;
    GameScene scene = GameScene.getInstance();
    PlayerData player = ResourceManager.getInstance().level;
    queue = new CommandList(6);
    int start = 0;
    Command frame = scene.makeLetterboxIn(16, 4);
    queue.setCommand(start, frame);
    short index = (short) (start + 1);
    frame.next = index;
    Sprite timer = (Timer) LevelData.getInstance().findObject((byte) 9, (short) 1);
    // Targets 32 to the left of the timer's cell x, on the timer's y; for example, a timer at
    // (200, 96) sends the player to (168, 96).
    command = player.newEventA(timer.getCellX() - 32, timer.getCellY(), moveParam);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    // Type 107 is 1xx, so ResourceManager.level runs it.
    command = player.createActionSimple((short) 107, (byte) 4);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    command = scene.makeItemAnimAction((byte) 8);
    queue.setCommand(index, command);
    ++index;
    command.next = index;
    frame = scene.makeLetterboxOut(0, 4);
    queue.setCommand(index, frame);
    ++index;
    frame.next = index;
    // The state action follows the letterbox out, so it is the last command and ends the chain.
    command = scene.makeStateAction((byte) 3);
    queue.setCommand(index, command);
    command.next = -1;
  }
}
