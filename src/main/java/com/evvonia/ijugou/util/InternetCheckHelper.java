/*
 * Reports whether the active network is connected or connecting. checkInternet also shows a dialog
 * when offline, and its confirm button opens the system settings screen.
 * checkInternetWithoutPrompt returns the same answer silently; ConnectionChangeReceiver uses it
 * from a broadcast, where no dialog is wanted.
 */
package com.evvonia.ijugou.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.helper.other.MessageDialog;

/**
 * 检查网络连接
 */
public class InternetCheckHelper {

	/**
	 * 检查网络是否连接，未连接提示并有跳转连接按钮
	 * 
	 * @return 有连接返回true，无连接返回false
	 */
	public static boolean checkInternet(final Context context) {
		boolean res = true;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which is treated the same as a network that is neither
		// connected nor connecting.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {

			// The dialog is shown and false is returned at once; what the user does in the dialog
			// never changes this result.
			final MessageDialog messageDialog = new MessageDialog(context);
			messageDialog.show(true, context.getString(R.string.internet_title),
					context.getString(R.string.internet_no_access),
					context.getString(R.string.internet_settings));
			messageDialog.setOnConfirmTouchListener(new View.OnTouchListener() {

				float x;
				float y;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A press dims the button. A release within Setting.SHIFT of the press point
					// in both axes dismisses the dialog and opens settings. A larger move or a
					// cancel only restores the alpha.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setAlpha(0.6f);
						x = event.getX();
						y = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						v.setAlpha(1.0f);
						if (Math.abs(event.getX() - x) > Setting.SHIFT
								|| Math.abs(event.getY() - y) > Setting.SHIFT) {
							// 位移过大，放弃操作
							break;
						}
						// 打开系统设置
						messageDialog.dismiss();
						context.startActivity(new Intent(
								Settings.ACTION_SETTINGS));
						break;
					case MotionEvent.ACTION_CANCEL:
						v.setAlpha(1.0f);
						break;
					default:
						break;
					}
					// Consumes every event so the button's own click handling does not also run.
					return true;
				}
			});
			return false;
		}
		return res;
	}
	
	/**
	 * 检查网络是否连接，未连接不提示
	 * 
	 * @return 有连接返回true，无连接返回false
	 */
	public static boolean checkInternetWithoutPrompt(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// Same test as checkInternet, with no dialog.
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			return false;
		}
		return true;
	}
}
