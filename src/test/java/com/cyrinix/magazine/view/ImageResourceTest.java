/*
 * Checks the page data built from the shipped images.xml: link hit-testing, page-count bounds,
 * init with a PDF page, thumbnail saving and the sample size for large images. Before each test
 * the singleton is cleared by reflection, the application context and a mounted storage state are
 * set, and a fresh Instance() is taken. The field helper reads private fields of that instance so
 * that a test can check or change its state.
 */
package com.cyrinix.magazine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Environment;

import com.cyrinix.magazine.embedded.LinkEmbeddedInfo;
import com.cyrinix.magazine.embedded.TextEmbeddedInfo;
import com.cyrinix.magazine.util.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The rules that the pages rest on, read from the shipped images.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageResourceTest {
    ImageResource resource;

    @Before
    public void load() throws Exception {
        // Clearing the static __resource keeps one test's changes, such as the page removed below,
        // from reaching the next.
        Field instance = ImageResource.class.getDeclaredField("__resource");
        instance.setAccessible(true);
        instance.set(null, null);
        Application.context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        resource = ImageResource.Instance();
    }

    Object field(String name) throws Exception {
        Field field = ImageResource.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(resource);
    }

    @Test
    public void linksAreFoundInsideTheirRectangleEdgesIncluded() {
        // Coordinates are fractions of the page. Page 0's link includes its 0.25 edge but not
        // 0.24, and page 2 has no link, so null comes back.
        assertTrue(resource.isInLinkArea(0.25, 0.3, 0));
        assertTrue(resource.isInLinkArea(0.75, 0.4, 0));
        assertFalse(resource.isInLinkArea(0.24, 0.3, 0));
        assertFalse(resource.isInLinkArea(0.5, 0.5, 0));
        assertEquals("3", resource.getLinkValue(0.5, 0.4, 0).getLinkValue());
        assertEquals("-1", resource.getLinkValue(0.5, 0.6, 0).getLinkValue());
        assertEquals(1, resource.getLinkValue(0.5, 0.5, 1).getLinkType());
        assertNull(resource.getLinkValue(0.5, 0.5, 2));
        // A link or text whose values were never set compares like any other.
        LinkEmbeddedInfo pageLink = new LinkEmbeddedInfo();
        pageLink.setLinkValue("3");
        // An empty instance does not equal a filled one, and two empty ones are equal.
        assertFalse(new LinkEmbeddedInfo().equals(pageLink));
        assertTrue(new LinkEmbeddedInfo().equals(new LinkEmbeddedInfo()));
        TextEmbeddedInfo text = new TextEmbeddedInfo();
        text.setText("title");
        assertFalse(new TextEmbeddedInfo().equals(text));
        assertTrue(new TextEmbeddedInfo().equals(new TextEmbeddedInfo()));
    }

    @Test
    public void flipsStayWithinTheMagazine() {
        // Five pages means indices 0 to 4. A flip may not go before 0, nor past page 4, and index
        // 5 is not effective.
        assertEquals(5, resource.imageCount());
        assertTrue(resource.canFlip(0, 4));
        assertFalse(resource.canFlip(0, -1));
        assertFalse(resource.canFlip(4, 1));
        assertFalse(resource.isEffective(5));
    }

    @Test
    public void initOpensAPdfThatOnlyTheLastPageNames() throws Exception {
        ((ArrayList<?>) field("__images")).remove(3);
        resource.init();
        assertTrue(resource.ready());
        assertTrue(((HashMap<?, ?>) field("__pdfs")).containsKey("magazine.pdf"));
        assertEquals(450, resource.getImage(3).getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBitmapPagesThumbnailIsSavedToTheThumbnailFolder() {
        resource.preloadThumbnail(0, 40, 50);
        File thumb = new File(resource.thumbnailPath(0));
        assertTrue(thumb.isFile());
        assertEquals(40, BitmapFactory.decodeFile(thumb.getPath()).getWidth());
    }

    @Test
    public void largePagesAreDecodedWithinTheirPixelLimit() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 2000;
        options.outHeight = 4000;
        // Against an 8,000,000 pixel limit, 2000 x 4000 (8M) gives 1, 4000 x 4000 (16M) gives 2,
        // and 12000 x 4000 (48M) gives 4; with 300 as the second argument the result is 16.
        assertEquals(1, Application.computeSampleSize(options, -1, 8000000));
        options.outWidth = 4000;
        assertEquals(2, Application.computeSampleSize(options, -1, 8000000));
        options.outWidth = 12000;
        assertEquals(4, Application.computeSampleSize(options, -1, 8000000));
        assertEquals(16, Application.computeSampleSize(options, 300, 8000000));
    }
}
