/*
 * Hosts a full-screen FavoriteFragment with its return button shown, starts the fragment's usage
 * timing one second after creation, and plays a slide-out animation when finishing.
 */
package com.evvonia.ijugou.ui.favorite;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.common.SwipeToCloseFragmentActivity;

public class FavoriteActivity extends SwipeToCloseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_favorite);

		initFavoriteFragment();
	}

	private void initFavoriteFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();

		final FavoriteFragment favoriteFragment = new FavoriteFragment();
		// Both flags must be set before the transaction, because the fragment reads them when it
		// builds its views and pages.
		favoriteFragment.setIsInFavoriteActivity(true);//fragment is placed in an activity
		favoriteFragment.setIsShowingReturnButton(true);

		transaction.replace(R.id.flRoot, favoriteFragment);

		transaction.commit();
		
		//record usage
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Runs 1000 ms later on this thread's looper; if the fragment's pages are not
				// built yet, startUsage only starts the fragment's own timer.
				favoriteFragment.startUsage();
			}
		},1000);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
