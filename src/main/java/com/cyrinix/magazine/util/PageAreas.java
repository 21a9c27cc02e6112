package com.cyrinix.magazine.util;

import android.graphics.Path;

/**
 * The areas of a page turn: nextPath is the lifted part of the page, where the next page shows;
 * backPath is the lifted part and its mirror image across the fold, where the page's back lies.
 */
public class PageAreas {
    /**
     * Both paths start empty; getAreas adds to them only when lifted has points.
     */
    public Path backPath = new Path();
    public Path nextPath = new Path();
}
