/*
 * Loads a 64-pixel-wide picture from BASE/files/sample.png into an ImageView through the
 * ImageLoader singleton and waits for the drawable to appear. It then shows the same URL in a
 * second view and checks, without idling, that the second view holds the identical Bitmap object,
 * which means it was served from memory.
 */
package com.sydelix.lcm.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sydelix.lcm.BackendTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ImageLoader shows pictures served by the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest extends BackendTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns null while nothing is shown, and assumes that whatever is shown is a BitmapDrawable.
     */
    private static Bitmap bitmapOf(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void pictureIsShownAndServedFromMemoryTheSecondTime() {
        String url = BASE + "/files/sample.png";
        ImageView first = new ImageView(app);
        ImageLoader.getInstance(app).displayImage(url, first);
        idleUntil(() -> first.getDrawable() != null);
        assertEquals(64, bitmapOf(first).getWidth());

        // no download: shown before the call returns
        ImageView second = new ImageView(app);
        ImageLoader.getInstance(app).displayImage(url, second);
        // assertSame compares object identity, not pixels, so a fresh decode of the same image
        // would fail here.
        assertSame(bitmapOf(first), bitmapOf(second));
    }
}
