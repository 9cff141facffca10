package com.evvonia.ijugou.ui.helper.other;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.util.DensityHelper;

/**
 * 
* @ClassName: MessageDialog 
* @Description: 自定义信息对话框
*
 */
public class MessageDialog extends Dialog {

	private RelativeLayout rlRoot;

	private TextView tvTitle, tvMsg;

	private Button btnConfirm, btnCancel;

	// 按下时的触摸坐标
	float x, y;

	/**
	 * onCreate() replaces this content with message_dialog. The view fields stay null until
	 * onCreate() runs through create() or the first show().
	 */
	public MessageDialog(Context context) {
		super(context, R.style.Theme_MessageDialog);
		setContentView(R.layout.process_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_dialog);

		getViews();

		// Shared by both buttons. It dims the pressed button and dismisses only when the release
		// is within Setting.SHIFT of the press on both axes, so a drag off the button does not
		// close the dialog.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.6f);
					x = event.getX();
					y = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					v.setAlpha(1);
					if (Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT)
						dismiss();
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1);
					break;

				default:
					break;
				}
				// Returning true consumes every event, so click listeners on these buttons never
				// fire while this touch listener is attached.
				return true;
			}
		};
		btnConfirm.setOnTouchListener(onTouchListener);
		btnCancel.setOnTouchListener(onTouchListener);
	}

	private void getViews() {
		rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
		tvTitle = (TextView) findViewById(R.id.tvProductTitle);
		tvMsg = (TextView) findViewById(R.id.tvMsg);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnCancel = (Button) findViewById(R.id.btnCancel);
	}

	/**
	 * 
	* @Title: adjustWidth 
	* @Description: 调整大小
	* @param iWantCancel    
	* @return void    
	 */
	private void adjustWidth(boolean iWantCancel) {
		ViewGroup.LayoutParams layoutParams = rlRoot.getLayoutParams();
		int width;
		// Pads use 40% of the screen width and phones 80%. For example, a 1080 px phone screen
		// gives a 864 px root.
		if (Setting.getInstance().isPad())
			width = (int) (DensityHelper.screenWidth * 0.4);
		else
			width = (int) (DensityHelper.screenWidth * 0.8);

		// 根布局宽度
		layoutParams.width = width;
		rlRoot.setLayoutParams(layoutParams);

		// 调整确定按钮宽度
		layoutParams = btnConfirm.getLayoutParams();
		if (iWantCancel) {
			btnCancel.setVisibility(View.VISIBLE);
			// Two buttons split the root width less 50 dp. At 864 px and a density of 3, that is
			// (864 - 150) / 2 = 357 px each.
			layoutParams.width = (width - DensityHelper.dp2px(50)) / 2;
			btnConfirm.setLayoutParams(layoutParams);

			// 调整取消按钮宽度
			layoutParams = btnCancel.getLayoutParams();
			layoutParams.width = (width - DensityHelper.dp2px(50)) / 2;
			btnCancel.setLayoutParams(layoutParams);
		} else {
			// A single button takes the root width less 40 dp, for example 864 - 120 = 744 px.
			layoutParams.width = width - DensityHelper.dp2px(40);
			btnConfirm.setLayoutParams(layoutParams);
			btnCancel.setVisibility(View.GONE);
		}
	}

	/**
	 * 
	* @Title: show 
	* @Description: 显示消息对话框
	* @param msg    进行显示的消息
	 */
	public void show(String msg) {
		show(false, getContext().getString(R.string.message_dialog_title), msg);
	}

	/**
	 * 
	* @Title: show 
	* @Description: 显示消息对话框
	* @param @param title 信息标题
	* @param @param msg    进行显示的消息
	 */
	public void show(String title, String msg) {
		show(false, title, msg);
	}

	/**
	 * 
	* @Title: show 
	* @Description: 显示消息对话框
	* @param @param iWantCancel 是否有取消按钮
	* @param @param title 信息标题
	* @param @param msg    进行显示的消息
	 */
	public void show(boolean iWantCancel, String title, String msg) {
		// super.show() must come first: on the first show it runs onCreate(), which fills the view
		// fields that the next lines use.
		super.show();
		tvTitle.setText(title);
		tvMsg.setText(msg);

		// Runs on every show because iWantCancel may differ between calls, and it also toggles
		// whether the cancel button is visible.
		adjustWidth(iWantCancel);
	}

	/**
	 * 
	* @Title: show 
	* @Description: 显示对话框
	* @param @param title 信息标题
	* @param @param msg 消息
	* @param @param confirmName 确定按钮命名
	 */
	public void show(String title, String msg, String confirmName) {
		show(false, title, msg, confirmName);
	}

	/**
	 * 
	* @Title: show 
	* @param @param iWantCancel 是否有取消按钮
	* @param @param title 信息标题
	* @param @param msg 消息
	* @param @param confirmName 确定按钮命名
	 */
	public void show(boolean iWantCancel, String title, String msg, String confirmName) {
		super.show();
		tvTitle.setText(title);
		tvMsg.setText(msg);
		btnConfirm.setText(confirmName);

		adjustWidth(iWantCancel);
	}

	/**
	 * 
	* @Title: show 
	* @param @param iWantCancel 是否有取消按钮
	* @param @param title 信息标题
	* @param @param msg 消息
	* @param @param confirmName 确定按钮命名
	* @param @param cancelName 取消按钮命名 
	 */
	public void show(boolean iWantCancel, String title, String msg, String confirmName, String cancelName) {
		super.show();
		tvTitle.setText(title);
		tvMsg.setText(msg);
		btnConfirm.setText(confirmName);
		btnCancel.setText(cancelName);

		adjustWidth(iWantCancel);
	}

	/**
	 * 
	* @Title: setOnCancelClickListener 
	* @Description: 设置取消按钮的点击监听器
	* @param @param l
	* @return void
	 */
	public void setOnCancelClickListener(View.OnClickListener l) {
		create(); // the buttons come with onCreate: a listener may be set before the first show
		// The default touch listener consumes all events, so it has to be removed or the new click
		// listener would never be called.
		btnCancel.setOnTouchListener(null);
		btnCancel.setOnClickListener(l);
	}

	/**
	 * 
	* @Title: setOnConfirmTouchListener 
	* @Description: 设置确定按钮触摸监听器
	* @param @param l 
	* @return void
	 */
	public void setOnConfirmTouchListener(View.OnTouchListener l) {
		create();
		// The supplied touch listener replaces the default one, so a tap on confirm no longer
		// dismisses the dialog unless l does so itself.
		btnConfirm.setOnClickListener(null);
		btnConfirm.setOnTouchListener(l);
	}

	/**
	 * 
	* @Title: setOnCancelTouchListener 
	* @Description: 设置取消按钮触摸监听器
	* @param @param l 
	* @return void
	 */
	public void setOnCancelTouchListener(View.OnTouchListener l) {
		create();
		btnCancel.setOnClickListener(null);
		btnCancel.setOnTouchListener(l);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no view in the dialog consumes dismisses the dialog.
		dismiss();
		return super.onTouchEvent(event);
	}

}
