package com.cyrinix.magazine.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Toast;

import com.cyrinix.magazine.main.MagazineActivity;
import com.cyrinix.magazine.main.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers shared by the magazine: the running activity, the magazine's name and publisher
 * id read from images.xml, assets, the folders on the SD card and short hints.
 */
public class Application {

    /**
     * Both fields must be set before any helper that reads them runs.
     */
    public static Context context;
    public static MagazineActivity mainActivity;

    private static String __name = "";
    private static String __publishId = "";

    public static void setName(String name) {
        __name = name;
    }

    public static void setPublishId(String publishId) {
        __publishId = publishId;
    }

    public static String getPublishId() {
        return __publishId;
    }

    /**
     * Opens an asset of the application; a missing asset throws, for the callers' catch.
     */
    public static InputStream LoadAssetFile(String name) {
        try {
            return context.getAssets().open(name);
        } catch (IOException e) {
            // The IOException is rethrown unchecked so that callers need no throws clause; the
            // caller closes the stream.
            throw new RuntimeException(e);
        }
    }

    public static boolean SDCardExists() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * This magazine's folder on the SD card, named after the application, ending in a separator.
     */
    public static String magazineRoot() {
        // With the name SampleMagazine this is the external storage path, then SampleMagazine,
        // then a separator.
        return Environment.getExternalStorageDirectory().getPath() + File.separator + __name + File.separator;
    }

    public static String magazineImageRoot() {
        return magazineRoot() + "images" + File.separator;
    }

    public static String magazineThumbRoot() {
        return magazineRoot() + "thumbs" + File.separator;
    }

    /**
     * The default thumbnail; its size is the size of every thumbnail.
     */
    public static Bitmap loadThumbnailBitmap() {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail);
    }

    /**
     * Shows the string as a short toast on the UI thread, whichever thread asks.
     */
    public static void showHint(final int resId) {
        // The toast is posted to the UI thread because Toast needs a looper thread.
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The power-of-two sample size that keeps the decoded image within maxNumOfPixels pixels and,
     * where minSideLength is not -1, its shorter side within minSideLength; at least 1.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double width = options.outWidth;
        double height = options.outHeight;
        int sampleSize = 1;
        // A limit of -1 is off, and with both limits off the result is 1. For 2000 x 1500 with at
        // most 1,000,000 pixels: size 1 gives 3,000,000 pixels, size 2 gives 1000 x 750 = 750,000,
        // so the result is 2.
        while ((maxNumOfPixels != -1 && (width / sampleSize) * (height / sampleSize) > maxNumOfPixels)
                || (minSideLength != -1 && Math.min(width, height) / sampleSize > minSideLength)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
