/*
 * Runs the email-and-password sign-in screen. It has fields for email and password, a login button
 * enabled only when both are non-empty, a forgot-password link, a register link, and three social
 * buttons that only show a placeholder toast. Login is handed to LoginIntentService with the SHA-1
 * of the password. The outcome returns as a local broadcast, which LoginResponseReceiver maps to a
 * toast and then to loginSucceed or loginFailed. The forgot-password request runs on a plain
 * thread that reports each stage to ForgetPwdHandler, which updates the dialog on the main thread.
 * Taps on most views are detected in onTouch, not with click listeners, using the shared x and y
 * fields.
 */
package com.evvonia.ijugou.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.HandlerMessage;
import com.evvonia.ijugou.entity.ServerMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.service.login.LoginIntentService;
import com.evvonia.ijugou.service.login.NormalLoginAction;
import com.evvonia.ijugou.ui.common.SwipeToCloseActivity;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.helper.other.MessageDialog;
import com.evvonia.ijugou.ui.helper.other.ProcessDialog;
import com.evvonia.ijugou.ui.helper.other.ToastHelper;
import com.evvonia.ijugou.ui.register.SwiftRegisterActivity;
import com.evvonia.ijugou.util.DebugHelper;
import com.evvonia.ijugou.util.DensityHelper;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.InternetCheckHelper;
import com.evvonia.ijugou.util.SHA1Helper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Implements OnTouchListener so one onTouch method handles five views; only ivReturn uses a click
 * listener.
 */
