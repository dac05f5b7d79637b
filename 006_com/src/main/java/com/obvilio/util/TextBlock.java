package com.obvilio.util;

import javax.microedition.lcdui.Graphics;

public final class TextBlock {
	
	// The position and width are fixed; the last three arguments are ignored.
	public void setContent(Graphics g, String string, String[] arr, int j, int k, int l) {
		// Copies the line references into a fresh array; the font height is read per line but
		// never used.
		lines = new String[arr.length];
		for (int i1 = 0; i1 < arr.length; i1++) {
			lines[i1] = arr[i1];
			g.getFont().getHeight();
		}
		x = 58;
		y = 260;
		text = string;
		width = 150;
	}
		
	public TextBlock() {
		text = " ";
		width = -1;
	}
	
	public int x;
	public int y;
	private int width;
	public String text;
	public String lines[];
}
