/*
 * Finishes an activity on a swipe that starts near the left edge. The host forwards touch events,
 * and the raw press and release positions are stored; on release, isReadyToClose decides.
 * Thresholds are fixed in px at construction from the density current then.
 */
package com.evvonia.ijugou.util;

import android.app.Activity;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

/**
 * 从屏幕左边缘向右滑动关闭Activity
 */
public class SwipeToCloseHelper {

	private Activity activity;

	private int MIN_DOWN_X;
	private int MIN_X_OFFSET;
	private int MAX_Y_OFFSET;

	private float downX;
	private float upX;
	private float downY;
	private float upY;

	public SwipeToCloseHelper(Activity activity) {
		this.activity = activity;

		MIN_DOWN_X = DensityHelper.dp2px(50);
		MIN_X_OFFSET = DensityHelper.dp2px(100);
		MAX_Y_OFFSET = DensityHelper.dp2px(50);
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);
		switch (action) {
		case (MotionEvent.ACTION_DOWN):
			downX = event.getRawX();
			downY = event.getRawY();
			break;
		case (MotionEvent.ACTION_UP):
			upX = event.getRawX();
			upY = event.getRawY();
			if (isReadyToClose()) {
				activity.finish();
				return true;
			}
			break;
		default:
			break;
		}
		// Returns false for every event except the release that finished the activity, so the host
		// can keep handling touches.
		return false;
	}

	boolean isReadyToClose() {
		// Press within 50 dp of the left edge, at least 100 dp of horizontal travel, at most 50 dp
		// of vertical drift. At density 2, a press at 80 px released at 300 px with 40 px drift
		// closes the activity.
		if (downX <= MIN_DOWN_X && (Math.abs(upX - downX) >= MIN_X_OFFSET)) {
			if (Math.abs(upY - downY) <= MAX_Y_OFFSET) {
				return true;
			}
		}
		return false;
	}

	public void onDestroy() {
		activity = null;
	}
}
