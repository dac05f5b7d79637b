package unnamed;

import com.obvilio.engine.GameMIDlet;

/**
 * Start thread of the MIDlet: publishes the integrity table that the game classes compare their
 * own keys with (Scene 0-7, GameScreen 8-13, Enemy 14-17, Fighter 18-19), then starts the game
 * and shows its canvas.
 */
public class GameStarter
    extends Thread
{

    public GameStarter(GameMIDlet gamemidlet)
    {
        midlet = gamemidlet;
    }

    public void run()
    {
        int ai[] = {
            32280, 40637, 26649, 26447, 36711, 17828, 40395, 51023, 40637, 29828,
            4888, 43421, 34135, 19462, 39660, 20440, 7739, 26485, 43421, 22780
        };
        // The four public names alias one table, published before startGame so each game class
        // finds its keys in place when it starts.
        checkValues = seeds = tokens = keys = ai;
        midlet.startGame();
        midlet.showCanvas();
    }

    private GameMIDlet midlet;
    public static int checkValues[] = new int[20];
    public static int seeds[] = checkValues;
    public static int tokens[] = checkValues;
    public static int keys[] = checkValues;
}
