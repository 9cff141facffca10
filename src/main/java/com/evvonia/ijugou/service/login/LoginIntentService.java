/*
 * Maps the incoming intent's action to one of three LoginAction classes and runs it on
 * IntentService's worker thread.
 */
package com.evvonia.ijugou.service.login;

import android.app.IntentService;
import android.content.Intent;

public class LoginIntentService extends IntentService
{
	public LoginIntentService()
	{
		super("LoginIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		LoginAction loginAction = null;

		// Any other action leaves loginAction null, so nothing runs and no result is broadcast.
		switch (intent.getAction())
		{
		case NormalLoginAction.LOGIN_ACTION:
			loginAction = new NormalLoginAction();
			break;

		case GuestLoginAction.LOGIN_ACTION:
			loginAction = new GuestLoginAction();
			break;

		case AutoLoginAction.LOGIN_ACTION:
			loginAction = new AutoLoginAction();
			break;
		}

		if (loginAction != null)
		{
			// The service is passed as the Context for the result broadcast.
			loginAction.login(intent, this);
		}
	}
}
