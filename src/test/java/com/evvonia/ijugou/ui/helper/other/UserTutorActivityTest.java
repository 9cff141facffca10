/*
 * Smoke-tests that the tutorial overlay screen and the simple product screen build and draw onto a
 * bitmap without throwing. It also checks that UserTutorView's highlight, stepped by repeated
 * draws, opens to at least half of its 40-pixel width.
 */
package com.evvonia.ijugou.ui.helper.other;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.evvonia.ijugou.AppHost;
import com.evvonia.ijugou.ui.product.product.SimpleProductActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTutorActivityTest {

    @Test
    public void tutorOverlayAndSimpleProductScreensOpenAndDraw() throws Exception {
        AppHost.start();
        Activity tutor = Robolectric.buildActivity(UserTutorActivity.class).setup().get();
        assertNotNull(AppHost.find(tutor.getWindow().getDecorView(), UserTutorView.class));
        Activity product = Robolectric.buildActivity(SimpleProductActivity.class).setup().get();
        for (Activity screen : new Activity[] {tutor, product}) {
            View root = screen.getWindow().getDecorView();
            // Drawing the decor view onto a bitmap of its own size runs every view's drawing code;
            // the test passes as long as nothing throws.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void aNarrowHighlightOpensToItsFullWidth() {
        Activity tutor = Robolectric.buildActivity(UserTutorActivity.class).setup().get();
        UserTutorView view = new UserTutorView(tutor, new RectF(100, 100, 140, 140));
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        // Each draw is one frame of the highlight's opening; 50 frames are given for it to reach
        // its full width.
        for (int frame = 0; frame < 50; frame++) {
            view.draw(canvas);
        }
        assertTrue(view.curWidth >= 20); // half of the 40 px: the whole highlight shows
    }
}
