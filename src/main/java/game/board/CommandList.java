/*
 * Keeps commands in fixed slots with a cursor and a mode byte: seek moves the cursor and resets
 * mode to 0, markExecuted sets 1 and markSkipped sets 2, which CommandBuffer reads to start, poll
 * or stop a command.
 */
package game.board;

public class CommandList
{
   private Command[] commands;
   private int cursor;
   private byte mode;

   public CommandList(int size)
   {
      commands = new Command[size];
   }

   public void setCommand(int i, Command cmd)
   {
      commands[i] = cmd;
   }

   public Command getCommand(int i)
   {
      return commands[i];
   }

   public Command currentCommand()
   {
      return commands[cursor];
   }

   public void seek(int pos)
   {
      cursor = pos;
      mode = 0;
   }

   public void markExecuted()
   {
      mode = 1;
   }

   public void markSkipped()
   {
      mode = 2;
   }

   public byte getMode()
   {
      return mode;
   }

   public int size()
   {
      return commands.length;
   }

   public int getCursor()
   {
      return cursor;
   }
}
