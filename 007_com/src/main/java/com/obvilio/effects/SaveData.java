/*
 * Keeps saved game state as eleven byte arrays mirrored to an RMS record store, record ids 1 to
 * 11, one per array. open sizes the arrays, then loads; the store named Rm004p instead holds a
 * single 2-byte profile record with its own sync path. Per-stage data lives in fixed slices of
 * shared arrays found through stageIndex; getters decode those bytes into ints, while setters and
 * the capture methods encode them back in memory. No array reaches the store until save, reset or
 * saveProfile runs.
 */
package com.obvilio.effects;

import com.obvilio.scene.Avatar;
import com.obvilio.scene.GameState;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveData {

    /**
     * Four bytes, one per slot, used by readHeaderByte and setHeaderByte; a cleared slot reads -1.
     */
    public byte[] header;
    public byte[] settings;
    /**
     * Per-stage sizes: routeFlags 30, slotFlags 20, rowData 90 and timingData 10 bytes, for 20
     * stages each.
     */
    public byte[] routeFlags;
    public byte[] slotFlags;
    /**
     * 22 pairs stored as consecutive bytes.
     */
    public byte[] pairs;
    /**
     * Each entry is 4 bytes: block id, direction, row and slot.
     */
    public byte[] blockData;
    public byte[] rowData;
    public byte[] timingData;
    public byte[] counters;
    public byte[] flags;
    public byte[] position;
    public byte[] profile;

    private String storeName;
    private int slotCount;

    /**
     * Stage ids 0 to 19 map to slices in table order, so each id is its own index.
     */
    private static final int[] stageIds;

    static {
        stageIds = new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    }

    public static SaveData open(String name, int slots) {
        SaveData saveData;
        saveData = new SaveData();
        // The slot count is fixed at 4, which sizes header.
        saveData.slotCount = 4;

        // The profile store gets only profile and header; the game arrays stay null there.
        if (!name.equals("Rm004p")) {            
            saveData.counters = new byte[2];
            saveData.flags = new byte[24];
            // 50*3*4*20 = 12000 bytes: 20 stages of 600 bytes.
            saveData.blockData = new byte[50 * 3 * 4 * 20];
            saveData.routeFlags = new byte[30 * 4 * 5];
            saveData.settings = new byte[16];
            saveData.position = new byte[2];
            saveData.slotFlags = new byte[20 * 4 * 5];
            saveData.pairs = new byte[11 * 4];
            saveData.rowData = new byte[18 * 5 * 4 * 5];
            saveData.timingData = new byte[2 * 5 * 4 * 5];
        } else {            
            saveData.profile = new byte[2];
        }

        saveData.header = new byte[saveData.slotCount];

        saveData.storeName = name;

        // Loading runs at once, so open returns stored data, or cleared defaults when the store is
        // empty.
        if (!name.equals("Rm004p")) {
            saveData.syncRecords(0);
        } else {
            saveData.syncProfile(0);
        }

        return saveData;
    }

    public final void load() {
        syncRecords(0);
    }

    public final void save() {
        syncRecords(1);
    }

    public final void reset() {
        // Reset fills every array with 0xff and writes it out, creating the records if needed.
        syncRecords(2);
    }

    public final int readHeaderByte(int offset, int bytes) {
        // Reads one byte, sign-extended: a cleared 0xff slot reads -1.
        return ResourceReader.bytesToInt(header, offset, 1);
    }

    public final boolean[] getFlags() {
        boolean[] result = new boolean[flags.length];

        for (int i = 0; i < flags.length; i++) {
            // Only positive bytes are true, so cleared 0xff flags read false.
            result[i] = (flags[i] > 0);
        }

        return result;
    }

    public final int[] getCounters() {
        int[] result = new int[2];

        for (int i = 0; i < counters.length; i++) {
            // Bytes are sign-extended; a cleared counter reads -1.
            result[i] = counters[i];
        }

        return result;
    }

    public final byte[] getBlockData(int stageId) {
        byte[] buffer = new byte[30 * 4 * 5]; 

        int sIndex = stageIndex(stageId);
        if (sIndex < 0) {
            return null;
        }

        // Slice start is stage index times 600; stage 3 starts at byte 1800.
        int offset = (sIndex * 30 * 5) << 2;

        for (int i = 0; i < 600; i++) {
            buffer[i] = blockData[offset + i];
        }

        return buffer;
    }

    public final int[][] getPairs() {
        // 44 bytes give 22 rows of two signed values.
        int[][] result = new int[pairs.length >> 1][2];

        for (int i = 0; i < result.length; i++) {
            result[i][0] = (int) pairs[i << 1];
            result[i][1] = (int) pairs[(i << 1) + 1];
        }

        return result;
    }

    public final int[] getRowData(int stageId) {
        int[] data = new int[18 * 5];

        int sIndex = stageIndex(stageId);
        if (sIndex < 0) {
            return null;
        }

        // Stage 2's 90 row bytes start at 180.
        int offset = sIndex * 18 * 5;

        for (int i = 0; i < 90; i++) {
            data[i] = (int) rowData[offset + i];
        }

        return data;
    }

    public final int[] getTimingData(int stageId) {
        int[] data = new int[2 * 3];

        int sIndex = stageIndex(stageId);
        if (sIndex < 0) {
            return null;
        }

        int offset = sIndex * 2 * 5;
        int dIdx = 0;

        // Each stage holds two 5-byte groups: value, two high parts, two low parts. Each part pair
        // rebuilds one number as high*16+low, so 12 and 8 give 200; the 10 bytes yield 6 ints.
        for (int i = 0; i < (2 * 5); i += 5) {
            data[dIdx++] = (int) timingData[offset + i];
            data[dIdx++] = ((int) timingData[offset + i + 1] << 4) + (int) timingData[offset + i + 3];
            data[dIdx++] = ((int) timingData[offset + i + 2] << 4) + (int) timingData[offset + i + 4];
        }

        return data;
    }

    public final int[] getRouteData(int stageId) {
        int[] data = new int[30];

        int sIndex;
        if ((sIndex = stageIndex(stageId)) < 0) {
            return null;
        }

        int offset = sIndex * 30;

        for (int i = 0; i < 30; i++) {
            // Holds what setRouteFlags wrote: indices of set flags, not booleans; after a reset,
            // unwritten slots read -1.
            data[i] = (int) routeFlags[offset + i];
        }

        return data;
    }

    public final int[] getSlotIds(int stageId) {
        int[] data = new int[20];

        int sIndex;
        if ((sIndex = stageIndex(stageId)) < 0) {
            return null;
        }

        int offset = sIndex * 20;

        for (int i = 0; i < 20; i++) {
            // Same index list format as getRouteData, 20 per stage.
            data[i] = (int) slotFlags[offset + i];
        }

        return data;
    }

    public final int[] getSettings() {
        // A first byte of 0xff marks settings never captured or cleared, giving null.
        if (settings != null && settings[0] != (byte) 0xff) {
            // Output order: x, y, level, area, direction, money, sound, music, vibrate, autosave,
            // health, energy, player id.
            int[] properties = new int[13];

            // Rebuilds a coordinate from 4-bit halves and shifts it back to 10-bit fixed point.
            // Bytes below zero gain 256.
            properties[0] = (((settings[0] < 0)
                    ? (256 + settings[0])
                    : settings[0]) << 4) + settings[1];
            properties[0] <<= 10;
            properties[1] = (((settings[2] < 0)
                    ? (256 + settings[2])
                    : settings[2]) << 4) + settings[3];
            properties[1] <<= 10;
            properties[2] = settings[4];
            properties[3] = settings[5];
            properties[4] = settings[6];
            // captureState split money into hundreds and remainder: 12 and 34 rebuild 1234.
            properties[5] = (100 * settings[7]) + settings[8];
            properties[6] = settings[9];
            properties[7] = settings[10];
            properties[8] = settings[11];
            properties[9] = settings[12];
            // Health and energy are read as 0 to 255.
            properties[10] = (settings[13] < 0) ? (256 + settings[13]) : settings[13];
            properties[11] = (settings[14] < 0) ? (256 + settings[14]) : settings[14];
            properties[12] = settings[15];

            return properties;
        }

        return null;
    }

    public final int[] getPosition() {
        // position[0] is the marker capturePosition sets to 1; 0xff means none stored.
        if (position != null && position[0] != (byte) 0xff) {
            int[] posData = new int[2];

            posData[0] = (int) position[0];
            posData[1] = (int) position[1];

            return posData;
        }

        return null;
    }

    public final void setHeaderByte(int offset, int bytes, int value) {
        for (int i = 0; i < 1; i++) {
            // Stores the low 8 bits of value at offset; the loop body runs once.
            header[offset] = (byte) value;
        }
    }

    public final void setFlags(boolean[] data) {
        for (int i = 0; i < data.length; i++) {
            // data must not be longer than flags, which holds 24 after open.
            flags[i] = (data[i] ? (byte) 1 : (byte) 0);
        }
    }

    public final void setCounters(int[] data) {
        for (int i = 0; i < data.length; i++) {
            // Each value keeps its low 8 bits, so 300 is stored as 44.
            counters[i] = (byte) data[i];
        }
    }

    public final void addBlockEntry(int stageId, int blockid, int direction, int row, int slot) {
        int sIndex = stageIndex(stageId);
        if (sIndex < 0) {
            return;
        }

        int offset = (sIndex * 30 * 5) << 2;
        int entries = 30 * 5;

        for (int i = 0; i < entries; i++) {
            // The first entry whose block id is 0 or negative (cleared 0xff reads -1) is free;
            // block ids must be positive to stay taken, and with all 150 taken nothing is written.
            if (blockData[offset + (i << 2)] <= 0) {
                int idx = (i << 2);
                blockData[offset + idx] = (byte) blockid;
                blockData[offset + idx + 1] = (byte) direction;
                blockData[offset + idx + 2] = (byte) row;
                blockData[offset + idx + 3] = (byte) slot;
                break;
            }
        }
    }

    public final void setPairs(int[][] data) {
        for (int i = 0; i < data.length; i++) {
            // At most 22 pairs fit in 44 bytes.
            pairs[i << 1] = (byte) data[i][0];
            pairs[(i << 1) + 1] = (byte) data[i][1];
        }
    }

    public final void setRowData(int stageId, int[] data) {
        int sIndex = stageIndex(stageId);
        if (sIndex < 0) {
            return;
        }

        int offset = sIndex * 18 * 5;

        for (int i = 0; i < data.length; i++) {
            // data is copied from the slice start; at most 90 values belong to the stage.
            rowData[offset++] = (byte) data[i];
        }
    }

    public final void setTimingData(int stageId, int[] data) {
        int sIndex = stageIndex(stageId);
        if (sIndex < 0) {
            return;
        }

        int offset = sIndex * 2 * 5;
        int dIdx = 0;

        // Consumes 3 ints per group and stops after two groups or when data runs out, so data
        // needs a length that is a multiple of 3. The two larger values split into value>>4 and
        // value%16: 200 becomes 12 and 8, and values from 0 to 2047 round-trip.
        for (int i = 0; (dIdx < data.length) && (i < (2 * 5)); dIdx += 3) {
            timingData[offset + i] = (byte) data[dIdx];
            i++;
            timingData[offset + i] = (byte) (data[dIdx + 1] >> 4);
            i++;
            timingData[offset + i] = (byte) (data[dIdx + 2] >> 4);
            i++;
            timingData[offset + i] = (byte) (data[dIdx + 1] % 16);
            i++;
            timingData[offset + i] = (byte) (data[dIdx + 2] % 16);
            i++;
        }
    }

    public final void setRouteFlags(int stageId, boolean[] flags) {
        int sIndex = stageIndex(stageId);
        if (sIndex < 0) {
            return;
        }

        int offset = sIndex * 30;

        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                // Writes the index of each true flag in order, packed from the slice start, so
                // true at 2 and 5 gives 2, 5; bytes past the last one keep their values, and at
                // most 30 flags may be true.
                routeFlags[offset++] = (byte) i;
            }
        }
    }

    public final void setSlotFlags(int stageId, boolean[] flags) {
        int sIndex = stageIndex(stageId);
        if (sIndex < 0) {
            return;
        }

        int offset = sIndex * 20;

        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                // Same packing as setRouteFlags, with at most 20 true flags.
                slotFlags[offset++] = (byte) i;
            }
        }
    }

    public final void captureState(GameState state) {
        // The tile coordinate (pos>>10) splits into its part above 4 bits and its low 4 bits: tile
        // 100 gives 6 and 4.
        settings[0] = (byte) (((state.posX) >> 10) >> 4);
        settings[1] = (byte) (((state.posX) >> 10) % 16);
        settings[2] = (byte) (((state.posY) >> 10) >> 4);
        settings[3] = (byte) (((state.posY) >> 10) % 16);
        settings[4] = (byte) GameState.level;
        settings[5] = (byte) GameState.area;
        settings[6] = (byte) GameState.direction;
        // Money splits into hundreds and remainder: 1234 gives 12 and 34.
        settings[7] = (byte) (GameState.money / 100);
        settings[8] = (byte) (GameState.money % 100);
        settings[9] = GameState.soundOn ? (byte) 1 : (byte) 0;
        settings[10] = GameState.musicOn ? (byte) 1 : (byte) 0;
        settings[11] = GameState.vibrateOn ? (byte) 1 : (byte) 0;
        settings[12] = GameState.autoSave ? (byte) 1 : (byte) 0;
        // Health and energy keep their low 8 bits; getSettings reads them back as 0 to 255.
        settings[13] = (byte) state.health;
        settings[14] = (byte) state.energy;
        settings[15] = (byte) state.player.id;
    }

    public final void capturePosition(Avatar avatar) {

        // 1 marks a stored position for getPosition.
        position[0] = (byte) 1;
        position[1] = (byte) avatar.id;

    }

    /**
     * Action 0 loads, 1 saves, 2 clears then saves. The store is created if missing; any exception
     * is printed and the call returns with in-memory data as it stands.
     */
    private void syncRecords(int action) {
        try {
            if (action == 2) {
                clearRecords();
                action = 1;
            }

            RecordStore rs = null;
            rs = RecordStore.openRecordStore(storeName, true);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            // Records are matched by id, so enumeration order does not matter; ids outside 1 to 11
            // are ignored.
            if (re.hasNextElement()) {

                int recordId = 0;
                switch (action) {
                    case 0:
                        do {
                            recordId = re.nextRecordId();

                            switch (recordId) {
                                case 1:
                                    // Loading replaces the array, so its length becomes the
                                    // record's length.
                                    header = rs.getRecord(recordId);
                                    break;
                                case 2:
                                    settings = rs.getRecord(recordId);
                                    break;
                                case 3:
                                    routeFlags = rs.getRecord(recordId);
                                    break;
                                case 4:
                                    slotFlags = rs.getRecord(recordId);
                                    break;
                                case 5:
                                    pairs = rs.getRecord(recordId);
                                    break;
                                case 6:
                                    blockData = rs.getRecord(recordId);
                                    break;
                                case 7:
                                    rowData = rs.getRecord(recordId);
                                    break;
                                case 8:
                                    timingData = rs.getRecord(recordId);
                                    break;
                                case 9:
                                    counters = rs.getRecord(recordId);
                                    break;
                                case 10:
                                    flags = rs.getRecord(recordId);
                                    break;
                                case 11:
                                    position = rs.getRecord(recordId);
                                    break;
                            }
                        } while (re.hasNextElement());

                        break;
                    case 1:
                        do {
                            recordId = re.nextRecordId();

                            switch (recordId) {
                                case 1:
                                    // setRecord rewrites records that exist; an array with no
                                    // record is not saved.
                                    rs.setRecord(recordId, header, 0, header.length);
                                    break;
                                case 2:
                                    rs.setRecord(recordId, settings, 0, settings.length);
                                    break;
                                case 3:
                                    rs.setRecord(recordId, routeFlags, 0, routeFlags.length);
                                    break;
                                case 4:
                                    rs.setRecord(recordId, slotFlags, 0, slotFlags.length);
                                    break;
                                case 5:
                                    rs.setRecord(recordId, pairs, 0, pairs.length);
                                    break;
                                case 6:
                                    rs.setRecord(recordId, blockData, 0, blockData.length);
                                    break;
                                case 7:
                                    rs.setRecord(recordId, rowData, 0, rowData.length);
                                    break;
                                case 8:
                                    rs.setRecord(recordId, timingData, 0, timingData.length);
                                    break;
                                case 9:
                                    rs.setRecord(recordId, counters, 0, counters.length);
                                    break;
                                case 10:
                                    rs.setRecord(recordId, flags, 0, flags.length);
                                    break;
                                case 11:
                                    rs.setRecord(recordId, position, 0, position.length);
                                    break;
                            }
                        } while (re.hasNextElement());

                        break;
                }
            } else {
                switch (action) {
                    case 0:
                        // An empty store on load leaves cleared defaults in memory without writing
                        // anything.
                        clearRecords();
                        break;
                    case 1:
                        // In a store that never held records, these adds get ids 1 to 11 in this
                        // order, matching the switch above.
                        rs.addRecord(header, 0, header.length);
                        rs.addRecord(settings, 0, settings.length);
                        rs.addRecord(routeFlags, 0, routeFlags.length);
                        rs.addRecord(slotFlags, 0, slotFlags.length);
                        rs.addRecord(pairs, 0, pairs.length);
                        rs.addRecord(blockData, 0, blockData.length);
                        rs.addRecord(rowData, 0, rowData.length);
                        rs.addRecord(timingData, 0, timingData.length);
                        rs.addRecord(counters, 0, counters.length);
                        rs.addRecord(flags, 0, flags.length);
                        rs.addRecord(position, 0, position.length);
                        break;
                }
            }

            // On the normal path the enumeration is freed and the store closed.
            re.destroy();
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } 

    /**
     * Fills every game array with 0xff, the marker the getters read as empty or -1.
     */
    private void clearRecords() {
        for (int i = 0; i < slotCount; i++) {
            header[i] = (byte) 0xff;
        }
        for (int i = 0; i < settings.length; i++) {
            settings[i] = (byte) 0xff;
        }
        for (int i = 0; i < pairs.length; i++) {
            // The i++ inside steps by pairs: each pair becomes 0xff then 0, so a cleared pair
            // reads (-1, 0).
            pairs[i++] = (byte) 0xff;
            pairs[i] = (byte) 0x00;
        }
        for (int i = 0; i < routeFlags.length; i++) {
            routeFlags[i] = (byte) 0xff;
        }
        for (int i = 0; i < slotFlags.length; i++) {
            slotFlags[i] = (byte) 0xff;
        }
        for (int i = 0; i < blockData.length; i++) {
            blockData[i] = (byte) 0xff;
        }
        for (int i = 0; i < rowData.length; i++) {
            rowData[i] = (byte) 0xff;
        }
        for (int i = 0; i < timingData.length; i++) {
            timingData[i] = (byte) 0xff;
        }
        for (int i = 0; i < counters.length; i++) {
            counters[i] = (byte) 0xff;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (byte) 0xff;
        }
        for (int i = 0; i < position.length; i++) {
            position[i] = (byte) 0xff;
        }
    }

    private static int stageIndex(int stageId) {
        // Linear search; with ids 0 to 19, stage 7 gives 7 and stage 25 gives -1.
        int index = 0, total = stageIds.length;

        while ((index < total) && (stageIds[index] != stageId)) {
            index++;
        }

        if (index >= total) {
            return -1;
        }

        return index;
    }

    /**
     * Instances come only from open.
     */
    private SaveData() {
    }


    public final void saveProfile() {
        // Writes profile to record 1, adding it when the store is empty.
        syncProfile(1);
    }

    /**
     * Same flow as syncRecords for the single profile record: 0 loads it, 1 saves it.
     */
    private void syncProfile(int action) {
        try {
            RecordStore rs = null;
            rs = RecordStore.openRecordStore(storeName, true);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if (re.hasNextElement()) {

                int recordId = 0;
                switch (action) {
                    case 0:
                        do {
                            recordId = re.nextRecordId();

                            switch (recordId) {
                                case 1:
                                    profile = rs.getRecord(recordId);
                                    break;
                            }
                        } while (re.hasNextElement());

                        break;
                    case 1:
                        do {
                            recordId = re.nextRecordId();

                            switch (recordId) {
                                case 1:
                                    rs.setRecord(recordId, profile, 0, profile.length);
                                    break;
                            }
                        } while (re.hasNextElement());

                        break;
                }
            } else {
                switch (action) {
                    case 0:
                        // An empty store on load gives a zero profile in memory only.
                        profile[0] = 0;
                        profile[1] = 0;
                        break;
                    case 1:
                        rs.addRecord(profile, 0, profile.length);
                        break;
                }
            }

            re.destroy();
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } 

    public final void setProfileValue(int value) {
        // Keeps the low 8 bits in profile's first byte, which saveProfile stores; profile exists
        // only for the Rm004p store.
        profile[0] = (byte) value; 
    }
}
