/*
 * Drives a settings screen that toggles music and vibration, opens a language picker, clears the
 * server-side favorites or history, and shares the app. Touch handling is done in one onTouch that
 * tells views apart by identity and counts a press as a tap only if the release lands near the
 * press point, kept in the shared x and y fields. Clearing asks for confirmation in a
 * MessageDialog, sends the request on a new thread, and posts a result code to ClearFHHandler,
 * which shows a toast on the thread the handler was created on. A confirmed language change
 * restarts MainActivity.
 */
package com.evvonia.ijugou.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.HandlerMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.helper.other.ChangeLanguageDialog;
import com.evvonia.ijugou.ui.helper.other.MessageDialog;
import com.evvonia.ijugou.ui.helper.other.SwitchButton;
import com.evvonia.ijugou.ui.helper.other.ToastHelper;
import com.evvonia.ijugou.ui.main.MainActivity;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.InternetCheckHelper;
import com.evvonia.ijugou.util.LanguageHelper;
import com.evvonia.ijugou.util.ShareHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * @ClassName: SettingFragment
 * @Description: Setting Fragment
 *
 */
public class SettingFragment extends Fragment implements OnTouchListener,
		UIInitializer {
	/**
	 * Root view inflated in onCreateView; getViews looks up every child through it, so initUI must
	 * not run before onCreateView.
	 */
	private View view = null;
	/**
	 * variable in components
	 */
	private SwitchButton switchMusic;
	private SwitchButton switchVibrate;
	private TextView tvLanguage;
	private TextView tvLanguagePrompt;
	private TextView tvClearFavorite;
	private TextView tvClearHistory;
	private TextView tvShareSoftware;
	/**
	 * tool variables
	 */
	private ClearFHHandler clearFHHandler;
	/**
	 * Coordinates of the last ACTION_DOWN, shared by all four rows and both confirm buttons; each
	 * ACTION_UP compares against whichever press wrote them last.
	 */
	float x;
	float y;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_setting, container, false);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so switch states and the language name are reloaded from Setting
		// each time and a new ClearFHHandler replaces the previous one.
		initUI();
	}

	@Override
	public void initUI() {
		getViews();
		initViews();
		bindListeners();
		initHandlers();
	}

	@Override
	public void getViews() {
		switchMusic = (SwitchButton) view.findViewById(R.id.switchMusic);
		switchVibrate = (SwitchButton) view.findViewById(R.id.switchVibrate);
		tvLanguage = (TextView) view.findViewById(R.id.tvLanguage);
		tvLanguagePrompt = (TextView) view.findViewById(R.id.tvLanguagePrompt);
		tvClearFavorite = (TextView) view.findViewById(R.id.tvClearFavorite);
		tvClearHistory = (TextView) view.findViewById(R.id.tvClearHistory);
		tvShareSoftware = (TextView) view.findViewById(R.id.tvShare);
	}

	/**
	 * init views
	 */
	private void initViews() {
		// Called before bindListeners in initUI, so on the first start, loading the saved values
		// into the switches happens while no listener is attached yet.
		Setting setting = Setting.getInstance();
		switchMusic.setChecked(setting.isMusic());
		switchVibrate.setChecked(setting.isVibrate());
		tvLanguage.setText(LanguageHelper.getInstance().getName());
	}

	@Override
	public void bindListeners() {
		// Each switch writes its new state straight into the Setting singleton, with no separate
		// save step.
		switchMusic
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Setting.getInstance().setMusic(isChecked);
					}
				});
		switchVibrate
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Setting.getInstance().setVibrate(isChecked);
					}
				});

		// The four rows share this fragment as listener; onTouch tells them apart by comparing the
		// view reference.
		tvLanguagePrompt.setOnTouchListener(this);
		tvClearFavorite.setOnTouchListener(this);
		tvClearHistory.setOnTouchListener(this);
		tvShareSoftware.setOnTouchListener(this);
	}

	@Override
	public void adjustSizes() {

	}

	@Override
	public void initHandlers() {
		// Created here, on the thread running onStart, so the Handler is bound to that thread's
		// Looper and the worker threads post results back to it.
		clearFHHandler = new ClearFHHandler(this);
	}

	@Override
	public void initAnimations() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Each row follows the same pattern: press sets a highlight color and records the point,
		// release or cancel restores the background, and release counts as a tap only when both
		// axes moved at most Setting.SHIFT; for example, a press at (100, 40) released at (103,
		// 44) is a tap only if SHIFT is at least 4.
		if (v == tvLanguagePrompt) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundColor(Color.argb(255, 209, 210, 212));
				x = event.getX();
				y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.split_border);
				// The request code lets onActivityResult recognise the picker's reply.
				if (Math.abs(event.getX() - x) <= Setting.SHIFT
						&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
					// 弹出选择语种Activity
					Intent intent = new Intent(getActivity(),
							ChangeLanguageDialog.class);
					startActivityForResult(intent, ActivityMessage.MSG_CHANGE_LANGUAGE);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.split_border);
				break;
			default:
				break;
			}
		} else if (v == tvClearFavorite) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				tvClearFavorite.setBackgroundColor(Color.argb(255, 209, 210,
						212));
				x = event.getX();
				y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				tvClearFavorite.setBackgroundResource(R.drawable.split_border);
				if (Math.abs(event.getX() - x) <= Setting.SHIFT
						&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
					// Without a connection nothing happens beyond restoring the row background; no
					// dialog is shown.
					if (InternetCheckHelper.checkInternet(this.getActivity())) {
						final MessageDialog messageDialog = new MessageDialog(
								getActivity());
						messageDialog
								.show(true,
										getString(R.string.setting_clear_favorite),
										getString(R.string.msg_clear_favorite_sure));
						// The confirm button reuses the same tap test, fading to 0.6 alpha while
						// pressed, and dismisses the dialog before the request starts.
						messageDialog
								.setOnConfirmTouchListener(new OnTouchListener() {
									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											v.setAlpha(0.6F);
											x = event.getX();
											y = event.getY();
											break;
										case MotionEvent.ACTION_UP:
											v.setAlpha(1);
											if (Math.abs(event.getX() - x) <= Setting.SHIFT
													&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
												messageDialog.dismiss();
												// The HTTP call runs on its own thread; only the
												// handler message reaches the UI, so the toast is
												// shown on the handler's thread.
												new Thread() {
													@Override
													public void run() {
														JSONObject jsonObject = HttpHelper
																.getInstance()
																.clearFavoriteRequest();
														// Success needs a non-null response whose "message"
														// field equals the exact expected text; a null
														// response, a missing field, other text or a parsing
														// exception all send the failure code.
														if (jsonObject != null) {
															try {
																if (jsonObject
																		.has("message")) {
																	String responseMessage = jsonObject
																			.getString("message");
																	if ("Successfully truncate favorite list"
																			.equals(responseMessage)) {
																		// This branch sends literal codes 60 and 61, while
																		// ClearFHHandler switches on the HandlerMessage
																		// constants.
																		clearFHHandler
																				.sendEmptyMessage(60);
																	} else {
																		clearFHHandler
																				.sendEmptyMessage(61);
																	}
																} else {
																	clearFHHandler
																			.sendEmptyMessage(61);
																}
															} catch (Exception e) {
																clearFHHandler
																		.sendEmptyMessage(61);
															}
														} else {
															clearFHHandler
																	.sendEmptyMessage(61);
														}
													}
												}.start();
											}
											break;
										case MotionEvent.ACTION_CANCEL:
											v.setAlpha(1);
											break;
										default:
											break;
										}
										return true;
									}
								});
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				tvClearFavorite.setBackgroundResource(R.drawable.split_border);
				break;
			default:
				break;
			}
		} else if (v == tvClearHistory) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				tvClearHistory.setBackgroundColor(Color.argb(255, 209, 210, 212));
				x = event.getX();
				y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				tvClearHistory.setBackgroundResource(R.drawable.split_border);
				if (Math.abs(event.getX() - x) <= Setting.SHIFT
						&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
					if (InternetCheckHelper.checkInternet(this.getActivity())) {
						final MessageDialog messageDialog = new MessageDialog(
								getActivity());
						messageDialog
								.show(true,
										getString(R.string.setting_clear_history),
										getString(R.string.msg_clear_history_sure));
						messageDialog
								.setOnConfirmTouchListener(new OnTouchListener() {
									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											v.setAlpha(0.6F);
											x = event.getX();
											y = event.getY();
											break;
										case MotionEvent.ACTION_UP:
											v.setAlpha(1);
											if (Math.abs(event.getX() - x) <= Setting.SHIFT
													&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
												messageDialog.dismiss();
												new Thread() {
													@Override
													public void run() {
														JSONObject jsonObject = HttpHelper
																.getInstance()
																.clearHistoryRequest();
														if (jsonObject != null) {
															try {
																if (jsonObject
																		.has("message")) {
																	String responseMessage = jsonObject
																			.getString("message");
																	// Same decision chain as favorites, but it sends the
																	// named HandlerMessage history constants.
																	if ("Successfully truncate history"
																			.equals(responseMessage)) {
																		clearFHHandler
																				.sendEmptyMessage(HandlerMessage.MSG_CLEAR_HISTORY_SUCCEED);
																	} else {
																		clearFHHandler
																				.sendEmptyMessage(HandlerMessage.MSG_CLEAR_HISTORY_FAILED);
																	}
																} else {
																	clearFHHandler
																			.sendEmptyMessage(HandlerMessage.MSG_CLEAR_HISTORY_FAILED);
																}
															} catch (Exception e) {
																clearFHHandler
																		.sendEmptyMessage(HandlerMessage.MSG_CLEAR_HISTORY_FAILED);
															}
														} else {
															clearFHHandler
																	.sendEmptyMessage(HandlerMessage.MSG_CLEAR_HISTORY_FAILED);
														}
													}
												}.start();

											}
											break;
										case MotionEvent.ACTION_CANCEL:
											v.setAlpha(1);
											break;
										default:
											break;
										}
										return true;
									}
								});
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				tvClearHistory.setBackgroundResource(R.drawable.split_border);
				break;
			default:
				break;
			}
		} else if (v == tvShareSoftware) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundColor(Color.argb(255, 209, 210, 212));
				x = event.getX();
				y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				// Unlike the other rows, the share row restores a solid white background instead
				// of the split_border drawable.
				v.setBackgroundColor(Color.argb(255, 255, 255, 255));
				if (Math.abs(event.getX() - x) <= Setting.SHIFT
						&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
					ShareHelper.shareSoftware(getActivity());
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundColor(Color.argb(255, 255, 255, 255));
				break;
			default:
				break;
			}
		}
		// Consuming every event keeps the later ACTION_UP and ACTION_CANCEL coming to this
		// listener after ACTION_DOWN.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result is ignored; any other result is routed by request code.
		if (resultCode == Activity.RESULT_CANCELED) {
			// 返回上一级
		} else {
			switch (requestCode) {
			case ActivityMessage.MSG_CHANGE_LANGUAGE:
				// 解析data
				int language = data.getIntExtra("language", -1);
				// -1 is the default when the "language" extra is absent, so nothing changes in
				// that case.
				if (language != -1) {
					Activity activity = getActivity();
					// 切换成功则重新打开主界面
					if (LanguageHelper.getInstance().changeLanguage(language,
							activity)) {
						// Only when changeLanguage returns true is the host activity finished and
						// a fresh MainActivity started, with the "defaultFragment" extra set to 4.
						activity.finish();
						Intent intent = new Intent(activity, MainActivity.class);
						intent.putExtra("defaultFragment", 4);
						activity.startActivity(intent);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Sets the support Fragment's private mChildFragmentManager field to null through
			// reflection after the normal detach; if the field is missing or cannot be written,
			// the exception is rethrown unchecked, so detaching fails instead of going on
			// silently.
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @ClassName: ClearFHHandler
	 * @Description: Clear All Favorites or Histories Handler
	 *
	 */
	static class ClearFHHandler extends Handler {
		/**
		 * Held weakly, so a pending message keeps no strong reference to the fragment; once it is
		 * collected, messages are dropped.
		 */
		private WeakReference<SettingFragment> mSettingFragment;

		public ClearFHHandler(SettingFragment settingFragment) {
			mSettingFragment = new WeakReference<SettingFragment>(
					settingFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// Favorite and history results map to the same toast texts, info for success and
				// error for failure; unknown codes are ignored.
				SettingFragment settingFragment = mSettingFragment.get();
				if (settingFragment != null) {
					switch (msg.what) {
					case HandlerMessage.MSG_CLEAR_FAVORITE_SUCCEED:
						ToastHelper.info(
								settingFragment.getActivity(),
								settingFragment
										.getString(R.string.msg_clear_succeed));
						break;
					case HandlerMessage.MSG_CLEAR_FAVORITE_FAILED:
						ToastHelper
								.error(settingFragment.getActivity(),
										settingFragment
												.getString(R.string.msg_clear_failed));
						break;
					case HandlerMessage.MSG_CLEAR_HISTORY_SUCCEED:
						ToastHelper.info(
								settingFragment.getActivity(),
								settingFragment
										.getString(R.string.msg_clear_succeed));
						break;
					case HandlerMessage.MSG_CLEAR_HISTORY_FAILED:
						ToastHelper
								.error(settingFragment.getActivity(),
										settingFragment
												.getString(R.string.msg_clear_failed));
						break;

					default:
						break;
					}
				}
			} catch (final Exception e) {
				// Any exception while building or showing a toast, for example one thrown by
				// getString or getActivity on the fragment, is printed and the message is dropped.
				e.printStackTrace();
			}
		}
	}
}
