/*
 * Builds a chain of move and countdown commands and plays it back one step per call. init
 * allocates the CommandList, and each append stores a command in order and links it to the one
 * after it. finish rewinds to slot 0 and marks playback pending. Each step then starts the current
 * command or polls it: a move drives the shared Ramp, and a countdown decrements the shared
 * remaining counter.
 */
package game.board;

import app.anim.Ramp;

public class CommandBuffer
{
   private Ramp ramp;
   private CommandList list;
   private short count;
   private boolean pending;
   /**
    * Countdown state, set when a countdown starts and decremented on each poll of it.
    */
   private int remaining;

   public CommandBuffer() {
      ramp = new Ramp();
   }

   public void init(int size)
   {
      list = new CommandList(size);
      count = 0;
   }

   public void finish()
   {
      list.seek(0);
      pending = true;
   }

   // Appends a command and links the previous one to it.
   private void append(Command cmd)
   {
      list.setCommand(count, cmd);
      cmd.next = -1;
      if (count > 0) {
         list.getCommand(count - 1).next = count;
      }
      count++;
   }

   public void appendMove(int start, int target, int velocity, int acceleration)
   {
      append(makeMoveCommand(start, target, velocity, acceleration));
   }

   public void appendCountdown(int steps)
   {
      append(makeCountdownCommand(steps));
   }

   public void step()
   {
      if (!pending) {
         return;
      }
      // tryRun returns true only once the tail command finishes, or when init was never called and
      // list is null; that clears pending.
      if (tryRun(list)) {
         pending = false;
      }
   }

   public boolean isPending()
   {
      return pending;
   }

   public Ramp getRamp()
   {
      return ramp;
   }

   // Mode 0 starts the current command, mode 1 polls it until done,
   // then the list moves on to the linked command or ends.
   private boolean tryRun(CommandList queue)
   {
      boolean advance;

      if (queue == null) {
         return true;
      }

      byte mode = queue.getMode();
      Command cmd = queue.currentCommand();
      advance = false;

      // mode is read before execute, so a command started here is first polled on the next step. A
      // countdown of 3 starts on one step and reports done on the third poll after it.
      if (mode == 0) {
         execute(cmd);
         queue.markExecuted();
      }

      if (mode == 1) {
         advance = evaluate(cmd);
      }

      Command current = queue.currentCommand();

      if (cmd.type == current.type && advance) {
         short nextIndex = cmd.next;

         // A next of -1, or one out of range, ends playback: the list is set to mode 2 and tryRun
         // reports completion.
         if (nextIndex >= 0 && nextIndex < queue.size()) {
            queue.seek(nextIndex);
         } else {
            queue.markSkipped();
            return true;
         }
      }

      return false;
   }

   private void execute(Command cmd)
   {
      switch (cmd.type) {
         case 1:
            runMove(cmd);
            break;
         case 2:
            setRemaining(cmd);
            break;
         default:
            break;
      }
   }

   private boolean evaluate(Command cmd)
   {
      boolean done = false;

      switch (cmd.type) {
         case 1:
            done = checkDone(cmd);
            break;
         case 2:
            done = countDown(cmd);
            break;
         default:
            break;
      }

      return done;
   }

   public Command makeMoveCommand(int start, int target, int velocity, int acceleration)
   {
      Command cmd = new Command();
      cmd.type = 1;
      cmd.args = new int[4];
      cmd.args[0] = start;
      cmd.args[1] = target;
      cmd.args[2] = velocity;
      cmd.args[3] = acceleration;
      return cmd;
   }

   private void runMove(Command cmd)
   {
      int start = cmd.args[0];
      int target = cmd.args[1];
      int velocity = cmd.args[2];
      int acceleration = cmd.args[3];

      ramp.init(start, target, velocity, acceleration);
      ramp.begin();
   }

   private boolean checkDone(Command cmd)
   {
      boolean done = false;

      // Done is reported only on the poll where the ramp goes from running to stopped. If the ramp
      // is not running when polled, the command stays unfinished.
      if (ramp.isRunning()) {
         ramp.step();
         if (!ramp.isRunning()) {
            done = true;
         }
      }

      return done;
   }

   public Command makeCountdownCommand(int steps)
   {
      Command cmd = new Command();
      cmd.type = 2;
      cmd.args = new int[1];
      cmd.args[0] = steps;
      return cmd;
   }

   private void setRemaining(Command cmd)
   {
      remaining = cmd.args[0];
   }

   private boolean countDown(Command cmd)
   {
      remaining--;
      return remaining <= 0;
   }
}
