/*
 * Stores settings and progress as byte arrays built with DataOutputStream and read back with
 * DataInputStream. Volume and vibration go through ArrayUtil under "option". Stage clear flags,
 * player state, level state and bigstage records go through Storage under a store name, a slot
 * string and a short key. Each Storage load reads a leading int and treats 0 as no stored record,
 * falling back to defaults or leaving state as it was. Exceptions are caught and printed, except a
 * failing Storage read in loadBigStage.
 */
package game;

import app.core.ArrayUtil;
import app.core.Storage;
import game.actor.PlayerData;
import game.actor.SaveState;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SaveData {
  /**
   * Shared option values: 0 and false until loadOptions runs, which sets 60 and true when no
   * option data exists.
   */
  public static byte volume;
  public static boolean vibrationEnabled;
  /**
   * Clear flags for stages 1 to 5 at indices 0 to 4. Stage 1 is set in the constructor and again
   * by each load that gets past its reads.
   */
  private boolean[] stageCleared = new boolean[5];
  private static SaveData instance;

  private SaveData() {
    stageCleared[0] = true;
  }

  public static SaveData getInstance() {
    if (instance == null) {
      instance = new SaveData();
    }
    return instance;
  }

  public static void loadOptions() {
    try {
      byte[] data = ArrayUtil.readBytes("option");
      // Missing data gives the defaults; a read that throws leaves the previous values.
      if (data == null) {
        volume = 60;
        vibrationEnabled = true;
        return;
      }
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      // Read in the order saveOptions writes them: one byte, then one boolean.
      volume = in.readByte();
      vibrationEnabled = in.readBoolean();
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void saveOptions() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(volume);
      out.writeBoolean(vibrationEnabled);
      ArrayUtil.writeBytes("option", bytes.toByteArray());
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears all flags when the leading int is 0. Otherwise it skips the stored name and reads five
   * booleans. Stage 1 is then forced back to true.
   */
  public void loadStageProgress(String slot) {
    try {
      byte[] data = Storage.getInstance().read("stageOpen", slot, (short) 0);
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      if (in.readInt() == 0) {
        for (int i = 0; i < stageCleared.length; ++i) {
          stageCleared[i] = false;
        }
      } else {
        in.readUTF();
        for (int i = 0; i < stageCleared.length; ++i) {
          stageCleared[i] = in.readBoolean();
        }
      }
      stageCleared[0] = true;
      in.close();
      bytes.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void saveStageProgress() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Both the stored name and the Storage slot come from GameScene.saveSlotName, not from a
      // slot argument.
      out.writeUTF(GameScene.saveSlotName);
      for (int i = 0; i < stageCleared.length; ++i) {
        out.writeBoolean(stageCleared[i]);
      }
      byte[] data = bytes.toByteArray();
      Storage.getInstance().write("stageOpen", GameScene.saveSlotName,
          (short) 0, data);
      out.close();
      bytes.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean isPurchased(int stage) { return isStageCleared(stage); }

  /**
   * Stages are numbered from 1: stage 1 reads index 0, and a stage outside 1 to 5 throws
   * ArrayIndexOutOfBoundsException.
   */
  public boolean isStageCleared(int stage) {
    return stageCleared[stage - 1];
  }

  private void markStageCleared(int stage) {
    stageCleared[stage - 1] = true;
  }

  public void unlock(int stage) { clearStage(stage); }

  /**
   * Each clear is written at once to the slot named by GameScene.saveSlotName.
   */
  public void clearStage(int stage) {
    markStageCleared(stage);
    saveStageProgress();
  }

  /**
   * Returns a new state from PlayerData.create when the leading int is 0, the stored state
   * otherwise, and null if reading throws.
   */
  public SaveState loadPlayer(String slot) {
    SaveState state = null;
    try {
      byte[] data = Storage.getInstance().read("player", slot, (short) 0);
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      if (in.readInt() == 0) {
        state = PlayerData.create(slot);
      } else {
        state = new SaveState();
        state.read(in);
      }
      in.close();
      bytes.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return state;
  }

  public void savePlayer(SaveState state) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      state.write(out);
      byte[] data = bytes.toByteArray();
      // Stored under the state's own name, so loadPlayer with that name finds it.
      Storage.getInstance().write("player", state.name, (short) 0, data);
      out.close();
      bytes.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void loadProgress(String slot, byte stage, byte level) { loadLevel(slot, stage, level); }

  public void saveProgress(String slot, byte stage, byte level) { saveLevel(slot, stage, level); }

  /**
   * Returns early with no change when the leading int is 0. Otherwise it skips the stored slot and
   * key, then reads item and actor state in the order saveLevel wrote them.
   */
  public void loadLevel(String slot, byte stage, byte level) {
    try {
      short key = buildLevelKey(stage, level);
      byte[] data = Storage.getInstance().read("level", slot, key);
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      if (in.readInt() == 0) {
        return;
      }
      in.readUTF();
      in.readShort();
      ItemTable.getInstance().readState(in);
      LevelData.getInstance().readActorStates(in);
      in.close();
      bytes.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void saveLevel(String slot, byte stage, byte level) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(slot);
      short key = buildLevelKey(stage, level);
      out.writeShort(key);
      ItemTable.getInstance().writeState(out);
      LevelData.getInstance().writeActorStates(out);
      byte[] data = bytes.toByteArray();
      Storage.getInstance().write("level", slot, key, data);
      out.close();
      bytes.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Joins the decimal digits of both numbers into one key.
  public short buildLevelKey(short stage, byte level) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(stage);
    buffer.append(level);
    // For stage 3 and level 12 the text is "312", giving 312; a result above 32767 makes
    // parseShort throw NumberFormatException.
    return Short.parseShort(buffer.toString());
  }

  public void saveRecord(SaveRecord record) { saveBigStage(record); }

  public void loadRecord(SaveRecord record, String label, short kind) { loadBigStage(record, label, kind); }

  /**
   * Saved under the record's own label and kind, which loadBigStage copies in when nothing is
   * stored yet.
   */
  public void saveBigStage(SaveRecord record) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      record.write(out);
      byte[] data = bytes.toByteArray();
      Storage.getInstance().write("bigstage", record.label, record.kind, data);
      out.close();
      bytes.close();
    } catch (Exception e) {
      System.err.println(e);
    }
  }

  public void loadBigStage(SaveRecord record, String label, short kind) {
    // This read sits outside the try, so an exception from Storage here reaches the caller.
    byte[] data = Storage.getInstance().read("bigstage", label, kind);
    try {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      // With nothing stored, the record only takes the label and kind, so a later saveBigStage
      // writes it under the same key.
      if (in.readInt() == 0) {
        record.label = label;
        record.kind = kind;
      } else {
        record.read(in);
      }
      in.close();
      bytes.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Each delete removes the slot's entries under one store name; together the four methods cover
   * every store that takes a slot.
   */
  public void deletePlayer(String slot) {
    Storage.getInstance().delete("player", slot);
  }

  public void deleteLevel(String slot) {
    Storage.getInstance().delete("level", slot);
  }

  public void deleteBigStage(String slot) {
    Storage.getInstance().delete("bigstage", slot);
  }

  public void deleteStageOpen(String slot) {
    Storage.getInstance().delete("stageOpen", slot);
  }
}
