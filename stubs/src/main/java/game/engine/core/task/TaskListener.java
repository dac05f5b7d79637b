package game.engine.core.task;

/**
 * Stand-in for the billing/portal SDK's result callback: the game object handed to
 * {@link GameThread} receives the outcome of its request here.
 */
public interface TaskListener {
    /** result is {@link GameThread#PAID} or {@link GameThread#UNPAID}. */
    void taskFinished(int gameType, int gameScene, int result);
}
