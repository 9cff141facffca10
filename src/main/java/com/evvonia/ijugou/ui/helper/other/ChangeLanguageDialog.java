/*
 * Builds one tappable row per name from LanguageHelper and returns the tapped row's index.
 * getViews inflates the rows, tags each with its position and tints the row matching
 * LanguageHelper.getLanguage(). bindListeners hooks every child of llLanguages, so it must run
 * after getViews has filled the list, which initUI ensures. onTouch counts a press as a tap only
 * when it is released near where it went down. A tap on a row sets the result before finishing,
 * while Cancel finishes without setting any result.
 */
package com.evvonia.ijugou.ui.helper.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.util.LanguageHelper;

/**
 * Language picker: lists the LanguageHelper names, the current one marked, and returns
 * result code 3 with the int extra "language" (the index of the chosen one).
 */
public class ChangeLanguageDialog extends Activity implements UIInitializer, View.OnTouchListener {

    private LinearLayout llLanguages;
    private TextView tvCancel;

    /**
     * Where the last ACTION_DOWN landed, in the touched view's own coordinates; each press
     * overwrites it and the matching ACTION_UP reads it.
     */
    float x, y;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_language);
        initUI();
    }

    @Override
    public void initUI() {
        getViews();
        bindListeners();
    }

    @Override
    public void getViews() {
        llLanguages = (LinearLayout) findViewById(R.id.llLanguages);
        tvCancel = (TextView) findViewById(R.id.tvCancel);

        LanguageHelper languageHelper = LanguageHelper.getInstance();
        String[] names = languageHelper.getNames();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < names.length; i++) {
            // Passing llLanguages as parent with attachToRoot false gives the row that parent's
            // layout params but leaves it detached, so it can be filled in before addView.
            TextView tvLanguage = (TextView) inflater.inflate(R.layout.item_change_language, llLanguages, false);
            tvLanguage.setText(names[i]);
            // The position in names becomes the language value sent back, and it is compared
            // against getLanguage() with the same numbering just below.
            tvLanguage.setTag(i);
            if (i == languageHelper.getLanguage()) {
                tvLanguage.setTextColor(getResources().getColor(R.color.theme_color));
            }
            llLanguages.addView(tvLanguage);
        }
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
        // Every child gets this listener, so any child other than the inflated rows would also
        // need an Integer tag for onTouch.
        for (int i = 0; i < llLanguages.getChildCount(); i++) {
            llLanguages.getChildAt(i).setOnTouchListener(this);
        }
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
                // A release more than Setting.SHIFT away on either axis is a drag. For example,
                // down at x=10 and up at x=10+SHIFT+1 restores the alpha and chooses nothing.
                if (Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                    if (v != tvCancel) {
                        // Unboxes the Integer tag set in getViews; Cancel is excluded above
                        // because it has no such tag.
                        int language = (Integer) v.getTag();
                        // The launching intent carries the result back, so any extras it arrived
                        // with are returned alongside "language".
                        Intent intent = getIntent();
                        intent.putExtra("language", language);
                        setResult(ActivityMessage.MSG_CHANGE_LANGUAGE, intent);
                    }
                    finish();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                break;
        }
        // Returning true on ACTION_DOWN keeps the rest of the gesture (up or cancel) coming to
        // this view, which the alpha reset relies on.
        return true;
    }
}
