package game.engine.core.task;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing/portal SDK's request thread (GameThread of game.engine.core.task), which
 * no registry serves. It runs one purchase or SMS request and reports the outcome to the game's
 * listener. No payment can be made here, so every request is answered UNPAID; only a test's own
 * call to {@link #answerPaid(boolean)} makes later requests answer PAID.
 */
public class GameThread extends Thread {
    /** The request was paid (or the SMS was sent). */
    public static final int PAID = 1;
    /** The request was not paid (or the SMS was not sent). */
    public static final int UNPAID = 0;

    private static boolean paid;

    private final TaskListener listener;
    private final int gameType;
    private final int gameScene;

    /**
     * The arguments are those the SDK takes: owner, listener, game type, channel, application id,
     * fee id, scene, and three request flags.
     */
    public GameThread(MIDlet owner, TaskListener listener, int gameType, int channel, int appId, int feeId,
            int gameScene, int reserved, int flagA, int flagB) {
        this.listener = listener;
        this.gameType = gameType;
        this.gameScene = gameScene;
    }

    /** For tests only: whether later requests answer PAID. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public void run() {
        listener.taskFinished(gameType, gameScene, paid ? PAID : UNPAID);
    }
}
