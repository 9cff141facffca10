/*
 * Lets the user get an avatar from the camera or the gallery. onTouch starts the chosen app for a
 * result. onActivityResult passes either the camera's bitmap or the gallery's Uri to readPhoto,
 * which decodes and crops on a worker thread and reports to PhotoHandler. On the UI thread, the
 * handler either returns the cropped bitmap and finishes, or shows an error and leaves the dialog
 * open for another try.
 */
package com.evvonia.ijugou.ui.helper.other;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.common.UIInitializer;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Photo picker: takes a photo with the camera or picks one from the gallery, crops its centre
 * square to Setting.AVATAR_SIZE pixels and returns result code 6 with the Bitmap extra "data".
 */
public class SelectPhotoActivity extends Activity implements UIInitializer, View.OnTouchListener {

    /**
     * Request codes that let onActivityResult tell the two sources apart.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    /**
     * Message codes from the worker thread; MSG_PHOTO_READY carries the cropped Bitmap as obj.
     */
    private static final int MSG_PHOTO_READY = 1;
    private static final int MSG_PHOTO_FAILED = 2;

    private TextView tvCamera;
    private TextView tvGallery;
    private TextView tvCancel;

    /**
     * Created in initHandlers on the UI thread, so results posted by the worker are handled there.
     */
    private PhotoHandler photoHandler;

    /**
     * Position of the last ACTION_DOWN, read at ACTION_UP to tell a tap from a drag.
     */
    float x, y;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);
        initUI();
    }

    @Override
    public void initUI() {
        getViews();
        initHandlers();
        bindListeners();
    }

    @Override
    public void getViews() {
        tvCamera = (TextView) findViewById(R.id.tvCamera);
        tvGallery = (TextView) findViewById(R.id.tvGallery);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
    }

    @Override
    public void adjustSizes() {

    }

    @Override
    public void initHandlers() {
        photoHandler = new PhotoHandler(this);
    }

    @Override
    public void initAnimations() {

    }

    @Override
    public void bindListeners() {
        tvCamera.setOnTouchListener(this);
        tvGallery.setOnTouchListener(this);
        tvCancel.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.6f);
                x = event.getX();
                y = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                v.setAlpha(1.0f);
                if (Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                    if (v == tvCamera) {
                        // without an output file the camera returns the picture as the "data" extra
                        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                    } else if (v == tvGallery) {
                        // ACTION_PICK on the images collection returns the chosen item's content
                        // Uri, which onActivityResult reads with getData().
                        startActivityForResult(new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
                    } else {
                        finish();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one that returns no intent, is ignored and the dialog stays open.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            Bundle extras = data.getExtras();
            // If the camera supplies no bitmap, both arguments are null, and readPhoto reports
            // MSG_PHOTO_FAILED.
            readPhoto(extras == null ? null : (Bitmap) extras.getParcelable("data"), null);
        } else if (requestCode == REQUEST_GALLERY) {
            readPhoto(null, data.getData());
        }
    }

    /**
     * Makes the avatar from the camera's bitmap or from the picked image, on its own thread.
     */
    private void readPhoto(final Bitmap bitmap, final Uri uri) {
        // Decoding and scaling happen off the UI thread; the result comes back only as a handler
        // message.
        new Thread() {
            @Override
            public void run() {
                Bitmap photo = bitmap;
                try {
                    // A camera result arrives as a bitmap and a gallery result as a uri; the uri
                    // is decoded only when no bitmap was passed.
                    if (photo == null && uri != null) {
                        photo = decode(uri);
                    }
                    if (photo != null) {
                        photo = cropAvatar(photo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    photo = null;
                }
                if (photo != null) {
                    photoHandler.obtainMessage(MSG_PHOTO_READY, photo).sendToTarget();
                } else {
                    photoHandler.sendEmptyMessage(MSG_PHOTO_FAILED);
                }
            }
        }.start();
    }

    /**
     * Decodes the image, sampled down to no less than the avatar size.
     */
    private Bitmap decode(Uri uri) throws Exception {
        // The first pass, with inJustDecodeBounds set, reads only the image size. The stream is
        // then reopened because that pass has already consumed it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        // Doubles inSampleSize while the halved short side is still at least AVATAR_SIZE, so the
        // decoded short side never falls below it. For a short side of 1000 and a size of 200: 500
        // gives 2, 250 gives 4, 125 stops, so 4 is used and the short side is 250.
        int side = Math.min(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (side / (options.inSampleSize * 2) >= Setting.AVATAR_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    /**
     * The centre square of the photo, Setting.AVATAR_SIZE pixels wide.
     */
    private static Bitmap cropAvatar(Bitmap photo) {
        // The offsets centre the square: a 300x200 photo gives side 200, x offset 50 and y offset
        // 0.
        int side = Math.min(photo.getWidth(), photo.getHeight());
        Bitmap square = Bitmap.createBitmap(photo, (photo.getWidth() - side) / 2,
                (photo.getHeight() - side) / 2, side, side);
        // Filtering smooths the resize. Photos smaller than AVATAR_SIZE, which decode leaves at
        // sample size 1, are scaled up here.
        return Bitmap.createScaledBitmap(square, Setting.AVATAR_SIZE, Setting.AVATAR_SIZE, true);
    }

    /**
     * Static, and holding the activity only weakly, so a photo finished after the activity is gone
     * is dropped.
     */
    static class PhotoHandler extends Handler {
        private WeakReference<SelectPhotoActivity> mSelectPhotoActivity;

        PhotoHandler(SelectPhotoActivity selectPhotoActivity) {
            mSelectPhotoActivity = new WeakReference<SelectPhotoActivity>(selectPhotoActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            SelectPhotoActivity selectPhotoActivity = mSelectPhotoActivity.get();
            if (selectPhotoActivity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_PHOTO_READY:
                    // The cropped bitmap is added to the launching intent as a Parcelable extra,
                    // and setResult precedes finish.
                    Intent intent = selectPhotoActivity.getIntent();
                    intent.putExtra("data", (Bitmap) msg.obj);
                    selectPhotoActivity.setResult(ActivityMessage.MSG_CHOOSE_PHOTO, intent);
                    selectPhotoActivity.finish();
                    break;
                case MSG_PHOTO_FAILED:
                    // The dialog stays open, so the user can choose a source again.
                    ToastHelper.error(selectPhotoActivity, selectPhotoActivity.getString(R.string.select_photo_failed));
                    break;
            }
        }
    }
}
