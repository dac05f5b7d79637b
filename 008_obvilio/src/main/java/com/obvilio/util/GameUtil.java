package com.obvilio.util;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 其它工具类
 * 
 */
public final class GameUtil {

	// 逐字显示时当前显示的字符数
	private static int TEXT_SPLASH_Y;
	// 文字是否显示完毕
	private static boolean IS_TEXT_DONE;

	// sin 函数采样值
	private static final int[] SIN_VALUE;
	static {
		// Quarter-wave table of sin for 0 to 90 degrees, one entry per degree, scaled by 1024;
		// sin() mirrors it for the other quadrants.
		SIN_VALUE = new int[] { 0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177,
				195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383,
				400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572,
				587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736,
				748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868,
				877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962,
				968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011,
				1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024 };
	};

	// 随机数产生器
	private static Random RAND;
	static {
		RAND = new Random();
		RAND.setSeed(System.currentTimeMillis());
	}

	/**
	 * 字符串替换函数
	 * 
	 * @param sPatternString
	 *            要查找的字符串
	 * @param sReplaceString
	 *            替换成的字符串
	 * @param sSourceString
	 *            源字符串
	 */
	public static String replaceAll(String sPatternString, String sReplaceString,
			String sSourceString) {
		int j = 0;
		if (sSourceString == null)
			return null;
		StringBuffer oBuffer = new StringBuffer();
		do {
			// Repeats until no match remains in the rest of the source; an empty pattern matches
			// at 0 every time, so the loop never ends.
			if ((j = sSourceString.indexOf(sPatternString)) != -1) {
				oBuffer.append(sSourceString.substring(0, j));
				oBuffer.append(sReplaceString);
				sSourceString = sSourceString.substring(j
						+ sPatternString.length());
			}
		} while (j != -1);
		oBuffer.append(sSourceString);
		return oBuffer.toString();
	}

	/**
	 * 显示带回车的长字符串
	 * 
	 * @param g
	 *            画布
	 * @param sFormat
	 *            长字符串
	 * @param iBeginRow
	 *            起始行号
	 * @param iShowRow
	 *            共显示行数
	 * @param iX
	 * @param iY
	 * @param iGap
	 *            行间距
	 * @param iType
	 *            锚点
	 * @return true-显示完毕；false-未显示完
	 */
	public static boolean drawWrappedText(Graphics g, String sFormat,
			int iBeginRow, int iShowRow, int iX, int iY, int iGap, int iType) {
		int iHasReturnIndex = 0;
		int iNoReturnIndex = 0;
		do {
			// Lines are split on '\r' and the following char is assumed to be '\n', hence the
			// index moves past both.
			iNoReturnIndex = sFormat.indexOf('\r', iHasReturnIndex);
			// Rows before iBeginRow are counted down and skipped without drawing.
			iBeginRow--;
			if (iBeginRow < 0) {
				if (iNoReturnIndex == -1) {
					g.drawString(sFormat.substring(iHasReturnIndex), iX, iY,
							iType);
				} else {
					g.drawString(sFormat.substring(iHasReturnIndex,
							iNoReturnIndex), iX, iY, iType);
				}
				iShowRow--;
				iY += iGap;
			}
			// 跳过 "\r\n"
			iHasReturnIndex = iNoReturnIndex + 2;
		} while (iNoReturnIndex >= 0 && iShowRow > 0);
		if (iNoReturnIndex < 0) {
			return true;
		}
		return false;
	}

