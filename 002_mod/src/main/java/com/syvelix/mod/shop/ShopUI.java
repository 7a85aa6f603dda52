package com.syvelix.mod.shop;

public class ShopUI {
    private static final int BASE_HEIGHT = 460;

    /**
     * Returns the current GUI scale factor based on screen height.
     * Used for proportional sizing.
     */
    public static double getScale(int screenHeight) {
        // Screen height divided by 460, clamped to 0.78–2.5. Height 920 gives 2.0, and height 240
        // clamps to 0.78.
        return Math.max(0.78, Math.min(2.5, (double) screenHeight / BASE_HEIGHT));
    }

    /**
     * Scale a base pixel value by the current scale factor.
     */
    public static int scale(int basePx, int screenHeight) {
        return (int) Math.round(basePx * getScale(screenHeight));
    }
}
