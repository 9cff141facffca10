/*
 * Shows a four-page image tutorial in a ViewPager, with four cursor dots that mark the current
 * page and a skip label. initUI fetches the views before the pages are built, because the paging
 * setup indexes ivCursors by page position. curIndex tracks the page whose dot is shown enlarged.
 * Changing page animates the old and new dots and switches the label to its finish text on the
 * last page. Tapping the label clears Setting's global tutor flag, calls savePreferences and opens
 * MainActivity.
 */
package com.evvonia.ijugou.ui.tutor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.main.MainActivity;

import java.util.ArrayList;

public class TutorActivity extends FragmentActivity implements UIInitializer {
    private ViewPager viewPager;
    /**
     * Indexed by page position, so its length of four must match the number of fragments added in
     * initTutorFragments.
     */
    private ImageView[] ivCursors;
    private TextView tvSkip;

    private ArrayList<Fragment> fragments;
    /**
     * Position of the page whose dot is enlarged; onPageSelected updates it before the dot
     * animations finish.
     */
    private int curIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor);
        initUI();
    }

    @Override
    public void initUI() {
        // getViews must run first, since initHandlers and initTutorFragments dereference the views
        // it looks up.
        getViews();
        adjustSizes();
        initAnimations();
        initHandlers();
        bindListeners();
        initTutorFragments();
    }

    @Override
    public void getViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        ivCursors = new ImageView[4];
        ivCursors[0] = (ImageView) findViewById(R.id.ivCursor1);
        ivCursors[1] = (ImageView) findViewById(R.id.ivCursor2);
        ivCursors[2] = (ImageView) findViewById(R.id.ivCursor3);
        ivCursors[3] = (ImageView) findViewById(R.id.ivCursor4);
        tvSkip = (TextView) findViewById(R.id.tvSkip);
    }

    @Override
    public void adjustSizes() {

    }

    @Override
    public void initHandlers() {
        tvSkip.setOnTouchListener(new View.OnTouchListener() {
            // Finger position at ACTION_DOWN, compared with the ACTION_UP position to tell a tap
            // from a drag.
            float x;
            float y;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Dimming gives press feedback; both ACTION_UP and ACTION_CANCEL restore
                        // full opacity.
                        v.setAlpha(0.6f);
                        x = event.getX();
                        y = event.getY();
                    }break;
                    // Example: if SHIFT were 300 px, a release 120 px right and 10 px down of the
                    // press still counts as a tap, while one 350 px right only restores the
                    // opacity.
                    case MotionEvent.ACTION_UP: {
                        // Only treat it as a tap if the finger did not move too far
                        if(Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                            // Clearing the flag makes SplashActivity's startUp choose MainActivity
                            // instead of this screen.
                            Setting.getInstance().setGlobalTutor(false);
                            Setting.getInstance().savePreferences();
                            Intent intent = new Intent(TutorActivity.this, MainActivity.class);
                            TutorActivity.this.startActivity(intent);
                            TutorActivity.this.finish();
                            TutorActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                        }
                        v.setAlpha(1f);
                    }break;
                    case MotionEvent.ACTION_CANCEL: {
                        v.setAlpha(1f);
                    }break;
                }
                // Returning true consumes ACTION_DOWN, which is what lets the view receive the
                // ACTION_UP or ACTION_CANCEL of the same gesture.
                return true;
            }
        });
    }

    @Override
    public void initAnimations() {

    }

    @Override
    public void bindListeners() {

    }

    private void initTutorFragments() {
        fragments = new ArrayList<Fragment>(4);
        // Each page gets only an image; title and subtitle stay unset, so TutorFragment leaves
        // those text views as inflated.
        TutorFragment fragment = new TutorFragment();
        fragment.setImageId(R.drawable.tutorial_img_page1);
        fragments.add(fragment);
        fragment = new TutorFragment();
        fragment.setImageId(R.drawable.tutorial_img_page2);
        fragments.add(fragment);
        fragment = new TutorFragment();
        fragment.setImageId(R.drawable.tutorial_img_page3);
        fragments.add(fragment);
        fragment = new TutorFragment();
        fragment.setImageId(R.drawable.tutorial_img_page4);
        fragments.add(fragment);

        viewPager.setAdapter(new TutorFragmentPagerAdapter(
                getSupportFragmentManager(), fragments));
        viewPager.setCurrentItem(0);
        curIndex = 0;
        // Zero duration with fillAfter holds the first dot at 2.6 times its size, scaled about its
        // centre, with no visible animation.
        Animation selectedAppearAnim = new ScaleAnimation(1f,2.6f,1f,2.6f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        selectedAppearAnim.setDuration(0L);
        selectedAppearAnim.setFillAfter(true);
        selectedAppearAnim.setFillEnabled(true);
        ivCursors[curIndex].setImageResource(R.drawable.tutor_step_selected);
        ivCursors[curIndex].startAnimation(selectedAppearAnim);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // preIndex is captured before curIndex moves so the end listener can still reach
                // the dot being deselected.
                final int preIndex = curIndex;
                curIndex = position;
                // Both dots shrink to nothing over 100 ms; the listener below then swaps their
                // images and grows them back.
                Animation disappearAnim = new ScaleAnimation(1f,0f,1f,0f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                disappearAnim.setDuration(100L);
                disappearAnim.setFillAfter(true);
                disappearAnim.setFillEnabled(true);
                disappearAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // curIndex is read when the shrink ends, not when the page was selected,
                        // so the newest selection gets the enlarged dot, growing from 1 to 2.6
                        // times in 100 ms.
                        Animation selectedAppearAnim = new ScaleAnimation(1f,2.6f,1f,2.6f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                        selectedAppearAnim.setDuration(100L);
                        selectedAppearAnim.setFillAfter(true);
                        selectedAppearAnim.setFillEnabled(true);
                        ivCursors[curIndex].setImageResource(R.drawable.tutor_step_selected);
                        ivCursors[curIndex].startAnimation(selectedAppearAnim);
                        // The old dot reappears with the unselected image, growing from zero to
                        // normal size over 240 ms.
                        Animation unselectedAppearAnim = new ScaleAnimation(0f,1f,0f,1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                        unselectedAppearAnim.setDuration(240l);
                        unselectedAppearAnim.setFillAfter(true);
                        unselectedAppearAnim.setFillEnabled(true);
                        ivCursors[preIndex].setImageResource(R.drawable.tutor_step_unselected);
                        ivCursors[preIndex].startAnimation(unselectedAppearAnim);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ivCursors[preIndex].startAnimation(disappearAnim);
                ivCursors[curIndex].startAnimation(disappearAnim);
                // With four pages, arriving at index 3 shows the finish text and leaving index 3
                // restores the skip text; moves between other pages leave the label alone.
                if(curIndex == fragments.size() - 1) tvSkip.setText(getString(R.string.tutor_tv_skip_finish));
                else if(preIndex == fragments.size() - 1) tvSkip.setText(getString(R.string.tutor_tv_skip));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
