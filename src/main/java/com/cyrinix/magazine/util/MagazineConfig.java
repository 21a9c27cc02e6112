package com.cyrinix.magazine.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's state kept in the application's preferences, so that it survives a restart: the
 * current page (0 on a first start) and whether the toolbar shows (shown on a first start).
 */
public class MagazineConfig {

    private static final String PREFERENCES = "magazine";
    private static final String KEY_IMAGE_INDEX = "imageIndex";
    private static final String KEY_SHOW_TOOLBAR = "showToolbar";

    /**
     * Application.context must be set before any getter or setter here runs.
     */
    private static SharedPreferences preferences() {
        return Application.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static int getImageIndex() {
        return preferences().getInt(KEY_IMAGE_INDEX, 0);
    }

    public static void setImageIndex(int index) {
        // commit writes synchronously, so a value set just before the activity is destroyed is
        // read on the next start.
        preferences().edit().putInt(KEY_IMAGE_INDEX, index).commit();
    }

    public static boolean getShowToolbar() {
        return preferences().getBoolean(KEY_SHOW_TOOLBAR, true);
    }

    public static void setShowToolbar(boolean show) {
        preferences().edit().putBoolean(KEY_SHOW_TOOLBAR, show).commit();
    }
}
