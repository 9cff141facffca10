/*
 * Relays each intent it receives as a local broadcast, so in-app receivers can handle WeChat
 * results, and closes itself at once with a slide transition.
 */
package com.evvonia.ijugou.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.evvonia.ijugou.R;

public class WXEntryActivity extends Activity {
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		finish();
		sendBroadcastWechat(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		this.sendBroadcastWechat(intent);
	}

	@Override
	public void finish() {
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		super.finish();
	}

	private void sendBroadcastWechat(Intent intent) {
		// This overwrites the incoming action, so receivers must register for this action string.
		intent.setAction("WECHAT_SHARE_ACTION");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
