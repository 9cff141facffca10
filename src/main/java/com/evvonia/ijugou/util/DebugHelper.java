/*
 * A hidden debug switch on a screen's change-server button. Three releases, each within a second
 * of the one before, reveal an address field filled with the current server URL and relabel the
 * button. Once the switch is open, a tap applies the typed address, and a two-second hold does the
 * same with the save flag set; either one restarts the app at the splash screen. The touch
 * listener and the delayed runnable share tapCount, lastTapTime, the press point and serverIP.
 * openDebugMode, or setActivity and setRootView followed by debugOption, must run before any touch
 * so the views and activity exist.
 */
package com.evvonia.ijugou.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.splash.SplashActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 调试模式帮助类
 */
public class DebugHelper {

	// singleton
	private static DebugHelper debugHelper = new DebugHelper();;

	/**
	 * 获取实例
	 * 
	 * @return
	 */
	public static DebugHelper getInstance() {
		return debugHelper;
	}

	private View rootView;
	private Activity activity;

	/**
	 * 连接更改按钮点击次数
	 */
	private int tapCount = 1;
	/**
	 * 最大点击次数
	 */
	private final int MAX_TAP_COUNT = 2;
	/**
	 * 点击时间间隔
	 */
	private final int TAP_INTERVAL = 1000;
	/**
	 * 长按切换服务器的时间，毫秒
	 */
	private final int PRESS_TIMEOUT = 2000;
	/**
	 * 上次点击时间
	 */
	private long lastTapTime = 0;
	/**
	 * 按下坐标
	 */
	float x, y;
	/**
	 * 服务器地址
	 */
	private String serverIP;
	/**
	 * Set once an address has been applied, so a later tap or hold cannot restart the app twice.
	 * Reset by debugOption.
	 */
	private boolean changed;

	private DebugHelper() {

	}

	/**
	 * 设置调试模式
	 */
	public void openDebugMode(Activity activity, View rootView) {
		setActivity(activity);
		setRootView(rootView);
		debugOption();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setRootView(View rootView) {
		this.rootView = rootView;
	}

	/**
	 * 设置调试模式
	 */
	public void debugOption() {
		// Resets the tap state so the switch starts closed each time a screen wires it up.
		tapCount = 1;
		changed = false;
		final EditText etServerIP = (EditText) rootView
				.findViewById(R.id.etServerIP);
		final Button btnChangeIP = (Button) rootView
				.findViewById(R.id.btnChangeIP);
		btnChangeIP.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.6f);
					x = event.getX();
					y = event.getY();
					// 可以长按启动测试情况
					if (tapCount > MAX_TAP_COUNT) {
						// Any pending hold is cancelled before re-arming, so at most one delayed
						// apply is queued. The address is read at press time because the runnable
						// uses serverIP, not the field.
						longPressHandler.removeCallbacks(changeServerIPRunnable);
						serverIP = etServerIP.getText().toString();
						// 连接新服务器
						longPressHandler.postDelayed(changeServerIPRunnable,
								PRESS_TIMEOUT);
					}
					break;
				case MotionEvent.ACTION_UP:
					v.setAlpha(1.0f);
					// Releasing before PRESS_TIMEOUT cancels the hold, so the saving path only
					// fires after a full two seconds pressed.
					longPressHandler.removeCallbacks(changeServerIPRunnable);
					// A release more than Setting.SHIFT from the press point counts as a drag and
					// leaves all tap state untouched.
					if (Math.abs(event.getX() - x) > Setting.SHIFT
							|| Math.abs(event.getY() - y) > Setting.SHIFT) {
						// 位移过大，放弃操作
						break;
					}
					// 已开启调试模式则连接新服务器
					if (tapCount > MAX_TAP_COUNT) {
						serverIP = etServerIP.getText().toString();
						changeServerIP(false);
						break;
					}
					// Trace: the first release is late against lastTapTime, so tapCount becomes 1.
					// A second release within a second raises it to 2. A third within a second
					// finds it equal to MAX_TAP_COUNT, opens the field and sets it to 3.
					if (System.currentTimeMillis() - lastTapTime < TAP_INTERVAL) {
						if (tapCount < MAX_TAP_COUNT) {
							Log.e("iJugou", "debug change server ip tapped "
									+ tapCount);
							tapCount++;
							lastTapTime = System.currentTimeMillis();
							break;
						} else if (tapCount == MAX_TAP_COUNT) {
							Log.e("iJugou", "debug change server ip opened!");
							etServerIP.setVisibility(View.VISIBLE);
							btnChangeIP.setText(activity
									.getString(R.string.register_confirm));
							btnChangeIP
									.setBackgroundResource(R.drawable.rounded_border_red_bg);
							etServerIP.setText(HttpHelper.getInstance()
									.getServerUrl());
							tapCount++;
							break;
						}
					} else {
						// A slow release starts a fresh sequence, counting as its first tap
						// through the lastTapTime update below.
						tapCount = 1;
					}
					lastTapTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0f);
					longPressHandler.removeCallbacks(changeServerIPRunnable);
					break;
				default:
					break;
				}

				// Returning true consumes every event, so the button's own click handling never
				// runs.
				return true;
			}
		});
	}

	/**
	 * Built with the looper of the thread that creates the singleton, so the delayed runnable runs
	 * on that thread.
	 */
	Handler longPressHandler = new Handler();
	private Runnable changeServerIPRunnable = new Runnable() {
		@Override
		public void run() {
			changeServerIP(true);
		}
	};

	/**
	 * 改变IP地址
	 */
	private void changeServerIP(boolean save) {
		// 将变动保存到偏好设置
		if (!changed) {
			// Stores the address, then finishes this activity and starts the splash screen in a
			// new, cleared task so the app restarts against it. If setDebugServerIp throws,
			// changed stays false and another attempt is possible.
			try {
				HttpHelper.getInstance().setDebugServerIp(serverIP, save);
				changed = true;
				activity.finish();
				Intent intent = new Intent(activity, SplashActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.zoom_in,
						R.anim.zoom_out);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Four dot-separated groups, each 0 to 255 written with one to three digits; leading zeros
	 * such as "010" are accepted.
	 */
	private static final String IP_PATTERN = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

	/**
	 * 利用正则判断IP有效性
	 * 
	 * @param ip
	 * @return
	 */
	public static boolean ipValidate(String ip) {
		Pattern p = Pattern.compile(IP_PATTERN);
		Matcher m = p.matcher(ip);
		return m.matches();
	}
}
