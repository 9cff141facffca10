/*
 * Retries login using the email and password already stored on the shared User instance, then
 * broadcasts within the app whether it succeeded.
 */
package com.evvonia.ijugou.service.login;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evvonia.ijugou.entity.User;

public class AutoLoginAction implements LoginAction
{
	public final static String LOGIN_ACTION = "com.evvonia.ijugou.service.login.AutoLoginAction";
	/**
	 * Same string as LOGIN_ACTION; it names both the result broadcast's action and its extra key.
	 */
	public final static String LOGIN_RESULT = "com.evvonia.ijugou.service.login.AutoLoginAction";
	
	public void login(Intent intent, Context context)
	{
		boolean bLoginSucceed = false;
		
		User user = User.getInstance();
		int result = user.login(user.getEmail(), user.getPwd());
		if (result == User.MSG_LOGIN_SUCCEED)
		{
			bLoginSucceed = true;
		}
		
		Intent loginResult = new Intent();
		loginResult.setAction(AutoLoginAction.LOGIN_RESULT);
		// True only when login returned User.MSG_LOGIN_SUCCEED; any other code becomes false.
		loginResult.putExtra(AutoLoginAction.LOGIN_RESULT, bLoginSucceed);
		LocalBroadcastManager.getInstance(context).sendBroadcast(loginResult);
	}
}
