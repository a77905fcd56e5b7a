/*
 * Holds one queued command: its type code, its arguments and the slot of the command that follows
 * it.
 */
package game.board;

public final class Command
{
   public short type;
   public short next;
   public int[] args;
   public boolean done;

   public Command() {}

   public Command(int t)
   {
      this.type = (short) t;
   }
}
