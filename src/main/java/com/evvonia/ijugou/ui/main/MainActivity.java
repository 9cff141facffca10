/*
 * Hosts the app's four main tabs in a pager that cannot be swiped and keeps the bottom tab bar,
 * login state and per-tab usage tracking in step. onCreate finds the views, sizes and wires the
 * tab buttons, registers a connectivity receiver, then fills the pager. A tab click moves the
 * pager and restyles all four tabs, and each page change calls init on the chosen fragment and
 * starts usage tracking for it alone. The activity observes the User singleton from construction
 * until onDestroy and refreshes fragments on its notifications. onStart and onStop resume and
 * pause auto-login and usage records, and a second back press within a timeout saves preferences
 * and exits.
 */
package com.evvonia.ijugou.ui.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.category.CategoryFragment;
import com.evvonia.ijugou.ui.common.RecyclableFragment;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.favorite.FavoriteFragment;
import com.evvonia.ijugou.ui.helper.other.NonSwipeableViewPager;
import com.evvonia.ijugou.ui.helper.other.ToastHelper;
import com.evvonia.ijugou.ui.home.HomeFragment;
import com.evvonia.ijugou.ui.login.LoginActivity;
import com.evvonia.ijugou.ui.mine.MineFragment;
import com.evvonia.ijugou.ui.splash.SplashActivity;
import com.evvonia.ijugou.util.ConnectionChangeReceiver;
import com.evvonia.ijugou.util.DensityHelper;
import com.evvonia.ijugou.util.InternetCheckHelper;
import com.evvonia.ijugou.util.LoginCheckHelper;
import com.evvonia.ijugou.util.usage.UsageFragment;
import com.evvonia.ijugou.util.usage.UsageHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * MainActivity
 * A main activity
 * Contains 4 main fragments: HomeFragment, CategoryFragment, FavoriteFragment, and MineFragment
 */
public class MainActivity extends FragmentActivity implements UIInitializer, Observer{
	/**
	 * Log tag used when reporting a language change in onActivityResult.
	 */
	public static final String TAG = "iJugou";

	public MainActivity() {
		// Registration happens in the constructor, before onCreate has built any views, so update
		// must tolerate notifications that arrive early; onDestroy removes the observer again.
		User.getInstance().addObserver(this);
	}

	// RelativeLayouts (tab buttons)
	private RelativeLayout rlHome, rlCategory, rlFavorite, rlMine;
	// ImageViews (tab images)
	private ImageView ivHome, ivCategory, ivFavorite, ivMine;
	// TextViews (tab titles)
	private TextView tvHome, tvCategory, tvFavorite, tvMine;
	// ViewPager
	NonSwipeableViewPager vpFragments;
	// Fragment Array List
	ArrayList<Fragment> fragments;
	// Main Fragments
	HomeFragment homeFragment;
	CategoryFragment categoryFragment;
	FavoriteFragment favoriteFragment;
	MineFragment mineFragment;
	// Receiver for Internet connection change
	ConnectionChangeReceiver connectionChangeReceiver;
	// Time when back button is pressed
	long lastBackPressTime = 0;

	// the TextView on the top of the screen
	public static TextView tvToolbarTitle;

	/**
	 * Kept as a single field so update can post the same instance each time; because it is posted
	 * through a view, the fragment refreshes run on the UI thread whichever thread notified the
	 * observer.
	 */
	private Runnable loginStatedChangedRunnable = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	/**
	 * NEW_TASK with CLEAR_TASK removes every activity in the current task, so the app starts over
	 * from the splash screen instead of returning to this activity.
	 */
	private void restartApp() {
		Intent intent = new Intent(this, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// If the framework's onCreate throws, the app restarts and this method returns before
		// setContentView, so no views, receiver or fragments are set up for this instance.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
			restartApp();
			return;
		}

		setContentView(R.layout.activity_main);
		// init ImageLoader
		Setting.initImageLoader(this);
		// initUI must run first because initFragments uses vpFragments, which is only assigned in
		// getViews.
		initUI();
		initFragments();
	}

