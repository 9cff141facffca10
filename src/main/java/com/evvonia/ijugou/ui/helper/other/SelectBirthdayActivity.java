/*
 * Shows a DatePicker with Confirm and Cancel buttons. onCreate builds the views first and only
 * then seeds the picker from the launching intent, because setOldBirthday needs dpBirthday. A tap
 * on Confirm copies the picker's year, month and day into the launching intent and sets the result
 * before finishing. Cancel finishes without setting any result.
 */
package com.evvonia.ijugou.ui.helper.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.common.UIInitializer;

/**
 * Birthday picker. Starts from the "oldBirthday" extra (yyyy-MM-dd) when there is one and returns
 * result code 4 with the int extras "newBirthdayYear", "newBirthdayMonth" (0-11) and "newBirthdayDay".
 */
public class SelectBirthdayActivity extends Activity implements UIInitializer, View.OnTouchListener {

    private DatePicker dpBirthday;
    private TextView tvConfirm;
    private TextView tvCancel;

    /**
     * Position of the last ACTION_DOWN, read at ACTION_UP to tell a tap from a drag.
     */
    float x, y;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_birthday);
        initUI();
        // Must follow initUI, since it writes into the dpBirthday that getViews looks up.
        setOldBirthday();
    }

    @Override
    public void initUI() {
        getViews();
        bindListeners();
    }

    @Override
    public void getViews() {
        dpBirthday = (DatePicker) findViewById(R.id.dpBirthday);
        tvConfirm = (TextView) findViewById(R.id.tvConfirm);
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
        tvConfirm.setOnTouchListener(this);
        tvCancel.setOnTouchListener(this);
    }

    private void setOldBirthday() {
        // Without the extra, the picker keeps the date it starts with.
        String oldBirthday = getIntent().getStringExtra("oldBirthday");
        if (oldBirthday == null) {
            return;
        }
        // Expects three numeric parts; a month part of 12, for example, becomes picker month 11.
        String[] parts = oldBirthday.split("-");
        // A malformed value, such as too few parts or a non-number, throws here and is only
        // logged, leaving the picker on its starting date.
        try {
            // the month of the date picker is 0-based
            dpBirthday.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                    Integer.parseInt(parts[2]));
        } catch (Exception e) {
            e.printStackTrace();
        }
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
                // A release more than Setting.SHIFT from the press point on either axis is a drag:
                // the alpha is restored and nothing else happens.
                if (Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                    if (v == tvConfirm) {
                        // commits a value still being typed into the picker
                        dpBirthday.clearFocus();
                        // The launching intent carries the values back, so any extras it came
                        // with, "oldBirthday" included, return too.
                        Intent intent = getIntent();
                        intent.putExtra("newBirthdayYear", dpBirthday.getYear());
                        intent.putExtra("newBirthdayMonth", dpBirthday.getMonth());
                        intent.putExtra("newBirthdayDay", dpBirthday.getDayOfMonth());
                        setResult(ActivityMessage.MSG_CHOOSE_BIRTHDAY, intent);
                    }
                    // Cancel also reaches this point, without a result having been set.
                    finish();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                break;
        }
        return true;
    }
}
