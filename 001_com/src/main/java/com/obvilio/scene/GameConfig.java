package com.obvilio.scene;

/**
 * Settings shared by the screens: the prompt text colour, and the flag the world sets when the
 * ending starts.
 */
public final class GameConfig
{
    /**
     * A packed 0xRRGGBB value, as Graphics.setColor takes it.
     */
    public static int textColor = 7923455;
    public static int endingFlag;

    private GameConfig()
    {
    }
}
