/*
 * Shared-Random helpers that return inclusive integer ranges or a double in [0,1).
 */
package com.mirono;

import java.util.Random;

public class LuaRandom {
    private static final Random RANDOM = new Random();

    public static int next(int min, int max) {
        // Example: next(3, 5) maps nextInt(3)'s 0..2 onto 3..5.
        return RANDOM.nextInt((max - min) + 1) + min;
    }

    public static int next(int max) {
        return next(1, max);
    }

    public static double next() {
        return RANDOM.nextDouble();
    }
}