public class LoginActivity extends SwipeToCloseActivity
							implements View.OnTouchListener, UIInitializer {

	/**
	 * Point of the last ACTION_DOWN on any tracked view, in that view's own coordinates; all views
	 * share it, so it assumes one touch sequence at a time.
	 */
	float x, y;
	private ImageView ivReturn;
	private EditText etEmail, etPwd;
	private ImageButton ibQQ, ibWeixin, ibWeibo;
	private TextView tvForgetPwd, tvRegister;
	private Button tvLogin;
	/**
	 * pdLogin is created in onCreate and pdForgetPwd in bindListeners; each must exist before its
	 * flow calls show.
	 */
	ProcessDialog pdForgetPwd, pdLogin;
	ForgetPwdHandler forgetPwdHandler;
	/**
	 * Kept so onDestroy can unregister the same instance that registerReceiver registered.
	 */
	LoginResponseReceiver loginResponseReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login2);
		initUI();
		
		pdLogin = new ProcessDialog(this);
		// An absent extra defaults to false; passing true shows a warning toast with the
		// mine_check_login_prompt text.
		boolean loginPrompt = getIntent().getBooleanExtra("login_prompt", false);
		if(loginPrompt)
			ToastHelper.warning(this, getString(R.string.mine_check_login_prompt));

		// Registering here and unregistering in onDestroy keeps the receiver live for the
		// activity's whole life, including while the login dialog is up.
		registerReceiver();
	}
	
	@Override
	public void initUI() {
		// getViews must run first, because adjustSizes and bindListeners dereference the view
		// fields it fills.
		getViews();
		adjustSizes();
		initHandlers();
		bindListeners();
		DebugHelper.getInstance().openDebugMode(this, getWindow().getDecorView());
	}

	@Override
	public void getViews() {
		ivReturn = (ImageView) findViewById(R.id.ivReturn);
		ibQQ = (ImageButton) findViewById(R.id.ibQQ);
		ibWeixin = (ImageButton) findViewById(R.id.ibWeixin);
		ibWeibo = (ImageButton) findViewById(R.id.ibWeibo);
		tvForgetPwd = (TextView) findViewById(R.id.tvForgetPwd);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etPwd = (EditText) findViewById(R.id.etPwd);
		tvLogin = (Button) findViewById(R.id.tvLogin);
		tvRegister = (TextView) findViewById(R.id.tvRegister);
	}

	@Override
	public void adjustSizes() {
		RelativeLayout rlLogin = (RelativeLayout) findViewById(R.id.rlLogin);
		// On a pad the form is fixed at 360dp wide, and each of the two bottom links gets half of
		// what is left after 62dp, about (360 − 62)/2 = 149dp in pixels. On a phone the same split
		// uses the full screen width: a 1080px screen at density 3 gives (1080 − 186)/2 = 447px.
		if(Setting.getInstance().isPad()) {
			ViewGroup.LayoutParams layoutParams = rlLogin.getLayoutParams();
			layoutParams.width = DensityHelper.dp2px(360);
			rlLogin.setLayoutParams(layoutParams);

			layoutParams = tvForgetPwd.getLayoutParams();
			layoutParams.width = (DensityHelper.dp2px(360) - DensityHelper.dp2px(62)) / 2;
			tvForgetPwd.setLayoutParams(layoutParams);
			// The same LayoutParams object is applied to both links, so they share one instance
			// and one width.
			tvRegister.setLayoutParams(layoutParams);
		} else {
			ViewGroup.LayoutParams layoutParams = tvForgetPwd.getLayoutParams();
			layoutParams.width = (DensityHelper.screenWidth - DensityHelper.dp2px(62)) / 2;
			tvForgetPwd.setLayoutParams(layoutParams);
			tvRegister.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void initHandlers() {
		// The implicit Handler() super call binds to the current thread's Looper; because this
		// runs from onCreate, messages are handled on the main thread.
		forgetPwdHandler = new ForgetPwdHandler(this);
	}

	@Override
	public void initAnimations() {
	}

	@Override
	public void bindListeners() {
		// return button
		ivReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish is overridden below, so this also plays the closing animation.
				finish();
			}
		});

		//QQ login button
		ibQQ.setOnTouchListener(this);
		
		//WeChat login button
		ibWeixin.setOnTouchListener(this);
		
		//Weibo login button
		ibWeibo.setOnTouchListener(this);

		//forget password
		pdForgetPwd = new ProcessDialog(this);
		// pdForgetPwd is created here, so it exists before any forgot-password tap or
		// ForgetPwdHandler message uses it.
		tvForgetPwd.setOnTouchListener(this);
		
		// The prefill runs before the TextWatcher is attached, so it does not call
		// checkLoginButton; the button keeps its layout state until the first edit.
		etEmail.setText(User.getInstance().getEmail());
		
		//login button
		TextWatcher twLogin = new TextWatcher() { 
			@Override 
			public void onTextChanged(CharSequence s, int start, int before, int count) { 
			} 

			@Override 
			public void beforeTextChanged(CharSequence s, int start, 
					int count, int after) { 
			} 

			@Override 
			public void afterTextChanged(Editable s) {
				// Runs after every edit to either field, keeping the button's enabled state in
				// step with both.
				checkLoginButton();
			} 
		}; 
		etEmail.addTextChangedListener(twLogin); 
		etPwd.addTextChangedListener(twLogin); 
		// The framework does not deliver touches to this listener while the button is disabled, so
		// checkLoginButton also blocks login taps on empty fields.
		tvLogin.setOnTouchListener(this);
				
		//register
		tvRegister.setOnTouchListener(this);
		
	}

	/*************************************************
	 * register broadcast receiver
	 *************************************************/
	private void registerReceiver() {
		//create the receiver and filter
        loginResponseReceiver = new LoginResponseReceiver();
        // Only broadcasts with the LOGIN_RESULT action reach the receiver; the same string is also
        // the extra key for the result code.
        IntentFilter intentFilter = new IntentFilter(NormalLoginAction.LOGIN_RESULT);

        //register login response receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(loginResponseReceiver, intentFilter);
	}
	
	/*************************************************
	 * receiver for login responses
	 *************************************************/
	private class LoginResponseReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(NormalLoginAction.LOGIN_RESULT)) {
				boolean succeed = false;
				// The value is -1 when the extra is missing. Any code not matched below, including
				// -1, leaves succeed false and takes the failure path, which re-enables the button
				// without a toast.
				int result = intent.getIntExtra(NormalLoginAction.LOGIN_RESULT, -1);
				switch(result) {
				case User.MSG_CONNECT_SERVER_FAILED:
				// 11 is handled exactly like a server connection failure.
				case 11:
					ToastHelper.error(LoginActivity.this, 
						getString(R.string.login_msg_login_failed) + "\n" + 
						getString(R.string.msg_connect_server_failed));
					succeed = false;
					break;
					
				case User.MSG_INVALID_ACCOUNT:
				case User.MSG_INCORRECT_PWD:
					ToastHelper.error(LoginActivity.this, 
							getString(R.string.login_msg_login_failed) + "\n" +
							getString(R.string.login_msg_invalid_account_or_incorrect_pwd));
					succeed = false;
					break;
					
				case User.MSG_INACTIVATED_USER:
					ToastHelper.warning(LoginActivity.this, 
							getString(R.string.login_msg_login_failed) + "\n" +
							getString(R.string.login_msg_inactivated_user));
					succeed = false;
					break;
						
				case User.MSG_LOGIN_SUCCEED:
					succeed = true;
					break;					
				}
				
				// Posting through the login button queues the follow-up on the main thread after
				// onReceive returns, rather than running it inline.
				if(succeed)
					findViewById(R.id.tvLogin).post(loginSucceedRunnable);
				else
					findViewById(R.id.tvLogin).post(loginFailedRunnable);
			}
		}
	}

	/*************************************************
	 * perform login operations
	 *************************************************/
	private void login() {
		// The dialog stays up until loginSucceed or loginFailed dismisses it after the result
		// broadcast.
		pdLogin.show(getString(R.string.tv_login_prompt_loginning), 
				View.VISIBLE, View.GONE);
		
		Intent loginIntent = new Intent(this, LoginIntentService.class);
		loginIntent.setAction(NormalLoginAction.LOGIN_ACTION);
		// The email is sent as typed; the password is sent only as its SHA-1 digest from
		// SHA1Helper.
		loginIntent.putExtra(NormalLoginAction.LOGIN_PARAM_EMAIL, etEmail.getText().toString());
		try {
			loginIntent.putExtra(NormalLoginAction.LOGIN_PARAM_PWD, SHA1Helper.sha1(etPwd.getText().toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Nothing here waits for the service; its answer arrives through LoginResponseReceiver.
		startService(loginIntent);
	}
	
	private Runnable loginSucceedRunnable = new Runnable() {
		@Override
		public void run() {
			loginSucceed();
		}
	};

	/*************************************************
	 * work done after login succeed
	 *************************************************/	
	private void loginSucceed() {
		pdLogin.dismiss();
		// The login timer is started before the screen closes.
		User.getInstance().startLoginTimer();
		finish();
	}
	
	private Runnable loginFailedRunnable = new Runnable() {
		@Override
		public void run() {
			loginFailed();
		}
	};
	
	/*************************************************
	 * work done after login failed
	 *************************************************/
	private void loginFailed() {
		pdLogin.dismiss();
		// Re-enables the button that onTouch disabled and dimmed, so the user can retry with the
		// same input.
		tvLogin.setEnabled(true);
		tvLogin.setAlpha(1.0f);
	}

	/*************************************************
	 * hide keyboard
	 *************************************************/
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etPwd.getWindowToken(), 0);
	}

	/*************************************************
	 * check if login button can be enabled
	 *************************************************/
	private void checkLoginButton() {
		// Both fields must be non-empty; any character counts, so a single space is enough.
		if(etEmail.getText().length() > 0 && etPwd.getText().length() > 0) {
			tvLogin.setEnabled(true);
			tvLogin.setAlpha(1.0f);
		} else {
			tvLogin.setEnabled(false);
			// 0.6 alpha marks the disabled state, the same value onTouch uses as pressed feedback.
			tvLogin.setAlpha(0.6f);
		}
	}

	/*************************************************
	 * receive activity result
	 *************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled result, such as backing out of the register screen, changes nothing.
    	if (resultCode == RESULT_CANCELED) {    
    		//do nothing
        } else if(resultCode == ActivityMessage.MSG_REGISTER){
        	boolean registerSucceed = data.getBooleanExtra(ActivityMessage.MSG_REGISTER_RESULT, false);
        	
        	if(registerSucceed) {
        		// After a successful registration the email field is refilled from User, which
        		// calls checkLoginButton through the TextWatcher.
        		etEmail.setText(User.getInstance().getEmail());
        	}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	/*************************************************
	 * touch event handler
	 *************************************************/
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Each branch follows one pattern. ACTION_DOWN dims the view to 0.6 and records the point.
		// ACTION_UP counts as a tap only if the finger moved at most Setting.SHIFT on each axis.
		// ACTION_CANCEL just restores alpha. For example, with a down at (20,20), an up at
		// (20+SHIFT, 20) is a tap but an up at (21+SHIFT, 20) is not.
		if(v == ibQQ) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.6f);
				x = event.getX();
				y = event.getY();
				break;

			case MotionEvent.ACTION_UP:
				if((Math.abs(event.getX() - x) <= Setting.SHIFT)
						&& (Math.abs(event.getY() - y) <= Setting.SHIFT)) {
					// Social login only shows a placeholder toast.
					ToastHelper.warning(this, "coming soon!");
				}
				v.setAlpha(1.0f);
				break;
				
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1.0f);
				break;
			}
		} else if(v == ibWeixin) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.6f);
				x = event.getX();
				y = event.getY();
				break;

			case MotionEvent.ACTION_UP:
				if((Math.abs(event.getX() - x) <= Setting.SHIFT)
						&& (Math.abs(event.getY() - y) <= Setting.SHIFT)) {
					ToastHelper.warning(this, "coming soon!");
				}
				v.setAlpha(1.0f);
				break;
				
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1.0f);
				break;
			}
		} else if(v == ibWeibo) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.6f);
				x = event.getX();
				y = event.getY();
				break;

			case MotionEvent.ACTION_UP:
				if((Math.abs(event.getX() - x) <= Setting.SHIFT)
						&& (Math.abs(event.getY() - y) <= Setting.SHIFT)) {
					ToastHelper.warning(this, "coming soon!");
				}
				v.setAlpha(1.0f);
				break;
				
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1.0f);
				break;
			}
		} else if(v == tvForgetPwd) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.6f);
				x = event.getX();
				y = event.getY();
				break;

			case MotionEvent.ACTION_UP:
				// Alpha is restored before the request starts, whereas the other branches restore
				// it after acting.
				v.setAlpha(1.0f);
				if((Math.abs(event.getX() - x) <= Setting.SHIFT)
						&& (Math.abs(event.getY() - y) <= Setting.SHIFT)) {
					// With no email there is nothing to send, so a dialog prompts instead.
					if(etEmail.getText().toString().isEmpty()) {
						//show warning dialog
						MessageDialog messageDialog = new MessageDialog(this);
						messageDialog.show(
								getString(R.string.forget_pwd_title), 
								getString(R.string.forget_pwd_prompt));
					} else {
						// With no connectivity, no request is made and nothing more happens in
						// this branch.
						if(InternetCheckHelper.checkInternet(this)) {
							// the thread keeps its own email and handler: onDestroy clears the fields
							final String email = etEmail.getText().toString();
							final ForgetPwdHandler forgetPwdHandler = this.forgetPwdHandler;
							//sending request
							new Thread() {
								@Override
								public void run() {
									try {
										// This first message shows the progress dialog. Every
										// later path sends exactly one of connect-failed, succeed
										// or failed, and each of those dismisses the dialog.
										forgetPwdHandler.sendEmptyMessage(HandlerMessage.MSG_FORGET_PWD);

										JSONObject data = HttpHelper.getInstance().forgetPwdRequest(email);
										// A null response is treated as the server being
										// unreachable.
										if(data == null) {
											forgetPwdHandler.sendEmptyMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED);
										} else {
											String msg = data.getString(ServerMessage.MSG_JSON_KEY);
											if(ServerMessage.MSG_FORGET_PASSWORD_REQUEST_RECEIVED.equals(msg)) {
												// On success the current session is logged out and
												// the requested email is stored in User, so it can
												// be prefilled later.
												User.getInstance().logout();
												User.getInstance().setEmail(email);

												forgetPwdHandler.sendEmptyMessage(HandlerMessage.MSG_FORGET_PWD_SUCCEED);
											} else {
												forgetPwdHandler.sendEmptyMessage(HandlerMessage.MSG_FORGET_PWD_FAILED);
											}
										}
									} catch(Exception e) {
										e.printStackTrace();
										// Any exception is reported as a failed request, including
										// a missing message key, since JSONObject.getString throws
										// on it.
										forgetPwdHandler.sendEmptyMessage(HandlerMessage.MSG_FORGET_PWD_FAILED);
									}
								}
							}.start();
						}
					}
				}
				break;
				
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1.0f);
				break;
			}
		} else if(v == tvLogin) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// On a valid tap the button stays dimmed and disabled until loginFailed restores
				// it or loginSucceed closes the screen.
				tvLogin.setAlpha(0.6f);
				x = event.getX();
				y = event.getY();
				break;

			case MotionEvent.ACTION_UP:
				if((Math.abs(event.getX() - x) <= Setting.SHIFT)
						&& (Math.abs(event.getY() - y) <= Setting.SHIFT)) {
					if(InternetCheckHelper.checkInternet(this)) {
						// Disabling first stops a second tap from starting a parallel login while
						// the service runs.
						tvLogin.setEnabled(false);
						tvLogin.setAlpha(0.6f);
						login();
					} else {
						tvLogin.setAlpha(1.0f);
					}
				} else {
					tvLogin.setAlpha(1.0f);
				}
				break;
				
			case MotionEvent.ACTION_CANCEL:
				tvLogin.setAlpha(1.0f);
				break;
			}
		} else if(v == tvRegister) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				tvRegister.setAlpha(0.6f);
				x = event.getX();
				y = event.getY();
				break;

			case MotionEvent.ACTION_UP:
				if((Math.abs(event.getX() - x) <= Setting.SHIFT)
						&& (Math.abs(event.getY() - y) <= Setting.SHIFT)) {
					Intent intent = new Intent(LoginActivity.this, SwiftRegisterActivity.class);
					// onActivityResult matches its result code against this same MSG_REGISTER
					// value.
					startActivityForResult(intent, ActivityMessage.MSG_REGISTER);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
				tvRegister.setAlpha(1.0f);
				break;
				
			case MotionEvent.ACTION_CANCEL:
				tvRegister.setAlpha(1.0f);
				break;
			}
		}

		// Returning true consumes every event, so the view keeps receiving the rest of the
		// gesture, and no click handling runs for these views.
		return true;
	}

	@Override
    public void onDestroy()
    {
		super.onDestroy();
		// The receiver is unregistered through the field before it is nulled below; broadcasts
		// after this point are not delivered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginResponseReceiver);
		ibQQ = null;
		ibWeibo = null;
		ibWeixin = null;
		etEmail = null;
		etPwd = null;
		tvLogin = null;
		tvForgetPwd = null;
		tvRegister = null;
		pdForgetPwd = null;
		// A forgot-password thread that is still running holds its own handler reference; that
		// handler's weak reference lets it skip the work once the activity is collected.
		forgetPwdHandler = null;
		loginResponseReceiver = null;
		
		System.gc();
    }

	/*************************************************
	 * animation when closing LoginActivity
	 *************************************************/
	@Override
	public void finish() {
		super.finish();
		// Every close, whether from the return button or a successful login, plays the
		// in_from_left/out_to_right transition.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/*************************************************
	 * handler class for forget password operations
	 *************************************************/	
	static class ForgetPwdHandler extends Handler {
	    /**
	     * A weak reference, so queued messages do not keep a finished activity alive.
	     */
	    private final WeakReference<LoginActivity> mLoginActivity;

	    ForgetPwdHandler(LoginActivity loginActivity) {
	    	mLoginActivity = new WeakReference<LoginActivity>(loginActivity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
			try {
				// This is null once the activity has been garbage-collected, and the message is
				// then dropped.
				LoginActivity loginActivity = mLoginActivity.get();
				if(loginActivity != null) {
					switch (msg.what) {
					
					case HandlerMessage.MSG_FORGET_PWD: 
						loginActivity.pdForgetPwd.show(loginActivity.getString(R.string.forget_pwd_sending_request), 
								View.VISIBLE, View.GONE);
						break;
	
					case HandlerMessage.MSG_CONNECT_SERVER_FAILED:
						loginActivity.pdForgetPwd.dismiss();
						ToastHelper.error(loginActivity, 
								loginActivity.getString(R.string.forget_pwd_failed) + "\n" + 
								loginActivity.getString(R.string.msg_connect_server_failed));
						break;
						
					case HandlerMessage.MSG_FORGET_PWD_SUCCEED:
						loginActivity.pdForgetPwd.dismiss();
						//show successful dialog
						MessageDialog messageDialog = new MessageDialog(loginActivity);
						messageDialog.show(loginActivity.getString(R.string.forget_pwd_succeed));
						break;
					
					case HandlerMessage.MSG_FORGET_PWD_FAILED:
						loginActivity.pdForgetPwd.dismiss();
						ToastHelper.error(loginActivity, 
								loginActivity.getString(R.string.forget_pwd_failed));
						break;
					}
				}
			} catch(Exception e) {
				// Exceptions are printed and otherwise ignored, so a failure while updating the UI
				// does not propagate out of handleMessage.
				e.printStackTrace();
			}
		}
	}
}
