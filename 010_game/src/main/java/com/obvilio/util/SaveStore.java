package com.obvilio.util;

import javax.microedition.rms.RecordStore;

import com.obvilio.game.Actor;

/**
 * The one save record in an RMS store: the hero's 150-byte record; byte 149 is the sound flag.
 */
public final class SaveStore {

    /**
     * Static: every store shares the name from the last open(), and hasSave() uses it.
     */
    private static String name;
    private byte[] data;

    private SaveStore() {
    }

    public static SaveStore open(String storeName, int size) {
        name = storeName;
        SaveStore store = new SaveStore();
        store.data = new byte[size];
        return store;
    }

    public static boolean hasSave() {
        try {
            // The true flag creates the store if absent, so even checking for a save makes an
            // empty store.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            boolean has = rs.getNumRecords() > 0;
            rs.closeRecordStore();
            return has;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Reads the record into the hero; with no record the data stays clear. */
    public void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                // Only the first record is read; save() keeps at most one. The held array then
                // takes the stored record's length, not the size given to open().
                data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
                Actor.hero.readSave(data);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        try {
            // The held array becomes the hero's new record, so later saveSettings calls change
            // that array.
            data = Actor.hero.writeSave();
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                // Overwrites the single record in place and adds one only to an empty store.
                rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sets count bytes from offset to value in the held record. */
    public void saveSettings(int offset, int count, int value) {
        for (int i = 0; i < count; i++) {
            // Each byte gets the low 8 bits of value. A range past the held array throws
            // ArrayIndexOutOfBoundsException.
            data[offset + i] = (byte) value;
        }
    }
}
