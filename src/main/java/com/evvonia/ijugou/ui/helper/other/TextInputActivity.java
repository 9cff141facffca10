/*
 * Lets the user edit one piece of text and hands it back to the activity that launched it. It
 * reads the "title" and "value" extras from the launching intent, shows the title in the toolbar
 * and the value in an edit field that takes focus with the soft keyboard requested. Save writes
 * the edited text back under "value" and returns it with result code MSG_INPUT_TEXT, while return
 * just finishes without setting a result.
 */
package com.evvonia.ijugou.ui.helper.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.ui.common.SwipeToCloseActivity;
import com.evvonia.ijugou.ui.common.UIInitializer;

public class TextInputActivity extends SwipeToCloseActivity implements UIInitializer {

    private String title;
    private String value;

    private EditText etText;
    private ImageView ivReturn;
    private ImageView ivSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input);
        // Must run before initUI, because getViews copies title and value into the views and would
        // otherwise see them unset.
        handleIntent();
        initUI();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        value = intent.getStringExtra("value");
    }

    @Override
    public void adjustSizes() {
        //nothing to do here
    }

    @Override
    public void initUI() {
        getViews();
        bindListeners();
    }

    @Override
    public void getViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(title);
        etText = (EditText) findViewById(R.id.etText);
        etText.setText(value);
        // The field is made focusable in touch mode before requesting focus, so the cursor lands
        // in it as soon as the screen opens.
        etText.setFocusableInTouchMode(true);
        etText.setFocusable(true);
        etText.requestFocus();
        showSoftKeyboard();

        ivReturn = (ImageView) findViewById(R.id.ivReturn);
        ivSave = (ImageView) findViewById(R.id.ivSave);
    }

    @Override
    public void initHandlers() {

    }

    @Override
    public void initAnimations() {

    }

    @Override
    public void bindListeners() {
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the launching intent, so any other extras the caller sent come back
                // alongside the replaced "value".
                Intent intent = getIntent();
                intent.putExtra("value", etText.getText().toString());
                // The caller has to match this custom result code rather than RESULT_OK to pick up
                // the edited text.
                setResult(ActivityMessage.MSG_INPUT_TEXT, intent);
                finish();
            }
        });
    }

    private void showSoftKeyboard() {
        // STATE_VISIBLE asks the window to show the keyboard when it gains focus, paired with the
        // requestFocus call above.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void finish() {
        // Overridden so both the save and return paths play the slide-out-to-the-right animation.
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
