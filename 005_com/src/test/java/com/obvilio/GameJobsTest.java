package com.obvilio;

import static com.obvilio.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each job, in the order a player meets them, from the MIDlet's start by keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void a01_guardSplashAndLogosLeadToTheSoundPrompt() {
        // the guard splash was painted its frames, so the checks it seals pass
        assertEquals(1, num(main(), "unlockLevel"));
        assertFalse((Boolean) call(main(), "checkSlot0"));
        assertFalse((Boolean) call(main(), "checkSlot13"));
        assertEquals(4, num(canvas(), "stage"));
        assertEquals(14, state());
    }

    @Test
    public void a02_soundPromptRightKeyTurnsSoundOn() throws Exception {
        key(SOFT_RIGHT);
        assertEquals(2, state());
        assertTrue(flag(main(), "soundOn"));
    }

    @Test
    public void a03_titleIntroSkipsWithFiveAndTheCarouselTurns() throws Exception {
        Object r = renderer();
        assertFalse(flag(r, "introFinished"));
        key(FIRE);
        waitFor(() -> flag(r, "introFinished") && num(main(), "frame") > 14, 5000);
        key(RIGHT);
        waitFor(() -> state() == 2, 5000);
        assertEquals(1, num(r, "chapterIndex"));
        key(LEFT);
        waitFor(() -> state() == 2, 5000);
        assertEquals(0, num(r, "chapterIndex"));
    }

    @Test
    public void a04_continueWithoutSaveSaysSo() throws Exception {
        pickTitle(1);
        waitFor(() -> state() == 15, 5000);
        key(SOFT_LEFT);
        assertEquals(2, state());
    }

    @Test
    public void a05_storyPagesTurnAndReturn() throws Exception {
        pickTitle(3);
        waitFor(() -> state() == 5, 5000);
        String text = (String) get(renderer(), "textBuffer");
        assertTrue(text.startsWith("巫妖王"));
        key(SOFT_RIGHT);
        assertEquals(4, num(renderer(), "textOffset"));
        key(SOFT_RIGHT);
        assertEquals(0, num(renderer(), "textOffset"));
        key(SOFT_LEFT);
        assertEquals(2, state());
    }

    @Test
    public void a06_guidePagesShowTheKeys() throws Exception {
        pickTitle(4);
        waitFor(() -> state() == 6, 5000);
        assertTrue(((String) get(renderer(), "textBuffer")).contains("5：攻击"));
        key(SOFT_LEFT);
        assertEquals(2, state());
    }

    @Test
    public void a07_volumeSliderSetsTheSound() throws Exception {
        pickTitle(2);
        waitFor(() -> state() == 17, 5000);
        for (int i = 0; i < 6; i++) {
            key(LEFT);
        }
        assertEquals(0, num(main(), "volumeLevel"));
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, num(main(), "volumeLevel"));
        key(FIRE);
        waitFor(() -> state() == 2, 5000);
        assertTrue(flag(main(), "soundOn"));
        assertEquals(40, num(get(main(), "audioPlayer"), "volume"));
    }
}
