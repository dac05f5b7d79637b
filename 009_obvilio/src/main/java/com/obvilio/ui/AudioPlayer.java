/*
 * Abstract sound API whose create factory builds a MediaSound from a resource pack name and one
 * content type per pack entry.
 */
package com.obvilio.ui;

public abstract class AudioPlayer
{
	protected int playingIndex;
	protected int volume;

	public static AudioPlayer create(final int n, final String s, final String[] array) {
		return new MediaSound(s, array);
	}

	public abstract void play(final int p0, final int p1);

	public abstract void stop(final boolean p0);

	public abstract void setVolume(final int p0);
}
