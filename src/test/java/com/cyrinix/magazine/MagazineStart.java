package com.cyrinix.magazine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyrinix.magazine.main.MagazineActivity;
import com.cyrinix.magazine.main.R;
import com.cyrinix.magazine.view.ImageResource;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a device would, with Robolectric as its host: an SD card mounted, the
 * activity set up, the main looper run until the resource init has finished, and the window
 * drawn to target/magazine-start.png. Run it with mvn test -Dtest=MagazineStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazineStart {
    @Test
    public void start() throws Exception {
        // Storage reads as mounted before setup(), so the activity sees the SD card from its first
        // callbacks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MagazineActivity activity = Robolectric.buildActivity(MagazineActivity.class).setup().get();
        // Robolectric's main looper runs posted work only when idled. This loop never ends if the
        // resource init never reports ready.
        while (!ImageResource.Instance().ready()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = activity.getWindow().getDecorView();
        // Sized from the decor view after setup() has laid it out. A zero width or height would
        // make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Ten 20 ms steps move the clock 200 ms so running animations advance. Each frame draws
        // over the same bitmap, so only the last one is saved.
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.draw(new Canvas(screen));
        }
        // A relative path, resolved against the working directory the test runs in.
        try (FileOutputStream out = new FileOutputStream("target/magazine-start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Index: " + ((TextView) activity.findViewById(R.id.text_index)).getText());
    }
}
