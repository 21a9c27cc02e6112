package com.cyrinix.magazine.util;

/**
 * What ImagePageWidget is drawing: the page at rest, a gesture that has begun, a pan or zoom, a
 * pressed link, or a page turn from one of the four corners.
 */
public enum DrawState {
    DRAW_STATIC,
    DRAW_START_FLIP,
    DRAW_START_MOVE,
    DRAW_START_SCALE,
    DRAW_MOVING,
    DRAW_SCALING,
    DRAW_HAND_SCALE,
    DRAW_CLICK_LINK,
    /**
     * The corner states are named side first, while the coordinate classes are named vertical
     * first.
     */
    DRAW_LEFT_TOP,
    DRAW_LEFT_BOTTOM,
    DRAW_RIGHT_TOP,
    DRAW_RIGHT_BOTTOM
}