	/**
	 * 用单色填满整个屏幕
	 * 
	 * @param g
	 *            画布
	 * @param x1
	 *            未使用
	 * @param y1
	 *            未使用
	 * @param iWidth
	 *            未使用
	 * @param iHeight
	 *            未使用
	 * @param iColor
	 *            背景颜色
	 */
	public static void fillRect(Graphics g, int x1, int y1, int iWidth,
			int iHeight, int iColor) {
		// Fills a fixed 240x320 area and resets the clip, whatever the passed rectangle is.
		g.setClip(0, 0, 240, 320);
		g.setColor(iColor);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * 画字符串边框
	 * 
	 * @param g
	 *            画布
	 * @param sString
	 *            要画的字符串
	 * @param iX
	 *            x坐标
	 * @param iY
	 *            y坐标
	 * @param iColorA
	 *            边框颜色
	 * @param iColorB
	 *            字体颜色
	 * @param iType
	 *            字体坐标点
	 */
	public static void drawOutlinedText(Graphics g, String sString, int iX,
			int iY, int iColorA, int iColorB, int iType) {
		if (iColorA != 0) {
			g.setColor(iColorA);
			g.drawString(sString, iX, iY - 1, iType);
			g.drawString(sString, iX + 1, iY, iType);
			g.drawString(sString, iX, iY + 1, iType);
			g.drawString(sString, iX - 1, iY, iType);
		}
		g.setColor(iColorB);
		g.drawString(sString, iX, iY, iType);
	}

	/**
	 * 产生随机数（可能为负）
	 * 
	 * @param iBound
	 *            随机数绝对值的上限
	 * @return 产生的随机数
	 */
	public static int randomInt(int iBound) {
		if (iBound <= 0) {
			throw new IllegalArgumentException();
		}
		// Remainder keeps the sign of nextInt, so the result lies in -iBound..iBound inclusive.
		return RAND.nextInt() % (iBound + 1);
	}

	/**
	 * 产生非负随机数
	 * 
	 * @param iBound
	 *            随机数的上限
	 * @return 产生的随机数
	 */
	public static int random(int iBound) {
		if (iBound <= 0) {
			throw new IllegalArgumentException();
		}
		return Math.abs(RAND.nextInt() % (iBound + 1));
	}

	/**
	 * 产生随机数，范围固定为 100 到 255，参数不参与计算
	 * 
	 * @return 产生的随机数
	 */
	public static int randomSpan(int iStartVal, int iEndVal) {
		int iRandom = RAND.nextInt();
		iRandom = iRandom < 0 ? -iRandom : iRandom;
		// Absolute value mod 156 plus 100 gives 100..255, except Integer.MIN_VALUE stays negative
		// after negation and gives a value below 100.
		iRandom = iRandom % 156;
		iRandom += 100;
		return iRandom;
	}

	/**
	 * 重置文字显示位置
	 */
	public static void resetText() {
		TEXT_SPLASH_Y = 1;
		IS_TEXT_DONE = false;
	}

	/**
	 * 更新文字并返回能够显示的部分
	 * 
	 * @param sMessage
	 *            信息字符串
	 * @param bDirect
	 *            立即显示或慢慢显示
	 */
	public static String nextTextChunk(String sMessage, boolean bDirect) {
		if (sMessage == null) {
			return null;
		}
		int iSplashCount = 0;
		if (bDirect) {
			iSplashCount = sMessage.length();
			TEXT_SPLASH_Y = sMessage.length() + 1;
		} else {
			// Slow mode reveals one more char per call; the counter starts at 1 after resetText.
			iSplashCount = TEXT_SPLASH_Y;
			TEXT_SPLASH_Y++;
		}
		// Clamped so the next substring never exceeds the message length.
		if (TEXT_SPLASH_Y > sMessage.length()) {
			TEXT_SPLASH_Y = sMessage.length();
			IS_TEXT_DONE = true;
		}
		return sMessage.substring(0, iSplashCount);
	}

	/**
	 * 判断文字是否显示完毕
	 * 
	 * @return boolean
	 */
	public static boolean isTextDone() {
		return IS_TEXT_DONE;
	}

	/**
	 * 波动显示图片函数
	 * 
	 * @param g
	 *            画布
	 * @param iFrameIndex
	 *            当前帧数
	 * @param iTotalFrame
	 *            总帧数
	 * @param iLineHeight
	 *            未使用
	 * @param cSrcImage
	 *            要显示的图片
	 * @param iX
	 *            图片在x方向的位移
	 * @param iWidth
	 *            未使用，由图片宽度覆盖
	 * @param iHeight
	 *            未使用，由图片高度覆盖
	 */
	public static final void drawImageWobble(Graphics g, int iFrameIndex,
			int iTotalFrame, int iLineHeight, Image cSrcImage, int iX,
			int iWidth, int iHeight) {
		iWidth = cSrcImage.getWidth();
		iHeight = cSrcImage.getHeight();
		int iHalfWidth = iWidth / 2;
		int iCurrentImageX;
		// Visible width grows linearly with the frame while the wobble radius shrinks, to zero at
		// the last frame; e.g. width 100 over 10 frames at frame 5 shows 50 px with radius 12.
		iCurrentImageX = iWidth * iFrameIndex / iTotalFrame;
		int iRadius;
		iRadius = iWidth * (iTotalFrame - iFrameIndex) / (iTotalFrame << 2);
		int iDegree = iFrameIndex * 360 / iTotalFrame;
		// Phase advance per row so the whole image height spans about 5400/height degrees per row;
		// heights over 5400 give a zero step.
		int iDelta = 5400 / iHeight;
		// 逐行裁剪绘制，每行按正弦偏移
		for (int iRow = 0; iRow < iHeight; iRow++) {
			// Radius times scaled cos, shifted by 10 to undo the 1024 scale.
			int iWobbleX = iRadius * sin(iDegree + 90) >> 10;
			g.setClip(iX + iHalfWidth - iCurrentImageX / 2 + iWobbleX,
					16 + iRow, iCurrentImageX, 1);
			g.drawImage(cSrcImage, iX + iWobbleX, 16, Graphics.TOP
					| Graphics.LEFT);
			iDegree += iDelta;
		}
	}

	/**
	 * 获取正弦值（放大1024倍）
	 * 
	 * @param degree
	 *            角度
	 * @return 正弦值
	 */
	public static final int sin(int degree) {
		int t;
		// Java remainder keeps the sign, so negative angles are lifted into 0..359.
		t = degree % 360;
		if (t < 0)
			t += 360;
		if (t <= 90)
			return SIN_VALUE[t];
		if (t <= 180)
			return SIN_VALUE[180 - t];
		if (t <= 270)
			return -SIN_VALUE[t - 180];
		return -SIN_VALUE[360 - t];
	}

	/**
	 * 获取余弦值（放大1024倍）
	 * 
	 * @param degree
	 *            角度
	 * @return 余弦值
	 */
	public static final int cos(int degree) {
		return sin(degree + 90);
	}

	/**
	 * 私有构造方法，防止生成工具类实例
	 */
	private GameUtil() {
		super();
	}

}
