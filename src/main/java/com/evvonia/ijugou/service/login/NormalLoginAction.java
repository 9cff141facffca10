/*
 * Logs in with credentials carried in the request intent and broadcasts User's raw integer result
 * code within the app.
 */
package com.evvonia.ijugou.service.login;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evvonia.ijugou.entity.User;

public class NormalLoginAction implements LoginAction
{
	public final static String LOGIN_ACTION = "com.evvonia.ijugou.service.login.NormalLoginAction";
	public final static String LOGIN_RESULT = "com.evvonia.ijugou.service.login.NormalLoginAction";
	/**
	 * Extra keys the caller must put on the request intent; if one is absent, getStringExtra
	 * yields null, which is passed to login.
	 */
	public final static String LOGIN_PARAM_EMAIL = "LOGIN_PARAM_EMAIL";
	public final static String LOGIN_PARAM_PWD = "LOGIN_PARAM_PWD";

	public void login(Intent intent, Context context)
	{
		String email = intent.getStringExtra(LOGIN_PARAM_EMAIL);
		String pwd = intent.getStringExtra(LOGIN_PARAM_PWD);

		int result = User.getInstance().login(email, pwd);
		Intent loginResult = new Intent();
		loginResult.setAction(NormalLoginAction.LOGIN_RESULT);
		// Unlike AutoLoginAction, the full result code is sent, not just a success flag.
		loginResult.putExtra(NormalLoginAction.LOGIN_RESULT, result);
		LocalBroadcastManager.getInstance(context).sendBroadcast(loginResult);
	}
}
