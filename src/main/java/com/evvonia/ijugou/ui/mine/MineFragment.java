/*
 * Drives the "Mine" tab: a header that switches between a logged-out login prompt and a logged-in
 * avatar and name, plus rows that open the profile, favorites and settings screens or show a
 * coming-soon toast. The fragment observes the User singleton from construction until onDetach,
 * and each notification is posted to the UI thread to refresh the header and profile. The layout
 * is inflated in onCreateView, but views are looked up only in onActivityCreated through initUI,
 * so anything that touches the widget fields must run after that point. A usage timer labelled
 * "Me" is created in the constructor and started or stopped by callers.
 */
package com.evvonia.ijugou.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.common.RecyclableFragment;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.favorite.FavoriteActivity;
import com.evvonia.ijugou.ui.helper.other.ToastHelper;
import com.evvonia.ijugou.ui.login.LoginActivity;
import com.evvonia.ijugou.util.LoginCheckHelper;
import com.evvonia.ijugou.util.usage.Usage;
import com.evvonia.ijugou.util.usage.UsageFragment;
import com.evvonia.ijugou.util.usage.UsageHelper;

import java.lang.reflect.Field;
import java.util.Observable;
import java.util.Observer;

public class MineFragment extends Fragment implements UIInitializer, RecyclableFragment, Observer, UsageFragment {

	private TextView tvLogin; // 登录或主页

	private RelativeLayout rlProfile; // 资料项

	private ImageView ivAvatar; // 头像

	private TextView tvName; // 用户名

	private RelativeLayout rlFavorite; // 点赞项

	private RelativeLayout rlHistory; // 历史项

	private RelativeLayout rlSetting; // 设置项

	private View view = null;
	
	/**
	 * One Runnable is reused for every User notification, and it reads the login state when it
	 * runs, not when the notification fired. The avatar and name are refreshed only while logged
	 * in.
	 */
	private Runnable loginStatedChangedRunnable = new Runnable() {
		@Override
		public void run() {
			updateHeaderView();
			if (User.getInstance().isLogined()) {
				updateProfile();
			}
		}
	};

	/**
	 * Registering here means notifications can arrive before any view exists, which is why
	 * update() checks tvLogin for null. Creating the usage here ensures startUsage and stopUsage
	 * never see a null usage.
	 */
	public MineFragment() {
		User.getInstance().addObserver(this);
		createUsage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself. The root is kept because getViews and updateHeaderView search inside
		// it.
		view = inflater.inflate(R.layout.fragment_mine, container, false);
		return view;
	}

	@Override
	public void clear() {

	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void init() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initUI runs here rather than in the constructor or init(), because view is only set once
		// onCreateView has returned.
		initUI();
	}

	@Override
	public void refresh() {

	}

	/**
	 * The order matters: getViews fills the widget fields, and updateProfile then needs ivAvatar
	 * and tvName, while bindListeners needs every row field.
	 */
	@Override
	public void initUI() {
		getViews();
		updateHeaderView();
		bindListeners();
		updateProfile();
	}

	@Override
	public void getViews() {
		tvLogin = (TextView) view.findViewById(R.id.tvLogin);
		rlProfile = (RelativeLayout) view.findViewById(R.id.rlProfile);
		ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		tvName = (TextView) view.findViewById(R.id.tvName);
		rlFavorite = (RelativeLayout) view.findViewById(R.id.rlFavorite);
		rlHistory = (RelativeLayout) view.findViewById(R.id.rlHistory);
		rlSetting = (RelativeLayout) view.findViewById(R.id.rlSetting);
	}

	/**
	 * These hold the view-local position of the last ACTION_DOWN and are shared by all six touch
	 * listeners below.
	 */
	float x, y;

