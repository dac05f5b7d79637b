/*
 * A star stored in fixed point with 10 fraction bits. Its velocity eases toward a target while a
 * constant downward pull keeps it falling. It wraps at bounds shared by all stars, which
 * setWrapBounds must set before move runs.
 */
package com.obvilio.util;

import javax.microedition.lcdui.Graphics;

final class Star {
	private int x, y, vx, vy, damping, speed;
	private int size;
	private static int wrapWidth, wrapHeight;
	
	Star( int x, int y ) {
		this.x = x << 10;
		this.y = y << 10;
		vx = 0;
		vy = 0;
		// Speed falls in 3072..9215, so size is 1 or 2 pixels and damping runs from 341 down to
		// 113.
		int speed = 3072 + RandomUtil.nextBounded( 6144 );
		this.size = speed / 3072;
		this.speed = speed << 1;
		this.damping = 1024 * 1024 / speed;
	}
	
	
	final void draw( Graphics g, int ox, int oy ) {
		
		int dx = (x >> 10) - ox;
		int dy = (y >> 10) - oy;
		g.fillRect( dx, dy, size, size );
		
	}

	final void move( int tdx, int tdy ) {
		tdx = tdx << 10;
		tdy = tdy << 10;
		tdx = (tdx - vx) * 3;
		// Vertical velocity settles where 3*vy equals the stored speed: a speed of 3072 is stored
		// as 6144, so vy settles near 2048, two pixels per move.
		tdy = (tdy - vy) * 3 + speed;
		
		tdx = ( tdx * damping ) >> 10;
		tdy = ( tdy * damping ) >> 10;
		
		vx = vx + tdx;
		vy = vy + tdy;
		
		x += vx;
		y += vy;
		
		if( x < 0 ) {
			x += wrapWidth;
		} else if( x > wrapWidth ) {
			x = 0;
		}
		
		if( y < 0 ) {
			y += wrapHeight;
		} else if( y > wrapHeight ) {
			y = 0;
		}
	}
	
	static final void setWrapBounds( int width, int height ) {
		wrapWidth = width << 10;
		wrapHeight = height << 10;
	}
}
