/*
 * Exercises MagazineActivity end to end: each test resets the shared static state in
 * resetMagazine, starts the activity through start, then acts through helpers that send touches,
 * click buttons and dialog buttons, and advance the main looper in 20 ms frames. Results are read
 * from the page counter text, from pixels of the drawn page or window compared channel by channel
 * with near, and from private fields read by reflection. A page change finishes only after its
 * animation, so each action that turns a page is followed by waitForFlip before the asserts.
 * MagazineConfig values written in one run carry over when a test restarts the activity.
 */
package com.cyrinix.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrinix.magazine.main.MagazineActivity;
import com.cyrinix.magazine.main.R;
import com.cyrinix.magazine.util.Application;
import com.cyrinix.magazine.util.MagazineConfig;
import com.cyrinix.magazine.view.ImagePageWidget;
import com.cyrinix.magazine.view.ImagePaint;
import com.cyrinix.magazine.view.ImageResource;
import com.google.ads.AdView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's jobs, each driven as a user would: MagazineActivity started by Robolectric with the
 * shipped assets, the window drawn frame by frame, touches sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazineActivityTest {
    /**
     * The colours found at the centre of the first, second and third pages, as the asserts below
     * check them; plain RGB with no alpha, for near.
     */
    static final int RED = 0xC0392B, GREEN = 0x27AE60, BLUE = 0x2980B9;

    ActivityController<MagazineActivity> controller;
    MagazineActivity activity;
    ImagePageWidget page;
    long downTime;

    /**
     * Runs before each test, and again by hand before a restart inside a test.
     */
    @Before
    public void resetMagazine() throws Exception {
        // The resource singleton lives in a static field and would survive from one test or run to
        // the next, so it is cleared to make every start load the magazine afresh.
        Field resource = ImageResource.class.getDeclaredField("__resource");
        resource.setAccessible(true);
        resource.set(null, null);
        // Application.context is static too and must be set before MagazineConfig is used, which
        // some tests do before start.
        Application.context = RuntimeEnvironment.getApplication();
        // Tests see a mounted card unless they change it, as the SD card test does after this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device plays any sound it is given, for 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    void start() {
        // setup drives the activity through create, start, resume and visible, so the window has
        // its size before the frames are drawn.
        controller = Robolectric.buildActivity(MagazineActivity.class).setup();
        activity = controller.get();
        page = activity.findViewById(R.id.main_view);
        // Ten frames give the page time to load and draw its first page before a test looks at it.
        frames(10);
    }

    /** Runs the main looper one frame at a time and draws the window, as a device does. */
    Bitmap frames(int count) {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the window's size once per call; the same bitmap is drawn over on every
        // frame, so only the last frame is returned.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            // Each frame advances the looper's clock by 20 ms and runs what falls due, so delayed
            // messages and animations move on as time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.draw(new Canvas(screen));
        }
        return screen;
    }

    /** The page view alone, drawn now. */
    Bitmap drawPage() {
        // Drawing the page view alone puts its top-left at 0,0, so the asserts can use the view's
        // own coordinates.
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Reads a private field declared on the owner's own class; a field inherited from a superclass
     * would not be found.
     */
    Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    void waitForFlip() throws Exception {
        // Polls up to 500 times, sleeping 10 ms of real time between idles, so up to about five
        // seconds pass before the wait gives up; the loop ends as soon as the page's auto-flip
        // flag is false.
        for (int i = 0; i < 500 && (Boolean) field(page, "__isAutoFlipping"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Five more frames let the page redraw and the counter text update after the flip ends.
        frames(5);
    }

    /**
     * The page counter as shown, one-based: page index 0 reads "1 / 5".
     */
    String index() {
        return ((TextView) activity.findViewById(R.id.text_index)).getText().toString();
    }

    void click(AlertDialog dialog, int button) {
        // The click's handlers may post work, so the looper is idled before the test checks the
        // result.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Every event of a gesture must carry the down time of its ACTION_DOWN, so it is kept from
        // the down until the next one.
        if (action == MotionEvent.ACTION_DOWN)
            downTime = now;
        // The event goes through dispatchTouchEvent, the same path a real touch takes into the
        // view.
        page.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Passing 400 ms lets any delayed handling of the tap on the looper run before the next
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // Four moves in equal steps: from the bottom-right corner to the centre, for example, the
        // finger passes the quarter, half and three-quarter points before reaching w/2, h/2.
        for (int step = 1; step <= 4; step++)
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4);
    }

    /**
     * Alpha is ignored and each channel may differ by the tolerance; for example 0xFFC4392B is
     * near RED with tolerance 8, as red differs by 1 and the others by 0.
     */
    static boolean near(int pixel, int rgb, int tolerance) {
        return Math.abs(Color.red(pixel) - (rgb >> 16 & 0xff)) <= tolerance
                && Math.abs(Color.green(pixel) - (rgb >> 8 & 0xff)) <= tolerance
                && Math.abs(Color.blue(pixel) - (rgb & 0xff)) <= tolerance;
    }

    int adLoads() {
        int loads = 0;
        // Every log line with the AdView tag that starts with "ad request" counts as one load.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView"))
            if (item.msg.startsWith("ad request"))
                loads++;
        return loads;
    }

    @Test
    public void opensOnTheSavedPageFittedWithItsToolbar() {
        // Stopping short of visible keeps the resource init from running, so the loading screen
        // can still be seen.
        controller = Robolectric.buildActivity(MagazineActivity.class).create().start().resume();
        activity = controller.get();
        page = activity.findViewById(R.id.main_view);
        // Until the window shows, the resource init has not run and the page shows the loading
        // screen: white, with the loading icon above the text.
        View window = activity.getWindow().getDecorView();
        // The window gets a size by hand here, since it has not been shown yet and would otherwise
        // be zero by zero.
        window.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 320, 470);
        assertFalse(ImageResource.Instance().ready());
        Bitmap loading = drawPage();
        assertEquals(Color.WHITE, loading.getPixel(5, 5));
        assertTrue(near(loading.getPixel(page.getWidth() / 2, page.getHeight() / 2 - 60), 0x2C3E50, 8));
        // Showing the window starts the resource init, after which the first page is displayed.
        controller.visible();
        frames(10);
        assertEquals("1 / 5", index());
        Bitmap shown = drawPage();
        assertTrue(near(shown.getPixel(page.getWidth() / 2, page.getHeight() / 2), RED, 8));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thumb_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_next).getVisibility());
        assertEquals("sample-publisher-id", Application.getPublishId());
        assertTrue(Application.magazineRoot().endsWith(File.separator + "SampleMagazine" + File.separator));
        // True only when the fullscreen bit is set: OR-ing it in leaves the flags unchanged.
        assertTrue(activity.getWindow().getAttributes().flags
                == (activity.getWindow().getAttributes().flags | android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN));
        controller.pause().stop().destroy();

        // Saved while the activity is gone, the index is read by the next start, which opens on
        // the third page.
        MagazineConfig.setImageIndex(2);
        start();
        assertEquals("3 / 5", index());
    }

    @Test
    public void toolbarButtonsFlipAndDisableAtTheEnds() throws Exception {
        start();
        ImageView back = activity.findViewById(R.id.btn_back);
        ImageView next = activity.findViewById(R.id.btn_next);
        // On the first page the back button is disabled and shows its disabled image.
        assertFalse(back.isEnabled());
        assertEquals(R.drawable.back_disable, shadowOf(back.getDrawable()).getCreatedFromResId());
        next.performClick();
        waitForFlip();
        assertEquals("2 / 5", index());
        // The new page is saved at once, zero-based, so a restart would open on it.
        assertEquals(1, MagazineConfig.getImageIndex());
        assertTrue(back.isEnabled());
        assertTrue(near(drawPage().getPixel(page.getWidth() / 2, page.getHeight() / 2), GREEN, 8));
        back.performClick();
        waitForFlip();
        assertEquals("1 / 5", index());

        // A resize during the flip cancels it, and the buttons work again afterwards.
        next.performClick();
        page.layout(page.getLeft(), page.getTop(), page.getRight(), page.getBottom() - 10);
        waitForFlip();
        // A short wait of real time so that a late end of the cancelled flip would still show in
        // the counter.
        Thread.sleep(100);
        assertEquals("1 / 5", index());
        next.performClick();
        waitForFlip();
        assertEquals("2 / 5", index());

        // Saved before the old activity is destroyed, so the restart opens on the last page.
        MagazineConfig.setImageIndex(4);
        controller.pause().stop().destroy();
        resetMagazine();
        start();
        assertEquals("5 / 5", index());
        assertFalse(((ImageView) activity.findViewById(R.id.btn_next)).isEnabled());
        assertEquals(R.drawable.next_disable,
                shadowOf(((ImageView) activity.findViewById(R.id.btn_next)).getDrawable()).getCreatedFromResId());
    }

    /** The colour that initBackBitmap gives a page's back: faded, and a fifth opaque over grey. */
    static int faded(int rgb) {
        int color = 0;
        for (int shift = 16; shift >= 0; shift -= 8)
            color |= Math.round(0.2f * (0.55f * (rgb >> shift & 0xff) + 80) + 0.8f * 0xaa) << shift;
        return color;
    }

    @Test
    public void draggingACornerCurlsThePageAndTurnsItOrSpringsBack() throws Exception {
        start();
        int w = page.getWidth(), h = page.getHeight();
        // The drag moves left from the bottom-right corner, which makes the turn go forward once
        // released.
        drag(w - 10, h - 10, w / 2, h / 2);
        Bitmap curl = drawPage();
        // Next to the lifted corner the next page shows through, while the far corner still shows
        // the first page.
        assertTrue(near(curl.getPixel(w - 12, h - 12), GREEN, 8));
        assertTrue(near(curl.getPixel(10, 10), RED, 8));
        touch(MotionEvent.ACTION_UP, w / 2, h / 2);
        waitForFlip();
        assertEquals("2 / 5", index());

        // Dragged back toward the corner before the release, the page springs back.
        drag(w - 10, h - 10, w / 2, h / 2);
        // The last move is to the right, back toward the corner, so the turn is set to spring back
        // and the release keeps page 2.
        touch(MotionEvent.ACTION_MOVE, w / 2 + 30, h / 2);
        touch(MotionEvent.ACTION_UP, w / 2 + 30, h / 2);
        waitForFlip();
        assertEquals("2 / 5", index());
        assertTrue(near(drawPage().getPixel(w / 2, h / 2), GREEN, 8));

        // Past the point near the far side, the turn completes by itself.
        drag(w - 10, h - 10, 20, h / 2);
        waitForFlip();
        assertEquals("3 / 5", index());
    }

    @Test
    public void draggingBeyondTheFirstOrLastPageGivesAHint() throws Exception {
        start();
        int w = page.getWidth(), h = page.getHeight();
        // From the bottom-left corner a turn goes back, which on the first page only gives the
        // hint.
        drag(10, h - 10, w / 2, h / 2);
        touch(MotionEvent.ACTION_UP, w / 2, h / 2);
        frames(2);
        assertEquals(activity.getString(R.string.first_page), ShadowToast.getTextOfLatestToast());
        assertEquals("1 / 5", index());

        controller.pause().stop().destroy();
        resetMagazine();
        MagazineConfig.setImageIndex(4);
        start();
        // The last page is rendered in a later step, so the drag waits until its full image is in
        // place.
        waitForFullPdfPage();
        // From the top-right corner a turn goes forward, which on the last page only gives the
        // hint.
        drag(w - 10, 10, w / 2, h / 2);
        touch(MotionEvent.ACTION_UP, w / 2, h / 2);
        frames(2);
        assertEquals(activity.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
        assertEquals("5 / 5", index());
    }

    @Test
    public void midFlipFramesFromEachCornerShowTheCurl() throws Exception {
        // Starting on page 2 lets each corner turn to a real page: left corners to page 1, right
        // corners to page 3.
        MagazineConfig.setImageIndex(1);
        start();
        int w = page.getWidth(), h = page.getHeight();
        for (int[] corner : new int[][] { { w, h }, { w, 0 }, { 0, h }, { 0, 0 } }) {
            // sx and sy point from the corner into the page: +1 on the left and top, -1 on the
            // right and bottom.
            int sx = corner[0] == 0 ? 1 : -1, sy = corner[1] == 0 ? 1 : -1;
            // The finger stops half the width and 0.6 of the height into the page; mx, my is the
            // midpoint of corner and finger, on the fold.
            float fx = corner[0] + sx * w / 2f, fy = corner[1] + sy * 0.6f * h;
            // For the bottom-right corner, for example, the finger is at w/2, 0.4h and the
            // midpoint at 0.75w, 0.7h.
            float mx = (corner[0] + fx) / 2, my = (corner[1] + fy) / 2;
            drag(corner[0] + sx * 10, corner[1] + sy * 10, fx, fy);
            Bitmap curl = drawPage();
            int next = corner[0] == 0 ? RED : BLUE;
            String at = " from corner " + corner[0] + "," + corner[1];
            // The lifted part shows the next page, the folded part the page's back, the rest the
            // page itself.
            assertTrue("next page" + at, near(curl.getPixel((int) (corner[0] + 0.3f * (mx - corner[0])),
                    (int) (corner[1] + 0.3f * (my - corner[1]))), next, 8));
            // Three tenths of the way from the finger to the fold lies in the folded part, which
            // shows page 2's back.
            assertTrue("back" + at, near(curl.getPixel((int) (fx + 0.3f * (mx - fx)), (int) (fy + 0.3f * (my - fy))),
                    faded(GREEN), 10));
            // Ten pixels in from the opposite corner the page itself is untouched.
            assertTrue("page" + at, near(curl.getPixel(w - corner[0] - sx * 10, h - corner[1] - sy * 10), GREEN, 8));
            // Moving back toward the corner sets the turn to spring back, so the next corner
            // starts again on page 2.
            touch(MotionEvent.ACTION_MOVE, corner[0] + sx * 20, corner[1] + sy * 20);
            touch(MotionEvent.ACTION_UP, corner[0] + sx * 20, corner[1] + sy * 20);
            waitForFlip();
            assertEquals("2 / 5", index());
        }
    }

    @Test
    public void tapsAtTheSidesFlipAndInTheMiddleToggleTheToolbar() throws Exception {
        start();
        int w = page.getWidth(), h = page.getHeight();
        tap(w - 10, h - 10);
        waitForFlip();
        assertEquals("2 / 5", index());
        tap(10, 10);
        waitForFlip();
        assertEquals("1 / 5", index());

        tap(w / 2, h / 2);
        // With the toolbar gone the page reaches the window's bottom, so the last rows show page
        // 1.
        Bitmap screen = frames(3);
        assertEquals(View.GONE, activity.findViewById(R.id.thumb_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_back).getVisibility());
        assertTrue(near(screen.getPixel(w / 2, screen.getHeight() - 2), RED, 8));
        assertEquals("1 / 5", index());
        // The hidden toolbar is saved and stays hidden after the restart.
        controller.pause().stop().destroy();
        resetMagazine();
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.thumb_view).getVisibility());
        tap(w / 2, h / 2);
        frames(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thumb_view).getVisibility());
        assertTrue(MagazineConfig.getShowToolbar());
    }

    @Test
    public void aThumbnailTapJumpsToItsPage() throws Exception {
        start();
        Gallery gallery = activity.findViewById(R.id.thumb_view);
        // Page 1's gallery view holds its own thumbnail, while page 3's holds the default one.
        Bitmap own = ((BitmapDrawable) ((ImageView) gallery.getAdapter().getView(0, null, gallery)).getDrawable()).getBitmap();
        Bitmap fallback = ((BitmapDrawable) ((ImageView) gallery.getAdapter().getView(2, null, gallery)).getDrawable()).getBitmap();
        assertTrue(near(own.getPixel(own.getWidth() / 2, own.getHeight() / 2), RED, 8));
        assertTrue(near(fallback.getPixel(fallback.getWidth() / 2, fallback.getHeight() / 2), 0xD5D8DC, 8));
        // Position 2 is the third page, so the jump lands on page 3.
        gallery.performItemClick(null, 2, 2);
        waitForFlip();
        assertEquals("3 / 5", index());
        assertTrue(near(drawPage().getPixel(page.getWidth() / 2, page.getHeight() / 2), BLUE, 8));
    }

    @Test
    public void thePageNumberDialogJumpsToAValidPageOnly() throws Exception {
        start();
        activity.findViewById(R.id.text_index).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // The dialog opens filled with the current page number, one-based.
        assertEquals("1", input.getText().toString());
        input.setText("3");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitForFlip();
        assertEquals("3 / 5", index());

        // Empty text, a non-number, 0 and a number past the last of five pages are each refused,
        // and the page stays the third.
        for (String wrong : new String[] { "", "page", "0", "6" }) {
            activity.findViewById(R.id.text_index).performClick();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The field is refilled with the current page each time the dialog opens.
            assertEquals("3", ((EditText) shadowOf(dialog).getView()).getText().toString());
            ((EditText) shadowOf(dialog).getView()).setText(wrong);
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            waitForFlip();
            assertEquals(wrong, "3 / 5", index());
        }
        activity.findViewById(R.id.text_index).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the dialog without jumping.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals("3 / 5", index());
    }

    void pinch(int action, float x1, float x2, float y) {
        // Two pointers with ids 0 and 1 on the same line, their x values given; the event shares
        // the down time of the gesture's first touch.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xs = { x1, x2 };
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // The remaining arguments are meta and button state 0, precision 1 on both axes, and
        // device, edge flags, source and flags all 0.
        page.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    void doubleTap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    @Test
    public void pinchDoubleTapAndDragZoomAndPanThePage() throws Exception {
        start();
        ImagePaint paint = (ImagePaint) field(page, "__mainPaint");
        float fit = paint.getZoom();
        float y = page.getHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, 140, y);
        // The second finger comes down 40 pixels from the first, and spreading them to 80 apart
        // zooms in past the fitted zoom.
        pinch(MotionEvent.ACTION_POINTER_2_DOWN, 140, 180, y);
        pinch(MotionEvent.ACTION_MOVE, 120, 200, y);
        assertTrue(paint.getZoom() > fit);
        // Closing them to 2 pixels apart zooms out until the zoom stops at its minimum.
        pinch(MotionEvent.ACTION_MOVE, 150, 160, y);
        pinch(MotionEvent.ACTION_MOVE, 154, 156, y);
        assertTrue(paint.isMinZoom());
        pinch(MotionEvent.ACTION_POINTER_2_UP, 150, 160, y);
        touch(MotionEvent.ACTION_UP, 150, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        float x = page.getWidth() / 2;
        doubleTap(x, y);
        // A double tap at the centre sets the zoom to exactly 1.
        assertEquals(1.0f, paint.getZoom(), 0.0001f);
        float ratioX = paint.getMoveRatioX();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // At this zoom a drag pans the page instead of turning it, so the page stays the first.
        touch(MotionEvent.ACTION_MOVE, x - 40, y);
        touch(MotionEvent.ACTION_UP, x - 40, y);
        assertEquals(ratioX + 40f / 480, paint.getMoveRatioX(), 0.001f);
        assertEquals("1 / 5", index());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // A second double tap zooms back out to the minimum.
        doubleTap(x, y);
        assertTrue(paint.isMinZoom());
    }

    @Test
    public void pressingALinkFramesItAndReleasingFollowsIt() throws Exception {
        start();
        int w = page.getWidth(), h = page.getHeight();
        // Pressing on the link at three eighths of the height frames it without following it.
        touch(MotionEvent.ACTION_DOWN, w / 2, 0.375f * h);
        Bitmap pressed = drawPage();
        int left = Math.round((w - 0.65625f * 480) / 2 + 0.25f * 0.65625f * 480);
        boolean framed = false;
        // The frame's left edge is searched two pixels either side, as rounding may move it by a
        // pixel.
        for (int x = left - 2; x <= left + 2; x++)
            framed |= near(pressed.getPixel(x, (int) (0.375f * h)), 0x0000FF, 40);
        assertTrue(framed);
        // Released elsewhere, the press does nothing.
        touch(MotionEvent.ACTION_UP, w / 2, 0.9f * h);
        frames(2);
        assertEquals("1 / 5", index());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // Pressed and released on the link, it is followed to page 4.
        touch(MotionEvent.ACTION_DOWN, w / 2, 0.375f * h);
        touch(MotionEvent.ACTION_UP, w / 2, 0.375f * h);
        waitForFlip();
        assertEquals("4 / 5", index());
    }

    @Test
    public void theUnresolvedPageLinkHintsAndTheUrlLinkOpensTheBrowser() throws Exception {
        start();
        int w = page.getWidth(), h = page.getHeight();
        // This link's page does not resolve, so only the hint shows and the page stays the first.
        touch(MotionEvent.ACTION_DOWN, w / 2, 0.625f * h);
        touch(MotionEvent.ACTION_UP, w / 2, 0.625f * h);
        frames(2);
        assertEquals(activity.getString(R.string.error_linkedpage), ShadowToast.getTextOfLatestToast());
        assertEquals("1 / 5", index());

        activity.findViewById(R.id.btn_next).performClick();
        waitForFlip();
        assertEquals("2 / 5", index());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // On page 2 the link at the centre opens the browser with a view intent.
        touch(MotionEvent.ACTION_DOWN, w / 2, h / 2);
        touch(MotionEvent.ACTION_UP, w / 2, h / 2);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());
    }

    /**
     * The activity's current media player, or null before any page has a sound.
     */
    MediaPlayer player() throws Exception {
        return (MediaPlayer) field(activity, "__player");
    }

    @Test
    public void aPageSoundPlaysOnceAndStopsWithThePage() throws Exception {
        start();
        // Pages 1 and 2 have no sound, so no player exists until page 3.
        assertEquals(null, player());
        activity.findViewById(R.id.btn_next).performClick();
        waitForFlip();
        activity.findViewById(R.id.btn_next).performClick();
        waitForFlip();
        assertEquals("3 / 5", index());
        MediaPlayer sound = player();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
        assertFalse(sound.isLooping());
        // Given the 300 ms length set in resetMagazine, 400 ms is enough for the sound to end by
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());

        activity.findViewById(R.id.btn_back).performClick();
        waitForFlip();
        activity.findViewById(R.id.btn_next).performClick();
        waitForFlip();
        sound = player();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
        // Turning away from page 3 ends its sound before the next page shows.
        activity.findViewById(R.id.btn_next).performClick();
        waitForFlip();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());

        activity.findViewById(R.id.btn_back).performClick();
        waitForFlip();
        sound = player();
        // Pausing and stopping the activity ends the current sound as well.
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    void waitForFullPdfPage() throws Exception {
        // Polls up to 500 times until the page's main image is 450 pixels wide, the size of a
        // fully rendered page here.
        for (int i = 0; i < 500 && ((Bitmap) field(page, "__mainImage")).getWidth() != 450; i++) {
            Thread.sleep(10);
            frames(1);
        }
        frames(2);
    }

    @Test
    public void pdfPagesAreCopiedToTheSdCardAndRenderedPreviewFirst() throws Exception {
        MagazineConfig.setImageIndex(3);
        start();
        assertEquals("4 / 5", index());
        // Opening a PDF page puts the PDF file into the magazine's folder on the card.
        assertTrue(new File(Application.magazineRoot() + "magazine.pdf").isFile());
        // The quick preview of page 4 comes at 75 by 100 pixels, before the full rendering.
        Bitmap preview = ImageResource.Instance().loadFuzzy(3);
        assertEquals(75, preview.getWidth());
        assertEquals(100, preview.getHeight());
        waitForFullPdfPage();
        Bitmap shown = drawPage();
        int w = page.getWidth(), h = page.getHeight();
        assertTrue(near(shown.getPixel(w / 2, h / 2), 0x8F45AD, 12));
        assertTrue(near(shown.getPixel(w / 2, (h - 420 * 400 / 400) / 2 + 10), 0xF2C40F, 12));
        activity.findViewById(R.id.btn_next).performClick();
        waitForFlip();
        waitForFullPdfPage();
        assertEquals("5 / 5", index());
        assertTrue(near(drawPage().getPixel(w / 2, h / 2), 0x2C3D4F, 12));
    }

    @Test
    public void withoutAnSdCardAnErrorSaysOneIsNeededAndOkCloses() {
        // With the card removed the magazine cannot start, so the resource never becomes ready.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_need_sdcard), shadowOf(dialog).getMessage().toString());
        assertFalse(ImageResource.Instance().ready());
        // OK on the error dialog finishes the activity.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBannerStandsAtTheTopAndLoadsOnEachPageChange() throws Exception {
        start();
        LinearLayout top = activity.findViewById(R.id.top_layout);
        assertTrue(top.getChildAt(0) instanceof AdView);
        assertEquals(50, top.getChildAt(0).getHeight());
        assertEquals(0, top.getChildAt(0).getTop());
        // At least one load happens on start; the count is then taken as the base.
        int loads = adLoads();
        assertTrue(loads > 0);
        activity.findViewById(R.id.btn_next).performClick();
        waitForFlip();
        // Each page change loads exactly one more ad.
        assertEquals(loads + 1, adLoads());
        // The banner is built once: the layout holds it and the page's frame.
        assertEquals(2, top.getChildCount());
    }
}
