package com.obvilio.ui;

import com.obvilio.sprite.Sprite;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Persistent save-game data management class.
 *
 * <p>Handles reading and writing game state to the device's record store via
 * {@link RecordStore}. Maintains a byte buffer of 150 bytes for player state
 * serialization, with a flag byte at offset 149.</p>
 */
public final class SaveStore
{
    /** Internal byte buffer for reading/writing records. */
    private byte[] data;

    /** Number of bytes per record (currently 150). */
    private int recordSize;

    /** Name of the record store. */
    private static String storeName;

    /**
     * Factory method to create a save store.
     *
     * @param storeName  name of the record store to open
     * @param option     not used
     * @return newly created SaveStore instance
     */
    public static SaveStore open( String storeName, int option )
    {
        SaveStore saveStore = new SaveStore();
        // Every record is exactly 150 bytes, and the flag is the last byte.
        saveStore.recordSize = 150;
        saveStore.data = new byte[saveStore.recordSize];
        SaveStore.storeName = storeName;
        return saveStore;
    }


    /**
     * Reads player state from the record store.
     */
    public final void readRecord()
    {
        syncRecord( 0 );
    }

    /**
     * Writes current player state to the record store.
     */
    public final void writeRecord()
    {
        syncRecord( 1 );
    }

    /**
     * Reads the flag byte at the end of the record buffer (index 149).
     *
     * @param opt    ignored
     * @param saveId ignored
     * @return the stored flag value
     */
    public final int getFlag( int opt, int saveId )
    {
        // Read as a signed byte, so stored values from 128 to 255 come back negative.
        return ResourceReader.unpackInt( data, 149, 1 );
    }

    /**
     * Sets the flag byte at the end of the record buffer (index 149).
     *
     * @param opt    ignored
     * @param saveId ignored (actual index is always 149)
     * @param flag   value to store
     */
    public final void setFlag( int opt, int saveId, int flag )
    {
        for ( int i = 0; i < 1; ++ i )
        {
            data[149] = (byte) flag;
        }
    }

    /**
     * Checks whether any save data exists in the record store.
     *
     * @return true if there is at least one record
     */
    public static boolean hasSavedData()
    {
        try
        {
            // The store is created if it does not exist, so this only checks whether it has any
            // records. The store is not closed on this path.
            RecordStore db = RecordStore.openRecordStore( storeName, true );
            RecordEnumeration re = db.enumerateRecords( null, null, false );
            if ( re.hasNextElement() )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the first record from the store and returns its raw bytes.
     *
     * @return record bytes, or {@code null} if no record exists
     */
    public final byte[] loadRecord()
    {
        try
        {
            RecordStore db = RecordStore.openRecordStore( storeName, true );
            RecordEnumeration re = db.enumerateRecords( null, null, false );

            if ( re.hasNextElement() )
            {
                int id = re.nextRecordId();
                // Replaces the working buffer. If the stored record is shorter than 150 bytes,
                // getFlag will fail later.
                data = db.getRecord( id );
                re.destroy();
                db.closeRecordStore();
                return data;
            }
            else
            {
                return null;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads from or writes to the record store.
     *
     * @param opt mode: 0 = read, 1 = write, 2 = clear the buffer to zeros
     */
    private void syncRecord( int opt )
    {
        try
        {
            // Mode 2 only clears the buffer. Nothing in the switch below handles it, so the stored
            // record is not changed.
            if ( opt == 2 )
            {
                for (int i = 0; i < recordSize; ++i)
                {
                    data[i] = 0;
                }
            }
            RecordStore db = RecordStore.openRecordStore( storeName, true );
            RecordEnumeration re = db.enumerateRecords( null, null, false );
            // Only the first record is used. A save overwrites it, and a new record is added only
            // when the store is empty.
            if (re.hasNextElement())
            {
                int id = re.nextRecordId();
                switch (opt)
                {
                    case 0:
                        data = db.getRecord( id );
                        if ( Sprite.player != null && data != null )
                        {
                            Sprite.player.load( data );
                        }
                        break;
                    case 1:
                        data = Sprite.player.save();
                        // The first recordSize bytes of saveState() are written, so saveState()
                        // must return at least 150 bytes.
                        db.setRecord( id, data, 0, recordSize );
                        break;
                }
            }
            else
            {
                switch (opt)
                {
                    case 1:
                        data = Sprite.player.save();
                        db.addRecord(data, 0, recordSize);
                        break;
                }
            }
            // Skipped if an exception is thrown above, which leaves the store open.
            re.destroy();
            db.closeRecordStore();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Private constructor; use {@link #open(String, int)} to create instances. */
    private SaveStore() { }
}
