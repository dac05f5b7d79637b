/*
 * Holds one save slot in memory and moves it to and from a single RMS record. The write and set
 * methods fill fields from the game, copying the arrays they are given (except writePlayer's
 * player data, which is stored as returned). save serializes every field in a fixed order into one
 * byte array and stores it as record 1, and load reads the same order back. A null array survives
 * the trip as a count of -1, so read must stay the exact mirror of write. The header goes out raw
 * with no length, so headerSize at load must match the one used at save.
 */
package com.obvilio.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import com.obvilio.scene.Actor;
import com.obvilio.scene.Chest;
import com.obvilio.scene.GameFlags;

/**
 * One game record kept in its own RMS store (one record): a small header of byte values (1 the
 * level, negative when empty; 2 the sound flag; 3 the volume), the player, the play time, the
 * inventory, the visited map places, and per level the actors' states and flags, object states
 * and enemy positions. Loading and clearing build new arrays, since records share them after a
 * copy.
 */
public final class SaveRecord
{
    /**
     * Row count of the per-level tables built by clear; after a clear the level arguments of the
     * write methods run from 0 to 20.
     */
    private static final int LEVELS = 21;
    private String storeName;
    /**
     * Length of header, fixed at open and restored by every clear.
     */
    private int headerSize;
    /**
     * Packed values read by getValue and written by setValue; clear fills each byte with -1.
     */
    public byte[] header;
    /** x, y (pixels) and hit points of the player. */
    public int[] playerData;
    /** 1 when the chest of level 19 is open. */
    public int[] chestData;
    /** souls, shop unlocked, rare item bought. */
    public int[] progress;
    /** hours, minutes. */
    public int[] timeData;
    /** per level, the state of each actor. */
    public int[][] actorData;
    /** per level, the flags of each actor. */
    public int[][] actorStates;
    /** {item id, count} rows. */
    public int[][] inventoryData;
    /** per level, (id, state, top flag bits) triples. */
    public int[][] objectData;
    /** per level, (id, x, y) triples of the moving enemies. */
    public int[][] enemyData;
    /**
     * One flag per map place; null until setVisited, and written as a count of -1 while null.
     */
    public boolean[] visitedData;

    public static SaveRecord open(String storeName, int headerSize)
    {
        // Nothing is read here: the record starts cleared until load is called.
        final SaveRecord record = new SaveRecord();
        record.storeName = storeName;
        record.headerSize = headerSize;
        record.clear();
        return record;
    }

    /**
     * Forgets everything in memory: the level reads -1 again.
     */
    public final void clear()
    {
        header = new byte[headerSize];
        // With every byte -1, any getValue over a cleared header reads -1; two bytes 0xFF 0xFF
        // give -1 << 8 | 255 = -1.
        for (int i = 0; i < headerSize; i++)
            header[i] = -1;
        playerData = null;
        chestData = null;
        progress = null;
        // Starts at zero hours and zero minutes rather than null, so getPlayTime returns an array
        // after a clear.
        timeData = new int[2];
        actorData = new int[LEVELS][];
        actorStates = new int[LEVELS][];
        inventoryData = null;
        objectData = new int[LEVELS][];
        enemyData = new int[LEVELS][];
        visitedData = null;
    }

    public final int getValue(int index, int size)
    {
        // Big-endian: the first byte is sign-extended and later bytes are added unsigned, so bytes
        // 0x01 0x2C with size 2 give 1 << 8 | 44 = 300.
        int value = header[index];
        for (int i = 1; i < size; i++)
            value = value << 8 | header[index + i] & 0xFF;
        return value;
    }

    public final void setValue(int index, int size, int value)
    {
        // Fills from the last byte back, shifting 8 bits each step, so 300 with size 2 stores 44
        // and then 1; bits beyond size bytes are dropped.
        for (int i = size - 1; i >= 0; i--)
        {
            header[index + i] = (byte) value;
            value >>= 8;
        }
    }

    public final int[] getPlayTime()
    {
        // Returns the stored array itself, so changes a caller makes to it go into the next save.
        return timeData;
    }

    public final void writePlayTime(int[] time)
    {
        // Only the first two entries are taken; time needs at least two.
        timeData = new int[] {time[0], time[1]};
    }

    public final void writePlayer(GameFlags player)
    {
        playerData = player.getSaveData();
        // These three values come from static GameFlags fields, not from the player passed in;
        // each boolean is stored as 1 or 0.
        progress = new int[] {GameFlags.souls, GameFlags.shopUnlocked ? 1 : 0, GameFlags.rareItemBought ? 1 : 0};
    }

    public final void writeChest(Chest chest)
    {
        chestData = new int[] {chest.opened ? 1 : 0};
    }

