/*
 * Runs the account sign-up screen: it collects name, e-mail, password, gender, birthday, location
 * and an optional photo, checks them as the user types, and submits them on a background thread.
 * Text watchers show or hide warning labels, and checkRegisterButton reads those labels'
 * visibility together with field lengths to enable or disable the register button. Network work
 * runs on plain threads that report back through two static handlers holding weak references to
 * the activity. One handler updates the 'already registered' label, the other drives the progress
 * and result dialogs. Gender, birthday and photo come from helper activities started for a result
 * and written back in onActivityResult, and a successful sign-up is followed by a login whose
 * result code picks the final dialog.
 */
package com.evvonia.ijugou.ui.register;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.HandlerMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.helper.other.MessageDialog;
import com.evvonia.ijugou.ui.helper.other.ProcessDialog;
import com.evvonia.ijugou.ui.helper.other.SelectBirthdayActivity;
import com.evvonia.ijugou.ui.helper.other.SelectGenderActivity;
import com.evvonia.ijugou.ui.helper.other.SelectPhotoActivity;
import com.evvonia.ijugou.util.DensityHelper;
import com.evvonia.ijugou.util.EmailValidator;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.InternetCheckHelper;
import com.evvonia.ijugou.util.SHA1Helper;
import com.evvonia.ijugou.util.imageUtil.ImageRounder;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnTouchListener,
		UIInitializer {

	/**
	 * Intent that started this screen; it is reused as the result intent, with a registerResult
	 * extra, once a sign-up succeeds.
	 */
	private Intent lastIntent;

	private ProcessDialog pdRegister;

	/**
	 * Set together with headIcon only when the photo picker returns extras; the register thread
	 * uploads headIcon only when this is true.
	 */
	private boolean uploadPhoto = false;
	private Bitmap headIcon = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both layouts are read by the same getViews, so each must define every id it looks up.
		if (Setting.getInstance().isPad()) {
			setContentView(R.layout.activity_register_pad);
		} else {
			setContentView(R.layout.activity_register);
		}
		// Views and handlers must exist before anything below uses them; the watchers attached
		// here fire only on later edits, so creating emailValidator afterwards is still in time.
		initUI();
		emailValidator = new EmailValidator();
		lastIntent = getIntent();
		
		pdRegister = new ProcessDialog(this);
		// The placeholder camera icon gets the same rounding arguments that setHeadIcon applies to
		// a chosen photo, so both look alike.
		ivHeadIcon
				.setImageBitmap(ImageRounder.getRoundedBitmapWithBorder(BitmapFactory
						.decodeResource(this.getResources(),
								R.drawable.register_icon_camera),
								DensityHelper.dp2px(240), 8, 0xFFF1636C));
		// All fields start empty, so this leaves the button disabled at 0.6 alpha.
		checkRegisterButton();
	}

	@Override
	public void initUI() {
		getViews();
		bindListeners();
		initHandlers();
	}

	@Override
	public void getViews() {
		ivHeadIcon = (ImageView) findViewById(R.id.ivHeadIcon);
		llGender = (LinearLayout) findViewById(R.id.llGender);
		tvGender = (TextView) findViewById(R.id.tvGender);
		llBirthday = (LinearLayout) findViewById(R.id.llBirthday);
		tvBirthday = (TextView) findViewById(R.id.tvBirthday);
		llLocation = (LinearLayout) findViewById(R.id.llLocation);
		etLocation = (EditText) findViewById(R.id.etLocation);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		etName=(EditText)findViewById(R.id.etName);
		etEmail=(EditText)findViewById(R.id.etEmail);
		etPwd=(EditText)findViewById(R.id.etPwd);
		etPwdConfirm=(EditText)findViewById(R.id.etPwdConfirm);
		tvRegisteredEmail=(TextView)findViewById(R.id.tvRegisteredEmail);
		tvPwdLTM=(TextView)findViewById(R.id.tvPwdLTM);
		tvPwdNotSame=(TextView)findViewById(R.id.tvPwdNotSame);
	}

	@Override
	public void bindListeners() {
		// Every view's touch listener is this activity; onTouch tells them apart by identity.
		ivHeadIcon.setOnTouchListener(this);
		llGender.setOnTouchListener(this);
		llBirthday.setOnTouchListener(this);
		llLocation.setOnTouchListener(this);
		btnRegister.setOnTouchListener(this);
		etName.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				checkRegisterButton();
				
			}
			
		});
		etPwd.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				String pwd = etPwd.getText().toString();
				
				// A password one character shorter than Setting.PWD_MIN_LEN shows the warning;
				// reaching the minimum hides it.
				if (pwd.length()<Setting.PWD_MIN_LEN) {
					tvPwdLTM.setVisibility(View.VISIBLE);
				}
				else {
					tvPwdLTM.setVisibility(View.GONE);
				}
				checkRegisterButton();
			}
			
		});
		etPwdConfirm.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				String pwd = etPwd.getText().toString();
				// Compares the whole confirm text with the current password; any difference,
				// including a shorter prefix, shows the mismatch label.
				if (!s.toString().equals(pwd)) {
					tvPwdNotSame.setVisibility(View.VISIBLE);
				}
				else {
					tvPwdNotSame.setVisibility(View.GONE);
				}
				checkRegisterButton();
			}
			
		});
		
		etEmail.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// tvRegisteredEmail carries two meanings, bad format and address already taken;
				// checkRegisterButton only looks at whether it is visible.
				final String email = s.toString();
				if (!emailValidator.validate(email)) {
					tvRegisteredEmail.setText(getString(R.string.register_email_validity));
					tvRegisteredEmail.setVisibility(View.VISIBLE);
				}
				else {
					// Hidden while the server check runs, with its text preset so that a later
					// 'registered' reply only has to make it visible.
					tvRegisteredEmail.setVisibility(View.GONE);
					tvRegisteredEmail.setText(getString(R.string.register_email_registered));
					// Each valid edit starts its own check thread; every reply carries the e-mail
					// it was made for, so the handler can drop stale ones.
					new Thread ()
					{
						@Override
						public void run() {
							JSONObject data =
									httpHelper
											.checkAccountRequest(email);
							try {
								// A reply without a message field sends nothing and leaves the
								// label hidden; any exception counts as a new account, so a failed
								// check does not block sign-up.
								if (data.has("message")) {
									if (data.getString("message")
											.equals("Existed user")) {
										checkAccountHandler.obtainMessage(HandlerMessage.MSG_CHECK_ACCOUNT_REGISTERED, email)
												.sendToTarget();
									} else {
										// Such user doesn't exist
										checkAccountHandler.obtainMessage(HandlerMessage.MSG_CHECK_ACCOUNT_NEW, email)
												.sendToTarget();
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								checkAccountHandler.obtainMessage(HandlerMessage.MSG_CHECK_ACCOUNT_NEW, email)
										.sendToTarget();
							}
						}
					}.start();
				}
				// Runs at once, before the server reply, using the label state just set.
				checkRegisterButton();
			}
			
		});
	}

	@Override
	public void adjustSizes() {

	}

	@Override
	public void initHandlers() {
		// Created on the main thread, so both handlers run their messages there, where the views
		// may be touched.
		checkAccountHandler = new CheckAccountHandler(this);
		registerHandler = new RegisterHandler(this);
	}
	
	/**
	 * Static with a weak reference so queued messages do not keep a finished activity alive; once
	 * the activity is gone, messages are ignored.
	 */
	static class RegisterHandler extends Handler {
		private WeakReference<RegisterActivity> mRegisterActivity;

		public RegisterHandler(RegisterActivity registerActivity) {
			mRegisterActivity = new WeakReference<RegisterActivity>(registerActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				final RegisterActivity registerActivity = mRegisterActivity.get();
				if (registerActivity != null) {
					// Codes map as follows: MSG_REGISTER shows progress; an inactivated user means
					// sign-up went through and login reports the account still needs activation;
					// an existing user fails; anything else, including other login codes, shows a
					// server failure.
					if (msg.what == HandlerMessage.MSG_REGISTER) {
						registerActivity.pdRegister
								.show(registerActivity.getString(R.string.msg_register_registering),
										View.VISIBLE, View.GONE);
					} else if (msg.what == User.MSG_INACTIVATED_USER) {
						registerActivity.pdRegister.dismiss();
						MessageDialog messageDialog = new MessageDialog(registerActivity);
						messageDialog
								.show(registerActivity.getString(R.string.msg_register_succeed),
										registerActivity.getString(R.string.msg_register_activate_info));
						// The result is set and the screen finished only after the user closes the
						// success dialog; the session from the login is ended with logout.
						messageDialog
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									public void onDismiss(DialogInterface dialog) {
										registerActivity.lastIntent.putExtra("registerResult", true);
										registerActivity.setResult(ActivityMessage.MSG_REGISTER,
												registerActivity.lastIntent);
										User.getInstance().logout();
										registerActivity.finish();
									}
								});
					} else if (msg.what == HandlerMessage.MSG_REGISTER_EXISTED_USER) {
						registerActivity.pdRegister.dismiss();
						MessageDialog messageDialog = new MessageDialog(registerActivity);
						messageDialog
								.show(registerActivity.getString(R.string.msg_register_failed),
										registerActivity.getString(R.string.msg_register_existed_user));
					} else {
						registerActivity.pdRegister.dismiss();
						MessageDialog messageDialog = new MessageDialog(registerActivity);
						messageDialog
								.show(registerActivity.getString(R.string.msg_register_failed),
										registerActivity.getString(R.string.msg_connect_server_failed));
					}
					// Re-run after every message so the button state matches the fields once a
					// dialog appears.
					registerActivity.checkRegisterButton();
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static with a weak reference like RegisterHandler; it only toggles the registered-e-mail
	 * label and rechecks the button.
	 */
	static class CheckAccountHandler extends Handler {
		private WeakReference<RegisterActivity> mRegisterActivity;

		public CheckAccountHandler(RegisterActivity registerActivity) {
			mRegisterActivity = new WeakReference<RegisterActivity>(registerActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				RegisterActivity registerActivity = mRegisterActivity.get();
				// a reply for an address since changed is dropped
				if (registerActivity != null && msg.obj.equals(registerActivity.etEmail.getText().toString())) {
					// REGISTERED shows the label with the text the watcher preset; NEW hides it.
					switch (msg.what) {
					case HandlerMessage.MSG_CHECK_ACCOUNT_REGISTERED:
						registerActivity.tvRegisteredEmail.setVisibility(View.VISIBLE);
						break;
					case HandlerMessage.MSG_CHECK_ACCOUNT_NEW:
						registerActivity.tvRegisteredEmail.setVisibility(View.GONE);
						break;
					}
					registerActivity.checkRegisterButton();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void initAnimations() {

	}

	private ImageView ivHeadIcon;
	private LinearLayout llGender;
	private TextView tvGender;
	private LinearLayout llBirthday;
	private TextView tvBirthday;
	private LinearLayout llLocation;
	private EditText etLocation;
	private Button btnRegister;

	private CheckAccountHandler checkAccountHandler;
	private RegisterHandler registerHandler;

	/**
	 * Start point of the current press, shared by all tappable views; each ACTION_DOWN overwrites
	 * it.
	 */
	float x;
	float y;
	
	private EmailValidator emailValidator;
	
	private HttpHelper httpHelper = HttpHelper.getInstance();
	
	private EditText etName;
	private EditText etEmail;
	private EditText etPwd;
	private EditText etPwdConfirm;
	private TextView tvRegisteredEmail;
	private TextView tvPwdLTM;
	private TextView tvPwdNotSame;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A touch counts as a tap only if ACTION_UP lands within Setting.SHIFT of the ACTION_DOWN
		// point on both axes. Example: down at (100, 50) and up at (103, 48) give differences 3
		// and 2, a tap whenever SHIFT is at least 3.
		if (v == ivHeadIcon) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.6f);
				x = event.getX();
				y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				v.setAlpha(1.00f);
				if (Math.abs(event.getX() - x) <= Setting.SHIFT
						&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
					Intent intent = new Intent(this,
							SelectPhotoActivity.class);
					startActivityForResult(intent, ActivityMessage.MSG_CHOOSE_PHOTO);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1.00f);
				break;
			}
		} else if (v == llGender) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Pressed color on down; UP and CANCEL both restore opaque white.
				llGender.setBackgroundColor(Color.argb(0xFF, 0xD1, 0xD2, 0xD4));
				x = event.getX();
				y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (Math.abs(event.getX() - x) <= Setting.SHIFT
						&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
					Intent intent = new Intent(this,
							SelectGenderActivity.class);
					startActivityForResult(intent, ActivityMessage.MSG_CHOOSE_GENDER);
				}
				llGender.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
				break;
			case MotionEvent.ACTION_CANCEL:
				llGender.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
				break;
			}
		} else if (v == llBirthday) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				llBirthday
						.setBackgroundColor(Color.argb(0xFF, 0xD1, 0xD2, 0xD4));
				x = event.getX();
				y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (Math.abs(event.getX() - x) <= Setting.SHIFT
						&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
					Intent intent = new Intent(this,
							SelectBirthdayActivity.class);
					// Passes the shown date so the picker can start from it; an empty label means
					// none has been chosen yet.
					String birthday = tvBirthday.getText().toString();
					if (!birthday.equals("")) {
						intent.putExtra("oldBirthday", birthday);
					}
					startActivityForResult(intent, ActivityMessage.MSG_CHOOSE_BIRTHDAY);
				}
				llBirthday
						.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
				break;
			case MotionEvent.ACTION_CANCEL:
				llBirthday
						.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
				break;
			}
		} else if (v == llLocation) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				llLocation.setBackgroundColor(Color.argb(0xFF, 0xD1, 0xD2,
						0xD4));
				x = event.getX();
				y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (Math.abs(event.getX() - x) <= Setting.SHIFT
						&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
					// The row only forwards focus to the location field and opens the keyboard for
					// it.
					etLocation.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etLocation, InputMethodManager.SHOW_IMPLICIT);
				}
				llLocation.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF,
						0xFF));
				break;
			case MotionEvent.ACTION_CANCEL:
				llLocation.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF,
						0xFF));
				break;
			}
		}

		// Android calls a touch listener only while its view is enabled, so this branch runs only
		// after checkRegisterButton has enabled the button.
		if (v == btnRegister) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btnRegister.setAlpha(0.6f);
				x = event.getX();
				y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (Math.abs(event.getX() - x) <= Setting.SHIFT
						&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
					// Without a connection no thread is started and the UP case ends at this
					// break.
					if (!InternetCheckHelper.checkInternet(this)) {
						break;
					}
					new Thread() {
						@Override
						public void run() {

							// Sent first so the progress dialog appears before any network call.
							registerHandler.sendEmptyMessage(HandlerMessage.MSG_REGISTER);
							String email=etEmail.getText().toString();
							String name=etName.getText().toString();
							String pwd;
							try {
								// The hashed value, not the typed text, is what this thread passes
								// to both registerRequest and login.
								pwd = SHA1Helper.sha1(etPwd.getText().toString());
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
							
							String gender;
							// Label text is mapped back to fixed values: the male string gives
							// 'Male', an empty label gives '', and any other text gives 'Female'.
							if (tvGender.getText().toString().equals(getString(R.string.register_gender_male))) {
								gender = "Male";
							}
							else if (tvGender.getText().length() == 0) {
								gender = ""; // not chosen
							}
							else {
								gender = "Female";
							}
							String birthday = tvBirthday.getText().toString();
							String location = etLocation.getText().toString();
							
							JSONObject data = HttpHelper.getInstance()
									.registerRequest(email,name,pwd,gender,birthday,location);
							try {
								// Only the 'Existed user' message stops here; any other message,
								// or none, is taken as success and continues.
								if (data.has("message")) {
									String msg = data.getString("message");
									if ("Existed user".equals(msg)) {

										registerHandler.sendEmptyMessage(HandlerMessage.MSG_REGISTER_EXISTED_USER);
										return;
									}

								}
								// The photo goes up after the account is created and before the
								// login.
								if( uploadPhoto ) {
									HttpHelper.getInstance().uploadAvatarRequest(headIcon);
								}
								// The login result code is forwarded to the handler
								registerHandler.sendEmptyMessage(User.getInstance().login(email,pwd));
							} catch (Exception ex) {
								ex.printStackTrace();
								// Any exception in reply handling, upload or login shows the
								// server-failure dialog.
								registerHandler.sendEmptyMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED);
							}
						}
					}.start();

				}
				btnRegister.setAlpha(1.00f);
				break;
			case MotionEvent.ACTION_CANCEL:
				btnRegister.setAlpha(1.00f);
				break;
			}
		}
		// Consumes every event so the views' own click handling never runs; taps are detected
		// above instead.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Dispatches on resultCode, so each helper activity must return its matching
		// ActivityMessage code as the result code.
		if (resultCode != RESULT_CANCELED) {
			switch (resultCode) {
			case ActivityMessage.MSG_CHOOSE_BIRTHDAY:
				setBirthday(data);
				break;
			case ActivityMessage.MSG_CHOOSE_GENDER:
				setGender(data);
				break;
			case ActivityMessage.MSG_CHOOSE_PHOTO:
				setHeadIcon(data);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setHeadIcon(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// The picker's bitmap is kept unrounded for upload; only the displayed copy is
			// rounded.
			headIcon = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(this.getResources(),
					ImageRounder.getRoundedBitmapWithBorder(headIcon,
							DensityHelper.dp2px(240), 8, 0xFFF1636C));
			ivHeadIcon.setImageDrawable(drawable);
			uploadPhoto = true;
		}
	}

	private void setGender(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// true means male; a missing key reads as false and shows female.
			boolean gender = extras.getBoolean("gender");
			tvGender.setText(gender ? getString(R.string.register_gender_male)
					: getString(R.string.register_gender_female));
		}
	}

	private void setBirthday(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			int year = extras.getInt("newBirthdayYear");
			int month = extras.getInt("newBirthdayMonth");
			int day = extras.getInt("newBirthdayDay");
			
			// Month is stored zero-based, so 1; for example year 1990, month 4, day 7 becomes
			// "1990-05-07".
			String birthday = String.format("%04d-%02d-%02d", year, month+1, day);
			tvBirthday.setText(birthday);
		}

	}
	/**
	 * Every condition must hold; for example, matching passwords of sufficient length with an
	 * e-mail already taken still leave the button disabled.
	 */
	private void checkRegisterButton() {
		if (etEmail.getText().length() >0  && etPwd.getText().length() >= Setting.PWD_MIN_LEN 
				&& etPwdConfirm.getText().length() >= Setting.PWD_MIN_LEN && etName.getText().length()>0
				&& tvRegisteredEmail.getVisibility() == View.GONE && tvPwdNotSame.getVisibility() == View.GONE) {
			btnRegister.setEnabled(true);
			btnRegister.setAlpha(1.00f);
		}
		else {
			btnRegister.setEnabled(false);
			btnRegister.setAlpha(0.6f);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On the pad layout, a touch that no view consumed closes the screen with a zoom
		// transition; on phones it goes to the default handling.
		if (Setting.getInstance().isPad()) {
			finish();
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			return super.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

}
