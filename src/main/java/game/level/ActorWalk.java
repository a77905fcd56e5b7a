package game.level;

import javax.microedition.lcdui.Graphics;

import game.GameScene;
import game.actor.Sprite;

/**
 * Level object of kind 22 that restricts the map view to a rectangle on action 1 and lifts the
 * restriction on action 2; it draws nothing.
 */
public class ActorWalk extends Trap
{
    public ActorWalk()
    {
        kind = 22;
        state = 0;
    }

    public void initShape()
    {
        alignTopLeft();
    }

    public void lockRegion()
    {
        int tileWidth = Sprite.world.getTileWidth();
        int tileHeight = Sprite.world.getTileHeight();
        short x1 = points[0][0];
        short y1 = points[0][1];
        // The second corner is a cell origin and is moved to that cell's far edge, while the first
        // corner is passed through as stored.
        int x2 = points[1][0] + tileWidth;
        int y2 = points[1][1] + tileHeight;
        GameScene.getInstance().mapView.setRegion(x1, y1, x2, y2);
    }

    public void releaseRegion()
    {
        GameScene.getInstance().mapView.clearRegion();
    }

    /**
     * Returns true only for actions 1 and 2, so callers can tell whether this object reacted.
     */
    public boolean handleAction(int action)
    {
        boolean handled = false;
        switch (action)
        {
            case 1:
                lockRegion();
                handled = true;
                break;

            case 2:
                releaseRegion();
                handled = true;
                break;
        }
        
        return handled;
    }

    public void paint(Graphics g) {}
}
