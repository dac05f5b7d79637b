/*
 * Supplies random integers below a bound from one shared generator.
 */
package com.obvilio.effects;

import java.util.Random;

final class RandomUtil {

    private static Random random = new Random();
    private static final int[] RND_TABLE = new int[] {
        0, 89, 177, 265, 350, 432, 512, 587, 658, 724, 784, 838, 886, 928, 962, 989, 1008, 1020, 1024 };

    static final int randomInt(int m) {

        int i = random.nextInt();
        // Clearing the sign bit makes the remainder fall in 0 to m-1; m must be positive.
        i = i & 0x7fffffff;

        return (i % m);
    }

    private RandomUtil() {
    }
}
