/*
 * Renders magazine pages in a custom View that pans, pinch-zooms and curls pages like a book.
 * Touch input and the gesture detector set a DrawState, and onDraw chooses what to paint from that
 * state. Drawing goes through cached view-sized RGB_565 bitmaps: the rendered main page, a
 * mirrored and color-filtered copy used as the back of the curling page, the rendered next page,
 * and a scratch bitmap that layers all three with shadows, clipped by paths from the active
 * Coordinates corner. When ImageResource reports that a fuzzy version must be loaded first, a
 * RefreshThread loads the full image and swaps it in under the view's lock. A flip's animation
 * runs on its own thread, moves the finger step by step toward the corner's end point, then stores
 * the new page index through MagazineConfig.
 */
package com.cyrinix.magazine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyrinix.magazine.coordinate.BLCoordinates;
import com.cyrinix.magazine.coordinate.BRCoordinates;
import com.cyrinix.magazine.coordinate.Coordinates;
import com.cyrinix.magazine.coordinate.TLCoordinates;
import com.cyrinix.magazine.coordinate.TRCoordinates;
import com.cyrinix.magazine.embedded.EmbeddedInfo;
import com.cyrinix.magazine.embedded.LinkEmbeddedInfo;
import com.cyrinix.magazine.main.R;
import com.cyrinix.magazine.util.Application;
import com.cyrinix.magazine.util.Constants;
import com.cyrinix.magazine.util.DrawPoints;
import com.cyrinix.magazine.util.DrawState;
import com.cyrinix.magazine.util.MagazineConfig;
import com.cyrinix.magazine.util.PageAreas;
import com.cyrinix.magazine.util.Point;
import com.cyrinix.magazine.util.ShadowObject;

public class ImagePageWidget extends View {

    /**
     * Paint used to blit the cached page bitmaps to the screen; init turns on anti-aliasing and
     * bitmap filtering for it.
     */
    private Paint    __paint     = new Paint();
    /**
     * __mainPaint holds the current page's zoom, pan ratios, finger position and pinch distance,
     * and draws the page with them.
     */
    private ImagePaint    __mainPaint = new ImagePaint();
    /**
     * __initPaint lays out the next page in drawNextBitmap; after a flip, drawMainBitmap copies
     * its state or position into __mainPaint so the new page keeps that layout.
     */
    private ImagePaint    __initPaint = new ImagePaint();
    private DrawState  __drawState; // 画线终点状态
    private RefreshThread     __drawMainThread;       // 画主图线程
    private int  __pageStep;             // 翻页方向, 1，向左翻; -1，向右翻。
    private boolean      __isAutoFlipping;       // 是否正在自动翻页
    /**
     * Set to force drawMainBitmap and drawNextBitmap to rebuild their bitmaps on the next call;
     * each is cleared once its bitmap is rebuilt.
     */
    private boolean      __needUpdateMain;
    private boolean      __needUpdateNext;
    /**
     * Set by onSizeChanged so drawMainBitmap skips the fuzzy path and keeps the current pan
     * position instead of copying it from __initPaint.
     */
    private boolean      __isResize;
    private int    __viewWidth;            // 窗口宽度
    private int    __viewHeight;           // 窗口高度
    private Coordinates __coordinates;     // 翻页时上一页定点坐标
    /**
     * Replaced on every resize; onDraw and the animation thread lock on the point set while
     * reading or moving the finger.
     */
    private DrawPoints __points;          // 移动点集合
    /**
     * Decoded source image of the current page; __mainBitmap holds it rendered at the view size
     * with the current transform.
     */
    private Bitmap __mainImage;
    private Bitmap __nextImage;
    private Bitmap __mainBitmap;
    /**
     * View-sized, mirrored and color-filtered copy of __mainBitmap, drawn as the back face of the
     * curling page.
     */
    private Bitmap __backBitmap;
    private Bitmap __nextBitmap;
    /**
     * Scratch target where drawOnFliping layers the flip before it is blitted to the screen.
     */
    private Bitmap __flipBitmap;
    /**
     * False while the main page shows a fuzzy image that RefreshThread has not yet replaced;
     * drawNextBitmap reads it to decide the next page's zoom.
     */
    private boolean __mainCompleted;
    /**
     * Current page, kept in [0, imageCount - 1] by checkImageIndex; RefreshThread compares against
     * it to drop stale loads.
     */
    private int __imageIndex;

    /**
     * Fills every bitmap and the screen before drawing, so it shows wherever no page covers during
     * a flip or pan.
     */
    private final int BACK_PAGE_BACKGROUND           = 0xffaaaaaa;
    /**
     * Receives every touch event at the end of onTouchEvent, and its answer is what onTouchEvent
     * returns.
     */
    GestureDetector __gesture;


