/*
 * Builds a sprite from a table of source regions plus a set of frame images, then draws one region
 * of a chosen frame with mirroring or rotation. The constructor reads the region table and frame
 * count from the stream, loads the base image bytes from a resource, and makes each later frame by
 * overwriting one byte block of that buffer. All three paint methods read the same packed flags:
 * the low 12 bits pick the region, bits 12–13 pick a rotation, and bit pairs 31/15 and 30/14 are
 * XORed to decide horizontal and vertical mirroring. They cull against a fixed 240x320 area before
 * clipping and drawing.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.util.ResourceReader;

import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ApngSprite extends Sprite {

	// rows: rotation bits (flags & 0x3000), columns: mirror bits; values are drawRegion transforms
	private static final int TRANS_TRANSFORM_MAP[][] = new int[][] {
			{
					0, 2, 1, 3
			}, {
					5, 4, 7, 6
			}, {
					3, 1, 2, 0
			}, {
					6, 7, 4, 5
			}
	};

	/**
	 * One decoded image per frame; every frame shares the region table, and the first also gives
	 * the size stored in originY and layer.
	 */
	private Image frames[];

	/**
	 * Reads the stream in a fixed order and closes it only on success; any failure, including a
	 * short read, escapes as an unchecked throw.
	 */
	protected ApngSprite(InputStream inputstream, int filePosition) {
		try {
			ResourceReader.readByte(inputstream);
			frameRate = ResourceReader.readShort(inputstream);
			widths = new short[frameRate];
			heights = new short[frameRate];
			offsetXs = new short[frameRate];
			offsetYs = new short[frameRate];

			for (int i = 0; i < frameRate; i++) {
				widths[i] = ResourceReader.readShort(inputstream);
				heights[i] = ResourceReader.readShort(inputstream);

				// The region size bytes are read signed, so adding 256 turns them back into
				// 0..255.
				offsetXs[i] = (short) ResourceReader.readByte( inputstream );
				if ( offsetXs[i] < 0 ) {
					offsetXs[i] += 256;
				}
				offsetYs[i] = (short) ResourceReader.readByte( inputstream );
				if ( offsetYs[i] < 0 ) {
					offsetYs[i] += 256;
				}
			}

			// originX holds the frame count here; the patch position and length follow only when
			// there is more than one frame.
			originX = ResourceReader.readByte(inputstream);
			short pos = 0;
			short len = 0;
			byte[] tmp = null;
			frames = new Image[originX];
			if ( originX > 1 ) {
				pos = ResourceReader.readShort( inputstream );
				len = ResourceReader.readShort( inputstream );
			}

			byte[] bytes = ResourceReader.readEntryBytes("/res/apng.bin", filePosition );

			for (int i = 0; i < originX; i++) {
				// later frames patch a block of the base image data
				if ( i > 0 ) {
					// The patch is written into the shared buffer in place, so frame i starts from
					// frame i-1's bytes, not from the base image.
					if ( tmp == null ) {
						tmp = new byte[len];
					}
					int got = 0;
					while ( got < len ) {
						int n = inputstream.read( tmp, got, len - got );
						if ( n < 0 ) {
							throw new EOFException();
						}
						got += n;
					}
					System.arraycopy( tmp, 0, bytes, pos, len );
				}

				frames[i] = Image.createImage( bytes, 0, bytes.length );
			}

			inputstream.close();
			// originY and layer hold the first frame's width and height, which the flip maths in
			// the later paint methods rely on.
			originY = frames[0].getWidth();
			layer = frames[0].getHeight();

		} catch (Throwable throwable) {
			// Using throw on the helper's result tells the compiler the constructor ends here.
			throw rethrowUnchecked( throwable );
		}
	}

	public final Image getImage() {
		return frames[0];
	}

	public final void paintFrame(Graphics graphics, int x, int y, int flags, int frameSet) {
		try {
			int transParam = 0;
			// transParam becomes a column of TRANS_TRANSFORM_MAP: 1 for a horizontal mirror, 2 for
			// vertical, 3 for both.
			if ( (((flags >> 31) & 1) ^ ((flags >> 15) & 1)) != 0 ) {
				transParam = 1;
			}
			if ( (((flags >> 30) & 1) ^ ((flags >> 14) & 1)) != 0 ) {
				transParam = (transParam > 0) ? 3 : 2;
			}

			int flag = flags;
			int idx = flags & 0xfff;

			short width = offsetXs[idx];
			short height = offsetYs[idx];
			int transform;

			// The 0x1000 and 0x3000 cases map to 90- and 270-degree transforms, so the drawn width
			// and height swap.
			switch ( flag & 0x3000 ) {
			default:
			case 0x0000:
				transform = TRANS_TRANSFORM_MAP[ 0 ][ transParam ];
				break;
			case 0x2000:
				transform = TRANS_TRANSFORM_MAP[ 2 ][ transParam ];
				break;
			case 0x1000:
				transform = TRANS_TRANSFORM_MAP[ 3 ][ transParam ];
				width = offsetYs[idx];
				height = offsetXs[idx];
				break;
			case 0x3000:
				transform = TRANS_TRANSFORM_MAP[ 1 ][ transParam ];
				width = offsetYs[idx];
				height = offsetXs[idx];
				break;
			}

			// Bit 31 makes x the right edge and bit 30 makes y the bottom edge.
			if ( 0 != ( flag & 0x80000000 ) ) {
				x -= width;
			}

			if ( 0 != ( flag & 0x40000000 ) ) {
				y -= height;
			}

			if ( x > 240
					|| x + offsetXs[idx] < 0
					|| y > 320
					|| y + offsetYs[idx] < 33 ) {
				return;
			}

			int xx = x;
			int yy = y;

			// keep the clip below the top 33 rows
			if ( ( y > 0 && y < 33 )
					|| y < 0 || y == 0 && offsetYs[idx] > 33 ) {
				// Raising the clip top to 33 hides the top 33 rows; the clip height then shrinks
				// by the same amount, so with y=20 and height 50 the clip covers rows 33 to 70.
				yy = 33;
			}

			graphics.setClip( xx,
							  yy,
							  width,
							  height - ( yy - y ) );
			// Anchor 20 is TOP|LEFT, so the region's top-left lands at x,y.
			graphics.drawRegion( frames[frameSet], // src
								 widths[idx],// srcX
								 heights[idx],// srcY
								 offsetXs[idx],// width
								 offsetYs[idx],// height
								 transform,
								 x,// destx
								 y,// desty
								 20 );

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void paintAnimation(Graphics graphics, int x, int y, int flags,
			int frameIndex, int reserved, int kcsv) {
		int transParam = 0;

		int flag = flags;
		int idx = flags & 0xfff;

		int tmpX;
		int tmpY;

		// These cursor fields are shared state that each call overwrites with its own flag bits.
		cursorX = ( ( flag >> 31) & 1 );
		cursorY = ( ( flag >> 15) & 1 );
		if ( ( cursorX ^ cursorY ) != 0 ) {
			transParam |= DirectGraphics.FLIP_HORIZONTAL;
			if ( cursorX > 0 ) {
				// The whole image is flipped, so the region now starts originY - srcX - width from
				// its left edge; drawing at this tmpX puts it at x - width, which is the clip's
				// left edge.
				tmpX = x - ( originY - widths[idx] );
				x -= offsetXs[idx];
			} else {
				tmpX = x - ( originY - widths[idx] - offsetXs[idx] );
			}
		} else {
			// With no net flip, shifting by the region's source x puts the region at x.
			tmpX = x - widths[idx];
			if ( cursorX > 0 && cursorY > 0 ) {
				tmpX -= offsetXs[idx];
				x -= offsetXs[idx];
			}
		}

		cursorStep = ( ( flag >> 30) & 1 );
		cursorCount = ( ( flag >> 14) & 1 );
		if ( ( cursorStep ^ cursorCount ) != 0 ) {
			transParam |= DirectGraphics.FLIP_VERTICAL;
			if ( cursorStep > 0 ) {
				tmpY = y - ( layer - heights[idx] );
				y -= offsetYs[idx];
			} else {
				tmpY = y - ( layer - heights[idx] - offsetYs[idx] );
			}
		} else {
			tmpY = y - heights[idx];
			if ( cursorStep > 0 && cursorCount > 0 ) {
				tmpY -= offsetYs[idx];
				y -= offsetYs[idx];
			}
		}

		if ( x > 240
				|| x + offsetXs[idx] < 0
				|| y > 320
				|| y + offsetYs[idx] < 0 ) {
			return;
		}

		DirectGraphics dg = DirectUtils.getDirectGraphics( graphics );

		int xx = x;
		int yy = y;

		short w = offsetXs[idx];
		int h = offsetYs[idx];

		// Nothing is drawn below row kcsv; for y=100, height 40 and kcsv=120 the clip height
		// becomes 20.
		if ( y > kcsv ) {
			return;
		}

		// narrow the cutting range.
		if ( y + offsetYs[idx] > kcsv ) {
			h = kcsv - y;
		}

		graphics.setClip( xx,
						  yy,
						  w,
						  h );

		dg.drawImage( frames[frameIndex], // src
					  tmpX,
					  tmpY,
					  0, // anchor
					  transParam );
	}

	/**
	 * Places the frame the same way as paintAnimation, but clips vertically to the range from
	 * ClipY down ClipHeight rows.
	 */
	public final void paintTransformed(Graphics graphics, int xx, int yy,
			int totalFrame, int frameSet,
			int ClipX, int ClipY,
			int ClipWidth, int ClipHeight) {
		try {
			int transParam = 0;

			int flag = totalFrame;
			int idx = totalFrame & 0xfff;

			int tmpX;
			int tmpY;

			cursorX = ( ( flag >> 31) & 1 );
			cursorY = ( ( flag >> 15) & 1 );
			if ( ( cursorX ^ cursorY ) != 0 ) {
				transParam |= DirectGraphics.FLIP_HORIZONTAL;
				if ( cursorX > 0 ) {
					tmpX = xx - ( originY - widths[idx] );
					xx -= offsetXs[idx];
				} else {
					tmpX = xx - ( originY - widths[idx] - offsetXs[idx] );
				}
			} else {
				tmpX = xx - widths[idx];
				if ( cursorX > 0 && cursorY > 0 ) {
					tmpX -= offsetXs[idx];
					xx -= offsetXs[idx];
				}
			}

			cursorStep = ( ( flag >> 30) & 1 );
			cursorCount = ( ( flag >> 14) & 1 );
			if ( ( cursorStep ^ cursorCount ) != 0 ) {
				transParam |= DirectGraphics.FLIP_VERTICAL;
				if ( cursorStep > 0 ) {
					tmpY = yy - ( layer - heights[idx] );
					yy -= offsetYs[idx];
				} else {
					tmpY = yy - ( layer - heights[idx] - offsetYs[idx] );
				}
			} else {
				tmpY = yy - heights[idx];
				if ( cursorStep > 0 && cursorCount > 0 ) {
					tmpY -= offsetYs[idx];
					yy -= offsetYs[idx];
				}
			}

			if ( xx > 240
					|| xx + offsetXs[idx] < 0
					|| yy > 320
					|| yy + offsetYs[idx] < 0 ) {
				return;
			}

			DirectGraphics dg = DirectUtils.getDirectGraphics( graphics );

			if ( -1 > xx + offsetXs[idx]
					|| ClipY > yy + offsetYs[idx]
					|| ClipY + ClipHeight < yy
					&& ClipY != -1 ) {
				return;
			}

			// ClipY == -1 means no vertical clip range
			int clipTop;
			int clipHeight;
			if ( ClipY != -1 ) {
				// clipTop is the lower of yy and ClipY; for yy=50, height 40 and ClipY=60 with
				// ClipHeight 100, clipTop is 60 and the height is cut to 30, ending at the
				// region's bottom.
				clipTop = ClipY - yy < 0 ? yy : ClipY;
				clipHeight = clipTop + ClipHeight < yy + offsetYs[idx] ? ClipHeight
																	   : yy + offsetYs[idx] - clipTop;
			} else {
				clipTop = yy;
				clipHeight = offsetYs[idx];
			}

			graphics.setClip( xx,
							  clipTop,
							  offsetXs[idx],
							  clipHeight );

			dg.drawImage( frames[frameSet], // src
						  tmpX,
						  tmpY,
						  0,
						  transParam );

		} catch (Exception e) {
			System.out.println( "Exception: draw Image Spt Err: " + e );
			e.printStackTrace();
		}
	}

	// passes any throwable on to the caller without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Erasure means the cast never checks anything, and T is taken as RuntimeException at the
		// call, so checked exceptions pass without a throws clause.
		throw (T) thrown;
	}

}
