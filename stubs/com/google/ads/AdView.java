/*
 * Stand-in for the AdMob SDK's AdView (the ad service is not rebuilt here): a banner-sized view
 * that shows a plain placeholder strip, takes each request and fetches nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdView";

    private final AdSize adSize;

    public AdView(Activity activity, AdSize adSize, String publisherId) {
        super(activity);
        this.adSize = adSize;
        setBackgroundColor(Color.rgb(0xE8, 0xDA, 0xEF));
        Log.i(TAG, "banner for publisher " + publisherId);
    }

    /**
     * Only logs here, whereas AdMob's AdView requests and shows an ad.
     */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "ad request taken; nothing is fetched");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (adSize.getWidth() * density), widthMeasureSpec),
                resolveSize((int) (adSize.getHeight() * density), heightMeasureSpec));
    }
}
