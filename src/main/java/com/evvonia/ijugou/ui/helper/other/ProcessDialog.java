/*
 * Shows a modal dialog with a message and a progress bar whose visibility the caller chooses, and
 * ignores the back key. The views are looked up in onCreate, which Dialog runs on the first show,
 * so show calls super.show() before touching them.
 */
package com.evvonia.ijugou.ui.helper.other;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvonia.ijugou.R;

/**
 * 
* @ClassName: ProcessDialog 
* @Description: 进度条对话框
*
 */
public class ProcessDialog extends Dialog {

	private ProgressBar pbProgress;

	private TextView tvMsg;

	public ProcessDialog(Context context) {
		super(context, R.style.Theme_MessageDialog);
		setContentView(R.layout.process_dialog);
	}

	public ProcessDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.process_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.process_dialog);

		// Must run after this setContentView so the fields hold views of the layout that stays
		// shown.
		getViews();
	}

	private void getViews() {
		pbProgress = (ProgressBar) findViewById(R.id.pbProgress);
		tvMsg = (TextView) findViewById(R.id.tvMsg);
	}

	/**
	 * 
	* @Title: show 
	* @Description: 显示进度条对话框
	* @param @param msg 消息
	 */
	public void show(String msg, int pbVisibility, int btnVisibility) {
		// Runs onCreate on first use, which fills tvMsg and pbProgress; setting the text before
		// this would hit null fields.
		super.show();
		tvMsg.setText(msg);
		pbProgress.setVisibility(pbVisibility);
	}

	/**
	 * 屏蔽掉返回键
	 */
	@Override
	public void onBackPressed() {

	}

}
