/*
 * Dims the screen with a translucent overlay and animates a rounded hole that widens outward from
 * the centre of a target rectangle, spotlighting it. Each onDraw paints the overlay, widens the
 * hole by one step, cuts it out with a CLEAR-mode paint and invalidates again until the hole
 * reaches half the rectangle's width on each side. curWidth only grows, so the animation plays
 * once per view instance.
 */
package com.evvonia.ijugou.ui.helper.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evvonia.ijugou.util.DensityHelper;

public class UserTutorView extends View {

    private static final int RECT_DISTANCE = 40;
    private static final int RECT_WIDTH = 60;
    private static final int TOTAL_PAINT_TIMES = 50;

    Paint paint;
    Paint eraser;
    /**
     * Only the RectF constructor replaces this default; the other two constructors draw around it.
     */
    RectF rect = new RectF(200f, 100f, 400f, 300f);

    /**
     * Field initialisers cache these from the default rect, giving 200 by 200, so the RectF
     * constructor must recompute them.
     */
    int width = (int) rect.width(), height = (int) rect.height();

    int curWidth = 0;

    public UserTutorView(Context context, RectF r) {
        super(context);
        Log.e("iJugou", "UserTutorView Constructor3");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Drawing in software keeps the CLEAR erase working on this view's own layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setWillNotDraw(false);
        initPaint();

        rect = r;
        width = (int) r.width();
        height = (int) r.height();
    }

    public UserTutorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.e("iJugou", "UserTutorView Constructor2");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setWillNotDraw(false);
        initPaint();
    }

    public UserTutorView(Context context) {
        super(context);
        Log.e("iJugou", "UserTutorView Constructor1");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setWillNotDraw(false);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10f);
        // Black with alpha 0xcc, roughly 80% opaque.
        paint.setARGB(0xcc, 0x00, 0x00, 0x00);

        eraser = new Paint();
        eraser.setARGB(0x00, 0x00, 0x00, 0x00);
        eraser.setColor(0x00000000);
        // CLEAR zeroes the pixels under the shape, turning it into a transparent hole in the
        // overlay.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes the overlay from DensityHelper's screen dimensions rather than from this view's
        // own bounds.
        canvas.drawRect(0, 0, DensityHelper.screenWidth, DensityHelper.screenHeight, paint);

        // animates
        curWidth += Math.max(1, width / TOTAL_PAINT_TIMES * 2); // a narrow highlight grows by a pixel a frame
        canvas.drawRoundRect(new RectF(rect.left + width / 2 - curWidth, rect.top,
                rect.left + width / 2 + curWidth, rect.bottom), 10, 10, eraser);
        // The test runs after drawing, so the last step is still shown; with width 200, redraws
        // stop once curWidth reaches 104, after 13 frames.
        if (curWidth < width / 2) {
            invalidate();
        }
    }
}
