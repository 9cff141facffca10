/*
 * Base Activity that passes every touch event to a SwipeToCloseHelper before normal dispatch, and
 * tells the helper when the activity is destroyed.
 */
package com.evvonia.ijugou.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.evvonia.ijugou.util.SwipeToCloseHelper;

public class SwipeToCloseActivity extends Activity{
	private SwipeToCloseHelper swipeToCloseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		swipeToCloseHelper = new SwipeToCloseHelper(this);
	}
	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
		// If the helper consumes the event, short-circuit evaluation skips normal dispatch, so
		// child views never see it.
		return swipeToCloseHelper.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}
	@Override
	protected void  onDestroy() {
		super.onDestroy();
		swipeToCloseHelper.onDestroy();
	}
}
