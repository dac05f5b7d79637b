/*
 * Checks, without the emulator, the item and list rules the game jobs rely on: the ranges rollData
 * draws stats from, the prices and titles per type, and the six-byte record that writeTo and
 * readFrom share. It also checks ScrollList's selection limits and how its view scrolls.
 */
package com.obvilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.obvilio.item.Skill;
import com.obvilio.ui.ScrollList;

/**
 * The rules the item and list jobs rest on.
 */
public class ItemRulesTest {

    @Test
    public void rolledStatsStayInTheirRangesAndPricesFollowTheType() {
        Skill s = new Skill();
        // Rolling 300 times for each type makes it likely that a value outside the range would
        // show up at least once.
        for (int i = 0; i < 300; i++) {
            s.type = 3;
            s.rollData();
            assertTrue(s.data[0] >= 25 && s.data[0] <= 38);
            assertTrue(s.data[2] >= 18 && s.data[2] <= 24);
            // For type 3 the fourth stat is not rolled: it is 15 on every draw.
            assertEquals(15, s.data[3]);
            s.type = 14;
            s.rollData();
            assertTrue(s.data[0] >= 36 && s.data[0] <= 46);
        }
        s.type = 11;
        s.rollData();
        // Type 11's first stat is fixed at 60 and not drawn from a range.
        assertEquals(60, s.data[0]);
        assertEquals(9000, Skill.costs[11]);
        s.type = 12;
        assertTrue(s.getTitle().startsWith("Защита + ")); // types 12-17 are defence
    }

    @Test
    public void sixByteRecordKeepsFlagTypeAndData() {
        Skill s = new Skill();
        s.type = 13;
        s.enabled = true;
        s.data = new byte[] {-3, 1, 2, 3};
        byte[] record = new byte[12];
        s.writeTo(record, 6);
        // The record is a flag byte (1 when enabled), the type byte and the four data bytes,
        // written at the given offset; the six bytes before offset 6 stay zero.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 13, -3, 1, 2, 3}, record);
        Skill t = new Skill();
        t.readFrom(record, 6);
        assertTrue(t.enabled);
        assertEquals(13, t.type);
        assertArrayEquals(s.data, t.data);
        // Reading the untouched zero bytes at offset 0 gives a disabled item, and writing a
        // disabled item puts 0 in the flag byte.
        t.readFrom(record, 0);
        assertFalse(t.enabled);
        s.enabled = false;
        s.writeTo(record, 0);
        assertEquals(0, record[0]);
    }

    @Test
    public void listSelectionStopsAtBothEndsAndScrollsIntoView() {
        ScrollList list = new ScrollList() {
            public void paintItem(Graphics g, int x, int y, int index) {
            }
        };
        list.setBounds(16, 100, 200, 40, 5, 200, 18);
        // Key 4 on the first row leaves the selection at 0.
        list.handleKey(4);
        assertEquals(0, list.selectedIndex);
        for (int i = 0; i < 8; i++) {
            // Eight presses of key 8 on five rows stop at index 4.
            list.handleKey(8);
        }
        assertEquals(4, list.selectedIndex);
        // the view follows one press late, so the last row is inside once more key has come
        list.handleKey(8);
        // The row's bottom, 18 high plus a margin of 2, must not pass 140, which is the y of 100
        // plus the height of 40 given to setBounds.
        assertTrue(rowY(list, 4) + 18 + 2 <= 140);
    }

    private static int rowY(ScrollList list, int row) {
        try {
            // getItemY is private, so it is reached by reflection on ScrollList itself.
            java.lang.reflect.Method m = ScrollList.class.getDeclaredMethod("getItemY", int.class);
            m.setAccessible(true);
            return (Integer) m.invoke(list, row);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
