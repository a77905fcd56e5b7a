/*
 * Stores one scripted action chosen by actionType from the level stream. When action 1 arrives, it
 * forwards the values in points[0] to ActionQueue. initShape must run once after readState,
 * because it rewrites the cell coordinates of position-bearing types into pixels in place, before
 * any start method reads them. After the queued call, executeAction sets GameScene mode 2 and
 * ticks the dialog, with three exceptions: type 4 skips the mode change, type 5 skips the tick,
 * and an unknown type skips the mode change but still ticks.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.ActionQueue;
import game.GameScene;
import game.actor.Sprite;

public class ActionTrigger extends Trap
{
    /**
     * Read as one byte right after the base state. It selects both the coordinate conversion in
     * initShape and the ActionQueue call in executeAction.
     */
    private byte actionType;

    public ActionTrigger()
    {
        // Kind 21 is the value ItemDef.findTrigger tests before casting a found object to this
        // class.
        kind = 21;
        state = 0;
    }

    public void readState(DataInputStream s) throws IOException
    {
        super.readState(s);
        actionType = s.readByte();
    }

    public void initShape()
    {
        // Each case converts, in place, the slots of points[0] that its start method later reads
        // as positions. Types 2 to 5 have no case and keep their stored values. For example, type
        // 10 turns slots 2, 3, 6 and 7 into pixels, and a second call would convert those slots
        // again.
        switch (actionType)
        {
            case 1:
                convertPosition();
                break;

            case 6:
                convertRowY();
                break;

            case 7:
                convertSecond();
                break;

            case 8:
                convertSecondAlt();
                break;

            case 9:
                convertThird();
                break;

            case 10:
                convertBoth();
                break;

            case 11:
                convertAlpha();
                break;

            case 12:
                convertBeta();
                break;

            case 13:
                convertGamma();
                break;
        }
    }

    private void executeAction()
    {
        // Both flags start true, so every listed type switches mode and ticks the dialog unless
        // its case clears one.
        boolean switchMode = true;
        boolean updateDialog = true;

        switch (actionType)
        {
            case 1:
                startBattle();
                break;

            // Type 2 queues nothing but still sets mode 2 and ticks the dialog.
            case 2:
                break;

            case 3:
                startPrompt();
                break;

            case 4:
                setViewOptions();
                switchMode = false;
                break;

            case 5:
                startPopup();
                updateDialog = false;
                break;

            case 6:
                startStage();
                break;

            case 7:
                startEncounter();
                break;

            case 8:
                startAttack();
                break;

            case 9:
                startSpecialAttack();
                break;

            case 10:
                startCombo();
                break;

            case 11:
                startCounter();
                break;

            case 12:
                startHeal();
                break;

            case 13:
                startGuard();
                break;

            // Unknown types leave the mode alone, yet updateDialog is still true, so the dialog
            // ticks.
            default:
                switchMode = false;
                break;
        }

        if (switchMode)
        {
            GameScene.getInstance().setMode((byte) 2);
        }

        if (updateDialog)
        {
            GameScene.getInstance().tickDialog();
        }
    }

    /**
     * Only action 1 runs the stored action. Any other code returns false, so ItemDef.applyEffects
     * does not count it as a change or spend a use.
     */
    public boolean handleAction(int action)
    {
        boolean handled = false;
        switch (action)
        {
            case 1:
                executeAction();
                handled = true;
                break;
        }
        
        return handled;
    }

    public void paint(Graphics g) {}

    public boolean apply(int action) { return handleAction(action); }

    /**
     * Slot 0 of the first point row, the first value every start method reads.
     */
    public short getTargetId() { return getFirstTarget(); }

    public byte getActionType()
    {
        return actionType;
    }

    private void convertPosition()
    {
        // The converted values are narrowed back to short so they fit into points again.
        points[0][0] = (short)Sprite.cellToPixelX(points[0][0]);
        points[0][1] = (short)Sprite.cellToPixelY(points[0][1]);
    }

    private void startBattle()
    {
        short battleId = points[0][0];
        short param1 = points[0][1];
        short param2 = points[0][2];
        // Any stored value other than 1 reads as false; the same rule holds for every flag below.
        boolean winCondition = points[0][3] == 1;
        ActionQueue.getInstance().startBattle(battleId, param1, param2, winCondition);
    }

    private void startPrompt()
    {
        short promptId = points[0][0];
        short promptParam = points[0][1];
        ActionQueue.getInstance().startPrompt(promptId, promptParam);
    }

    private void setViewOptions()
    {
        boolean showHud = points[0][0] == 1;
        boolean showMap = points[0][1] == 1;
        boolean showStatus = points[0][2] == 1;
        boolean showEffects = points[0][3] == 1;
        ActionQueue.getInstance().setViewOptions(showHud, showMap, showStatus, showEffects);
    }

    private void startPopup()
    {
        short popupId = points[0][0];
        ActionQueue.getInstance().startPopup(popupId);
    }

    private void convertRowY()
    {
        points[0][1] = (short)Sprite.cellToPixelY(points[0][1]);
    }

    private void startStage()
    {
        short stageId = points[0][0];
        short stageParam = points[0][1];
        short stageFlags = points[0][2];
        ActionQueue.getInstance().startStage(stageId, stageParam, stageFlags);
    }

    private void convertSecond()
    {
        points[0][2] = (short)Sprite.cellToPixelX(points[0][2]);
        points[0][3] = (short)Sprite.cellToPixelY(points[0][3]);
    }

    private void startEncounter()
    {
        short encounterId = points[0][0];
        // Narrowed to a byte, so only the low eight bits of this slot reach the queue.
        byte param1 = (byte)points[0][1];
        short param2 = points[0][2];
        short param3 = points[0][3];
        short param4 = points[0][4];
        boolean flag = points[0][5] == 1;
        ActionQueue.getInstance().startEncounter(encounterId, param1, param2, param3, param4, flag);
    }

    public short getFirstTarget()
    {
        return points[0][0];
    }

    private void convertSecondAlt()
    {
        points[0][2] = (short)Sprite.cellToPixelX(points[0][2]);
        points[0][3] = (short)Sprite.cellToPixelY(points[0][3]);
    }

    private void startAttack()
    {
        short targetId = points[0][0];
        byte targetParam = (byte)points[0][1];
        short damage = points[0][2];
        short hitCount = points[0][3];
        short effectId = points[0][4];
        boolean critical = points[0][5] == 1;
        ActionQueue.getInstance().startAttack(targetId, targetParam, damage, hitCount, effectId, critical);
    }

    private void convertThird()
    {
        points[0][2] = (short)Sprite.cellToPixelX(points[0][2]);
        points[0][3] = (short)Sprite.cellToPixelY(points[0][3]);
    }

    private void startSpecialAttack()
    {
        short targetId = points[0][0];
        byte targetParam = (byte)points[0][1];
        short damage = points[0][2];
        short hitCount = points[0][3];
        short effectId = points[0][4];
        boolean critical = points[0][5] == 1;
        byte elementType = (byte)points[0][6];
        ActionQueue.getInstance().startSpecialAttack(targetId, targetParam, damage, hitCount, effectId, critical, elementType);
    }

    private void convertBoth()
    {
        points[0][2] = (short)Sprite.cellToPixelX(points[0][2]);
        points[0][3] = (short)Sprite.cellToPixelY(points[0][3]);
        points[0][6] = (short)Sprite.cellToPixelX(points[0][6]);
        points[0][7] = (short)Sprite.cellToPixelY(points[0][7]);
    }

    private void startCombo()
    {
        short mainTargetId = points[0][0];
        byte mainParam = (byte)points[0][1];
        short mainDamage = points[0][2];
        short mainHits = points[0][3];
        short mainEffect = points[0][4];
        boolean mainCritical = points[0][5] == 1;
        short subTargetId = points[0][6];
        short subDamage = points[0][7];
        // The sub target id and damage, read from slots 6 and 7, are passed first, ahead of the
        // six main values.
        ActionQueue.getInstance().startCombo(subTargetId, subDamage, mainTargetId, mainParam, 
                                             mainDamage, mainHits, mainEffect, mainCritical);
    }

    /**
     * Only X values are converted here: slots 2 and 4, which startCounter passes as param2 and
     * param4.
     */
    private void convertAlpha()
    {
        points[0][2] = (short)Sprite.cellToPixelX(points[0][2]);
        points[0][4] = (short)Sprite.cellToPixelX(points[0][4]);
    }

    private void startCounter()
    {
        short targetId = points[0][0];
        byte targetParam = (byte)points[0][1];
        short param2 = points[0][2];
        short param3 = points[0][3];
        short param4 = points[0][4];
        short param5 = points[0][5];
        ActionQueue.getInstance().startCounter(targetId, targetParam, param2, param3, param4, param5);
    }

    private void convertBeta()
    {
        // Only slot 2 is converted; startHeal reads slot 4 as stored.
        points[0][2] = (short)Sprite.cellToPixelX(points[0][2]);
    }

    private void startHeal()
    {
        short targetId = points[0][0];
        byte targetParam = (byte)points[0][1];
        short param2 = points[0][2];
        short param3 = points[0][3];
        short param4 = points[0][4];
        short param5 = points[0][5];
        ActionQueue.getInstance().startHeal(targetId, targetParam, param2, param3, param4, param5);
    }

    private void convertGamma()
    {
        // Converts the same two X slots as convertAlpha, ahead of startGuard reading them.
        points[0][2] = (short)Sprite.cellToPixelX(points[0][2]);
        points[0][4] = (short)Sprite.cellToPixelX(points[0][4]);
    }

    private void startGuard()
    {
        short targetId = points[0][0];
        byte targetParam = (byte)points[0][1];
        short param2 = points[0][2];
        short param3 = points[0][3];
        short param4 = points[0][4];
        short param5 = points[0][5];
        ActionQueue.getInstance().startGuard(targetId, targetParam, param2, param3, param4, param5);
    }
}
