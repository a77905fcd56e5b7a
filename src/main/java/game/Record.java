package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A stage task: the values sent for its type add up, and it is completed once they reach the
 * target.
 */
public class Record {
	/** What the task counts (RecordBook.sendValue types 1 to 10). */
	public byte type;
	/** Added to the score once, when the task is completed. */
	public int reward;
	public boolean completed;
	private short target;
	private short progress;

	/** Definition (task file): byte type, short target, int reward. */
	public void readDefinition(DataInputStream in) throws IOException {
		type = in.readByte();
		target = in.readShort();
		reward = in.readInt();
	}

	/** Saved state: short progress, boolean completed. */
	public void readState(DataInputStream in) throws IOException {
		progress = in.readShort();
		completed = in.readBoolean();
	}

	public void writeState(DataOutputStream out) throws IOException {
		out.writeShort(progress);
		out.writeBoolean(completed);
	}

	/** Adds the first value to the progress; a time task (9) is met by a time within its target. */
	public void update(short[] values) {
		// Progress is summed for every type, including time tasks, which do not use it.
		progress += values[0];
		// A time task compares the value just sent, not the sum: a target of 120 is met by a time
		// of 95.
		if (type == 9 ? values[0] <= target : progress >= target) {
			// Nothing here clears completed, so a task stays completed once met.
			completed = true;
		}
	}
}
