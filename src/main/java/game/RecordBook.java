/*
 * Keeps the task records loaded from a resource and feeds progress values to records of a matching
 * type. For each newly completed record it adds the reward to the game score and, except for two
 * types, shows a notice. It also maps a record's id, type and completion to a zero-based frame
 * index. It hands out three small static tables built on first construction and streams each
 * record's saved state in array order.
 */
package game;

import app.core.ArrayUtil;
import app.core.DataSource;
import app.core.ResourceLoader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RecordBook {
	private Record[] records;
	/**
	 * Guards the three static tables, which are filled by the first constructor call only; before
	 * that, getTable returns null for ids 1 to 3.
	 */
	private static boolean initialized;
	private static byte[] primaryTable;
	private static byte[] secondaryTable;
	public static byte[] tertiaryTable;

	public RecordBook() {
		this.records = new Record[0];

		if (!initialized) {
			primaryTable = new byte[] {
				1,
				3,
				6
			};
			secondaryTable = new byte[] {
				1,
				3,
				6
			};
			tertiaryTable = new byte[] {
				9,
				5,
				8
			};
			initialized = true;
		}
	}

	public void load(String resource) {
		try {
			ResourceLoader loader = new ResourceLoader("/r13", false);
			DataSource source = loader.load(resource);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(source.getBytes()));
			// The resource holds a short record count, followed by that many record definitions.
			short count = input.readShort();
			this.records = new Record[count];

			for (int i = 0; i < count; i++) {
				this.records[i] = new Record();
				this.records[i].readDefinition(input);
			}

			input.close();
		} catch (IOException e) {
			ArrayUtil.handleError(e);
		}
	}

	public Record[] getRecords() {
		return this.records;
	}

	public int count() {
		return this.records.length;
	}

	public void add(byte type, int value) {
		sendValue(type, value);
	}

	public void sendValue(byte type, int value) {
		short[] values = new short[1];
		// Values are truncated to a short before they reach the records.
		values[0] = (short) value;
		applyToRecords(type, values);
	}

	public void applyPair(int a, int b) {
		short[] values = new short[] {
			(short) a,
			(short) b
		};
		// Pairs always go to records of type 7.
		applyToRecords((byte) 7, values);
	}

	public void applyToRecords(byte type, short[] values) {
		int count = count();

		for (int i = 0; i < count; i++) {
			Record record = this.records[i];
			// Skipping completed records means each reward is added to the score at most once.
			if ((record.completed) || (record.type != type)) {
				continue;
			}

			record.update(values);
			if (record.completed) {
				GameScene.getInstance().saveData.score += record.reward;
				finishRecord(record);
			}
		}
	}

	private void finishRecord(Record record) {
		// Types 7 and 10 complete silently, without notifying GameCanvas.
		if ((record.type != 7) && (record.type != 10)) {
			GameCanvas.getInstance().showTaskNotice(record);
		}
	}

	// Completed records use the frame after their base frame, except frames 19 to 21.
	public static int computeIndex(int recordId, Record record) {
		int value = 1;
		int type = record.type;
		boolean completed = record.completed;

		switch (type) {
		case 1:
			value = 1;
			break;

		case 2:
			value = 19;
			break;

		case 3:
			value = 3;
			break;

		case 4:
			value = 3;
			break;

		case 5:
			value = 15;
			break;

		case 6:
			value = 5;
			break;

		case 7:
			value = 17;
			break;

		case 8:
			value = 17;
			break;

		case 9:
			value = 13;
			break;
		}
		switch (recordId) {
		case 1:
			switch (type) {
			case 1:
				value = 1;
				break;

			case 2:
				value = 19;
				break;

			case 3:
				value = 3;
				break;

			case 6:
				value = 5;
				break;
			}
			break;

		case 2:
			switch (type) {
			case 1:
				value = 7;
				break;

			case 2:
				value = 20;
				break;

			case 3:
				value = 9;
				break;

			case 6:
				value = 11;
				break;
			}
			break;

		case 3:
			switch (type) {
			case 2:
				value = 21;
				break;

			case 5:
				value = 15;
				break;
			}
			break;
		}

		if ((completed) && (value != 19) && (value != 20) && (value != 21)) {
			value++;
		}

		// Shifts to a zero-based index. For id 2 and type 3 the base is 9, giving 8, or 9 when
		// completed; an unknown type keeps 1 and gives 0.
		value--;
		return value;
	}

	/**
	 * Ids other than 1 to 3 get a new empty array; otherwise the shared static array itself is
	 * returned.
	 */
	public static byte[] getTable(int id) {
		byte[] table = new byte[0];

		switch (id) {
		case 1:
			table = primaryTable;
			break;

		case 2:
			table = secondaryTable;
			break;

		case 3:
			table = tertiaryTable;
			break;
		}
		return table;
	}

	/**
	 * The stream carries no count, so the records must already be loaded with the same number and
	 * order as when the state was written.
	 */
	public void readRecords(DataInputStream input) throws IOException {
		int count = count();

		for (int i = 0; i < count; i++) {
			this.records[i].readState(input);
		}
	}

	public void writeRecords(DataOutputStream output) throws IOException {
		int count = count();

		for (int i = 0; i < count; i++) {
			this.records[i].writeState(output);
		}
	}
}
