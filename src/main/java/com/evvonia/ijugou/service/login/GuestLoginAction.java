/*
 * Asks the shared User to log in as a guest and broadcasts the boolean outcome within the app.
 */
package com.evvonia.ijugou.service.login;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evvonia.ijugou.entity.User;

public class GuestLoginAction implements LoginAction
{
	public final static String LOGIN_ACTION = "com.evvonia.ijugou.service.login.GuestLoginAction";
	/**
	 * Equal to LOGIN_ACTION, so the same string is used as the result action and as the extra's
	 * key.
	 */
	public final static String LOGIN_RESULT = "com.evvonia.ijugou.service.login.GuestLoginAction";
	
	@Override
	public void login(Intent intent, Context context)
	{
		// The boolean from guestLogin is forwarded as is.
		boolean bGuestLoginOK = User.getInstance().guestLogin();
		Intent loginResult = new Intent();
		loginResult.setAction(GuestLoginAction.LOGIN_RESULT);
		loginResult.putExtra(GuestLoginAction.LOGIN_RESULT, bGuestLoginOK);
		LocalBroadcastManager.getInstance(context).sendBroadcast(loginResult);
	}
}