    /**
     * Adds to the zoom and sets DRAW_HAND_SCALE, so onDraw repaints once at the new transform and
     * then drops back to static.
     */
    public void addZoom(float w) {
        __mainPaint.addZoom(w);
        __drawState = DrawState.DRAW_HAND_SCALE;
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new size needs a new point set; the flip state is cleared so no frame uses points
        // built for the old size.
        initRect(w, h);
        __isAutoFlipping = false;
        __points.startPoint = null;
        __drawState = DrawState.DRAW_STATIC;
        // Makes the next drawMainBitmap keep the current pan position at the new size rather than
        // resetting it from __initPaint.
        __isResize = true;
        refresh();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public ImagePageWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ImagePageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImagePageWidget(Context context) {
        super(context);
        init();
    }

    private void init()
    {
        // Starts on the page saved in MagazineConfig, clamped to the image range, so ImageResource
        // must already know its image count.
        __imageIndex = MagazineConfig.getImageIndex();
        checkImageIndex();
        __drawState = DrawState.DRAW_STATIC;
        __isAutoFlipping = false;
        __mainBitmap = null;
        __drawMainThread = null;
        __nextBitmap = null;
        __coordinates = null;
        // Stays null until onSizeChanged calls initRect; the touch and flip paths dereference it,
        // so they rely on layout having run first.
        __points = null;
        __needUpdateMain = true;
        __needUpdateNext = true;
        __paint.setAntiAlias(true);
        __paint.setLinearText(true);
        __paint.setFakeBoldText(true);
        __paint.setFilterBitmap(true);
        __mainPaint = new ImagePaint();
        __initPaint = new ImagePaint();
        __isResize = false;
        // True at start, so drawNextBitmap sees no pending fuzzy main page until drawMainBitmap
        // takes the fuzzy branch.
        __mainCompleted = true;
        // The double-tap listener handles zoom toggling and single taps; ImageGestureListener only
        // claims ACTION_DOWN.
        __gesture = new GestureDetector(new ImageGestureListener());
        __gesture.setOnDoubleTapListener(__doubleTap);
    }

    public void initRect(int w, int h) {
        __viewWidth = w;
        __viewHeight = h;
        // A running flip animation keeps the point set it captured, so replacing it here does not
        // disturb that thread's arithmetic.
        __points = new DrawPoints(w, h);
    }

    public float ViewWidth() {
        return __viewWidth;
    }

    public float ViewHeight() {
        return __viewHeight;
    }

    public int ImageCount() {
        return ImageResource.Instance().imageCount();
    }

    public synchronized void freeBitmaps() {
        // The background loader is stopped so that it does not draw into a recycled bitmap;
        // drawMainBitmap starts a new one when the page is drawn again.
        if( __drawMainThread != null )
            __drawMainThread.done();

        // References are left set after recycling; every draw path tests isRecycled and allocates
        // or reloads before use, so drawing may resume after this call.
        if (__mainImage != null && !__mainImage.isRecycled()) {
            __mainImage.recycle();
        }
        if (__mainBitmap != null && !__mainBitmap.isRecycled()) {
            __mainBitmap.recycle();
        }
        if (__backBitmap != null && !__backBitmap.isRecycled()) {
            __backBitmap.recycle();
        }
        if (__nextImage != null && !__nextImage.isRecycled()) {
            __nextImage.recycle();
        }
        if (__nextBitmap != null && !__nextBitmap.isRecycled()) {
            __nextBitmap.recycle();
        }
        if (__flipBitmap != null && !__flipBitmap.isRecycled()) {
            __flipBitmap.recycle();
        }

    }

    /**
     * Dispatches on draw state: static and gesture-start states redraw the cached page; pan and
     * zoom states repaint the image at its live transform; link-click adds a highlight; all corner
     * states composite the flip. It holds the view's lock, which RefreshThread takes to swap in
     * the full image.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.drawColor(BACK_PAGE_BACKGROUND);
        super.onDraw(canvas);
        // Static and gesture-start states show the cached page, or the loading picture until
        // ImageResource is ready.
        if (__drawState == DrawState.DRAW_STATIC
            || __drawState == DrawState.DRAW_START_FLIP
            || __drawState == DrawState.DRAW_START_MOVE
            || __drawState == DrawState.DRAW_START_SCALE)
        {
            if( ImageResource.Instance().ready() )
                drawStatic( canvas );
            else
                drawLoading( canvas );
        } else if (__drawState == DrawState.DRAW_MOVING
                || __drawState == DrawState.DRAW_SCALING
                || __drawState == DrawState.DRAW_HAND_SCALE)
        {
            // Pan and zoom states re-render __mainImage into __mainBitmap on every frame, so when
            // the state returns to static the cached bitmap already holds the last transform.
            Canvas imgCanvas = new Canvas( __mainBitmap );
            imgCanvas.drawColor( BACK_PAGE_BACKGROUND );
            __mainPaint.draw(__viewWidth, __viewHeight, __mainImage, imgCanvas);
            canvas.drawBitmap(__mainBitmap, 0, 0, __paint);
            // DRAW_HAND_SCALE is one-shot; DRAW_MOVING and DRAW_SCALING stay until the touch
            // handler changes the state.
            if (__drawState == DrawState.DRAW_HAND_SCALE) {
                __drawState = DrawState.DRAW_STATIC;
            }
        } else if (__drawState == DrawState.DRAW_CLICK_LINK) {
            drawEmbedded( canvas );
        } else {
            // The animation thread moves the finger under the same lock, so one frame never mixes
            // points from two animation steps.
            synchronized (__points) {
                initFlipBitmap();
                Canvas tempCanvas = new Canvas( __flipBitmap );
                tempCanvas.drawColor( BACK_PAGE_BACKGROUND );
                drawOnFliping( tempCanvas );
                canvas.drawBitmap( __flipBitmap, 0, 0, null);
            }
        }
    }

    /**
     * Reuses the scratch bitmap while it matches the view size and is not recycled; otherwise a
     * new one is allocated.
     */
    private void initFlipBitmap() {
        if( __flipBitmap != null )
            if( __flipBitmap.getWidth() != __viewWidth
                || __flipBitmap.getHeight() != __viewHeight
                || __flipBitmap.isRecycled() == true)
                __flipBitmap = null;
        if( __flipBitmap == null )
            __flipBitmap = Bitmap.createBitmap( __viewWidth, __viewHeight, Bitmap.Config.RGB_565 );
    }

    private void drawLoading( Canvas canvas ) {
        // Decodes the loading drawable on every call and passes it to __mainPaint through a
        // PaintContext over the screen canvas.
        PaintContext pctx = new PaintContext( canvas, __viewWidth, 0, __viewHeight );
        Bitmap loadImage = BitmapFactory.decodeResource(Application.mainActivity.getResources(), R.drawable.load);
        __mainPaint.paintLoading( pctx, loadImage );
    }

    private void drawStatic(Canvas canvas) {
        // Rebuilds __mainBitmap only when flagged or when its image is missing or recycled;
        // otherwise the cached render is reused.
        drawMainBitmap();
        canvas.drawBitmap( __mainBitmap, 0, 0, __paint );
    }

    private void drawEmbedded( Canvas canvas ) {
        drawStatic( canvas );
        // Draws the page first, then outlines the link chosen on press; getLinkValue is what fills
        // __selEmbedded, hence the cast.
        if( __selEmbedded != null )
            __mainPaint.drawLinkRect( __viewWidth, __viewHeight, (LinkEmbeddedInfo)__selEmbedded, canvas );
    }

    private void drawOnFliping( Canvas canvas ) {
        // Paints three layers in order, each painting over the last: the back face of the curling
        // page with its shadow, the next page inside nextPath with its shadow, then the flat part
        // of the current page with the top and bottom border shadows. Each save has a matching
        // restore, so the clips and rotations of one layer do not leak into the next.
        if (__coordinates != null) {
            PageAreas areas = __coordinates.getAreas( __points );
            canvas.save();
            canvas.clipPath( areas.backPath, Region.Op.INTERSECT );
            float fDegree = __coordinates.getBackPageRotation( __points );
            // The back face is rotated around the finger, so drawBackBitmap places the bitmap in
            // this rotated space.
            canvas.rotate( fDegree, __points.finger.getX(), __points.finger.getY() );
            drawBackBitmap( canvas );
            // A nested save lets the shadow's own rotation be undone while the back-page clip
            // stays in force.
            canvas.save();
            ShadowObject so = __coordinates.getBackPageShadowObject( __points );
            canvas.rotate( so.angle, so.rotatePoint.getX(), so.rotatePoint.getY() );
            so.drawable.draw( canvas );
            canvas.restore();
            canvas.restore();
            canvas.save();
            canvas.clipPath( areas.nextPath, Region.Op.INTERSECT );

            // Skipped while no next page has been rendered, leaving the background color inside
            // nextPath.
            if( __nextBitmap != null )
            {
                canvas.drawBitmap(__nextBitmap, 0, 0, __paint);
            }
            canvas.save();
            so = __coordinates.getNextPageShadowObject( __points );
            canvas.rotate( so.angle, so.rotatePoint.getX(), so.rotatePoint.getY() );
            so.drawable.draw( canvas );
            canvas.restore();
            canvas.restore();
            canvas.save();
            // The page outside the curl region is the still-flat part of the current page.
            canvas.clipPath( areas.backPath, Region.Op.DIFFERENCE );

            if( __mainBitmap != null )
            {
                canvas.drawBitmap( __mainBitmap, 0, 0, __paint);
            }
            canvas.save();
            so = __coordinates.getTopBorderShadowObject( __points );
            // A border shadow may bring its own clip path; without one, the shadow is clipped only
            // by the region outside backPath.
            if( so.path != null )
                canvas.clipPath( so.path );
            canvas.rotate( so.angle, so.rotatePoint.getX(), so.rotatePoint.getY() );
            so.drawable.draw( canvas );
            canvas.restore();

            canvas.save();
            so = __coordinates.getBottomBorderShadowObject( __points );
            if( so.path != null )
                canvas.clipPath( so.path );
            canvas.rotate( so.angle, so.rotatePoint.getX(), so.rotatePoint.getY() );
            so.drawable.draw( canvas );
            canvas.restore();
            canvas.restore();
        }
    }

    private void drawBackBitmap(Canvas canvas) {
        if (__coordinates != null) {
            // The back bitmap is built lazily here if a flip starts without one, or after
            // freeBitmaps recycled it.
            if (__backBitmap == null || __backBitmap.isRecycled()) {
                initBackBitmap();
            }
            Point fDraw = __coordinates.getBackPagePoint( __points );
            canvas.drawBitmap(__backBitmap,fDraw.getX(), fDraw.getY(), null);

        }
    }

    /**
     * Rebuilds __mainBitmap in one of three ways: the first layout fits the image to the view; a
     * page that needs a fuzzy load shows the fuzzy image and hands the full load to a
     * RefreshThread; any other page is loaded in full at once.
     */
    private void drawMainBitmap() {
        if (__needUpdateMain || __mainImage == null || __mainImage.isRecycled()) {
            // Reports the page index to the activity's progress before any loading starts.
            Application.mainActivity.setImageProgress( __imageIndex );
            // The old loader is stopped before a new image is chosen, so it cannot swap a previous
            // page's image into __mainBitmap.
            if( __drawMainThread != null )
            {
                __drawMainThread.done();
            }
            // Keeps the existing render target when its size still matches and it is live;
            // otherwise a new one is allocated.
            if( __mainBitmap != null )
                if( __mainBitmap.getWidth() != __viewWidth
                    || __mainBitmap.getHeight() != __viewHeight
                    || __mainBitmap.isRecycled() == true)
                    __mainBitmap = null;
            if( __mainBitmap == null )
                __mainBitmap = Bitmap.createBitmap( __viewWidth, __viewHeight, Bitmap.Config.RGB_565 );
            // First layout only: fit sizes the image to the view and endInit ends this state, so
            // later calls take one of the other two branches.
            if( __mainPaint.isInit() ) {
                if( __mainImage != null && !__mainImage.isRecycled() )
                    __mainImage.recycle();
                __mainImage = ImageResource.Instance().getImage( __imageIndex );
                Canvas backCanvas = new Canvas( __mainBitmap );
                __mainPaint.fit( __viewWidth, __viewHeight, __mainImage );
                __mainPaint.endInit();
                backCanvas.drawColor( BACK_PAGE_BACKGROUND );
                __mainPaint.draw( __viewWidth, __viewHeight, __mainImage, backCanvas );
                __needUpdateMain = false;
                if( __isResize )
                    __isResize = false;
            } else if( ImageResource.Instance().needLoadFuzzy( __imageIndex ) && !__isResize ) {
                if( __mainImage != null && !__mainImage.isRecycled() )
                    __mainImage.recycle();
                __mainImage = ImageResource.Instance().loadFuzzy( __imageIndex );
                // The layout that drawNextBitmap set up in __initPaint becomes the new page's
                // starting layout.
                __mainPaint.copyFrom( __initPaint );
                __mainPaint.getMinZoom( __viewWidth, __viewHeight, __mainImage );
                __mainCompleted = false;
                Canvas backCanvas = new Canvas( __mainBitmap );
                backCanvas.drawColor( BACK_PAGE_BACKGROUND );
                __mainPaint.draw( __viewWidth, __viewHeight, __mainImage, backCanvas );
                // Cleared before the loader starts, so the following frames keep showing the fuzzy
                // render until the loader posts an invalidate.
                __needUpdateMain = false;
                __drawMainThread = new RefreshThread();
                __drawMainThread.setPriority( Thread.MAX_PRIORITY );
                __drawMainThread.start();
            } else {
                if( __mainImage != null && !__mainImage.isRecycled() )
                    __mainImage.recycle();
                __mainImage = ImageResource.Instance().getImage( __imageIndex );
                Canvas backCanvas = new Canvas( __mainBitmap );
                if( !__isResize )
                    __mainPaint.copyPosition( __initPaint );
                __mainPaint.getMinZoom( __viewWidth, __viewHeight, __mainImage );
                backCanvas.drawColor( BACK_PAGE_BACKGROUND );
                __mainPaint.draw( __viewWidth,__viewHeight,__mainImage, backCanvas );
                __isResize = false;
                __needUpdateMain = false;
            }
        }
    }

    private class RefreshThread extends Thread {
        /**
         * Volatile so that a done() call from the UI thread is seen by the loader at its next
         * check.
         */
        private volatile boolean __stop = false;

        public void done() {
            __stop = true;
        }

        @Override
        public void run() {
            // Captures the page being loaded: if the page is 4 and the user flips to 5 before the
            // load ends, 4 != 5 and the loader returns without swapping.
            int iImageIndex = __imageIndex;
            if( __stop )
                return;
            // The slow load runs outside the lock, so frames keep drawing the fuzzy page
            // meanwhile.
            Bitmap tempImage = ImageResource.Instance().getImage( iImageIndex );
            // The swap holds the view's lock, as onDraw does, so no frame draws a bitmap that is
            // being recycled or redrawn here.
            synchronized( ImagePageWidget.this ) {
                // Checked again under the lock, because done() or a flip may have happened during
                // the load.
                if( __stop )
                    return;
                if( iImageIndex != __imageIndex )
                    return;

                if( __mainImage != null && !__mainImage.isRecycled() )
                    __mainImage.recycle();
                __mainImage = tempImage;
                Canvas backCanvas = new Canvas( __mainBitmap );
                // Reverses the zoom adjustment that drawNextBitmap applies with zoomIncreaseTo and
                // the same constant when it draws a fuzzy next page.
                __mainPaint.zoomReduceTo( Constants.CLEAR_FUZZY_SCALE );
                __mainPaint.getMinZoom( __viewWidth, __viewHeight, __mainImage );
                // Set before drawing, so later drawNextBitmap calls treat the main page as full.
                __mainCompleted = true;
                __mainPaint.draw( __viewWidth, __viewHeight, __mainImage, backCanvas );
                if( iImageIndex == __imageIndex )
                    postInvalidate();
            }
        }

    }

    private void initBackBitmap() {
        // Reuses the back bitmap while its size matches and it is not recycled.
        if (__backBitmap != null)
            if (__backBitmap.getWidth() != __viewWidth
                    || __backBitmap.getHeight() != __viewHeight
                    || __backBitmap.isRecycled()) {
                __backBitmap = null;
            }

        if (__backBitmap == null)
            __backBitmap = Bitmap.createBitmap(__viewWidth,
                    __viewHeight, Bitmap.Config.RGB_565);
        // Called when a flip starts, so the back face shows the current page as rendered at that
        // moment, including any pan or zoom.
        Canvas canvas = new Canvas(__backBitmap);
        canvas.drawColor( BACK_PAGE_BACKGROUND );
        // Filters the mirrored copy through this color matrix so the back face does not look like
        // the front.
        ColorMatrix cm = new ColorMatrix();
        cm.set(new float[] { 0.55f, 0, 0, 0, 80, 0, 0.55f, 0, 0, 80,
                0, 0, 0.55f, 0, 80, 0, 0, 0, 0.2f, 0 });
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
        Paint newPaint = new Paint();
        newPaint.setStyle(Paint.Style.FILL);
        newPaint.setColorFilter( colorFilter );
        Matrix matrix = new Matrix();
        matrix.reset();
        // Scaling x by -1 and then shifting by the width maps x to width - x; with a 480 px
        // bitmap, column 0 lands at 480 and column 480 at 0.
        matrix.setScale(-1.0f, 1.0f);
        matrix.postTranslate( __mainBitmap.getWidth(), 0 );
        canvas.drawBitmap( __mainBitmap, matrix, newPaint );
    }

    private void drawNextBitmap( int step ) {
        // Rebuilds only while flagged or when the next image is missing or recycled; initDrawState
        // and autoFlipBy set the flag at the start of each flip.
        if (__needUpdateNext || __nextImage == null || __nextImage.isRecycled()) {
            if (__nextBitmap != null)
                if (__nextBitmap.getWidth() != __viewWidth
                        || __nextBitmap.getHeight() != __viewHeight
                        || __nextBitmap.isRecycled() == true)
                    __nextBitmap = null;
            if (__nextBitmap == null)
                __nextBitmap = Bitmap.createBitmap(__viewWidth,
                        __viewHeight, Bitmap.Config.RGB_565);
            ImageResource resource = ImageResource.Instance();
            if (__nextImage != null && !__nextImage.isRecycled())
                __nextImage.recycle();
            // The page shown beneath is the current page plus the direction, for example page 7
            // with step -1 renders page 6.
            int iNextPageIndex = __imageIndex + __pageStep;
            if( resource.needLoadFuzzy(iNextPageIndex) )
                __nextImage = resource.loadFuzzy(iNextPageIndex);
            else
                __nextImage = resource.getImage(iNextPageIndex);
            Canvas backCanvas = new Canvas(__nextBitmap);
            backCanvas.drawColor( BACK_PAGE_BACKGROUND);

            // The next page starts at the main page's zoom and at the top-left, and drawMainBitmap
            // later copies this layout into the main page.
            __initPaint.setZoom( __mainPaint.getZoom() );
            // The zoom is raised only when the next page comes fuzzy while the main page is full,
            // matching the reduction RefreshThread applies once the full image arrives.
            if( resource.needLoadFuzzy(iNextPageIndex) && __mainCompleted )
                __initPaint.zoomIncreaseTo(Constants.CLEAR_FUZZY_SCALE);
            __initPaint.moveToTopLeft();
            __initPaint.draw( __viewWidth, __viewHeight, __nextImage, backCanvas );
            __needUpdateNext = false;
        }
    }

    /**
     * Forces the main and next page to be rebuilt on the next frame and drops any flip in
     * progress. The old loader is stopped here, since drawMainBitmap then no longer reaches it.
     */
    public void refresh() {
        // Stops the old loader before dropping the reference, since drawMainBitmap stops only the
        // loader it still holds.
        if( __drawMainThread != null )
            __drawMainThread.done();
        __drawMainThread = null;
        __coordinates = null;
        __needUpdateMain = true;
        __needUpdateNext = true;
        postInvalidate();
    }

    private EmbeddedInfo __selEmbedded = null;

    /**
     * One pointer drives link presses, flip drags and pans; two pointers drive pinch zoom. Input
     * is swallowed while a flip animates or before ImageResource is ready.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if( __isAutoFlipping || ImageResource.Instance().ready() == false)
            return true;
        if (event.getPointerCount() == 1) {
            float finger_x = event.getX();
            float finger_y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press starts a new gesture only from the static state, so it cannot
                    // interrupt one already in progress.
                    if( __drawState == DrawState.DRAW_STATIC ) {
                        initDrawState( finger_x, finger_y );
                        postInvalidate();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each move in a flip state recomputes the curl; getPoints may release the
                    // page into autoFlip when the finger nears the flip border.
                    if( __drawState == DrawState.DRAW_START_FLIP
                        || __drawState == DrawState.DRAW_LEFT_TOP
                        || __drawState == DrawState.DRAW_LEFT_BOTTOM
                        || __drawState == DrawState.DRAW_RIGHT_TOP
                        || __drawState == DrawState.DRAW_RIGHT_BOTTOM ) {
                        getPoints(finger_x, finger_y);
                        // Invalidates only once a corner has been chosen; before that the drag is
                        // still under the 5 px threshold.
                        if (__coordinates != null )
                            postInvalidate();
                    } else if (__drawState == DrawState.DRAW_START_MOVE
                            || __drawState == DrawState.DRAW_MOVING) {
                        __drawState = DrawState.DRAW_MOVING;
                        // The finger delta is divided by the scaled image size to get a pan ratio:
                        // an image 1000 px wide at zoom 0.5 is 500 px wide, so a 50 px move right
                        // gives dx 0.1 and moveRatioX drops by 0.1.
                        Point finger = __mainPaint.getFinger();
                        if (__mainImage != null) {
                            float fWidth = __mainImage.getWidth() * __mainPaint.getZoom();
                            float fHeight = __mainImage.getHeight() * __mainPaint.getZoom();
                            float dx = (finger_x - finger.getX()) / fWidth;
                            float dy = (finger_y - finger.getY()) / fHeight;
                            float moveRatioX = __mainPaint.getMoveRatioX();
                            float moveRatioY = __mainPaint.getMoveRatioY();
                            __mainPaint.setMoveRatioX(moveRatioX - dx);
                            __mainPaint.setMoveRatioY(moveRatioY - dy);
                            // The new finger becomes the reference, so each move adds only the
                            // step since the last event.
                            __mainPaint.setFinger( finger_x, finger_y);
                        }
                        postInvalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Release ends pans at once; a link opens only when the release lands on the
                    // same link that was pressed.
                    if( __drawState == DrawState.DRAW_MOVING
                        || __drawState == DrawState.DRAW_START_MOVE ) {
                        __drawState = DrawState.DRAW_STATIC;
                    } else if (__drawState == DrawState.DRAW_CLICK_LINK) {
                        if (__selEmbedded != null) {
                            LinkEmbeddedInfo emInfo = __mainPaint.getLinkValue( __viewWidth, __viewHeight,finger_x, finger_y, __imageIndex );
                            if (emInfo != null
                                && emInfo.equals(__selEmbedded))
                            {
                                if (emInfo.getLinkType() == LinkEmbeddedInfo.LINK_PAGE ) {
                                    __drawState = DrawState.DRAW_STATIC;
                                    postInvalidate();
                                    try {
                                        int iLinkPage = Integer.parseInt(emInfo.getLinkValue());
                                        // A page value of -1 marks a link whose target page could
                                        // not be resolved. Values that are not numbers are ignored
                                        // silently, and the frame is gone either way.
                                        if( iLinkPage == -1 )
                                            Application.showHint( R.string.error_linkedpage );
                                        else
                                            autoFlipTo( iLinkPage );
                                    } catch( Exception e ) {

                                    }
                                }
                                if( emInfo.getLinkType() == LinkEmbeddedInfo.LINK_WEB)
                                {
                                    String sUrl = emInfo.getLinkValue();
                                    __drawState = DrawState.DRAW_STATIC;
                                    Application.mainActivity.startUrl( sUrl );
                                }
                            } else {
                                __drawState = DrawState.DRAW_STATIC;
                                postInvalidate();
                            }
                        } else {
                            __drawState = DrawState.DRAW_STATIC;
                            postInvalidate();
                        }
                        __selEmbedded = null;
                    } else if( __drawState != DrawState.DRAW_STATIC
                        && __coordinates != null ) {
                        autoFlip( finger_x, finger_y);
                    } else {
                        // Anything else, such as a flip drag that never passed the threshold, is
                        // cancelled, and clearing startPoint makes later moves ignored.
                        __points.startPoint = null;
                        __drawState = DrawState.DRAW_STATIC;
                    }
                    break;
            }
        } else if (event.getPointerCount() == 2) {
            float finger_x1 = event.getX(0);
            float finger_y1 = event.getY(0);
            float finger_x2 = event.getX(1);
            float finger_y2 = event.getY(1);
            // The distance between the two fingers is measured on every two-pointer event.
            float fDistance = __mainPaint.distanceBetween(finger_x1, finger_y1, finger_x2, finger_y2);
            switch (event.getAction()) {
                // A second finger going down starts a pinch and records the starting distance.
                case MotionEvent.ACTION_POINTER_1_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    __drawState = DrawState.DRAW_START_SCALE;
                    __mainPaint.setDistance(finger_x1, finger_y1, finger_x2, finger_y2);
                    break;
                // Lifting one finger turns the pinch into a pan that follows the remaining finger.
                case MotionEvent.ACTION_POINTER_2_UP:
                    __drawState = DrawState.DRAW_START_MOVE;
                    __mainPaint.setFinger(finger_x1, finger_y1);
                    break;
                case MotionEvent.ACTION_POINTER_1_UP:
                    __drawState = DrawState.DRAW_START_MOVE;
                    __mainPaint.setFinger(finger_x2, finger_y2);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if( __drawState != DrawState.DRAW_STATIC )
                    {
                        __drawState = DrawState.DRAW_SCALING;
                        // The zoom factor is 5 raised to the relative distance change: 200 px to
                        // 220 px gives dgap 0.1 and a factor of about 1.175, and 200 px to 180 px
                        // gives about 0.851.
                        float dgap = (fDistance - __mainPaint.getDistance()) / __mainPaint.getDistance();
                        float dscale = (float) Math.pow(5, dgap);
                        __mainPaint.setZoom(__mainPaint.getZoom() * dscale);
                        // The new distance is stored, so each move scales against the previous
                        // event rather than against the pinch start.
                        __mainPaint.setDistance(fDistance);
                        postInvalidate();
                    }
                    break;
            }
        }
        // Every event also goes to the gesture detector for taps and double taps.
        return __gesture.onTouchEvent( event );
    }

    /**
     * Called on a single-finger press in static state. A link area takes priority, then
     * pointPosition value POINT_BORDER starts a page-flip drag, and any other value starts a pan
     * of the zoomed image.
     */
    public void initDrawState(float x, float y) {
        // The direction is not known yet, so the next page is rebuilt once a corner is chosen.
        __needUpdateNext = true;
        __coordinates = null;
        if( __mainPaint.isInLinkArea(__viewWidth, __viewHeight, x, y, __imageIndex)) {
            __drawState = DrawState.DRAW_CLICK_LINK;
            __selEmbedded = __mainPaint.getLinkValue( __viewWidth, __viewHeight, x, y, __imageIndex );
        }else {
            int iPos = __mainPaint.pointPosition( x, y, __viewWidth, __viewHeight );
            if( iPos == ImagePaint.POINT_BORDER ) {
                __drawState = DrawState.DRAW_START_FLIP;
                // Start and last points anchor the drag; the back bitmap is built now from the
                // current page.
                __points.setStartPoint(x, y);
                __points.setLastPoint(x, y);
                initBackBitmap();
            } else {
                __drawState = DrawState.DRAW_START_MOVE;
                __mainPaint.setFinger( x, y );
            }
        }
    }

    // 设置坐标点
    public void getDrawState(float x, float y) {
        // Presses on the left half flip backward (step -1) and presses on the right half flip
        // forward (step 1).
        float fHalfWidth = __viewWidth / 2;
        // Clearing the corner first leaves it null whenever none can be chosen, for example when y
        // equals the start y. fHalfWidth comes from integer division, so a width of 481 gives 240.
        __coordinates = null;
        float fX = __points.startPoint.getX();
        float fY = __points.startPoint.getY();
        if( __drawState == DrawState.DRAW_STATIC
                || __drawState == DrawState.DRAW_START_FLIP )
        {
            // Ignores drags that have not yet moved at least 5 px away from the start edge, so a
            // small jitter does not begin a flip.
            if( fX <= fHalfWidth && x - fX < 5 ) return;
            // With a 480 px view, a press at x 470 dragged to x 467 moves only 3 px toward the
            // left and returns.
            if( fX > fHalfWidth && fX - x < 5) return;
        }
        if( fX < fHalfWidth )
        {
            if( y < fY ) {
                __drawState = DrawState.DRAW_LEFT_BOTTOM;
                __coordinates = CoordinatesFactory.BOTTOM_LEFT;
                __pageStep = -1;
            } else if ( y > fY ) {
                __drawState = DrawState.DRAW_LEFT_TOP;
                __coordinates = CoordinatesFactory.TOP_LEFT;
                __pageStep = -1;
            }
        }
        // Dragging up from the right half picks the bottom-right corner with step 1; dragging down
        // picks the top-right corner. The corner is re-chosen on every move, so it can switch
        // while the drag goes on.
        if( fX >= fHalfWidth )
        {
            if( y < fY ) {
                __drawState = DrawState.DRAW_RIGHT_BOTTOM;
                __coordinates = CoordinatesFactory.BOTTOM_RIGHT;
                __pageStep = 1;
            } else if ( y > fY ) {
                __drawState = DrawState.DRAW_RIGHT_TOP;
                __coordinates = CoordinatesFactory.TOP_RIGHT;
                __pageStep = 1;
            }
        }
        // This runs only once a corner is chosen; until then __pageStep still holds the previous
        // direction.
        if( __coordinates != null && !ImageResource.Instance().canFlip( __imageIndex, __pageStep ) ) {
            __coordinates = null;
            __drawState = DrawState.DRAW_STATIC;
            if( __pageStep > 0 )
                Application.showHint( R.string.last_page );
            if( __pageStep < 0 )
                Application.showHint( R.string.first_page );
        }
        // Called on every move, but the next page is only rebuilt while __needUpdateNext is set.
        if( __coordinates != null )
            drawNextBitmap( __pageStep );
    }

    // 根据当前点划过的路径，获取翻页动画点集合。
    public void getPoints(float x, float y) {
        // startPoint is null when no flip drag is active, for example after a resize or after a
        // flip ends, so moves are ignored.
        if (__points.startPoint != null) {
            getDrawState( x, y );
            if (__coordinates != null) {
                // Near the flip border the drag finishes on its own through autoFlip.
                if( __coordinates.isNearFlipBorder(__points, x, y) )
                    autoFlip(x, y);
                else {
                    __coordinates.isFlipOrNot(__points, x, y);
                    // Last point and finger are stored before getDrawFinger and getCoordinates,
                    // which derive the curl from them.
                    __points.setLastPoint(x, y);
                    __points.setFinger(x, y);
                    __coordinates.getDrawFinger(__points);
                    __coordinates.getCoordinates(__points);
                }
            }
        }
    }

    public void autoFlipTo( int index ) {
        // The step is the distance between pages: from page 3, a link to page 10 gives step 7.
        autoFlipBy( index - __imageIndex );
    }

    public void autoFlipBy( int step ) {
        // A step of 0 does nothing, so a tap or link on the current page does not animate.
        if( step == 0 ) return;
        if( !ImageResource.Instance().canFlip( __imageIndex, step ) ) {
            __coordinates = null;
            __drawState = DrawState.DRAW_STATIC;
            if( step > 0 )
                Application.showHint( R.string.last_page );
            if( step < 0 )
                Application.showHint( R.string.first_page );
            return;
        }
        __pageStep = step;
        // Flagged before drawNextBitmap so the page shown beneath matches this step rather than an
        // earlier drag.
        __needUpdateNext = true;
        initBackBitmap();
        drawNextBitmap( __pageStep );
        float fAddedX;
        float fFingerX;
        float fFingerY;
        // Only the sign picks the corner; a jump of several pages still animates as a single curl
        // from a bottom corner.
        if( step > 0) {
            __drawState = DrawState.DRAW_RIGHT_BOTTOM;
            __coordinates = CoordinatesFactory.BOTTOM_RIGHT;
        } else {
            __drawState = DrawState.DRAW_LEFT_BOTTOM;
            __coordinates = CoordinatesFactory.BOTTOM_LEFT;
        }
        __points.startPoint = __coordinates.getCorner( __points );
        // step / |step| is integer division and gives 1 or -1, so the finger starts 50 px in from
        // the corner: step 7 gives x corner - 50, step -3 gives x corner + 50, and y is always 50
        // px up.
        fAddedX = step / Math.abs( step ) * 50;
        fFingerX = __points.startPoint.getX() - fAddedX;
        fFingerY = __points.startPoint.getY() - 50;
        // doFlip is set so the animation ends by moving the index by the whole step.
        __points.doFlip = true;
        __points.setFinger(fFingerX, fFingerY);
        __coordinates.getDrawFinger( __points );
        __coordinates.getCoordinates( __points );
        autoFlip(fFingerX, fFingerY);
    }

    // 自动完成翻页动作
    public void autoFlip(float x, float y) {
        // Blocks touch input until the animation thread clears the flag.
        __isAutoFlipping = true;
        synchronized (__points) {
            // The finger is moved under the point-set lock that onDraw also takes.
            __points.setFinger(x, y);
            __coordinates.getDrawFinger(__points);
        }
        Application.mainActivity.setBusy( true );
        // The animation keeps this flip's corner and points, which a resize replaces meanwhile.
        final Coordinates coordinates = __coordinates;
        final DrawPoints points = __points;
        new Thread() {
            @Override
            public void run() {

                // Steps run 25 ms apart, and their count is |(int)(dx * 12 / width + 0.5)|, at
                // least 1: in a 480 px view with dx -480 this is |(int)(-11.5)| = 11 steps, about
                // 275 ms; a 10 px distance gives 1 step.
                Point endPoint = coordinates.getFlipEndPoint(points);
                float fXMinus = (endPoint.getX() - points.finger.getX());
                float fYMinus = (endPoint.getY() - points.finger.getY());
                int iTime = Math.max(1, Math.abs((int) (fXMinus * 12.0f / __viewWidth + 0.5f)));
                float fXStep = fXMinus / iTime;
                float fYStep = fYMinus / iTime;
                int iCount = 0;
                // The loop also ends early if another path sets the state to static, such as
                // onSizeChanged.
                while( __drawState != DrawState.DRAW_STATIC ) {
                    // The finger is limited before each recompute so the curl stays in the
                    // corner's range.
                    coordinates.limitFingerPoint( points );
                    coordinates.getCoordinates(points);
                    postInvalidate();
                    try {
                        Thread.sleep(25);
                    } catch (Exception e) {
                    }
                    synchronized (points) {
                        points.moveFinger(fXStep, fYStep);
                        iCount++;
                    }
                    if( iCount >= iTime )
                        break;
                }
                // The page index advances only if the point set says the flip completes. Otherwise
                // the page springs back and the index is unchanged, as after a resize, whose new
                // point set does not flip. The new index is persisted, then clamped to the image
                // range.
                if( __points.doFlip ) {
                    int iNewIndex = __imageIndex + __pageStep;
                    MagazineConfig.setImageIndex( iNewIndex );
                    __imageIndex = iNewIndex;
                    checkImageIndex();
                    __needUpdateMain = true;
                }
                // Reset after the index update, so the frame posted next sees __needUpdateMain and
                // loads the new page.
                __isAutoFlipping = false;
                __points.startPoint = null;
                __drawState = DrawState.DRAW_STATIC;
                postInvalidate();
                Application.mainActivity.setBusy( false );
            }
        }.start();
    }

    private void checkImageIndex() {
        // With 12 images a saved index of 15 becomes 11; with no images the index ends at -1.
        if( __imageIndex < 0 ) __imageIndex = 0;
        if( __imageIndex >= ImageResource.Instance().imageCount() )
            __imageIndex =  ImageResource.Instance().imageCount() - 1;
    }

    private GestureDetector.OnDoubleTapListener __doubleTap = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Only the middle three-fifths of the height react: a height of 800 gives MinY 160 and
            // MaxY 640.
            float MinY = __viewHeight / 5;
            float MaxY = MinY * 4;
            if( e.getY() > MinY && e.getY() < MaxY ) {
                // Switches between two zoom settings: at minimum zoom the zoom is set to 1.0,
                // otherwise to 0.0, and DRAW_HAND_SCALE repaints once.
                if( __mainPaint.isMinZoom() )
                    __mainPaint.setZoom( 1.0f );
                else
                    __mainPaint.setZoom( 0.0f );
                __drawState = DrawState.DRAW_HAND_SCALE;
                postInvalidate();
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float fX = e.getX();
            float fY = e.getY();
            // Taps on links are left to the ACTION_UP path of onTouchEvent.
            if( !__mainPaint.isInLinkArea(__viewWidth, __viewHeight, fX, fY, __imageIndex)) {
                // clickToFlip returns a page step for the tapped point; 0 means no flip, so the
                // tap toggles the toolbar.
                int iAutoFlip = __mainPaint.clickToFlip( fX, fY, __viewWidth, __viewHeight );
                if( iAutoFlip == 0 )
                    Application.mainActivity.showOrHideToolbar();
                else
                    autoFlipBy( iAutoFlip );
            }
            return true;
        }
    };

    /**
     * The gesture detector's listener. It takes every press, because onTouchEvent returns the
     * detector's answer and a view that refuses ACTION_DOWN gets no MOVE or UP after it.
     */
    private class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * One shared instance per corner, chosen by getDrawState and autoFlipBy; the same instance
     * serves every flip from that corner.
     */
    private static class CoordinatesFactory {
        public final static Coordinates TOP_LEFT = new TLCoordinates();
        public final static Coordinates TOP_RIGHT = new TRCoordinates();
        public final static Coordinates BOTTOM_LEFT = new BLCoordinates();
        public final static Coordinates BOTTOM_RIGHT = new BRCoordinates();
    }
}
