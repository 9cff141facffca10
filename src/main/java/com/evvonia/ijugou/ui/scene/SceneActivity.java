/*
 * Hosts a SceneFragment under a title bar, configured from the launching intent's sceneType and
 * title extras. onCreate reads the intent first, then builds the views (which display the title),
 * then installs the fragment with the same values, so the intent must be handled before either
 * step. Every way of leaving the screen plays a slide out to the right.
 */
package com.evvonia.ijugou.ui.scene;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.common.SwipeToCloseFragmentActivity;
import com.evvonia.ijugou.ui.common.UIInitializer;

public class SceneActivity extends SwipeToCloseFragmentActivity implements UIInitializer {

    private int sceneType;
    private String title = "";

    private TextView tvTitle;
    private ImageView ivReturn;

    /**
     * Without extras, sceneType stays 0, getInt also returns 0 for an absent key, and a missing or
     * null title keeps the empty string.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            sceneType = extras.getInt("sceneType");
            String title = extras.getString("title");
            if (title != null) this.title = title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);
        handleIntent(getIntent());
        initUI();
        initFragment();
    }

    private void initFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        SceneFragment sceneFragment = new SceneFragment();
        // init runs before the setters, and the fragment then goes into flContent, replacing any
        // fragment already there.
        sceneFragment.init();
        sceneFragment.setSceneType(sceneType);
        sceneFragment.setTitle(title);

        fragmentTransaction.replace(R.id.flContent, sceneFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void adjustSizes() {

    }

    @Override
    public void initUI() {
        getViews();
        bindListeners();
    }

    @Override
    public void getViews() {
        tvTitle = (TextView) findViewById(R.id.tvProductTitle);
        tvTitle.setText(title);
        ivReturn = (ImageView) findViewById(R.id.ivReturn);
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
    }

    /**
     * Overriding finish makes the back icon and every other finish call play the slide to the
     * right.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

}
