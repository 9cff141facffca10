package com.evvonia.ijugou.ui.helper.other;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }
}
