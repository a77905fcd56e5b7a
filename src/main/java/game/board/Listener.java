/*
 * Callback that gets an Animation's Command when its run finishes.
 */
package game.board;

public abstract class Listener {
    public abstract void handle(Command item);
}
