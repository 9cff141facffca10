/*
 * Offers Male, Female and Cancel rows. onTouch dims the pressed row and treats a release within
 * Setting.SHIFT of the press point as a tap. Male and Female go through returnGender, which sets
 * the result and finishes, while Cancel just finishes. A press that moves further only restores
 * the row's alpha.
 */
package com.evvonia.ijugou.ui.helper.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.common.UIInitializer;

/**
 * Gender picker. Returns result code 5 with the boolean extra "gender" (true: male, false: female).
 */
public class SelectGenderActivity extends Activity implements UIInitializer, View.OnTouchListener {

    private TextView tvMale;
    private TextView tvFemale;
    private TextView tvCancel;

    /**
     * Position of the last ACTION_DOWN, read at ACTION_UP to measure how far the finger moved.
     */
    float x, y;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_gender);
        initUI();
    }

    @Override
    public void initUI() {
        getViews();
        bindListeners();
    }

    @Override
    public void getViews() {
        tvMale = (TextView) findViewById(R.id.tvMale);
        tvFemale = (TextView) findViewById(R.id.tvFemale);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
    }

    @Override
    public void adjustSizes() {

    }

    @Override
    public void initHandlers() {

    }

    @Override
    public void initAnimations() {

    }

    @Override
    public void bindListeners() {
        tvMale.setOnTouchListener(this);
        tvFemale.setOnTouchListener(this);
        tvCancel.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Dims the row as press feedback; both ACTION_UP and ACTION_CANCEL restore it.
                v.setAlpha(0.6f);
                x = event.getX();
                y = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                v.setAlpha(1.0f);
                // Either axis moving beyond Setting.SHIFT cancels the tap, so a press that slid
                // off a row chooses nothing.
                if (Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                    if (v == tvMale) {
                        returnGender(true);
                    } else if (v == tvFemale) {
                        returnGender(false);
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

    /**
     * Reuses the launching intent so its original extras return with "gender"; setResult has to
     * come before finish for the caller to see the result.
     */
    private void returnGender(boolean male) {
        Intent intent = getIntent();
        intent.putExtra("gender", male);
        setResult(ActivityMessage.MSG_CHOOSE_GENDER, intent);
        finish();
    }
}