	@Override
	public void bindListeners() {
		// Every listener counts a DOWN/UP pair as a tap only if the finger moved at most
		// Setting.SHIFT on each axis. For example, with SHIFT = 10, a DOWN at (5,5) and an UP at
		// (12,20) moves 15 vertically, so nothing opens. Returning true consumes ACTION_DOWN,
		// which is what lets ACTION_UP reach the listener.
		tvLogin.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tvLogin.setAlpha(0.6f);
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					tvLogin.setAlpha(1.0f);
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						Intent intent = new Intent(getActivity(),
								LoginActivity.class);
						// The request code is MSG_LOGIN, but onActivityResult switches only on the
						// result code, so this request code is never inspected.
						startActivityForResult(intent, ActivityMessage.MSG_LOGIN);
						getActivity().overridePendingTransition(
								R.anim.in_from_right, R.anim.out_to_left);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					tvLogin.setAlpha(1.0f);
					break;
				}
				return true;
			}

		});
		ivAvatar.setOnTouchListener(new View.OnTouchListener() {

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
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						// The profile screen opens only when checkLogin returns true. The same
						// check guards the profile row and the favorites row.
						if (LoginCheckHelper.checkLogin(getActivity())) {
							Intent intent = new Intent(getActivity(),
									ProfileActivity.class);
							startActivityForResult(intent, ActivityMessage.MSG_RESET_PROFILE);
							getActivity().overridePendingTransition(
									R.anim.in_from_right, R.anim.out_to_left);
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0f);
					break;
				}
				return true;
			}

		});
		rlProfile.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The grey background marks the row as pressed. It is reset to white on both
					// UP and CANCEL so an interrupted touch doesn't leave the row highlighted.
					v.setBackgroundColor(Color.argb(255, 209, 210, 212));
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						if (LoginCheckHelper.checkLogin(getActivity())) {
							Intent intent = new Intent(getActivity(),
									ProfileActivity.class);
							startActivityForResult(intent, ActivityMessage.MSG_RESET_PROFILE);
							getActivity().overridePendingTransition(
									R.anim.in_from_right, R.anim.out_to_left);
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					break;
				}
				return true;
			}
		});
		rlFavorite.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(255, 209, 210, 212));
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						if (LoginCheckHelper.checkLogin(getActivity())) {
							Intent intent = new Intent(getActivity(),
									FavoriteActivity.class);
							// This uses startActivity rather than startActivityForResult, so this
							// fragment receives no result from the favorites screen.
							startActivity(intent);
							getActivity().overridePendingTransition(
									R.anim.in_from_right, R.anim.out_to_left);
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					break;
				}
				return true;
			}
		});
		rlHistory.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(255, 209, 210, 212));
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						// The history row only shows a toast and opens no screen.
						ToastHelper.info(getActivity(),
								getString(R.string.prompt_coming_soon));
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					break;
				}
				return true;
			}
		});
		rlSetting.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(255, 209, 210, 212));
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						Intent intent = new Intent(getActivity(),
								SettingActivity.class);
						// MSG_SETTING_LOGOUT is passed as the request code, and onActivityResult
						// does not branch on it.
						startActivityForResult(intent, ActivityMessage.MSG_SETTING_LOGOUT);
						getActivity().overridePendingTransition(
								R.anim.in_from_right, R.anim.out_to_left);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					break;
				}
				return true;
			}
		});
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

	/**
	 * Exactly one of the two header containers is visible at a time. They are found by id on every
	 * call because they are not cached in fields.
	 */
	public void updateHeaderView() {
		if (User.getInstance().isLogined()) {
			view.findViewById(R.id.rlHeaderUnlogined).setVisibility(View.GONE);
			view.findViewById(R.id.rlHeaderLogined).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.rlHeaderUnlogined).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.rlHeaderLogined).setVisibility(View.GONE);
		}
	}

	/**
	 * This needs getViews to have run first; before that, ivAvatar and tvName are null.
	 */
	public void updateProfile() {
		User user = User.getInstance();
		ivAvatar.setImageBitmap(user.getHeadIcon());
		tvName.setText(user.getName());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on resultCode, so a child screen must return MSG_RESET_PROFILE as its
		// result code to trigger a refresh. Any RESULT_CANCELED result is skipped.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (resultCode) {
			case ActivityMessage.MSG_RESET_PROFILE:
				setProfile(data);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * When extras are present, the header is always refreshed, and the avatar and name are
	 * reloaded only if "resetProfile" is true. A missing key reads as false.
	 */
	private void setProfile(Intent data) {
		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				boolean reset = bundle.getBoolean("resetProfile");
				if (reset) {
					updateProfile();
				}
				updateHeaderView();
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// This pairs with the registration in the constructor, so the User singleton stops holding
		// this fragment.
		User.getInstance().deleteObserver(this);
		try {
			// Reflection clears the support Fragment's private mChildFragmentManager field. If the
			// field is missing or cannot be set, the failure is rethrown unchecked from onDetach.
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Observable notifies on the caller's thread, so the work is posted through tvLogin to run
		// on the UI thread. Notifications that arrive before getViews has run are dropped.
		if (observable instanceof User) {
			if (tvLogin != null) {
				tvLogin.post(loginStatedChangedRunnable);
			}
		}
	}

	Usage usage = null;

	@Override
	public void createUsage() {
		// The Usage object is kept for startUsage and stopUsage, which dereference it without a
		// null check.
		usage = UsageHelper.createUsage("Me");
	}

	@Override
	public void startUsage() {
		usage.startTimer();
	}

	@Override
	public void stopUsage() {
		usage.stopTimer();
	}
}
