package com.obvilio;

import static com.obvilio.Game.*;
import org.junit.Test;

public class ScratchTest {
    static void p(String t) { System.out.println("P " + t + " st=" + state() + " open=" + flag(main(), "gameMenuOpen") + " sel=" + num(renderer(), "menuSelection") + " base=" + num(renderer(), "menuBase") + " ret=" + flag(renderer(), "returnToGame")); }
    @Test
    public void probe() throws Exception {
        start();
        key(SOFT_RIGHT); key(FIRE);
        pickTitle(0);
        waitFor(() -> state() == 8, 20000);
        Object st = get(cls("sprite.Stage"), "instance");
        waitFor(() -> flag(st, "waitingInput"), 10000);
        key(FIRE); Thread.sleep(500); key(FIRE);
        waitFor(() -> !flag(cls("sprite.Stage"), "inCutscene"), 10000);
        Thread.sleep(1000);
        key(SOFT_RIGHT); p("open");
        key(DOWN); p("down");
        key(FIRE); p("fire");
        key(FIRE); p("fire2"); Thread.sleep(500); p("later");
        key(DOWN); p("down");
        key(DOWN); p("down");
        key(FIRE); p("fire");
    }
}
