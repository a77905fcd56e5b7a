/*
 * Runs a scripted battle actor. readState loads its setup and script data from a stream. reset
 * rebuilds a twelve-command CommandList and seeks to its first slot, and update passes that list
 * to applyAction. onActionStart sets the stance for a command and canStartAction reports whether
 * it has finished; both dispatch on type codes 561 to 570. Branching works by seeking the list to
 * slot indices recorded while building, chosen from rollChance, hitCount, stepCount and
 * flagTriggered. advance applies incoming amounts to the value and jumps to the success or fail
 * slot. readState must run before reset.
 */
package game.actor;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.core.Rect;
import game.GameScene;
import game.LevelData;
import game.ResourceManager;
import game.board.Command;
import game.board.CommandList;

public class BattleScript extends Mover
{

	// Script data supplying frame links and action parameters.
	public ScriptData scriptData;
	// Command list built by buildActions().
	public CommandList commandList;

	/**
	 * Limit argument of the first slot command; the later slot commands get -1.
	 */
	private short startIndex;
	/**
	 * Tick count for the count command at bonusSlot.
	 */
	private short jumpTarget;
	/**
	 * Tick count for the count command that follows secondSlot.
	 */
	private short pauseTicks;
	/**
	 * Distance for the damage command after fallbackSlot; zero or less makes that command finish
	 * at once.
	 */
	private short branchLimit;
	// Leftmost cell X reached when walking with facing 3.
	private short lowerBound;
	// Rightmost cell X reached when walking with facing 4.
	private short upperBound;
	// Spawn X coordinate (in pixels).
	private short spawnX;
	// Spawn Y coordinate (in pixels).
	private short spawnY;
	// Initial facing passed to setStanceAndFacing().
	private byte startFacing;
	// Number of check actions started since the last fallback jump.
	private short stepCount;
	/**
	 * Damage moves finished with a turn since the last count command started; jumpByCount compares
	 * it with 2 or 4.
	 */
	private short hitCount;
	/**
	 * Lets checkDone send the list to retrySlot only once between resets.
	 */
	private boolean flagTriggered;
	/**
	 * Ticks counted by the running count command, cleared by applyCount.
	 */
	private int countTicks;
	private int eventId;
	private short effectId;
	// Command indices used as jump targets.
	private short firstSlot;
	private short secondSlot;
	private short fallbackSlot;
	private short successSlot;
	private short bonusSlot;
	private short retrySlot;
	private short failSlot;

	public BattleScript()
	{
		phase = 5;
	}

	/**
	 * Nothing happens when count is non-positive unless isGroupEnemy is set. In that case the
	 * value is left as is but the list still jumps: for example, count 0 with isGroupEnemy true
	 * and value 5 seeks successSlot and flashes for 20.
	 */
	public void advance(int count, boolean isGroupEnemy)
	{
		if (count <= 0 && !isGroupEnemy)
		{
			return;
		}
		if (count > 0)
		{
			subtractValue(count);
			GameScene.getInstance().refreshHud();
		}
		if (getValue() > 0)
		{
			commandList.seek(successSlot);
			setFlash(20);
		}
		else
		{
			// On the zero-value branch the player gets 150 gold before the list moves to failSlot,
			// the flash stops and the run's records are saved.
			ResourceManager.getInstance().level.addGold(150);
			commandList.seek(failSlot);
			stopFlash();
			saveRunRecords();
		}
	}

	/**
	 * Reports false while the value is gone, while flashing, or in stances 1, 6, 7, 9, 12 or 13;
	 * hitTarget and healTarget run this check on their target.
	 */
	public boolean canAct()
	{
		if (!hasValue())
		{
			return false;
		}
		if (flashing)
		{
			return false;
		}
		byte s = getStance();
		if (s == 1 || s == 6 || s == 7 || s == 9
				|| s == 12 || s == 13)
		{
			return false;
		}
		return true;
	}

	//
	// Runs the command list unless this object has been removed.
	//
	public void update()
	{
		if (isRemoved())
		{
			return;
		}
		applyAction(commandList);
	}