	private void initFragments() {
		// initial fragments
		homeFragment = new HomeFragment();
		categoryFragment = new CategoryFragment();
		favoriteFragment = new FavoriteFragment();
		mineFragment = new MineFragment();
		// List order fixes the page indices 0 to 3 used by the tab listeners and updateUsages;
		// every entry must also be a RecyclableFragment and a UsageFragment, since both casts are
		// made on it.
		fragments = new ArrayList<Fragment>(4);
		// add fragments
		fragments.add(homeFragment);
		fragments.add(categoryFragment);
		fragments.add(favoriteFragment);
		fragments.add(mineFragment);

		// initial view pager
		MainViewPagerAdapter adapter = new MainViewPagerAdapter(getSupportFragmentManager(), fragments);
		vpFragments.setAdapter(adapter);
		// With four pages, a limit of 3 on each side keeps every page alive at once, so refresh
		// and the direct calls on mineFragment reach fragments the pager has not torn down.
		vpFragments.setOffscreenPageLimit(3);
	}

	@Override
	public void initUI() {
		// initialize views
		getViews();

		// dynamically set size for tab buttons
		adjustSizes();
		
		// bind onClick listener for tab buttons
		bindListeners();

		// initialize handlers
		initHandlers();

		// bind internet receiver
		bindInternetReceiver();

	}

	@Override
	public void getViews() {
		// Initial RelativeLayouts (tab buttons)
		rlHome = (RelativeLayout)findViewById(R.id.rlHome);
		ivHome = (ImageView)findViewById(R.id.ivHome);
		tvHome = (TextView)findViewById(R.id.tvHome);
		rlCategory = (RelativeLayout)findViewById(R.id.rlCategory);
		ivCategory = (ImageView)findViewById(R.id.ivCategory);
		tvCategory = (TextView)findViewById(R.id.tvCategory);
		rlFavorite = (RelativeLayout)findViewById(R.id.rlFavorite);
		ivFavorite = (ImageView)findViewById(R.id.ivFavorite);
		tvFavorite = (TextView)findViewById(R.id.tvFavorite);
		rlMine = (RelativeLayout)findViewById(R.id.rlMine);
		ivMine = (ImageView)findViewById(R.id.ivMine);
		tvMine = (TextView)findViewById(R.id.tvMine);
		// Initial ViewPager
		vpFragments = (NonSwipeableViewPager)findViewById(R.id.vpFragments);
	}
	
