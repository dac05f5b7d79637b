/*
 * Checks single rules by calling the game's classes through the running MIDlet's class loader, so
 * the class objects are the same ones the jobs use. boot builds a second GameScreen on the live
 * canvas with its own store and a GameScene linked to it both ways. Each test then calls methods
 * on these objects by reflection. The scene fields used here are static, so setting lives also
 * sets the value that the running game's scene reads.
 */
package com.obvilio;

import static com.obvilio.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, through the game's own classes in the running MIDlet's class loader,
 * on a screen and scene of their own with a store of their own.
 */
public class GameRulesTest {
    static Object screen;
    static Object scene;

    @BeforeClass
    public static void boot() throws Exception {
        start();
        // GameScreen is built through its public constructor on the current canvas. Its store is
        // replaced with one named RULES, so these tests never write the jobs' save.
        screen = cls("com.obvilio.game.GameScreen").getConstructor(cls("com.obvilio.engine.GameCanvas"))
                .newInstance(canvas());
        set(screen, "rs", call(cls("com.obvilio.util.SaveData"), "open", "RULES", 9));
        // The scene's no-argument constructor is not public, so it has to be made accessible.
        Constructor<?> c = cls("com.obvilio.game.GameScene").getDeclaredConstructor();
        c.setAccessible(true);
        scene = c.newInstance();
        set(scene, "engine", screen);
        set(screen, "overlay", scene);
    }

    /**
     * StreamUtil's methods are static, so the class object itself is the call target.
     */
    static Object util(String name, Object... args) throws Exception {
        return call(cls("com.obvilio.util.StreamUtil"), name, args);
    }

    @Test
    public void packEntriesEndAtTheNextOffset() throws Exception {
        // readText fills head as it reads; the test pins its first two values together with the
        // text of entry 1.
        int[] head = new int[5];
        assertEquals("\u4fa6\u63a2\u63a8\u7406\u6e38\u620f\r\n\u7248\u672c 0.9\r\n\u611f\u8c22\u6e38\u73a9",
                util("readText", "/res/string.bin", 1, head));
        assertEquals(3, head[0]);
        assertEquals(8, head[1]);
        assertTrue(((String) util("readString", "/res/txt.bin", 1)).endsWith("@\u5ba2\u5385\u5bf9\u8d28-"));
        // Entry 3 of the image pack decodes to an image 60 px high.
        Object image = util("loadImage", "/res/sina.bin", 3);
        assertEquals(60, call(image, "getHeight"));
    }

    @Test
    public void saveRecordsKeepTheirBytesAndResetKeepsPurchases() throws Exception {
        // The store is reopened under the same name, which shows that save wrote the values back
        // to the in-memory record store.
        Object store = call(cls("com.obvilio.util.SaveData"), "open", "RULES2", 9);
        call(store, "setValue", 3, 1, 4);
        call(store, "setValue", 6, 1, 1);
        call(store, "writeInt", 1, 2, 300);
        call(store, "save");
        Object again = call(cls("com.obvilio.util.SaveData"), "open", "RULES2", 9);
        assertEquals(4, call(again, "getValue", 3, 1));
        assertEquals(300, call(again, "readInt", 1, 2));
        assertEquals("little-endian", 44, call(again, "readInt", 1, 1));
        // reset clears game bytes such as byte 3 but keeps purchase byte 6.
        call(again, "reset");
        assertEquals(0, call(again, "getValue", 3, 1));
        assertEquals("a purchase survives a new game", 1, call(again, "getValue", 6, 1));
    }

    @Test
    public void trustGrowsEveryThirdRightAnswerUpToFiveAndAtZeroOffersRevival() throws Exception {
        Class<?> sc = cls("com.obvilio.game.GameScene");
        set(sc, "lives", 2);
        // With lives at 2, the first two right answers change nothing and the third raises lives
        // to 3. At 5, three more leave it at 5.
        call(scene, "handleKey", '+');
        call(scene, "handleKey", '+');
        assertEquals(2, get(sc, "lives"));
        call(scene, "handleKey", '+');
        assertEquals(3, get(sc, "lives"));
        set(sc, "lives", 5);
        for (int i = 0; i < 3; i++) {
            call(scene, "handleKey", '+');
        }
        assertEquals(5, get(sc, "lives"));
        set(sc, "lives", 1);
        // A wrong answer at 1 life drops it to 0 and opens the revival shop, menu 36 with payType
        // 3, as in job20.
        call(scene, "handleKey", '-');
        assertEquals(0, get(sc, "lives"));
        assertEquals(36, get(screen, "nowMenu"));
        assertEquals(3, get(screen, "payType"));
    }

    @Test
    public void frameSheetGivesFrameWidthAndHeight() throws Exception {
        Object hud = call(cls("com.obvilio.engine.FrameSheet"), "load", 16, 1);
        // Frame 37 of sheet 16 is 12 by 20, the width and height the test's name refers to.
        assertEquals(12, call(hud, "getFrameX", 37));
        assertEquals(20, call(hud, "getFrameY", 37));
    }

    @Test
    public void onlyTestimonyEntriesAreTestimony() throws Exception {
        Class<?> sc = cls("com.obvilio.game.GameScene");
        // loadStageData sets the static entryKind for the entry entered. A second argument of 0
        // gives kind 0, and 7 gives kind 2, testimony.
        call(scene, "enterStageAt", 1, 0, 0);
        call(scene, "loadStageData");
        assertEquals(0, get(sc, "entryKind"));
        call(scene, "enterStageAt", 1, 7, 0);
        call(scene, "loadStageData");
        assertEquals(2, get(sc, "entryKind"));
    }
}
