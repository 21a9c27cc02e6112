package com.cyrinix.magazine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.cyrinix.magazine.main.R;
import com.cyrinix.magazine.util.Constants;

/**
 * A thumbnail in the gallery: the page's thumbnail on its background, inside a plain border.
 */
public class BorderImageView extends android.widget.ImageView {
    private int __index;
    private Paint __borderPaint = new Paint();

    public BorderImageView(Context context) {
        super(context);
        // Half the padding goes on each side, so each axis gets THUMBNAIL_PADDING in total.
        int padding = Constants.THUMBNAIL_PADDING / 2;
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.drawable.thumb_bg);
        __borderPaint.setColor(Color.WHITE);
        __borderPaint.setStyle(Paint.Style.STROKE);
        __borderPaint.setStrokeWidth(2);
    }

    /**
     * The page that this thumbnail stands for.
     */
    public void setIndex(int index) {
        __index = index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super so the border lies over the image. A 2-pixel stroke centred on 1
        // covers pixels 0 to 2, inside the view.
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, __borderPaint);
    }
}
