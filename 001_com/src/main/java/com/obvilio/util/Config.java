package com.obvilio.util;

/**
 * Marker object the canvas builds once at start; it holds nothing.
 */
public final class Config
{
    /**
     * The flag is accepted but never stored or read.
     */
    public Config(boolean flag)
    {
    }
}
