/*
 * LevelTable loads two header tables from /res/p.bin (section 1 as secondary, section 0 as
 * primary) into static vectors on first construction. Later instances reuse them. Secondary
 * entries get unlockedFlags set all true, and primary entries get selectedFlags set all false.
 * These flags are static, so selections persist across instances until clearFlags. The getters
 * read version, title or author from the header at an index and cache it in shared instance
 * fields.
 */
package com.obvilio.game;

import com.obvilio.data.Bundle;
import com.obvilio.data.Header;
import java.util.Vector;

public final class LevelTable {
	protected static boolean[] selectedFlags;
	protected static boolean[] unlockedFlags;
	private static Bundle primaryTable;
	private static Bundle secondaryTable;
	private static Vector primaryEntries = new Vector(100);
	private static Vector secondaryEntries = new Vector(100);
	private Header entry;
	private int primaryNumber;
	private String primaryLabel;
	private String primaryText;
	private int secondaryNumber;
	private String secondaryLabel;
	private String secondaryText;
	private int selectedIndex;

	public LevelTable() {
		// Each table is checked separately, so a partly built state loads only the missing part.
		if (secondaryTable == null) {
			secondaryTable = Bundle.load("/res/p.bin", 1);
			secondaryEntries = secondaryTable.getHeaders();
			unlockedFlags = new boolean[secondaryEntries.size()];
			for (int i = 0; i < unlockedFlags.length; i++) {
				unlockedFlags[i] = true;
			}
		}

		if (selectedFlags != null) {
			return;
		}
		primaryTable = Bundle.load("/res/p.bin", 0);
		primaryEntries = primaryTable.getHeaders();
		selectedFlags = new boolean[primaryEntries.size()];
		for (int i = 0; i < selectedFlags.length; i++) {
			selectedFlags[i] = false;
		}
	}

	public final void clearFlags() {
		for (int i = 0; i < selectedFlags.length; i++) {
			selectedFlags[i] = false;
		}

	}

	public final int getPrimaryNumber(int index) {
		// elementAt throws for an index outside the vector.
		this.entry = (Header) primaryEntries.elementAt(index);
		this.primaryNumber = this.entry.version;
		return this.primaryNumber;
	}

	public final String getPrimaryText(int index) {
		this.entry = (Header) primaryEntries.elementAt(index);
		this.primaryText = this.entry.author;
		return this.primaryText;
	}

	public final String getPrimaryLabel(int index) {
		this.entry = (Header) primaryEntries.elementAt(index);
		this.primaryLabel = this.entry.title;
		return this.primaryLabel;
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	public final void selectEntry(int index) {
		if (selectedFlags != null)
		{
			// Selecting an already selected entry changes nothing, including selectedIndex.
			if (!selectedFlags[index]) {
				selectedFlags[index] = true;
				this.selectedIndex = index;
			}
		}
	}

	public final boolean isSelected(int index) {
		boolean result = true;
		// Out-of-range indexes and 255 count as selected. For example, isSelected(300) with 100
		// entries returns true, as does isSelected(-1).
		if(index < selectedFlags.length && index >= 0 && index != 255) {
			result = selectedFlags[index];
		}

		return result;
	}

	public final int getSecondaryNumber(int index) {
		this.entry = (Header) secondaryEntries.elementAt(index);
		this.secondaryNumber = this.entry.version;
		return this.secondaryNumber;
	}

	public final String getSecondaryText(int index) {
		this.entry = (Header) secondaryEntries.elementAt(index);
		this.secondaryText = this.entry.author;
		return this.secondaryText;
	}

	public final String getSecondaryLabel(int index) {
		this.entry = (Header) secondaryEntries.elementAt(index);
		this.secondaryLabel = this.entry.title;
		return this.secondaryLabel;
	}
}
