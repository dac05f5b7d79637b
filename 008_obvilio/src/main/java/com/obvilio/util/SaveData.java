/*
 * Keeps a game save as four in-memory byte arrays and mirrors them into a record store, with array
 * n going to record ID n for n from 1 to 4. open sizes the arrays and loads them from storage. The
 * getters and setters then work on memory only, and nothing reaches storage until save runs.
 * Multi-byte fields in the condition array are little-endian with a signed top byte, read through
 * StreamUtil.bytesToInt.
 */
package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 存档系统，具体存储的方法由该类的方法实现。
 * 
 */
public final class SaveData {

	private byte[] nBaseData;
	private byte[] bCheckData;
	private int nCount;
	private byte[] vSaveSortCount;
	private byte[] mSaveCondition;
	private String Name;

	/**
	 * 与记录存储交换数据
	 * 
	 * @param mode
	 *            0-读取；1-写入；2-清除内存数据
	 */
	private void transfer(int mode) {
		// Record-store errors are printed and swallowed, so a failed load inside open leaves the
		// newly allocated arrays in place.
		RecordStore rs = null;
		RecordEnumeration re;
		try {
			// Mode 2 clears memory first. The store is then only opened and closed, so the saved
			// records stay unchanged until the next save.
			if (mode == 2) {
				clearData();
			} 
			rs = RecordStore.openRecordStore(Name, true);
			re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				int id;
				switch (mode) {
					case 0:
						do {
							id = re.nextRecordId();
							switch (id) {
								case 1:
									// Loading replaces the array with the record's bytes, so its
									// length follows the stored record rather than the size that
									// open gave it.
									nBaseData = rs.getRecord(id);
									break;
								case 2:
									bCheckData = rs.getRecord(id);
									break;
								case 3:
									vSaveSortCount = rs.getRecord(id);
									break;
								case 4:
									mSaveCondition = rs.getRecord(id);
									break;
							}
						} while (re.hasNextElement());
						break;
					case 1:
						do {
							id = re.nextRecordId();
							switch (id) {
								case 1:
									rs.setRecord(id, nBaseData, 0, nBaseData.length);
									break;
								case 2:
									rs.setRecord(id, bCheckData, 0, bCheckData.length);
									break;
								case 3:
									rs.setRecord(id, vSaveSortCount, 0, vSaveSortCount.length);
									break;
								case 4:
									rs.setRecord(id, mSaveCondition, 0, mSaveCondition.length);
									break;
							}
						} while (re.hasNextElement());
						break;
					case 2:
						break;
				}
			} else {
				switch (mode) {
					case 0:
						clearData();
						break;
					case 1:
						// A store with no records gets four adds in this order. A new record store
						// numbers records from 1, so they land on IDs 1 to 4, which is what the
						// read branch expects.
						rs.addRecord(nBaseData, 0, nBaseData.length);
						rs.addRecord(bCheckData, 0, bCheckData.length);
						rs.addRecord(vSaveSortCount, 0, vSaveSortCount.length);
						rs.addRecord(mSaveCondition, 0, mSaveCondition.length);
						break;
					case 2:
						break;
				}
			}
			re.destroy();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开并得到存档系统
	 * 
	 * @param sName
	 *            存档名称
	 * @param iCount
	 *            未使用
	 * @return SaveData
	 */
	public static SaveData open(String sName, int iCount) {
		SaveData sd = new SaveData();
		// nCount bounds the clearData loop over nBaseData and matches its 9-byte size.
		sd.nCount = 9;
		sd.nBaseData = new byte[9];
		sd.bCheckData = new byte[50];
		sd.vSaveSortCount = new byte[36];
		sd.mSaveCondition = new byte[84];
		sd.Name = sName;
		sd.transfer(0);
		return sd;
	}

	/**
	 * 保存存档
	 */
	public final void save() {
		transfer(1);
	}

	/**
	 * 只需标记存档，设置SAVE_CONDITION数组内的数据，不需要真正立即保存
	 */
	public final void refresh() {
		// This changes memory only; the mark reaches storage with the next save.
		mSaveCondition[81] = 2;
	}



	/**
	 * 重置
	 */
	public final void reset() {
		transfer(2);
	}

	/**
	 * 请求二进制整型数据
	 * 
	 * @param iIndex
	 *            存储位置
	 * @param iCount
	 *            未使用，固定读取一字节
	 * @return 整型数据
	 */
	public final int getValue(int iIndex, int iCount) {
		// Reads one signed byte. After setValue(i, 0, 200) this returns -56, because only the low
		// 8 bits are kept.
		return StreamUtil.bytesToInt(nBaseData, iIndex, 1);
	}

	/**
	 * 请求二进制整型数据
	 * 
	 * @param iIndex
	 *            存储位置
	 * @param iCount
	 *            字节长度
	 * @return 整型数据
	 */
	public final int readInt(int iIndex, int iCount) {
		return StreamUtil.bytesToInt(mSaveCondition, iIndex, iCount);
	}

	/**
	 * 获取avGameSwistData标志
	 * 
	 * @return boolean[]
	 */
	public final boolean[] getFlags() {
		// Any nonzero byte counts as set.
		boolean[] b = new boolean[bCheckData.length];
		for (int i = 0; i < bCheckData.length; i++) {
			if (bCheckData[i] == 0) {
				b[i] = false;
			} else {
				b[i] = true;
			}
		}
		return b;
	}

	/**
	 * 请求vSaveSortCount数组内保存的一字节数据
	 * 
	 * @param iIndex
	 *            存储位置
	 * @param iCount
	 *            未使用，固定读取一字节
	 * @return 整型数据
	 */
	public final int getRecord(int iIndex, int iCount) {
		return StreamUtil.bytesToInt(vSaveSortCount, iIndex, 1);
	}

	/**
	 * 设置二进制整型数据
	 * 
	 * @param iIndex
	 *            存储位置
	 * @param iCount
	 *            未使用，固定写入一字节
	 */
	public final void setValue(int iIndex, int iCount, int iData) {
		for (int i = 0; i < 1; i++) {
			nBaseData[iIndex] = (byte) iData;
		}
	}

	/**
	 * 设置二进制整型数据
	 * 
	 * @param iIndex
	 *            存储位置
	 * @param iCount
	 *            字节长度
	 */
	public final void writeInt(int iIndex, int iCount, int iData) {
		// Writes little-endian, matching readInt via bytesToInt; e.g. 0x1234 with count 2
		// stores 0x34 then 0x12.
		for (int i = 0; i < iCount; i++) {
			mSaveCondition[iIndex + i] = (byte) iData;
			iData >>>= 8;
		}
	}

	/**
	 * 设置avGameSwistData标志
	 * 
	 * @param data
	 *            boolean[]
	 */
	public final void setFlags(boolean[] data) {
		// Entries are copied by index, so data may hold no more entries than the flag array has
		// bytes.
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < 1; j++) {
				if (data[i]) {
					bCheckData[i + j] = 1;
				} else {
					bCheckData[i + j] = 0;
				}
			}
		}
	}

	/**
	 * 设置vSaveSortCount数组内保存的一字节数据
	 * 
	 * @param iIndex
	 *            存储位置
	 * @param iCount
	 *            未使用，固定写入一字节
	 */
	public final void setRecord(int iIndex, int iCount, int iData) {
		for (int i = 0; i < 1; i++) {
			vSaveSortCount[iIndex] = (byte) iData;
		}
	}

	/**
	 * 清除标志和数据，nBaseData的第5到8字节保留。
	 */
	private void clearData() {
		int i;
		// Indices 5 to 8 are skipped, so those bytes survive both a reset and a load from an empty
		// store.
		for (i = 0; i < nCount; i++) {
			if ((i == 5) || (i == 6) || (i == 7) || (i == 8)) {
			} else {
				nBaseData[i] = 0;
			}
		}
		for (i = 0; i < bCheckData.length; i++) {
			bCheckData[i] = 0;
		}
		for (i = 0; i < vSaveSortCount.length; i++) {
			vSaveSortCount[i] = 0;
		}
		for (i = 0; i < mSaveCondition.length; i++) {
			mSaveCondition[i] = 0;
		}
	}

	/**
	 * 私有构造方法，通过open获取实例
	 */
	private SaveData() {
		super();
	}

}