	protected void onStateChanged(byte s, byte newFacing)
	{
		switch (s)
		{
			// Stances 1 to 7 and 11 to 13 take scriptData.links[s - 1]; a stance outside 1 to 13
			// leaves the frame as it was.
			case 1:
				view.setFrame(scriptData.links[0]);
				break;
			case 2:
				view.setFrame(scriptData.links[1]);
				break;
			case 3:
				view.setFrame(scriptData.links[2]);
				break;
			case 4:
				view.setFrame(scriptData.links[3]);
				break;
			case 5:
				view.setFrame(scriptData.links[4]);
				break;
			case 6:
				view.setFrame(scriptData.links[5]);
				break;
			case 7:
				view.setFrame(scriptData.links[6]);
				break;
			case 8:
				// Stances 8, 9 and 10 use the script frame only for one facing, otherwise
				// fixed frames 13, 14 and 15.
				if (newFacing == 3)
				{
					view.setFrame(scriptData.links[7]);
				}
				else
				{
					view.setFrame(13);
				}
				break;
			case 9:
				if (newFacing == 3)
				{
					view.setFrame(scriptData.links[8]);
				}
				else
				{
					view.setFrame(14);
				}
				break;
			case 10:
				if (newFacing == 4)
				{
					view.setFrame(scriptData.links[9]);
				}
				else
				{
					view.setFrame(15);
				}
				break;
			case 11:
				view.setFrame(scriptData.links[10]);
				break;
			case 12:
				view.setFrame(scriptData.links[11]);
				break;
			case 13:
				view.setFrame(scriptData.links[12]);
				break;
		}
		// Only stances whose frame was not already picked by facing go through setFrameForRight.
		if (s != 8 && s != 9 && s != 10)
		{
			setFrameForRight(newFacing);
		}
	}


	/**
	 * The list is rebuilt before seeking because buildActions assigns firstSlot and the other slot
	 * indices. Clearing stepCount and flagTriggered gives checkDone a fresh budget. scriptData,
	 * spawn and facing come from readState, so that must have run first.
	 */
	public void reset()
	{

		stepCount = 0;
		value = maxValue;
		setMode((byte) 1);
		setStanceAndFacing((byte) 1, startFacing);
		clearTileAt(scriptData.left);
		flagTriggered = false;
		setCellByPixel(spawnX, spawnY);
		resetFlags();
		buildActions();
		commandList.seek(firstSlot);
	}

	//
	// Reads this object's setup values from the stream.
	//
	public void readState(DataInputStream in) throws IOException
	{

		// Fields are read in the exact stream order; eventId is the only int, the rest are shorts,
		// and the facing short is cut to a byte.
		height = in.readShort();
		short resourceId = in.readShort();
		scriptData = ResourceManager.getInstance().findSpawn(resourceId);
		spawnX = in.readShort();
		spawnY = in.readShort();
		startFacing = (byte) in.readShort();
		maxValue = in.readShort();
		startIndex = in.readShort();
		jumpTarget = in.readShort();
		pauseTicks = in.readShort();
		branchLimit = in.readShort();
		lowerBound = in.readShort();
		upperBound = in.readShort();
		eventId = in.readInt();
		effectId = in.readShort();
		// Both bounds are replaced by GameScene.packKey(bound, 8) after reading, and stepDone and
		// damageDone compare getCellX against these converted values.
		lowerBound = (short) GameScene.packKey(lowerBound, 8);
		upperBound = (short) GameScene.packKey(upperBound, 8);
	}

