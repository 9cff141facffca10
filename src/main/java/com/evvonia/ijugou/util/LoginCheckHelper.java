/*
 * Gates actions on login. checkLogin returns true for a logged-in user; otherwise it opens the
 * login screen, with a "login_prompt" extra and a slide-from-right transition, and returns false.
 */
package com.evvonia.ijugou.util;

import android.app.Activity;
import android.content.Intent;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.login.LoginActivity;

/**
 * 登录检测帮助类
 */
public class LoginCheckHelper {

	/**
	 * 检测用户是否已登录，若未登录启动登录框
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean checkLogin(Activity activity) {
		boolean result = true;
		if (!User.getInstance().isLogined()) {
			result = false;
			startLoginActivity(activity);
		}
		return result;
	}

	/**
	 * 启动登录框
	 * 
	 * @param activity
	 */
	public static void startLoginActivity(Activity activity) {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("login_prompt", true);
		activity.startActivity(intent);
		// The transition is set right after startActivity so it applies to this launch.
		activity.overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
	}

}
