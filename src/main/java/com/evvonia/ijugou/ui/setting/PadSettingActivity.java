/*
 * Runs a tablet settings screen. The music and vibrate switches write straight into the Setting
 * singleton. Four text rows act as buttons through one touch handler, which counts a press as a
 * tap only when the finger lifts near where it went down. The language row opens a chooser and
 * returns the choice to the caller. The clear-favorite and clear-history rows ask for
 * confirmation, send the request on a background thread, and post a result code to ClearFHHandler,
 * which shows a toast on the main thread. Fields x and y are shared by every tap test.
 */
package com.evvonia.ijugou.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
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
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.InternetCheckHelper;
import com.evvonia.ijugou.util.LanguageHelper;
import com.evvonia.ijugou.util.ShareHelper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class PadSettingActivity extends Activity implements OnTouchListener,
		UIInitializer {
	private SwitchButton switchMusic, switchVibrate;
	private TextView tvLanguage, tvLanguagePrompt, tvClearFavorite,
			tvClearHistory, tvShareSoftware;
	private ClearFHHandler clearFHHandler;
	/**
	 * Every row listener and both dialog confirm buttons write and read these, so a tap test is
	 * only meaningful when its ACTION_DOWN arrived before its ACTION_UP on the same view.
	 */
	float x, y;// 记录滑动事件的起始点

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_pad);
		// onStart repeats these three steps through initUI, and only initUI creates
		// clearFHHandler, so the handler is not set until onStart has run.
		this.getViews();
		this.initViews();
		this.bindListeners();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, so the switches and language label reflect
		// the current Setting and LanguageHelper values even if they changed elsewhere.
		this.initUI();
	}

	@Override
	public void initUI() {
		this.getViews();
		this.initViews();
		this.bindListeners();
		// The handler is built here on the main thread, so it is bound to the main looper and its
		// toasts run on the UI thread even when worker threads post to it.
		this.initHandlers();
	}

	@Override
	public void getViews() {
		this.switchMusic = (SwitchButton) findViewById(R.id.switchMusic);
		this.switchVibrate = (SwitchButton) findViewById(R.id.switchVibrate);
		this.tvLanguage = (TextView) findViewById(R.id.tvLanguage);
		this.tvLanguagePrompt = (TextView) findViewById(R.id.tvLanguagePrompt);
		this.tvClearFavorite = (TextView) findViewById(R.id.tvClearFavorite);
		this.tvClearHistory = (TextView) findViewById(R.id.tvClearHistory);
		this.tvShareSoftware = (TextView) findViewById(R.id.tvShare);
	}

	/**
	 * Sets the switches before bindListeners attaches their listeners, so filling them from
	 * Setting does not write the same values back.
	 */
	private void initViews() {
		Setting setting = Setting.getInstance();
		this.switchMusic.setChecked(setting.isMusic());
		this.switchVibrate.setChecked(setting.isVibrate());
		this.tvLanguage.setText(LanguageHelper.getInstance().getName());
	}

	@Override
	public void bindListeners() {
		this.switchMusic
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each toggle is stored at once; there is no separate save step.
						Setting.getInstance().setMusic(isChecked);
					}
				});
		this.switchVibrate
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Setting.getInstance().setVibrate(isChecked);
					}
				});
		// All four rows share this activity's onTouch, which tells them apart by comparing the
		// view reference.
		this.tvLanguagePrompt.setOnTouchListener(this);
		this.tvClearFavorite.setOnTouchListener(this);
		this.tvClearHistory.setOnTouchListener(this);
		this.tvShareSoftware.setOnTouchListener(this);
	}

	@Override
	public void adjustSizes() {

	}

	@Override
	public void initHandlers() {
		this.clearFHHandler = new ClearFHHandler(this);
	}

	@Override
	public void initAnimations() {
	}

	/**
	 * Treats DOWN then UP as a tap only if neither axis moved more than Setting.SHIFT. For
	 * example, down at (100, 40) and up at (104, 47) move 4 and 7, so this is a tap when SHIFT is
	 * 7 or more. CANCEL only restores the row's look.
	 */
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {

		if (v == this.tvLanguagePrompt) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Grey pressed highlight; UP and CANCEL restore the normal background so a
				// cancelled press does not stay grey.
				v.setBackgroundColor(Color.argb(255, 209, 210, 212));
				this.x = event.getX();
				this.y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.split_border);
				if (Math.abs(event.getX() - this.x) <= Setting.SHIFT
						&& Math.abs(event.getY() - this.y) <= Setting.SHIFT) {
					Intent intent = new Intent(this, ChangeLanguageDialog.class);
					// This request code is the one onActivityResult switches on to apply the
					// chosen language.
					this.startActivityForResult(intent, ActivityMessage.MSG_CHANGE_LANGUAGE);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.split_border);
				break;
			}

		} else if (v == this.tvClearFavorite) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.tvClearFavorite.setBackgroundColor(Color.argb(255, 209,
						210, 212));
				this.x = event.getX();
				this.y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				this.tvClearFavorite.setBackgroundResource(R.drawable.split_border);
				if (Math.abs(event.getX() - this.x) <= Setting.SHIFT
						&& Math.abs(event.getY() - this.y) <= Setting.SHIFT) {

					// When checkInternet returns false, no dialog is shown here and no request is
					// made.
					if (InternetCheckHelper.checkInternet(this)) {
						final MessageDialog messageDialog = new MessageDialog(
								this);
						messageDialog.show(true,
								this.getString(R.string.setting_clear_favorite),
								this.getString(R.string.msg_clear_favorite_sure));
						// The confirm button gets its own tap test. It reuses the activity's x and
						// y, which works because the row's gesture has already ended by the time
						// the dialog is touched.
						messageDialog
								.setOnConfirmTouchListener(new OnTouchListener() {
									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											v.setAlpha(0.6f);
											PadSettingActivity.this.x = event
													.getX();
											PadSettingActivity.this.y = event
													.getY();
											break;
										case MotionEvent.ACTION_UP:
											v.setAlpha(1.0f);
											if (Math.abs(event.getX()
													- PadSettingActivity.this.x) <= Setting.SHIFT
													&& Math.abs(event.getY()
															- PadSettingActivity.this.y) <= Setting.SHIFT) {
												// The dialog is closed before the request starts, so
												// the user is not left waiting on it during the
												// network call.
												messageDialog.dismiss();
												// The HTTP call runs on a new thread to keep it off
												// the UI thread, and its outcome goes back only
												// through clearFHHandler.
												new Thread() {
													public void run() {
														JSONObject data = HttpHelper
																.getInstance()
																.clearFavoriteRequest();
														if (data != null) {
															try {
																if (data.has("message")) {
																	String msg = data
																			.getString("message");
																	// Success requires this exact message text. A null
																	// response, a missing "message" key, any other text,
																	// or a parse exception all send the failure code.
																	if ("Successfully truncate favorite list"
																			.equals(msg)) {
																		// Posts the raw codes 60 for success and 61 for
																		// failure. ClearFHHandler reacts only to codes that
																		// match one of its HandlerMessage cases.
																		PadSettingActivity.this.clearFHHandler
																				.sendEmptyMessage(60);
																	} else {
																		PadSettingActivity.this.clearFHHandler
																				.sendEmptyMessage(61);
																	}
																} else {
																	PadSettingActivity.this.clearFHHandler
																			.sendEmptyMessage(61);
																}

															} catch (Exception e) {
																PadSettingActivity.this.clearFHHandler
																		.sendEmptyMessage(61);
															}
														} else {
															PadSettingActivity.this.clearFHHandler
																	.sendEmptyMessage(61);
														}
													}
												}.start();
											}
											break;
										case MotionEvent.ACTION_CANCEL:
											v.setAlpha(1.0f);
											break;
										}
										// Consuming the event is what makes the button receive the
										// later ACTION_UP for this gesture.
										return true;
									}
								});
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				this.tvClearFavorite.setBackgroundResource(R.drawable.split_border);
				break;
			}

		} else if (v == this.tvClearHistory) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.tvClearHistory.setBackgroundColor(Color.argb(255, 209,
						210, 212));
				this.x = event.getX();
				this.y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				this.tvClearHistory.setBackgroundResource(R.drawable.split_border);
				if (Math.abs(event.getX() - this.x) <= Setting.SHIFT
						&& Math.abs(event.getY() - this.y) <= Setting.SHIFT) {

					if (InternetCheckHelper.checkInternet(this)) {
						final MessageDialog messageDialog = new MessageDialog(
								this);
						messageDialog.show(true,
								this.getString(R.string.setting_clear_history),
								this.getString(R.string.msg_clear_history_sure));
						messageDialog
								.setOnConfirmTouchListener(new OnTouchListener() {
									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											v.setAlpha(0.6f);
											PadSettingActivity.this.x = event
													.getX();
											PadSettingActivity.this.y = event
													.getY();
											break;
										case MotionEvent.ACTION_UP:
											v.setAlpha(1.0f);
											if (Math.abs(event.getX()
													- PadSettingActivity.this.x) <= Setting.SHIFT
													&& Math.abs(event.getY()
															- PadSettingActivity.this.y) <= Setting.SHIFT) {
												messageDialog.dismiss();
												new Thread() {
													public void run() {
														JSONObject data = HttpHelper
																.getInstance()
																.clearHistoryRequest();
														if (data != null) {
															try {
																if (data.has("message")) {
																	String msg = data
																			.getString("message");
																	// Same rule as the favorite branch: only this exact
																	// message counts as success, and every other
																	// outcome, including an exception, posts
																	// MSG_CLEAR_HISTORY_FAILED.
																	if ("Successfully truncate history"
																			.equals(msg)) {
																		PadSettingActivity.this.clearFHHandler
																				.sendEmptyMessage(HandlerMessage.MSG_CLEAR_HISTORY_SUCCEED);
																	} else {
																		PadSettingActivity.this.clearFHHandler
																				.sendEmptyMessage(HandlerMessage.MSG_CLEAR_HISTORY_FAILED);
																	}
																} else {
																	PadSettingActivity.this.clearFHHandler
																			.sendEmptyMessage(HandlerMessage.MSG_CLEAR_HISTORY_FAILED);
																}
															} catch (Exception e) {
																PadSettingActivity.this.clearFHHandler
																		.sendEmptyMessage(HandlerMessage.MSG_CLEAR_HISTORY_FAILED);
															}
														} else {
															PadSettingActivity.this.clearFHHandler
																	.sendEmptyMessage(HandlerMessage.MSG_CLEAR_HISTORY_FAILED);
														}
													}
												}.start();
											}
											break;
										case MotionEvent.ACTION_CANCEL:
											v.setAlpha(1.0f);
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
			}

		} else if (v == this.tvShareSoftware) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundColor(Color.argb(255, 209, 210, 212));
				this.x = event.getX();
				this.y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				// The share row goes back to plain white instead of the split_border drawable used
				// by the other rows.
				v.setBackgroundColor(Color.argb(255, 255, 255, 255));
				if (Math.abs(event.getX() - this.x) <= Setting.SHIFT
						&& Math.abs(event.getY() - this.y) <= Setting.SHIFT) {
					ShareHelper.shareSoftware(this);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundColor(Color.argb(255, 255, 255, 255));
				break;
			}
		}
		// Returning true for every action, ACTION_DOWN included, claims the gesture, so the later
		// ACTION_UP and ACTION_CANCEL reach this listener.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_CANCELED is assumed to carry a non-null data Intent.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case ActivityMessage.MSG_CHANGE_LANGUAGE:
				// -1 marks a missing "language" extra, and in that case nothing changes.
				int language = data.getIntExtra("language", -1);
				if (language != -1) {
					if (LanguageHelper.getInstance().changeLanguage(language,
							this)) {
						// Reuses this activity's launching Intent as the result, flagged with
						// "changeLanguage", so the caller knows to react to the new language. The
						// activity then closes itself.
						Intent intent = this.getIntent();
						intent.putExtra("changeLanguage", true);
						this.setResult(ActivityMessage.MSG_CHANGE_LANGUAGE, intent);
						this.finish();
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no view consumed arrive here, such as those outside the rows. Any such
		// event, even the first ACTION_DOWN, closes the screen.
		finish();
		return super.onTouchEvent(event);
	}

	/**
	 * Static, with a WeakReference, so a queued message does not keep a finished activity in
	 * memory.
	 */
	static class ClearFHHandler extends Handler {
		private WeakReference<PadSettingActivity> mPadSettingActivity;

		public ClearFHHandler(PadSettingActivity padSettingActivity) {
			mPadSettingActivity = new WeakReference<PadSettingActivity>(
					padSettingActivity);
		}

		public void handleMessage(Message msg) {
			try {
				PadSettingActivity padSettingActivity = mPadSettingActivity
						.get();
				// If the activity has already been collected, the message is dropped without
				// showing a toast.
				if (padSettingActivity != null) {
					switch (msg.what) {
					case HandlerMessage.MSG_CLEAR_FAVORITE_SUCCEED:
						ToastHelper.info(padSettingActivity,
								padSettingActivity
										.getString(R.string.msg_clear_succeed));
						break;
					case HandlerMessage.MSG_CLEAR_FAVORITE_FAILED:
						ToastHelper.error(padSettingActivity,
								padSettingActivity
										.getString(R.string.msg_clear_failed));
						break;
					case HandlerMessage.MSG_CLEAR_HISTORY_SUCCEED:
						ToastHelper.info(padSettingActivity,
								padSettingActivity
										.getString(R.string.msg_clear_succeed));
						break;
					case HandlerMessage.MSG_CLEAR_HISTORY_FAILED:
						ToastHelper.error(padSettingActivity,
								padSettingActivity
										.getString(R.string.msg_clear_failed));
						break;
					}
				}
			} catch (Exception e) {
				// Failures while showing the toast are only logged, so a late message cannot crash
				// the main thread.
				e.printStackTrace();
			}
		}
	}
}