	//
	// Builds the command list this object runs.
	//
	private void buildActions()
	{
		// Builds twelve commands in a 17-slot list. Slot 0 leads into a loop over slots 1 to 3,
		// and slot 5 also returns to secondSlot. The check at slot 4 and the wait at slot 8 pick
		// their next slot themselves by seeking.
		commandList = new CommandList(17);
		int i = 0;

		Command a0 = newSlotAction((short) 561, (byte) 2, startIndex);
		commandList.setCommand(i, a0);
		firstSlot = (short) i;
		i = (i + 1);
		a0.next = (short) i;

		Command a1 = newSlotAction((short) 561, (byte) 3, -1);
		commandList.setCommand(i, a1);
		secondSlot = (short) i;
		i = (i + 1);
		a1.next = (short) i;

		Command a2 = newCountAction((byte) 4, pauseTicks);
		commandList.setCommand(i, a2);
		i = (i + 1);
		a2.next = (short) i;

		// Its turn flag is true, so the actor turns around when the animation finishes and then
		// goes back to secondSlot.
		Command a3 = newToggleAction((byte) 5,true);
		commandList.setCommand(i, a3);
		i = (i + 1);
		a3.next = secondSlot;

		Command a4 = newCheckAction((byte) 6);
		commandList.setCommand(i, a4);
		successSlot = (short)i;
		i = (i + 1);
		Command a5 = newSlotAction((short) 561, (byte) 7, -1);
		commandList.setCommand(i, a5);
		retrySlot = (short)i;
		i = (i + 1);
		a5.next = secondSlot;
		Command a6 = newSlotAction((short) 561, (byte) 8, -1);
		commandList.setCommand(i, a6);
		fallbackSlot = (short)i;
		i = (i + 1);
		a6.next = (short) i;
		Command a7 = newDamageAction((byte) 9,branchLimit,true);
		commandList.setCommand(i, a7);
		i = (i + 1);
		a7.next = (short) i;

		Command a8 = newWaitAction((byte) 10);
		commandList.setCommand(i, a8);
		i = (i + 1);
		Command a9 = newCountAction((byte) 11,jumpTarget);
		commandList.setCommand(i, a9);
		bonusSlot = (short)i;
		i = (i + 1);
		Command a10 = newSwitchAction((byte) 12);
		commandList.setCommand(i, a10);
		// advance reaches failSlot when the value runs out; it leads into the end command, whose
		// next of -1 closes the list.
		failSlot = (short)i;
		i = (i + 1);
		a10.next = (short) i;

		Command a11 = newEndAction((byte) 13);
		commandList.setCommand(i, a11);
		i = (i + 1);
		a11.next = -1;
	}

	public void onActionStart(Command a)
	{
		switch (a.type)
		{
			case 561:
				onActionBegin(a);
				break;
			case 562:
				turnTowards(a);
				break;
			case 563:
				applyStep(a);
				break;
			case 564:
				applyToggle(a);
				break;
			case 565:
				applyCheck(a);
				break;
			case 566:
				applyDamage(a);
				break;
			case 567:
				applyWait(a);
				break;
			case 568:
				applyCount(a);
				break;
			case 569:
				applySwitch(a);
				break;
			case 570:
				applyEnd(a);
				break;
		}
	}

	/**
	 * Ready is set false before each test. After the type test, step commands (563) try hitTarget
	 * with scriptData.speed and delay, and damage commands (566) try healTarget with cooldown and
	 * flag, both against the level. checkFinish always gets the result.
	 */
	public boolean canStartAction(Command a)
	{
		setReady(false);
		boolean done = false;
		switch (a.type)
		{
			case 561:
				done = isActionDone(a);
				break;
			case 562:
				done = waitForPosition(a);
				break;
			case 563:
				done = stepDone(a);
				break;
			case 564:
				done = toggleDone(a);
				break;
			case 565:
				done = checkDone(a);
				break;
			case 566:
				done = damageDone(a);
				break;
			case 567:
				done = waitDone(a);
				break;
			case 568:
				done = countDone(a);
				break;
			case 569:
				done = switchDone(a);
				break;
			case 570:
				done = endDone(a);
				break;
		}
		if (a.type == 563)
		{
			hitTarget(ResourceManager.getInstance().level, scriptData.speed, scriptData.delay, 0);
		}
		else if (a.type == 566)
		{
			healTarget(ResourceManager.getInstance().level, scriptData.cooldown, scriptData.flag, 0);
		}
		if (hasValue())
		{
			autoAdjust();
			updateFlash(false);
		}
		checkFinish(done);

		return done;
	}

	/**
	 * Acts only when the target can act and its bounds overlap the view cell at scriptData.right.
	 * It then knocks back, calls moveTo(damage) on the target and moveTo(0) on itself, and draws a
	 * link. healTarget does the same with the cell at scriptData.target.
	 */
	public void hitTarget(Mover pack, int damage, int targetPush, int selfPush)
	{
		if (!pack.canAct())
		{
			return;
		}
		Rect pr = pack.getBounds();
		if (cellAt(scriptData.right).intersects(pr))
		{
			knockBack(pack, targetPush, selfPush);
			pack.moveTo(damage);
			moveTo(0);
			drawLink(pack);
		}
	}

	private Rect cellAt(short cellIndex)
	{
		return this.view.rectAt(cellIndex, 0);
	}