    public final void writeActors(int level, Actor[] actors)
    {
        // Only each actor's state is kept, in the order of actors; every entry must be non-null.
        final int[] states = new int[actors.length];
        for (int i = 0; i < actors.length; i++)
            states[i] = actors[i].state;
        actorData[level] = states;
    }

    public final void writeActorFlags(int level, int[] flags)
    {
        actorStates[level] = copy(flags);
    }

    public final void writeInventory(int[][] items)
    {
        // Rows are copied one by one, so later changes to the game's rows do not reach the record.
        inventoryData = new int[items.length][];
        for (int i = 0; i < items.length; i++)
            inventoryData[i] = copy(items[i]);
    }

    public final void setVisited(boolean[] visited)
    {
        visitedData = new boolean[visited.length];
        System.arraycopy(visited, 0, visitedData, 0, visited.length);
    }

    public final void writeObjectStates(int level, int[] states)
    {
        objectData[level] = copy(states);
    }

    public final void writeEnemyPositions(int level, int[] positions)
    {
        enemyData[level] = copy(positions);
    }

    /**
     * Reads the store; a store with no record reads as cleared.
     */
    public final void load()
    {
        // Clearing first means a store with no record leaves the record empty rather than holding
        // older data.
        clear();
        try
        {
            // The true argument creates the store when it is absent.
            final RecordStore store = RecordStore.openRecordStore(storeName, true);
            try
            {
                // The first record added to a store gets id 1, the id save writes.
                if (store.getNumRecords() > 0)
                    read(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // A failed read may have filled only some fields, so everything is cleared again.
            clear();
        }
    }

    public final void save()
    {
        try
        {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(storeName, true);
            try
            {
                // Replaces record 1 when present; in an empty store addRecord creates it, which
                // load then reads as record 1.
                if (store.getNumRecords() > 0)
                    store.setRecord(1, data, 0, data.length);
                else
                    store.addRecord(data, 0, data.length);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
            // Failures are only printed and save returns normally.
            ex.printStackTrace();
        }
    }

    private void write(DataOutputStream out) throws IOException
    {
        // No length precedes the header, so read relies on header already holding headerSize
        // bytes.
        out.write(header);
        writeInts(out, playerData);
        writeInts(out, chestData);
        writeInts(out, progress);
        writeInts(out, timeData);
        writeTable(out, actorData);
        writeTable(out, actorStates);
        writeTable(out, inventoryData);
        writeTable(out, objectData);
        writeTable(out, enemyData);
        // An int count, -1 for null, then one byte per flag.
        out.writeInt(visitedData == null ? -1 : visitedData.length);
        for (int i = 0; visitedData != null && i < visitedData.length; i++)
            out.writeBoolean(visitedData[i]);
    }

    private void read(DataInputStream in) throws IOException
    {
        // Fills the array made by the clear at the start of load, taking exactly headerSize bytes.
        in.readFully(header);
        playerData = readInts(in);
        chestData = readInts(in);
        progress = readInts(in);
        timeData = readInts(in);
        actorData = readTable(in);
        actorStates = readTable(in);
        inventoryData = readTable(in);
        objectData = readTable(in);
        enemyData = readTable(in);
        final int count = in.readInt();
        // A count of -1 gives null and the loop below does not run.
        visitedData = count < 0 ? null : new boolean[count];
        for (int i = 0; i < count; i++)
            visitedData[i] = in.readBoolean();
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException
    {
        // An int count then each value: {5, 7} becomes 2, 5, 7 (12 bytes), and null becomes the
        // single int -1.
        out.writeInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++)
            out.writeInt(values[i]);
    }

    private static int[] readInts(DataInputStream in) throws IOException
    {
        final int count = in.readInt();
        if (count < 0)
            return null;
        final int[] values = new int[count];
        for (int i = 0; i < count; i++)
            values[i] = in.readInt();
        return values;
    }

    private static void writeTable(DataOutputStream out, int[][] table) throws IOException
    {
        // A count of rows, then each row in the writeInts layout, so single rows may be null.
        out.writeInt(table == null ? -1 : table.length);
        for (int i = 0; table != null && i < table.length; i++)
            writeInts(out, table[i]);
    }

    private static int[][] readTable(DataInputStream in) throws IOException
    {
        final int count = in.readInt();
        if (count < 0)
            return null;
        // After a load each table has the length that was saved.
        final int[][] table = new int[count][];
        for (int i = 0; i < count; i++)
            table[i] = readInts(in);
        return table;
    }

    private static int[] copy(int[] values)
    {
        // values must be non-null.
        final int[] result = new int[values.length];
        System.arraycopy(values, 0, result, 0, values.length);
        return result;
    }
}
