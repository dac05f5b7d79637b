/*
 * Persists a 150-byte player snapshot as the first record that the store's enumeration returns.
 * open sets the store name in a static field, so every instance and hasRecords use the last name
 * opened. load and save both go through transfer, which moves data into or out of Sprite.player
 * via fromBytes and toBytes. It uses setRecord when a record exists and addRecord otherwise.
 * Errors are printed and swallowed, so a failed load leaves the player unchanged.
 */
package com.obvilio.util;

import com.obvilio.sprite.Sprite;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Wrapper of RecordStore
 */
public final class SaveSlot
{
	private SaveSlot()
	{
	}
	
	private byte[] data;
	private int size;

	private static String recordName;
	
	public static SaveSlot open(String RMS_FILE, int type)
	{
		SaveSlot gs = new SaveSlot();
		// Every transfer reads or writes exactly 150 bytes; toBytes must return at least that
		// many.
		gs.size = 0x96;
		gs.data = new byte[0x96];
		recordName = RMS_FILE;
		return gs;
	}

	public final void load()
	{
		transfer(0);
	}

	public final void save()
	{
		transfer(1);
	}

	public final void markFlag(int i, int j, int k)
	{
		for (int l = 0; l < 1; l++)
		{
			data[149] = 1;
		}
	}

	public static boolean hasRecords()
	{
		try
		{
			// Opening with create set to true makes an empty store if none exists, so a missing
			// store is reported as false rather than failing.
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration en = store.enumerateRecords(null, null, false);
			if (en.hasNextElement())
				return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private void transfer(int dir)
	{
		try
		{
			if (dir == 2)
				clearData();
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration en = store.enumerateRecords(null, null, false);
			if (en.hasNextElement())
			{
				int recordId = en.nextRecordId();
				switch (dir)
				{
				case 0:
					data = store.getRecord(recordId);
					// The loaded bytes replace the buffer even when no player exists to receive
					// them.
					if (Sprite.player != null && data != null)
						Sprite.player.fromBytes(data);
					break;
				case 1:
					data = Sprite.player.toBytes();
					store.setRecord(recordId, data, 0, size);
					break;
				}
			}
			else
			{
				switch (dir)
				{
				// Loading with no stored record leaves the buffer zeroed and does not call
				// fromBytes.
				case 0:
					clearData();
					break;
				case 1:
					data = Sprite.player.toBytes();
					store.addRecord(data, 0, size);
					break;
				}
			}
			en.destroy();
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void clearData()
	{
		for (int i = 0; i < size; i++)
			data[i] = 0;
	}
}