	public void healTarget(Mover pack, int damage, int targetPush, int selfPush)
	{
		if (!pack.canAct())
		{
			return;
		}
		Rect pr = pack.getBounds();
		if (cellAt(scriptData.target).intersects(pr))
		{
			knockBack(pack, targetPush, selfPush);
			pack.moveTo(damage);
			moveTo(0);
			drawLink(pack);
		}
	}

	private void newStance(byte s) { setStance(s); }

	private Command newSlotAction(short type, byte stance, int limit) { return createAction(type, stance, limit); }

	/**
	 * True when the value is at or below the scriptData.power percent share of the maximum.
	 */
	public boolean isEnraged() { return rollChance() == 1; }

	private Command newStepAction(byte stance, int distance)
	{
		Command s = new Command(563);
		s.args = new int[2];
		s.args[0] = stance;
		s.args[1] = distance;
		return s;
	}

	private void applyStep(Command a)
	{
		newStance((byte)a.args[0]);
	}

	/**
	 * Finishes at once for a non-positive distance. Otherwise it finishes at a bound for the
	 * current facing, or when canStepAside or tryMove succeeds.
	 */
	private boolean stepDone(Command a)
	{
		boolean done = false;
		short steps = (short)a.args[1];
		byte dir = getFacing();
		int dx ;
		if (steps > 0)
		{
			// For example, facing 4 at cell X 10 with upperBound 10 finishes without trying a
			// move; tryMove runs only when neither a bound nor canStepAside ended the step.
			dx = Sprite.signByFacing(steps, dir);
			if (dir == 4 && getCellX() >= upperBound)
			{
				done = true;
			}
			else if (dir == 3 && getCellX() <= lowerBound)
			{
				done = true;
			}
			else if (canStepAside(dx))
			{
				done = true;
			}
			else if (tryMove(dx, 1))
			{
				done = true;
			}
		}
		else
		{
			done = true;
		}
		return done;
	}

	private Command newToggleAction(byte stance, boolean b)
	{
		Command s = new Command(564);
		s.args = new int[2];
		s.args[0] = stance;
		s.args[1] = b ? 1 : 0;
		return s;
	}

	private void applyToggle(Command a)
	{
		newStance((byte)a.args[0]);
	}

	/**
	 * Finishes when the view animation ends, and only then turns around if the command's flag is
	 * 1.
	 */
	private boolean toggleDone(Command a)
	{
		boolean done = false;
		boolean b = a.args[1] == 1;
		if(view.isAnimationDone())
		{
			done = true;
		}
		if(done && b)
		{
			turnAround();
		}
		return done;
	}

	private Command newDamageAction(byte stance, short distance, boolean b)
	{
		Command s = new Command(566);
		s.args = new int[3];
		s.args[0] = stance;
		s.args[1] = distance;
		s.args[2] = b ? 1 : 0;
		return s;
	}

	private void applyDamage(Command a)
	{
		newStance((byte)a.args[0]);
	}

	/**
	 * Same stop rules as stepDone, but a finished move with the flag set also turns around and
	 * adds one to hitCount; a distance of zero or less finishes without either.
	 */
	private boolean damageDone(Command a)
	{
		boolean done = false;
		short steps = (short)a.args[1];
		boolean b = a.args[2] == 1;
		byte dir = getFacing();
		int dx;
		if (steps > 0)
		{
			dx = Sprite.signByFacing(steps, dir);
			if (dir == 4 && getCellX() >= upperBound)
			{
				done = true;
			}
			else if (dir == 3 && getCellX() <= lowerBound)
			{
				done = true;
			}
			else if (canStepAside(dx))
			{
				done = true;
			}
			else if (tryMove(dx, 1))
			{
				done = true;
			}
			if(done && b)
			{
				turnAround();
				hitCount++;
			}
		}
		else
		{
			done = true;
		}
		return done;
	}

	public Command newWaitAction(byte stance)
	{
		Command s = new Command(567);
		s.args = new int[1];
		s.args[0] = stance;
		return s;
	}

	private void applyWait(Command a)
	{
		newStance((byte)a.args[0]);
	}

