/*
 * Reacts to a broadcast by checking connectivity without any prompt and, only when a network is
 * connected or connecting, starts the user's login timer on a new background thread.
 */
package com.evvonia.ijugou.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvonia.ijugou.entity.User;

/**
 * 自动登录网络改变检测广播接收器
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 网络可用时在后台线程启动登录计时
		if (InternetCheckHelper.checkInternetWithoutPrompt(context)) {
			new Thread() {
				@Override
				public void run() {
					User.getInstance().startLoginTimer();
				}
			}.start();
		}
	}

}
