/*
 * Runs a settings screen where the user can change the language, clear server-side favorites and
 * history, share the app, clear the image disk cache and log out. Each row reacts to a tap through
 * a touch listener, which gives press feedback and acts only if the finger lifts within
 * Setting.SHIFT of where it went down. The clear-favorites and clear-history rows confirm through
 * a MessageDialog, run the HTTP request on a worker thread, and send the result to ClearFHHandler
 * for a toast on the main thread. Language and login results come back through onActivityResult.
 * Usage timing is created in onCreate, started in onStart and stopped in onStop.
 */
package com.evvonia.ijugou.ui.mine;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.HandlerMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.common.SwipeToCloseActivity;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.helper.other.ChangeLanguageDialog;
import com.evvonia.ijugou.ui.helper.other.MessageDialog;
import com.evvonia.ijugou.ui.helper.other.ToastHelper;
import com.evvonia.ijugou.ui.main.MainActivity;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.InternetCheckHelper;
import com.evvonia.ijugou.util.LanguageHelper;
import com.evvonia.ijugou.util.LoginCheckHelper;
import com.evvonia.ijugou.util.ShareHelper;
import com.evvonia.ijugou.util.usage.Usage;
import com.evvonia.ijugou.util.usage.UsageFragment;
import com.evvonia.ijugou.util.usage.UsageHelper;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class SettingActivity extends SwipeToCloseActivity implements UIInitializer, UsageFragment {

	private RelativeLayout rlLanguage;
	private RelativeLayout rlClearFavorite;
	private RelativeLayout rlClearHistory;
	private RelativeLayout rlShare;
	private RelativeLayout rlMark;
	private RelativeLayout rlCheckUpdate;
	private RelativeLayout rlClearCache;
	private TextView tvCacheSize;
	private ImageView ivReturn;
	private TextView tvLogout;
	/**
	 * Press origin shared by every touch listener, including the ones inside the dialogs. Each
	 * ACTION_DOWN overwrites it, and the matching ACTION_UP compares against it, so only one
	 * gesture can be tracked at a time.
	 */
	float x, y;
	/**
	 * Created in initHandlers. The worker threads started by the clear-favorites and clear-history
	 * confirmations post their results here.
	 */
	private ClearFHHandler clearFHHandler = null;
	/**
	 * Stays null until createUsage runs. startUsage and stopUsage dereference it, so createUsage
	 * must run before onStart, which onCreate ensures.
	 */
	Usage usage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// initUI must come first, because setCacheSize, setLogout and setLanguage write to views
		// that getViews looks up.
		initUI();
		setCacheSize();
		setLogout();
		setLanguage();
		createUsage();
	}

	@Override
	public void adjustSizes() {

	}

	@Override
	public void initUI() {
		getViews();
		// The handler is built before bindListeners so that no confirmation can start a worker
		// thread while clearFHHandler is still null.
		initHandlers();
		bindListeners();
	}

	@Override
	public void getViews() {
		rlLanguage = (RelativeLayout) findViewById(R.id.rlLanguage);
		rlClearFavorite = (RelativeLayout) findViewById(R.id.rlClearFavorite);
		rlClearHistory = (RelativeLayout) findViewById(R.id.rlClearHistory);
		rlShare = (RelativeLayout) findViewById(R.id.rlShare);
		rlMark = (RelativeLayout) findViewById(R.id.rlMark);
		rlCheckUpdate = (RelativeLayout) findViewById(R.id.rlCheckUpdate);
		rlClearCache = (RelativeLayout) findViewById(R.id.rlClearCache);
		tvCacheSize = (TextView) findViewById(R.id.tvCacheSize);
		tvLogout = (TextView) findViewById(R.id.tvLogout);

		ivReturn = (ImageView) findViewById(R.id.ivReturn);
	}

	@Override
	public void initHandlers() {
		clearFHHandler = new ClearFHHandler(this);
	}

	@Override
	public void initAnimations() {

	}

	@Override
	public void bindListeners() {
		// Shared row pattern: ACTION_DOWN greys the row and records the origin, ACTION_UP restores
		// white and acts only on a tap, and ACTION_CANCEL just restores white. Returning true
		// consumes the gesture, so the later events keep arriving at this listener.
		rlLanguage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(0xff, 0xd1, 0xd2, 0xd4));
					x = event.getX();
					y = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.WHITE);
					// only a tap counts, not a finger that moved beyond Setting.SHIFT
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						Intent intent = new Intent(SettingActivity.this,
								ChangeLanguageDialog.class);
						// The chosen language comes back in onActivityResult under the same
						// request code.
						startActivityForResult(intent, ActivityMessage.MSG_CHANGE_LANGUAGE);
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.WHITE);
					break;

				default:
					break;
				}
				return true;
			}
		});
		// The logout text uses alpha 0.6 as press feedback instead of a background colour.
		// Otherwise it follows the same tap test as the rows.
		tvLogout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.6f);
					x = event.getX();
					y = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					v.setAlpha(1f);
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						final MessageDialog messageDialog = new MessageDialog(
								SettingActivity.this);
						messageDialog.show(true,
								getString(R.string.prompt_logout),
								getString(R.string.prompt_logout_confirm));
						// The confirm listener is attached after show(). It repeats the tap test,
						// so a drag across the confirm button does not log out.
						messageDialog
								.setOnConfirmTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											v.setAlpha(0.6f);
											x = event.getX();
											y = event.getY();
											break;

										case MotionEvent.ACTION_UP:
											v.setAlpha(1f);
											if (Math.abs(event.getX() - x) <= Setting.SHIFT
													&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
												messageDialog.dismiss();
												User.getInstance().logout();
												User.getInstance()
														.startLoginTimer();
												// The intent that launched this screen is reused as
												// the result, with logout=true, so the caller learns
												// that the user logged out.
												Intent intent = getIntent();
												intent.putExtra("logout", true);
												setResult(ActivityMessage.MSG_SETTING_LOGOUT, intent);
												// Re-reads the login state from User and sets the
												// logout button's visibility before the screen
												// closes.
												setLogout();
												finish();
											}
											break;

										case MotionEvent.ACTION_CANCEL:
											v.setAlpha(1f);
											break;

										default:
											break;
										}
										return true;
									}
								});
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1f);
					break;

				default:
					break;
				}

				return true;
			}
		});
		rlClearFavorite.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(0xff, 0xd1, 0xd2, 0xd4));
					x = event.getX();
					y = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.WHITE);
					// The checks short-circuit from left to right: first the tap test, then the
					// login check, then the connectivity check. The confirmation dialog appears
					// only when all of them pass.
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT
							&& LoginCheckHelper.checkLogin(SettingActivity.this)
							&& InternetCheckHelper
									.checkInternet(SettingActivity.this)) {
						final MessageDialog messageDialog = new MessageDialog(
								SettingActivity.this);
						messageDialog
								.show(true,
										getString(R.string.setting_clear_favorite),
										getString(R.string.msg_clear_favorite_sure));
						messageDialog
								.setOnConfirmTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											v.setAlpha(0.6f);
											x = event.getX();
											y = event.getY();
											break;

										case MotionEvent.ACTION_UP:
											v.setAlpha(1f);
											if (Math.abs(event.getX() - x) <= Setting.SHIFT
													&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
												messageDialog.dismiss();
												// The request runs off the UI thread. Its outcome
												// only reaches the UI through clearFHHandler, which
												// was created on the main thread during onCreate and
												// so handles messages there.
												new Thread() {
													@Override
													public void run() {
														JSONObject jsonObject = HttpHelper
																.getInstance()
																.clearFavoriteRequest();
														// Success requires a non-null response whose
														// "message" equals the exact success text. A null
														// response, a missing key, any other text, or an
														// exception while reading all send the failure code.
														if (jsonObject != null) {
															try {
																if (jsonObject
																		.has("message")) {
																	String message = jsonObject
																			.getString("message");
																	if ("Successfully truncate favorite list"
																			.equals(message)) {
																		// Raw codes are sent here: 60 on success and 61 on
																		// failure. ClearFHHandler matches msg.what against
																		// the HandlerMessage constants.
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
															} catch (Exception ex) {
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
											v.setAlpha(1f);
											break;

										default:
											break;
										}
										return true;
									}
								});
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.WHITE);
					break;

				default:
					break;
				}
				return true;
			}
		});
		rlClearHistory.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(0xff, 0xd1, 0xd2, 0xd4));
					x = event.getX();
					y = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.WHITE);
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT
							&& LoginCheckHelper.checkLogin(SettingActivity.this)
							&& InternetCheckHelper
									.checkInternet(SettingActivity.this)) {
						final MessageDialog messageDialog = new MessageDialog(
								SettingActivity.this);
						messageDialog.show(true,
								getString(R.string.setting_clear_history),
								getString(R.string.msg_clear_history_sure));
						messageDialog
								.setOnConfirmTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											v.setAlpha(0.6f);
											x = event.getX();
											y = event.getY();
											break;

										case MotionEvent.ACTION_UP:
											v.setAlpha(1f);
											if (Math.abs(event.getX() - x) <= Setting.SHIFT
													&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
												messageDialog.dismiss();
												new Thread() {
													@Override
													public void run() {
														JSONObject jsonObject = HttpHelper
																.getInstance()
																.clearHistoryRequest();
														// Same decision as the favorites request, but with
														// the history success text and the named
														// HandlerMessage history constants.
														if (jsonObject != null) {
															try {
																if (jsonObject
																		.has("message")) {
																	String message = jsonObject
																			.getString("message");
																	if ("Successfully truncate history"
																			.equals(message)) {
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
											v.setAlpha(1f);
											break;

										default:
											break;
										}
										return true;
									}
								});
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.WHITE);
					break;

				default:
					break;
				}
				return true;
			}
		});
		rlShare.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(0xff, 0xd1, 0xd2, 0xd4));
					x = event.getX();
					y = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.WHITE);
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						// Sharing needs neither a login nor a network check, only a tap.
						ShareHelper.shareSoftware(SettingActivity.this);
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.WHITE);
					break;

				default:
					break;
				}
				return true;
			}
		});
		rlMark.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(0xff, 0xd1, 0xd2, 0xd4));
					x = event.getX();
					y = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.WHITE);
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						// Both the rate row and the check-update row only show a "coming soon"
						// warning toast for now.
						ToastHelper.warning(SettingActivity.this,
								getString(R.string.prompt_coming_soon));
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.WHITE);
					break;

				default:
					break;
				}
				return true;
			}
		});
		rlCheckUpdate.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(0xff, 0xd1, 0xd2, 0xd4));
					x = event.getX();
					y = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.WHITE);
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						ToastHelper.warning(SettingActivity.this,
								getString(R.string.prompt_coming_soon));
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.WHITE);
					break;

				default:
					break;
				}
				return true;
			}
		});
		rlClearCache.setOnTouchListener(new View.OnTouchListener() {

			// Works from the displayed label rather than recomputing the size. "0B" means there is
			// nothing to clear. Otherwise it clears the ImageLoader disk cache, puts the old label
			// into the toast (for example "12M"), and resets the label to "0B".
			private void clearCache() {
				String cacheSize = tvCacheSize.getText().toString();
				if (cacheSize.equals("0B")) {
					ToastHelper.warning(SettingActivity.this,
							getString(R.string.setting_clear_cache_no_need));
				} else {
					ImageLoader.getInstance().clearDiskCache();
					ToastHelper.info(
							SettingActivity.this,
							String.format(
									getString(R.string.setting_clear_cache_finished),
									cacheSize));
					tvCacheSize.setText("0B");
				}
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(0xff, 0xd1, 0xd2, 0xd4));
					x = event.getX();
					y = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.WHITE);
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						clearCache();
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.WHITE);
					break;

				default:
					break;
				}
				return true;
			}
		});
		// Uses a plain click, not the tap test. finish() then applies the slide-out animation.
		ivReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Shows the name of the current language from LanguageHelper. It runs once in onCreate,
	 * because a successful language change restarts the app.
	 */
	private void setLanguage() {
		TextView tvLanguage = (TextView) findViewById(R.id.tvLanguage);
		tvLanguage.setText(LanguageHelper.getInstance().getName());
	}

	/**
	 * Called from onCreate, after a confirmed logout, and after a login result, so the button
	 * reflects the current state of User.
	 */
	private void setLogout() {
		if (User.getInstance().isLogined()) {
			tvLogout.setVisibility(View.VISIBLE);
		} else {
			tvLogout.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds up the lengths of the files listed directly in the cache directory and prints the total
	 * in the largest unit that is at least 1, using integer division. For example, 5,500,000 bytes
	 * gives 5M, 800,000 bytes gives 0M and falls to 781K, and 500 bytes gives 500B. An empty cache
	 * yields "0B", the value clearCache checks for.
	 */
	private String getCacheSize() {
		DiskCache cache = ImageLoader.getInstance().getDiskCache();
		File cacheDir = cache.getDirectory();
		File[] files = cacheDir.listFiles();
		long cacheSize = 0;
		for (File file : files != null ? files : new File[0]) { // no folder: nothing cached
			cacheSize += file.length();
		}
		String cacheText = "";
		long temp = cacheSize / 1024 / 1024;
		if (temp > 0) {
			cacheText = String.format("%dM", temp);
		} else {
			temp = cacheSize / 1024;
			if (temp > 0) {
				cacheText = String.format("%dK", temp);
			} else {
				cacheText = String.format("%dB", cacheSize);
			}
		}
		return cacheText;
	}

	private void setCacheSize() {
		tvCacheSize.setText(getCacheSize());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child returns early, so neither branch reads its extras.
		if (resultCode == RESULT_CANCELED) {
			return;
		}

		switch (requestCode) {
		case ActivityMessage.MSG_CHANGE_LANGUAGE:
			// -1 is the fallback for an absent extra, meaning no language was picked.
			int language = data.getIntExtra("language", -1);
			if (language != -1) {
				// On a successful change, this screen closes and MainActivity starts with
				// NEW_TASK|CLEAR_TASK. That clears the old activities from the task and rebuilds
				// the UI under the new language.
				if (LanguageHelper.getInstance().changeLanguage(language, this)) {
					finish();
					Intent intent = new Intent(this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
			}
			break;

		// After a login result, the logout button is shown again and the caller gets logout=false
		// through the same result code used for logout.
		case ActivityMessage.MSG_LOGIN:
			setLogout();
			Intent intent = getIntent();
			intent.putExtra("logout", false);
			setResult(ActivityMessage.MSG_SETTING_LOGOUT, intent);
			break;

		default:
			break;
		}
	}

	@Override
	public void finish() {
		// Every exit from this screen goes through here. That includes the back icon, the logout
		// confirmation and the language change. Each exit gets the left-to-right slide and cancels
		// any toast still showing.
		super.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		ToastHelper.cancel();
	}

	/**
	 * Static, and holds the activity only through a WeakReference, so queued messages do not keep
	 * a finished screen in memory. Messages that arrive after the activity is collected are
	 * dropped silently.
	 */
	static class ClearFHHandler extends Handler {

		private WeakReference<SettingActivity> mSettingActivity;

		public ClearFHHandler(SettingActivity settingActivity) {
			mSettingActivity = new WeakReference<SettingActivity>(
					settingActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Any exception while building or showing a toast is printed and swallowed, so a late
			// message cannot crash the main thread.
			try {
				SettingActivity settingActivity = mSettingActivity.get();
				if (settingActivity != null) {
					switch (msg.what) {
					case HandlerMessage.MSG_CLEAR_FAVORITE_SUCCEED:
						ToastHelper.info(settingActivity,
								settingActivity.getString(R.string.msg_clear_succeed));
						break;
					case HandlerMessage.MSG_CLEAR_FAVORITE_FAILED:
						ToastHelper.error(settingActivity,
								settingActivity.getString(R.string.msg_clear_failed));
						break;
					case HandlerMessage.MSG_CLEAR_HISTORY_SUCCEED:
						ToastHelper.info(settingActivity,
								settingActivity.getString(R.string.msg_clear_succeed));
						break;
					case HandlerMessage.MSG_CLEAR_HISTORY_FAILED:
						ToastHelper.error(settingActivity,
								settingActivity.getString(R.string.msg_clear_failed));
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void createUsage() {
		// "Setting" is the label under which this screen's usage time is recorded.
		usage = UsageHelper.createUsage("Setting");
	}

	@Override
	public void startUsage() {
		usage.startTimer();
	}

	@Override
	public void stopUsage() {
		usage.stopTimer();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Timing runs only while the screen is visible, paired with stopUsage in onStop.
		startUsage();
	}

	@Override
	protected void onStop() {
		super.onStop();

		stopUsage();
	}
}
