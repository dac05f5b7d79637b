/*
 * Static drawing, trig and random helpers for a fixed 240x320 screen. They draw text (wrapped,
 * haloed or outlined), fill rectangles, draw a label bar and lay translucent black overlays in
 * 40-row strips. All random helpers share one Random seeded from the clock when the class loads.
 * An overlay buffer is filled by fillFrontBuffer or fillBackBuffer and then drawn by the matching
 * strip method, so the fill must come first for a given alpha. Trig results are fixed-point
 * integers, and searchAngle inverts sinDegrees by bisection.
 */
package com.obvilio.util;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {

	/**
	 * Shared by randomInRange, randomOffset, randomBelow, randomAnyInt and nextRandomInt; the
	 * static block seeds it from the clock.
	 */
	private static java.util.Random random = new java.util.Random();
	private static int[] tanTable;
	/**
	 * Quarter-wave lookup for sinDegrees, indexed by whole degrees 0 to 90 (91 entries) and rising
	 * to 1024 at 90; the other quadrants are mirrored from it.
	 */
	private final static int[] sinTable = {0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 
			316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 
			671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912,
			920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020,
			1021, 1022, 1023, 1023, 1024};
	
	static {
		random.setSeed(System.currentTimeMillis());
		
		tanTable = new int[]{0, 874, 1763, 2679, 3639, 4663, 5773, 7002, 8390, 10000, 11917, 14281, 17320, 21445, 27474, 37320, 56712, 114300};
	}
	
	public static boolean drawWrappedText( Graphics g, String s, int line, int lines, int x, int y, int h, int anchor ) {
    
    int n, i = 0, pc = 0;
    do {
      n = s.indexOf(13,i);
      line--;
      if( line < 0 ) {
        if( n == -1 ) {
        	g.drawString(s.substring(i),(240>>1)+0,y,Graphics.HCENTER|Graphics.TOP);
        } else {
            g.drawString(s.substring(i,n),(240>>1)+0,y,Graphics.HCENTER|Graphics.TOP);
        }
        lines--;
        y+=h;
      }
      // Steps over both break characters; when n is -1 the loop ends anyway, so i no longer
      // matters.
      i = n + 2;
    } while ( n >= 0 && lines > 0 );
    return n < 0;
  }
	
	/**
	 * Draws a one-pixel halo in shadowTop (above, right, below, left) under the text in fontTop;
	 * nothing is drawn when the anchor point lies outside 0..240 by 0..320.
	 */
	public static void drawShadowedText( Graphics g, String s, 
			int x, int y, int shadowTop, int fontTop, int anchor ) {
		// 240, 320
		if( x < 0 || y < 0 || x > 240 || y > 320 )  return ;
		// A shadowTop of 0 means no halo, so only the text itself is drawn.
		if( shadowTop != 0 ) {
			g.setColor( shadowTop );
			g.drawString( s, x,   y -1, anchor );
			g.drawString( s, x+1, y,   anchor );
			g.drawString( s, x,   y+1, anchor );
			g.drawString( s, x-1, y,   anchor );
		}
		g.setColor( fontTop );
		g.drawString( s, x, y, anchor );
	}
	
/**
 * Like drawShadowedText, but the outline is always drawn and uses all eight neighbouring offsets
 * including diagonals, so stroke corners are covered too.
 */
public static void drawOutlinedText( Graphics g, String s, 
			int x, int y, int shadowTop, int fontTop, int anchor ) {
		// 240, 320
		if( x < 0 || y < 0 || x > 240 || y > 320 )  return ;
		
			g.setColor( shadowTop );
			g.drawString( s, x-1, y -1, anchor );
			g.drawString( s, x,   y -1, anchor );
			g.drawString( s, x+1, y -1, anchor );
			g.drawString( s, x+1, y,   anchor );
			g.drawString( s, x+1, y +1, anchor );
			g.drawString( s, x,   y+1, anchor );
			g.drawString( s, x-1, y+1, anchor );
			g.drawString( s, x-1, y,   anchor );
		
		g.setColor( fontTop );
		g.drawString( s, x, y, anchor );
	}
	
	/**
	 * Leaves the clip set to this rectangle, so callers drawing elsewhere afterwards must reset
	 * it.
	 */
	public static void fillRectColor( Graphics g, int x, int y, int w, int h, int clr) {
		g.setClip(x, y, w, h);
		g.setColor( clr );
		g.fillRect(x, y, w, h);
	}
	
	/**
	 * Clears the full screen to black, which also resets the clip to the screen. It then writes l1
	 * at the bottom left and l2 at the bottom right in white, two pixels above the bottom edge.
	 */
	public static void drawLabels(Graphics g, int x, int y, int dx, int dy, String l1, String l2) {
		fillRectColor(g, 0, 0, 240, 320, 0x000000);
		g.setColor( 0xffffff );
		g.drawString( l1, 3, 318, Graphics.LEFT|Graphics.BOTTOM);
		g.drawString( l2, 240 - 3, 318, Graphics.RIGHT|Graphics.BOTTOM);
	}
	
	
	/**
	 *  返回[min, max]之内的数字。
	 * @param min 最小
	 * @param max 最大
	 * @return 最小到最大的随机数。
	 */
	public static int randomInRange( int min, int max ) {
		int result = 0;
		// Both bounds must be positive, so a min of 0 is rejected too.
		if( min <=0 || max <= 0 ) {
			throw new IllegalArgumentException();
		}
		
		int span = max-min;
		result  = random.nextInt();
		if(result < 0) {
			result = -result;
		}
		// The remainder by span+1 gives 0..span, shifted by min: min 3 and max 7 give span 4,
		// remainder 0..4, result 3..7.
		result = (result % (span+1)) + min;
		return result;
	}
	/**
	 *  返回 4/5 或 -4/-5 的随机偏移。
	 */
	public static int randomOffset(int lastX, int lastY ) {
		
		// Returns 5 for a positive odd value, -4 for an even one and -5 for a negative odd one,
		// because Java's % keeps the sign of the dividend.
		int result = 0;
		result = random.nextInt();
		if( result % 2 > 0 ) {
			return (result % 2) + 4; 
		}
		return (result % 2) - 4;
	}

  public static final int randomBelow( final int belowVal ) {
    int next = random.nextInt();
    // Clearing the sign bit keeps the remainder non-negative, so the result is in 0..belowVal-1
    // for a positive belowVal.
    next = next & 0x7fffffff;
    return next % belowVal;
  }

  public static final int randomAnyInt( int offset ) {
     // The remainder carries the sign of nextInt, so the result lies between -(offset-1) and
     // offset-1.
     return random.nextInt() % offset;
  }
  
  public static final int nextRandomInt() {
	  return random.nextInt();
  }
  
	
  /**
   * Returns tan scaled by 10000, in 5-degree buckets that use each bucket's lower edge: 47 gives
   * 10000 and 62 gives 17320. Angles outside 0..90 are first folded, so 100 becomes 80 (37320) and
   * 200 becomes 20 (3639). The result is never negative, and a folded angle of 90 or more leaves
   * it at 0.
   */
  public static int tanDegrees( int angle ) {
  	int result = 0;
  	
  	int n = angle % 360;
  	if( angle < 0 || angle > 90 ) {
  		if( angle <= 180)
				angle = 180 - angle;
			else if( angle <= 270) {
				angle = angle - 180;
			} else {
				angle = 360 - angle;
			}
  	}
  	
  	if( angle < 5 ) result = 0;
  	else if( angle < 10 ) result = 874;
  	else if( angle < 15 ) result = 1763;
  	else if( angle < 20 ) result = 2679;
  	else if( angle < 25 ) result = 3639;
  	else if( angle < 30 ) result = 4663;
  	else if( angle < 35 ) result = 5773;
  	else if( angle < 40 ) result = 7002;
  	else if( angle < 45 ) result = 8390;
  	else if( angle < 50 ) result = 10000;
  	else if( angle < 55 ) result = 11917;
  	else if( angle < 60 ) result = 14281;
  	else if( angle < 65 ) result = 17320;
  	else if( angle < 70 ) result = 21445;
  	else if( angle < 75 ) result = 27474;
  	else if( angle < 80 ) result = 37320;
  	else if( angle < 85 ) result = 56712;
  	else if( angle < 90 ) result = 114300;
  
  	return result;
  }
	
  public static final int sinDegrees( int angle ) {
		// Java's % can return a negative value, hence the +360. Then 150 reads index 30 (511), 200
		// reads index 20 negated (-350), and -30 becomes 330 and gives -511.
		int n = angle % 360;
		if( n < 0 ) n += 360;

		if( n <= 90 ) { //[0,90]
			return sinTable[n];
		} else if( n <= 180 ) { //(90,180]
			return sinTable[180 - n];
		} else if( n <= 270 ) { //(180,270]
			return -sinTable[n - 180];
		} else { //(270,360)
			return -sinTable[360 - n];
		}
	}

	public static final int cosDegrees( int angle ) {
		// Shifting by 90 turns sine into cosine: an angle of 0 reads sinTable[90], which is 1024.
		return sinDegrees( angle + 90 );
	}

	/**
	 * Bisects [min,max] for the angle whose sinDegrees value matches n, assuming sine rises over
	 * the range, as on 0..90. It returns the midpoint on an exact hit, otherwise max once the
	 * range is one degree wide. For n 512 on 0..90, midpoints 45 (724), 22 (383), 33 (557), 27
	 * (464), 30 (511) and 31 (527) narrow the range to [30,31], and 31 is returned.
	 */
	public static int searchAngle( int n, int min, int max ) {
		int c = sinDegrees( min + ((max - min)>>1) );
		if( max <= min + 1 ) {
			return max;
		}
		if( n < c ) { //[min,med]
			return searchAngle( n, min, min + ((max - min)>>1) );
		} else if( n > c ) { //[med,max]
			return searchAngle( n, min + ((max - min)>>1), max );
		}
		return min + ((max - min)>>1);
	}

	/**
	 * Integer square root by subtraction. After the decrement it subtracts 3, 5, 7 and so on,
	 * counting steps until n goes negative, so it returns floor(sqrt(n)). For n 10: 9 becomes 6,
	 * then 1, then -6, giving 3. An n of 0 or less gives 0.
	 */
	public static int triangularRoot( int n ) {
		int m = 0;
		int nextDec = 3;
		n--;
		while( n >= 0 ) {
			n -= nextDec;
			nextDec += 2;
			m++;
		}
		return m;
	}
	
	/**
	 * [0,100]
	 * @param p
	 * @return
	 */
	private static int toFixedScale(int p) { //return [0,0xff]
		// 0x3fc00 is 255*1024, so a percentage maps to 0..255 once the 10 fraction bits are
		// dropped: 100 gives 255 and 50 gives 127.
		return ((p * 0x3fc00) / 100) >> 10;
	}

	/**
	 * Rows per overlay buffer; each buffer is one 240-wide strip of this height, and taller areas
	 * repeat it.
	 */
	private static int stripHeight = 40;
	private static int[] frontBuffer = new int[240*stripHeight];
  private static int[] backBuffer = new int[240*stripHeight];

	
	/**
	 * Fills with black pixels whose alpha is toFixedScale(p); the incoming argb is replaced, so
	 * only p matters. When the first pixel already holds that value the fill is skipped, which
	 * works because every pixel is always written together.
	 */
	public static void fillFrontBuffer( int argb, int p ) {
		int a = 0;
		argb = a | (toFixedScale(p) << 24);
		if( frontBuffer[0] == argb ) return;
		for( int k = 0; k < frontBuffer.length; k++ ) {
			frontBuffer[k] = argb;
		}
	}

/**
 * Same as fillFrontBuffer but for backBuffer, so the two overlays can hold different alphas at
 * once.
 */
public static void fillBackBuffer( int argb, int p ) {
		int a = 0;
		argb = a | (toFixedScale(p) << 24);
		if( backBuffer[0] == argb ) return;
		for( int k = 0; k < backBuffer.length; k++ ) {
			backBuffer[k] =  argb;
		}
	}
	
	/**
	 * Covers rows by..by+len-1 across the full 240 width with frontBuffer, blending its alpha.
	 * Rows above 0 are trimmed first: a 100-row run from by -10 becomes 90 rows from 0, drawn as
	 * 40, 40 and a final 10.
	 */
	public static void drawFrontStrips( Graphics g, int x, int y, int w, int by, int bh, int len, boolean trans ) {
		if( len <=0 || by + len <= 0) return;
		if( by < 0 ) {
			len += by;
			by = 0;
		}

		// A run shorter than one strip needs only a single partial draw.
		if( len < stripHeight ) {
			g.drawRGB( frontBuffer, 0, 240, 0, by, 240, len, true );
			return ;
		}
		for( int k = 0; k < len; k += stripHeight) {
			if( k + stripHeight > len) {
				g.drawRGB( frontBuffer, 0, 240, 0, by+k, 240, len - k, true );
			} else {
				g.drawRGB( frontBuffer, 0, 240, 0, by+k, 240, stripHeight, true );
			}
		}
	}
	
	/**
	 * Same strip drawing as drawFrontStrips, using backBuffer.
	 */
	public static void drawBackStrips( Graphics g, int x, int y, int w, int by, int bh, int len, boolean trans ) {
		if( len <=0 || by + len <= 0) return;
		if( by < 0 ) {
			len += by;
			by = 0;
		}

		if( len < stripHeight ) {
			g.drawRGB( backBuffer, 0, 240, 0, by, 240, len, true );
			return ;
		}
		for( int k = 0; k < len; k += stripHeight) {
			if( k + stripHeight > len) {
				g.drawRGB( backBuffer, 0, 240, 0, by+k, 240, len - k, true );
			} else {
				g.drawRGB( backBuffer, 0, 240, 0, by+k, 240, stripHeight, true );
			}
		}
	}
  
	private GraphicsUtil() { /*不提供构造函数，仅仅提供类方法服务*/ }
}
