package com.evvonia.ijugou.util.imageUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Makes round pictures (head icons)
 */
public class ImageRounder {

    /**
     * The bitmap cut to a circle of the given size, centre-cropped, inside a ring
     *
     * @param bitmap the picture, or null (no head icon yet): then null
     * @param size width and height of the result in px
     * @param borderWidth width of the ring in px
     * @param borderColor colour of the ring
     * @return the round picture
     */
    public static Bitmap getRoundedBitmapWithBorder(Bitmap bitmap, int size, int borderWidth,
                                                    int borderColor) {
        if (bitmap == null) {
            return null;
        }

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float center = size / 2f;

        // scale the picture to cover the square, centred
        float scale = Math.max((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((size - bitmap.getWidth() * scale) / 2f,
                (size - bitmap.getHeight() * scale) / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(center, center, center - borderWidth, paint);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        canvas.drawCircle(center, center, center - borderWidth / 2f, borderPaint);

        return output;
    }
}
