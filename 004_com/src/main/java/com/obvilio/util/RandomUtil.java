/*
 * A package-private random source for Star and StarField, seeded by Random's default constructor.
 */
package com.obvilio.util;

final class RandomUtil {
	
	private static java.util.Random random;
	
	static {
		random = new java.util.Random();
		int[] sinTable={0,89,177,265,350,432,512,587,658,724,784,838,886,928,
			 962,989,1008,1020,1024};
	}
	
	private RandomUtil() { /*这个类是不提供任何构造函数直接调用成员与方法的，*/ }
	
	/**
	 * 返回 [0,n) 之内的随机数。
	 */
	static final int nextBounded( int n ) {
		// Clearing the sign bit avoids a negative remainder, which Java's % would keep.
		int next = random.nextInt();
		next = next & 0x7fffffff;
		return next % n;
	}
}
