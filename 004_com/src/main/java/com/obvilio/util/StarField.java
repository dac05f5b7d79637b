/*
 * Animates 96 falling stars on a 240x320 screen. Stars live in a field a quarter larger each way
 * (300x400) and are drawn shifted by 30 and 40 pixels, so they enter and leave beyond the visible
 * edges. Each draw call moves every star one step toward a zero target and then paints it.
 */
package com.obvilio.util;

import javax.microedition.lcdui.Graphics;

public final class StarField {
	private int width, height, spreadWidth, spreadHeight, offsetX, offsetY;
	private Star[] stars;
	private int color;
	private int scrollX, scrollY;
	
	public StarField( int w, int h ) {
		width = 240;
		height = 320;
		spreadWidth = width + (width >> 2);
		spreadHeight = height + (height >> 2);
		offsetX = (spreadWidth - width) >> 1;
		offsetY = (spreadHeight - height) >> 1;
		color = 0xffffff;
		this.initStars(96);
	}
	
	
	/**
	 * Places six random stars in each cell of a 4x4 grid of 75x100 cells, spreading all 96 evenly,
	 * then sets the wrap bounds that Star.move needs.
	 */
	private final void initStars( int count ) {
		stars = new Star[96];
		int x, y, dx, ox = 0, idx = 0;
		dx = spreadWidth / 4;
		y = spreadHeight / 4 ;
		for( int k = 0; k < 4; k++ ) {
			x = k * y;
			ox = 0;
			for( int w = 0; w < 4; w++ ) {
				for( int i = 0; i < 6 ; i++ ) {
					int ax = ox + RandomUtil.nextBounded( dx );
					int ay = x + RandomUtil.nextBounded( y );
					stars[idx++] = new Star( ax, ay );
				}
				ox += dx;
			}
		}
		
		Star.setWrapBounds( spreadWidth, spreadHeight );
	}
	
	
	public final void draw(Graphics g) {
		
		g.setClip( 0, 0, this.width, this.height );
		
		g.setColor( color );
		
		int dx = 0, dy = 0, len = stars.length;
		
		for( int k = 0; k < len; k++ ) {
			stars[k].move(dx,dy);
			stars[k].draw( g, offsetX, offsetY );
		}
		scrollX = dx & 0xffff;
		scrollY = dy & 0xffff;
	}
}
