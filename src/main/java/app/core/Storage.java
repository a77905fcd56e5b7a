package app.core;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Save records in RMS: one record store per (store, slot, key), named store_slot_key, holding one
 * record that starts with the int 1 followed by the caller's data.
 */
public class Storage {

    private static Storage instance;

    /**
     * Created on first use. Storage has no fields, so any instance behaves the same.
     */
    public static Storage getInstance() {
        if (instance == null) {
            instance = new Storage();
        }
        return instance;
    }

    /**
     * The stored record (int 1, then the data), or the int 0 alone when nothing is stored.
     */
    public byte[] read(String store, String slot, short key) {
        try {
            // false means a missing store throws RecordStoreNotFoundException, which is a
            // RecordStoreException, so read never creates a store.
            RecordStore rs = RecordStore.openRecordStore(store + "_" + slot + "_" + key, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            // Four zero bytes: the leading int reads 0, the marker for nothing stored, opposite to
            // the 1 that write puts first.
            return new byte[4];
        }
    }

    /**
     * Stores the data after a leading int 1, replacing any earlier record.
     */
    public void write(String store, String slot, short key, byte[] data) {
        byte[] record = new byte[data.length + 4];
        // A big-endian int 1 (bytes 0 0 0 1), readable with DataInputStream.readInt.
        record[3] = 1;
        System.arraycopy(data, 0, record, 4, data.length);
        try {
            // The name joins store, slot and key with "_", for example "save_1_3". RMS store names
            // are limited to 32 characters.
            RecordStore rs = RecordStore.openRecordStore(store + "_" + slot + "_" + key, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every key of the slot in this store.
     */
    public void delete(String store, String slot) {
        // listRecordStores returns null when the suite owns no stores, hence the null test.
        String[] names = RecordStore.listRecordStores();
        // The trailing "_" keeps slot "1" from matching stores of slot "10".
        String prefix = store + "_" + slot + "_";
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith(prefix)) {
                try {
                    // Each store is deleted separately; a failure is printed and the remaining
                    // stores are still deleted.
                    RecordStore.deleteRecordStore(names[i]);
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
