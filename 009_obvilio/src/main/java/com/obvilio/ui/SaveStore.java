/*
 * Keeps one save record for the hero in a record store. load, save and clear all go through
 * syncRecord, which works only on the first record the store enumerates. The buffer is a fixed 150
 * bytes and the store name is static, so the last create call sets the name for every instance.
 */
package com.obvilio.ui;

import com.obvilio.actor.Sprite;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore
{
	private byte[] data;
	private int recordSize;
	private static String storeName;

	public static SaveStore create(final String name, final int n) {
		final SaveStore saveStore = new SaveStore();
		saveStore.recordSize = 150;
		saveStore.data = new byte[150];
		SaveStore.storeName = name;
		return saveStore;
	}

	public final void load() {
		this.syncRecord(0);
	}

	public final void save() {
		this.syncRecord(1);
	}

	public final void clear() {
		this.syncRecord(2);
	}

	public final void setLastByte(final int n, final int n2, final int n3) {
		for (int i = 0; i < 1; ++i) {
			// Index 149 is the last byte of the 150-byte buffer.
			this.data[149] = (byte)n3;
		}
	}

	public static boolean hasRecords() {
		try {
			// Opening with create set makes a missing store, so false means there is no saved
			// record yet or an error occurred.
			final RecordStore open = RecordStore.openRecordStore(SaveStore.storeName, true);
			if (open.enumerateRecords(null, null, false).hasNextElement()) {
				return true;
			}
			return false;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Mode 0 loads, 1 saves and 2 zeroes the buffer. Neither switch has a branch for mode 2, so
	 * the stored record is left unchanged. Loading when there is no record zeroes the buffer and
	 * does not touch the hero.
	 */
	private void syncRecord(final int n) {
		try {
			if (n == 2) {
				this.clearData();
			}
			final RecordStore open = RecordStore.openRecordStore(SaveStore.storeName, true);
			final RecordEnumeration enumerateRecords = open.enumerateRecords(null, null, false);
			if (enumerateRecords.hasNextElement()) {
				final int nextRecordId = enumerateRecords.nextRecordId();
				switch (n) {
					case 0: {
						this.data = open.getRecord(nextRecordId);
						if (Sprite.hero != null && this.data != null) {
							Sprite.hero.restore(this.data);
							break;
						}
						break;
					}
					case 1: {
						this.data = Sprite.hero.save();
						// Exactly recordSize bytes are written, so save must return at least
						// 150 bytes.
						open.setRecord(nextRecordId, this.data, 0, this.recordSize);
						break;
					}
				}
			}
			else {
				switch (n) {
					case 0: {
						this.clearData();
						break;
					}
					case 1: {
						this.data = Sprite.hero.save();
						open.addRecord(this.data, 0, this.recordSize);
						break;
					}
				}
			}
			enumerateRecords.destroy();
			open.closeRecordStore();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void clearData() {
		for (int i = 0; i < this.recordSize; ++i) {
			this.data[i] = 0;
		}
	}

	private SaveStore() {
	}
}