	@Override
	public void bindListeners() {
		// bind onClick listener to menu bar
		rlHome.setOnClickListener(new View.OnClickListener() {
			// Passing false switches pages without a scroll animation; each listener resets all
			// four titles and icons, so exactly one tab ends up highlighted.
			@Override
			public void onClick(View v) {
				// change view pager item
				vpFragments.setCurrentItem(0, false);
				// set text colors
				tvHome.setTextColor(getResources().getColor(R.color.theme_color));
				tvCategory.setTextColor(getResources().getColor(R.color.text_color));
				tvFavorite.setTextColor(getResources().getColor(R.color.text_color));
				tvMine.setTextColor(getResources().getColor(R.color.text_color));
				// set image sources
				ivHome.setImageResource(R.drawable.main_menu_icon_home_selected);
				ivCategory.setImageResource(R.drawable.main_menu_icon_category_unselected);
				ivFavorite.setImageResource(R.drawable.main_menu_icon_favorite_unselected);
				ivMine.setImageResource(R.drawable.main_menu_icon_mine_unselected);
			}
		});
		rlCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// change view pager item
				vpFragments.setCurrentItem(1, false);
				// set text colors
				tvHome.setTextColor(getResources().getColor(R.color.text_color));
				tvCategory.setTextColor(getResources().getColor(R.color.theme_color));
				tvFavorite.setTextColor(getResources().getColor(R.color.text_color));
				tvMine.setTextColor(getResources().getColor(R.color.text_color));
				// set image sources
				ivHome.setImageResource(R.drawable.main_menu_icon_home_unselected);
				ivCategory.setImageResource(R.drawable.main_menu_icon_category_selected);
				ivFavorite.setImageResource(R.drawable.main_menu_icon_favorite_unselected);
				ivMine.setImageResource(R.drawable.main_menu_icon_mine_unselected);
			}
		});
		rlFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The favorite tab opens only when checkLogin returns true; otherwise the pager
				// and the tab styling stay as they were.
				if(LoginCheckHelper.checkLogin(MainActivity.this)) {
					// change view pager item
					vpFragments.setCurrentItem(2, false);
					// set text colors
					tvHome.setTextColor(getResources().getColor(R.color.text_color));
					tvCategory.setTextColor(getResources().getColor(R.color.text_color));
					tvFavorite.setTextColor(getResources().getColor(R.color.theme_color));
					tvMine.setTextColor(getResources().getColor(R.color.text_color));
					// set image sources
					ivHome.setImageResource(R.drawable.main_menu_icon_home_unselected);
					ivCategory.setImageResource(R.drawable.main_menu_icon_category_unselected);
					ivFavorite.setImageResource(R.drawable.main_menu_icon_favorite_selected);
					ivMine.setImageResource(R.drawable.main_menu_icon_mine_unselected);
				}
			}
		});
		rlMine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// change view pager item
				vpFragments.setCurrentItem(3, false);
				// update header view and profile
				mineFragment.updateHeaderView();
				// These calls run on every click of the tab, including when the tab is already
				// selected, in addition to the init call made on page selection.
				mineFragment.updateProfile();
				// set text colors
				tvHome.setTextColor(getResources().getColor(R.color.text_color));
				tvCategory.setTextColor(getResources().getColor(R.color.text_color));
				tvFavorite.setTextColor(getResources().getColor(R.color.text_color));
				tvMine.setTextColor(getResources().getColor(R.color.theme_color));
				// set image sources
				ivHome.setImageResource(R.drawable.main_menu_icon_home_unselected);
				ivCategory.setImageResource(R.drawable.main_menu_icon_category_unselected);
				ivFavorite.setImageResource(R.drawable.main_menu_icon_favorite_unselected);
				ivMine.setImageResource(R.drawable.main_menu_icon_mine_selected);
			}
		});
		// bind page change listener to view pager
		vpFragments.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			// Each page change re-initialises the newly shown fragment, then moves usage tracking
			// to it.
			@Override
			public void onPageSelected(int position) {
				// init current item
				((RecyclableFragment)fragments.get(position)).init();
				updateUsages(position);
			}
		});
	}
	
	/**
	 * Margins share the width left after four 46dp buttons equally, with one margin on each side
	 * of each button. For example, a 1080 px screen at density 3 gives dp2px(46) = 138, so (1080 -
	 * 552) / 8 = 66 px; integer division drops any remainder.
	 */
	@Override
	public void adjustSizes() {
		// adjust margins of tab button view
		int margin = (DensityHelper.screenWidth - DensityHelper.dp2px(46) * 4) / 8;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlHome.getLayoutParams();
		lp.leftMargin = margin;
		lp.rightMargin = margin;
		rlHome.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) rlCategory.getLayoutParams();
		lp.leftMargin = margin;
		lp.rightMargin = margin;
		rlCategory.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) rlFavorite.getLayoutParams();
		lp.leftMargin = margin;
		lp.rightMargin = margin;
		rlFavorite.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams) rlMine.getLayoutParams();
		lp.leftMargin = margin;
		lp.rightMargin = margin;
		rlMine.setLayoutParams(lp);
	}

	@Override
	public void initHandlers() {
		// nothing to do
	}

	@Override
	public void initAnimations() {
		// nothing to do
	}

	private void bindInternetReceiver() {
		// The receiver is kept in a field so onDestroy can unregister the same instance.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		connectionChangeReceiver = new ConnectionChangeReceiver();
		registerReceiver(connectionChangeReceiver, filter);
	}
	
	// Check login status: resume the login state after restarting the app
	private void login() {
		// The auto-login timer is started only when a connection is available, and each onStart
		// that passes this check starts a new thread for it.
		if (InternetCheckHelper.checkInternet(this)) {
			(new Thread() {
				public void run() {
					// Start timer to login automatically
					User.getInstance().startLoginTimer();
				}
			}).start();
		}
	}
	
	
	/**
	 * lastBackPressTime starts at 0, so the first press always shows the toast and records the
	 * time. A second press within QUIT_WAITING_TIMEOUT ms saves preferences and finishes; a
	 * failure while saving is only printed, so the exit still happens.
	 */
	@Override
	public void onBackPressed() {
		// if double back, exit
		if (System.currentTimeMillis() - lastBackPressTime > Setting.QUIT_WAITING_TIMEOUT) {
			// show a toast to remind user of quitting
			ToastHelper.warning(this, getResources().getString(R.string.quit_toast));
			// notice time
			lastBackPressTime = System.currentTimeMillis();
		} else {
			// quit
			try {
				Setting.getInstance().savePreferences();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		// Resumes usage tracking for whichever tab is showing when the activity becomes visible
		// again.
		super.onStart();
		// check login
		login();
		// start usage record
		updateUsages(vpFragments.getCurrentItem());
	}
	
	@Override
	protected void onStop() {
		// Passing -1 matches no page index, so every fragment's usage is stopped before the
		// collected records are posted.
		super.onStop();
		// pause the automatic login timer
		User.getInstance().pauseLoginTimer();
		// stop usage record
		updateUsages(-1);
		// push usage record
		UsageHelper.post();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stop receiving login state changes
		User.getInstance().deleteObserver(this);
		// Saving and unregistering share one try block, so if saving throws, the receiver is not
		// unregistered.
		try {
			// save preferences
			Setting.getInstance().savePreferences();
			// unregister receiver
			unregisterReceiver(connectionChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; for any other result code, data must be non-null because
		// it is read directly below.
		if (resultCode == RESULT_CANCELED){
			return;
		}
		switch (requestCode) {
		// On a confirmed logout, the user is logged out, the login screen is opened and this
		// activity is finished so it is not left behind on the back stack.
		case ActivityMessage.MSG_LOGOUT: {
			boolean logout = data.getBooleanExtra(ActivityMessage.MSG_LOGOUT_RESULT, false);
			if(logout) {
				// log out
				User.getInstance().logout();
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
			break;
		}
		case ActivityMessage.MSG_CHANGE_LANGUAGE: {
			boolean changed = data.getBooleanExtra(ActivityMessage.MSG_CHANGE_LANGUAGE_RESULT, false);
			// if language has been changed, restart MainActivity
			if(changed) {
				// Finishing and starting a fresh MainActivity recreates the whole screen, so its
				// resources are loaded again after the language change; the zoom animations
				// replace the default transition.
				finish();
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				Log.e(TAG, "language changed successfully!");
			}
			break;
		}
		}
	}

	/**
	 * Only the home, category and favorite fragments are refreshed here; the mine fragment is
	 * updated when its tab is clicked.
	 */
	private void refresh() {
		homeFragment.refresh();
		categoryFragment.refresh();
		favoriteFragment.refresh();
	}

	/**
	 * Only User notifications are handled, and only once getViews has assigned rlHome, since the
	 * runnable is posted through that view.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// if login state changed
		if(observable instanceof User && rlHome != null) {
			rlHome.post(loginStatedChangedRunnable);
		}
	}

	/**
	 * Every fragment is stopped except the one at position, which is started; a position outside 0
	 * to 3, such as the -1 from onStop, stops them all.
	 */
	private void updateUsages(int position) {
		for(int i = 0; i < fragments.size(); i++) {
			UsageFragment usageFragment = (UsageFragment) fragments.get(i);
			if (i == position) {
				usageFragment.startUsage();
			} else {
				usageFragment.stopUsage();
			}
		}
	}
}
