package com.brasaza.incredibly.smarttodo.base.view;

/**
 * Outlines of the digits 0-9 for TimelyView. Each digit is a start point followed by four cubic
 * Bezier segments (two control points and an end point each), so every digit has 13 points and
 * any digit can morph into any other point by point. Coordinates are in a unit box, x to the
 * right and y downwards.
 */
public class NumberUtils {
    private static final int POINT_COUNT = 13;

    // x0, y0, x1, y1, ... for each digit
    private static final float[][] DIGITS = {
            {0.5f, 0f, 0.693f, 0f, 0.85f, 0.224f, 0.85f, 0.5f, 0.85f, 0.776f, 0.693f, 1f, 0.5f, 1f, 0.307f, 1f, 0.15f, 0.776f, 0.15f, 0.5f, 0.15f, 0.224f, 0.307f, 0f, 0.5f, 0f},
            {0.3f, 0.2f, 0.55f, 0f, 0.55f, 0f, 0.55f, 0f, 0.55f, 0.5f, 0.55f, 0.75f, 0.55f, 1f, 0.55f, 1f, 0.55f, 1f, 0.55f, 1f, 0.55f, 1f, 0.55f, 1f, 0.55f, 1f},
            {0.18f, 0.25f, 0.18f, 0.1f, 0.33f, 0f, 0.5f, 0f, 0.68f, 0f, 0.82f, 0.12f, 0.82f, 0.28f, 0.82f, 0.48f, 0.45f, 0.7f, 0.18f, 1f, 0.18f, 1f, 0.82f, 1f, 0.82f, 1f},
            {0.2f, 0.15f, 0.25f, 0.05f, 0.35f, 0f, 0.5f, 0f, 0.9f, 0f, 0.9f, 0.47f, 0.45f, 0.47f, 0.95f, 0.47f, 0.95f, 1f, 0.5f, 1f, 0.35f, 1f, 0.22f, 0.95f, 0.18f, 0.83f},
            {0.65f, 1f, 0.65f, 1f, 0.65f, 0f, 0.65f, 0f, 0.65f, 0f, 0.15f, 0.68f, 0.15f, 0.68f, 0.15f, 0.68f, 0.88f, 0.68f, 0.88f, 0.68f, 0.88f, 0.68f, 0.88f, 0.68f, 0.88f, 0.68f},
            {0.78f, 0f, 0.25f, 0f, 0.25f, 0f, 0.25f, 0f, 0.2f, 0.45f, 0.2f, 0.45f, 0.2f, 0.45f, 0.45f, 0.32f, 0.8f, 0.4f, 0.8f, 0.68f, 0.8f, 1.05f, 0.35f, 1.05f, 0.18f, 0.9f},
            {0.75f, 0.05f, 0.4f, -0.05f, 0.18f, 0.3f, 0.18f, 0.62f, 0.18f, 0.85f, 0.33f, 1f, 0.5f, 1f, 0.68f, 1f, 0.82f, 0.85f, 0.82f, 0.67f, 0.82f, 0.35f, 0.3f, 0.3f, 0.19f, 0.6f},
            {0.18f, 0f, 0.82f, 0f, 0.82f, 0f, 0.82f, 0f, 0.6f, 0.35f, 0.45f, 0.7f, 0.4f, 1f, 0.4f, 1f, 0.4f, 1f, 0.4f, 1f, 0.4f, 1f, 0.4f, 1f, 0.4f, 1f},
            {0.5f, 0.47f, 0.15f, 0.42f, 0.15f, 0f, 0.5f, 0f, 0.85f, 0f, 0.85f, 0.42f, 0.5f, 0.47f, 0.1f, 0.52f, 0.1f, 1f, 0.5f, 1f, 0.9f, 1f, 0.9f, 0.52f, 0.5f, 0.47f},
            {0.25f, 0.95f, 0.6f, 1.05f, 0.82f, 0.7f, 0.82f, 0.38f, 0.82f, 0.15f, 0.67f, 0f, 0.5f, 0f, 0.32f, 0f, 0.18f, 0.15f, 0.18f, 0.33f, 0.18f, 0.65f, 0.7f, 0.7f, 0.81f, 0.4f},
    };

    /**
     * Returns a fresh copy of the digit's points, float[13][2].
     */
    public static float[][] getControlPointsFor(int digit) {
        float[] flat = DIGITS[digit];
        float[][] points = new float[POINT_COUNT][2];
        for (int i = 0; i < POINT_COUNT; i++) {
            points[i][0] = flat[2 * i];
            points[i][1] = flat[2 * i + 1];
        }
        return points;
    }
}
