package com.obvilio;

import static com.obvilio.Game.*;
import org.junit.Test;

public class DbgTest {
    static void p(String s) throws Exception {
        System.out.println("DBG " + s + " screen=" + state() + " world=" + get(world(), "state") + " fin=" + get(world(), "finished")
            + " x=" + px() + " hidden=" + call(engine(), "isHidden") + " trans=" + get(screen(), "transitionReady") + "/" + get(screen(), "transitionActive"));
    }
    @Test
    public void dbg() throws Exception {
        start();
        newGame(); talk(); door(460, 1); p("room1 " + get(screen(), "stageIndex"));
        walkTo(10);
        for (int k = 0; k < 100; k++) { frames(1); if (state() == 5 && world() != null) { System.out.println("DBG k" + k + " stage " + get(screen(), "stageIndex") + " scene " + get(cls("com.obvilio.actor.GameWorld"), "currentSceneId") + " x " + px()); } else System.out.println("DBG k" + k + " screen " + state()); }
    }
}
