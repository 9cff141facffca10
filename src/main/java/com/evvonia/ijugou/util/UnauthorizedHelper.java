/*
 * Shows a dialog saying the user's authorization failed, with confirm and cancel buttons. Confirm
 * logs the current user out, starts the login screen in a new, cleared task and finishes this
 * activity; cancel only dismisses the dialog. Both buttons share one touch pattern: dim on press,
 * restore on release or cancel, and act only if the release stays within Setting.SHIFT of the
 * press point on both axes.
 */
package com.evvonia.ijugou.util;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.helper.other.MessageDialog;
import com.evvonia.ijugou.ui.login.LoginActivity;

/**
 * 用户未授权帮助类
 */
public class UnauthorizedHelper {

	/**
	 * 展示权限验证错误提示框，用户确认后跳转到登录框
	 * 
	 * @param activity
	 */
	public static void showUnauthorizedMessageDialog(final Activity activity) {
		final MessageDialog messageDialog = new MessageDialog(activity);
		messageDialog.show(
				true,
				activity.getString(R.string.unauthorized_helper_md_title),
				activity.getString(R.string.unauthorized_helper_md_content),
				activity.getString(R.string.unauthorized_helper_md_confirm),
				activity.getString(R.string.unauthorized_helper_md_cancel));
		messageDialog.setOnConfirmTouchListener(new View.OnTouchListener() {

			// Each listener keeps its own press point, so the two buttons never share coordinates.
			float x;
			float y;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.6f);
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setAlpha(1.0f);
					// A release farther than Setting.SHIFT from the press on either axis counts as
					// a drag, and nothing happens.
					if (Math.abs(event.getX() - x) > Setting.SHIFT
							|| Math.abs(event.getY() - y) > Setting.SHIFT) {
						// 位移过大，放弃操作
						break;
					}
					messageDialog.dismiss();
					// 重新登录前退出当前用户
					User.getInstance().logout();
					Intent intent = new Intent(activity, LoginActivity.class);
					// NEW_TASK with CLEAR_TASK removes every activity in the task, so going back
					// from the login screen cannot return to screens that needed authorization.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					activity.startActivity(intent);
					activity.finish();
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0f);
					break;
				default:
					break;
				}

				// Returning true consumes the whole gesture so the view's own click handling never
				// runs.
				return true;
			}
		});
		messageDialog.setOnCancelTouchListener(new View.OnTouchListener() {

			float x;
			float y;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
					// Cancel leaves the user logged in and this activity open.
					messageDialog.dismiss();
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0f);
					break;
				default:
					break;
				}

				return true;
			}
		});
	}

}