	/**
	 * When the animation ends it seeks by roll: roll 0 needs a hitCount of 2 for bonusSlot, roll 1
	 * needs 4, otherwise fallbackSlot. With hitCount 3, roll 0 reaches bonusSlot and roll 1 does
	 * not.
	 */
	private boolean waitDone(Command a)
	{
		byte n = rollChance();
		if (view.isAnimationDone())
		{
			if(n == 0) {
				jumpByCount(2);
			}
			else if(n == 1) {
				jumpByCount(4);
			}
			return true;
		}
		return false;
	}

	private void jumpByCount(int number)
	{
		if(hitCount >= number)
		{
			commandList.seek(bonusSlot);
		}
		else
		{
			commandList.seek(fallbackSlot);
		}

	}

	public Command newCountAction(byte stance, short n)
	{
		Command s = new Command(568);
		s.args = new int[2];
		s.args[0] = stance;
		s.args[1] = n;
		return s;
	}

	/**
	 * Clearing hitCount here means jumpByCount only sees hits made since the last count command
	 * started.
	 */
	private void applyCount(Command a)
	{
		newStance((byte)a.args[0]);
		countTicks = 0;
		hitCount = 0;
	}

	/**
	 * Each call adds one tick; with n of 3 it finishes on the third call, and n of zero or less
	 * finishes on the first.
	 */
	private boolean countDone(Command a)
	{
		boolean done = false;
		short n = (short)a.args[1];
		countTicks++;
		if(countTicks >= n)
		{
			done = true;
		}
		return done;
	}


	public Command newCheckAction(byte stance)
	{
		Command s = new Command(565);
		s.args = new int[1];
		s.args[0] = stance;
		return s;
	}

	/**
	 * stepCount counts check commands started and is cleared only by jumpToFallback and reset.
	 */
	private void applyCheck(Command a)
	{
		newStance((byte)a.args[0]);
		stepCount++;
	}

	/**
	 * On animation end, roll 0 goes to fallback once stepCount reaches 2, and roll 1 once it
	 * reaches 3. Below that, roll 0 returns to secondSlot; roll 1 goes to retrySlot the first time
	 * and to secondSlot afterwards. For example, the first check with roll 0 has stepCount 1 and
	 * loops back, and the second reaches fallbackSlot.
	 */
	private boolean checkDone(Command a)
	{
		boolean done = false;
		byte n = rollChance();
		if (view.isAnimationDone())
		{
			if ((n == 0))
			{
				if (stepCount >= 2) {
					jumpToFallback();
				}
				else {
					commandList.seek(secondSlot);
				}

			}
			else if ((n == 1)) {
				if(stepCount >= 3) {
					jumpToFallback();
				}
				else {
					if (flagTriggered) {
						commandList.seek(secondSlot);
					}
					else {
						commandList.seek(retrySlot);
						flagTriggered = true;
					}
				}

			}
			done = true;
		}
		return done;
	}

	private void jumpToFallback()
	{
		commandList.seek(fallbackSlot);
		stepCount = 0;
	}

	public Command newSwitchAction(byte stance)
	{
		Command s = new Command(569);
		s.args = new int[1];
		s.args[0] = stance;
		return s;
	}

	private void applySwitch(Command a)
	{
		newStance((byte)a.args[0]);
	}

	/**
	 * When the animation ends it creates the effect for eventId and triggers event 1 before
	 * finishing.
	 */
	private boolean switchDone(Command a)
	{
		if(view.isAnimationDone())
		{
			createEffect(eventId);
			LevelData.getInstance().isItemEnabled(effectId);
			triggerEvent(1);
			return true;
		}
		return false;
	}


	public Command newEndAction(byte stance)
	{
		Command s = new Command(570);
		s.args = new int[1];
		s.args[0] = stance;
		return s;
	}

	private void applyEnd(Command a)
	{
		newStance((byte)a.args[0]);
	}

	private boolean endDone(Command a)
	{
		if(view.isAnimationDone())
		{
			return true;
		}
		return false;
	}

	//
	// Returns 1 when the current value is at or below scriptData.power percent
	// of the maximum value, otherwise 0.
	//
	private byte rollChance()
	{
		// With value 30, maximum 100 and power 30, the test is 3000 <= 3000, giving 1; value 31
		// gives 0.
		int result = ((getValue() * 100) <= (getMaxValue() * scriptData.power)) ? 1 : 0;
		return (byte)result;
	}

	/**
	 * The overlay is drawn after the base paint so it sits on top.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		paintOverlay(g);
	}
}
