/*
 * FragmentActivity counterpart that routes each touch event to a SwipeToCloseHelper created in
 * onCreate, and falls back to normal dispatch only when the helper returns false.
 */
package com.evvonia.ijugou.ui.common;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.evvonia.ijugou.util.SwipeToCloseHelper;

public class SwipeToCloseFragmentActivity extends FragmentActivity {
	private SwipeToCloseHelper swipeToCloseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		swipeToCloseHelper = new SwipeToCloseHelper(this);
	}
	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
		return swipeToCloseHelper.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}
}
