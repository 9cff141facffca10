/*
 * Common entry point that each login variant implements for the service.
 */
package com.evvonia.ijugou.service.login;

import android.content.Context;
import android.content.Intent;

public interface LoginAction
{
	public void login(Intent intent, Context context);
}
