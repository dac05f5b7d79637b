/*
 * Keeps the hero's save data in the first record of one named record store. open sets the store
 * name, which is static and so shared by every instance, and a 150-byte buffer. load and save run
 * sync, which opens the store, uses the first record its enumeration returns, then closes it.
 * readRecord and hasRecords read that same record without touching the hero.
 */
package com.obvilio.util;

import com.obvilio.game.GameObject;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {
	
	public static SaveStore open(String s, int maxinfo) {
		SaveStore rms = new SaveStore();
		// setRecord and addRecord copy exactly recordSize bytes, so getSaveData must return at
		// least 150.
		rms.recordSize = 150;
		rms.data = new byte[150];
		storeName = s;
		return rms;
	}
	
	public final void load() {
		sync(0);
	}
	
	public final void save() {
		sync(1);
	}
	
	/**
	 * Reads the last buffer byte, index 149, sign-extended.
	 */
	public final int readFlag(int base, int offset) {
		return ResourceUtil.bytesToInt(data, 149, 1);
	}
	
	public final void writeFlag(int base, int offset, int value) {
		for (int i = 0; i < 1; i++) {
			data[149] = (byte)value;
		}
	}
	
	public static boolean hasRecords() {
		try {
			// Opening with create set means a missing store is created empty and reports false.
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			RecordEnumeration record;
			record = store.enumerateRecords(null, null, false);
			if (record.hasNextElement()) { 
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public final byte[] readRecord() {
		try {
			RecordStore store;
			store = RecordStore.openRecordStore(storeName, true);
			RecordEnumeration record; 
			record = store.enumerateRecords(null, null, false);
			if(record.hasNextElement()) {
				// Replacing the buffer here means readFlag afterwards sees the stored byte.
				data = store.getRecord(record.nextRecordId());
				record.destroy();
				store.closeRecordStore();
			} else {
				return null;
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// 0 loads the record into the hero, 1 stores the hero's data, 2 also clears the buffer first.
	private void sync(int regType) {
		try {
			int record_id;
			// Type 2 matches no case below, so it only clears the buffer.
			if (regType == 2) {
				for (int i = 0; i < recordSize; i++)
					data[i] = 0;
			}
			RecordStore store;
			store = RecordStore.openRecordStore(storeName, true);
			RecordEnumeration record; 
			record = store.enumerateRecords(null, null, false);
			if(record.hasNextElement()) {
				record_id = record.nextRecordId();
				switch(regType) {
				case 0:
					data = store.getRecord(record_id);
					if (GameObject.hero != null && data != null) {
						GameObject.hero.loadSaveData(data);
					}
					break;
				case 1:
					data = GameObject.hero.getSaveData();
					store.setRecord(record_id, data, 0, recordSize);
					break;
				}
			} else {
				switch(regType) {
				case 1:
					data = GameObject.hero.getSaveData();
					store.addRecord(data, 0, recordSize);
					break;
				}
			}
			record.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private SaveStore() {
	}
	
	static private String storeName;
	private byte[] data;
	private int recordSize;
}
