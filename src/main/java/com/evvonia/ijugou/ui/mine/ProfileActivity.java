/*
 * Shows the signed-in user's profile from the shared User instance and lets the user edit it
 * through separate picker activities, then save the changes to the server. Each row's touch
 * listener opens a picker with startActivityForResult. onActivityResult passes the returned data
 * to setAvatar, setGender, setBirthday or setText, which update the views and raise the
 * uploadAvatar or resetProfile flag that checkSaveButton reads to enable saving. Saving runs on a
 * worker thread that uploads the avatar first and the text fields second. It reports progress and
 * outcome only as messages to ResetProfileHandler, which updates the dialog, toasts and flags on
 * the main thread.
 */
package com.evvonia.ijugou.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.HandlerMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.common.SwipeToCloseActivity;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.helper.other.ChangePwdDialog;
import com.evvonia.ijugou.ui.helper.other.ProcessDialog;
import com.evvonia.ijugou.ui.helper.other.SelectBirthdayActivity;
import com.evvonia.ijugou.ui.helper.other.SelectGenderActivity;
import com.evvonia.ijugou.ui.helper.other.SelectPhotoActivity;
import com.evvonia.ijugou.ui.helper.other.TextInputActivity;
import com.evvonia.ijugou.ui.helper.other.ToastHelper;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.InternetCheckHelper;
import com.evvonia.ijugou.util.UnauthorizedHelper;
import com.evvonia.ijugou.util.usage.Usage;
import com.evvonia.ijugou.util.usage.UsageFragment;
import com.evvonia.ijugou.util.usage.UsageHelper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ProfileActivity extends SwipeToCloseActivity implements
		UIInitializer, UsageFragment {
	private RelativeLayout rlAvatar;
	private RoundedImageView ivAvatar;
	private RelativeLayout rlName;
	private TextView tvName;
	private TextView tvEmail;
	private RelativeLayout rlChangePwd;
	private RelativeLayout rlGender;
	private TextView tvGender;
	private RelativeLayout rlBirthday;
	private TextView tvBirthday;
	private RelativeLayout rlLocation;
	private TextView tvLocation;
	private ImageView ivReturn;
	private ImageView ivSave;

	/**
	 * Holds the bitmap from the photo picker; it is shown at once but copied into User only after
	 * the server confirms the upload.
	 */
	private Bitmap avatar = null;
	/**
	 * uploadAvatar is raised by a new photo and resetProfile by changed text, gender or birthday;
	 * save is enabled while either is true, and only a successful save clears both.
	 */
	private boolean uploadAvatar = false;
	private boolean resetProfile = false;

	/**
	 * Created in getViews and shown or dismissed only through ResetProfileHandler messages.
	 */
	private ProcessDialog mdResetProfile = null;
	private ResetProfileHandler resetProfileHandler;

	/**
	 * Touch-down coordinates shared by every touch listener; each ACTION_UP compares the release
	 * point with them to tell a tap from a drag.
	 */
	float x, y;
	/**
	 * Used to fill the views and to compare picker results; the save thread calls
	 * User.getInstance() itself because onDestroy sets this field to null.
	 */
	User user = User.getInstance();

	/**
	 * Assigned by createUsage in onCreate, so it is already set when onStart first calls
	 * startUsage.
	 */
	Usage usage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// initUI has to run first because setProfile and checkSaveButton write to the views it
		// looks up; with both flags still false, checkSaveButton starts the save button disabled.
		initUI();
		setProfile();
		checkSaveButton();
		createUsage();
	}

	@Override
	public void adjustSizes() {
	}

	@Override
	public void initUI() {
		// getViews comes before bindListeners, which attaches listeners to the views it finds.
		getViews();
		initHandlers();
		bindListeners();
	}

	@Override
	public void getViews() {
		rlAvatar = (RelativeLayout) findViewById(R.id.rlAvatar);
		ivAvatar = (RoundedImageView) findViewById(R.id.ivAvatar);
		rlName = (RelativeLayout) findViewById(R.id.rlName);
		tvName = (TextView) findViewById(R.id.tvName);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		rlChangePwd = (RelativeLayout) findViewById(R.id.rlChangePwd);
		rlGender = (RelativeLayout) findViewById(R.id.rlGender);
		tvGender = (TextView) findViewById(R.id.tvGender);
		rlBirthday = (RelativeLayout) findViewById(R.id.rlBirthday);
		tvBirthday = (TextView) findViewById(R.id.tvBirthday);
		rlLocation = (RelativeLayout) findViewById(R.id.rlLocation);
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		ivReturn = (ImageView) findViewById(R.id.ivReturn);
		ivSave = (ImageView) findViewById(R.id.ivSave);

		mdResetProfile = new ProcessDialog(this);
	}

	@Override
	public void initHandlers() {
		// Built on the main thread, so the handler uses the main looper and handleMessage runs
		// where views may be changed.
		resetProfileHandler = new ResetProfileHandler(this);
	}

	@Override
	public void initAnimations() {
	}

	@Override
	public void bindListeners() {
		ivReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProfileActivity.this.finish();
			}
		});

		// Every row follows the same pattern: grey on press, white on release or cancel, and true
		// is returned so this view keeps getting the rest of the gesture. A press at (10, 10)
		// released at (10, 40) opens nothing whenever Setting.SHIFT is below 30.
		rlName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(255, 209, 210, 212));
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					// only a tap without noticeable movement counts as a click
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						Intent intent = new Intent(ProfileActivity.this,
								TextInputActivity.class);
						// The title is both the heading of the input screen and the key setText
						// uses to tell a name result from a location result, because both come
						// back as MSG_INPUT_TEXT.
						intent.putExtra("title",
								getString(R.string.register_name));
						intent.putExtra("value", tvName.getText().toString());
						startActivityForResult(intent, ActivityMessage.MSG_INPUT_TEXT);
						// Slides the input screen in from the right; finish plays the mirror
						// animation when this screen closes.
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					break;
				}
				return true;
			}
		});

		rlAvatar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(255, 209, 210, 212));
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						Intent intent = new Intent(ProfileActivity.this,
								SelectPhotoActivity.class);
						startActivityForResult(intent, ActivityMessage.MSG_CHOOSE_PHOTO);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					break;
				}
				return true;
			}
		});

		rlChangePwd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(255, 209, 210, 212));
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						Intent intent = new Intent(ProfileActivity.this,
								ChangePwdDialog.class);
						// ChangePwdDialog performs the whole password change; on return this
						// screen only shows a toast and raises no save flag.
						startActivityForResult(intent, ActivityMessage.MSG_CHANGE_PASSWORD);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					break;
				}
				return true;
			}
		});

		rlGender.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(255, 209, 210, 212));
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						Intent intent = new Intent(ProfileActivity.this,
								SelectGenderActivity.class);
						startActivityForResult(intent, ActivityMessage.MSG_CHOOSE_GENDER);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					break;
				}
				return true;
			}
		});

		rlBirthday.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(255, 209, 210, 212));
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						Intent intent = new Intent(ProfileActivity.this,
								SelectBirthdayActivity.class);
						// The picker gets the current birthday only when one is shown, so an unset
						// birthday sends no oldBirthday extra.
						String birthday = tvBirthday.getText().toString();
						if (!birthday.equals("")) {
							intent.putExtra("oldBirthday", birthday);
						}
						startActivityForResult(intent, ActivityMessage.MSG_CHOOSE_BIRTHDAY);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					break;
				}
				return true;
			}
		});

		rlLocation.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(255, 209, 210, 212));
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						Intent intent = new Intent(ProfileActivity.this,
								TextInputActivity.class);
						intent.putExtra("title",
								getString(R.string.register_location));
						intent.putExtra("value", tvLocation.getText()
								.toString());
						startActivityForResult(intent, ActivityMessage.MSG_INPUT_TEXT);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.argb(255, 255, 255, 255));
					break;
				}
				return true;
			}
		});

		// Dims on press like the rows. Because checkSaveButton calls setEnabled(false), the view
		// ignores touches while nothing has changed, and this listener does not run.
		ivSave.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.6F);
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					v.setAlpha(1.0F);
					if (Math.abs(event.getX() - x) <= Setting.SHIFT
							&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
						// Without a connection no thread starts and both flags stay raised, so the
						// user can tap save again later.
						if (InternetCheckHelper
								.checkInternet(ProfileActivity.this)) {
							// onDestroy clears the fields: the worker keeps its own
							final ResetProfileHandler resetProfileHandler = ProfileActivity.this.resetProfileHandler;
							final Bitmap avatar = ProfileActivity.this.avatar;
							final TextView tvName = ProfileActivity.this.tvName, tvGender = ProfileActivity.this.tvGender,
									tvBirthday = ProfileActivity.this.tvBirthday, tvLocation = ProfileActivity.this.tvLocation;
							// The network calls block, so they run here, and every UI change goes
							// back through resetProfileHandler messages.
							new Thread() {
								@Override
								public void run() {
									// Message 25 makes the handler show the progress dialog before
									// any request is sent.
									resetProfileHandler
											.sendEmptyMessage(25);
									boolean succeed = false;
									// uploadAvatar and resetProfile are read from the activity's
									// fields while the thread runs, unlike the views and bitmap
									// copied above.
									if (uploadAvatar) {
										JSONObject data = HttpHelper
												.getInstance()
												.uploadAvatarRequest(avatar);
										// A null response or a missing message key throws inside
										// this try, is logged, and leaves succeed false, so the
										// profile step still runs but the save ends as failed.
										try {
											Thread.sleep(200);
											String msg = data
													.getString("message");
											if ("Avatar Uploaded"
													.equals(msg)) {
												// The shared User takes the new avatar only once the
												// server confirms the upload.
												User.getInstance().setHeadIcon(
														avatar);
												succeed = true;
											} else if ("Unauthorized"
													.equals(msg)) {
												// An Unauthorized reply ends the thread: the handler
												// dismisses the dialog and shows the unauthorized
												// dialog, and no profile request and no success or
												// failure message follows.
												resetProfileHandler
														.sendEmptyMessage(HandlerMessage.MSG_UNAUTHORIZED);
												return;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									if (resetProfile) {
										// an avatar that failed stays a failure
										boolean avatarSaved = succeed || !uploadAvatar;
										// Cleared so that only a confirmed profile update can set
										// it again. Example: the avatar upload failed, so
										// avatarSaved is false, and even a confirmed profile
										// update ends as failure, although User was already
										// updated.
										succeed = false;
										String name = tvName.getText()
												.toString();
										String gender;
										// The view holds a localised label, so it is mapped back
										// to "Male" or "Female"; any non-empty text other than the
										// male label becomes "Female".
										if (tvGender
												.getText()
												.toString()
												.equals(getString(R.string.register_gender_male)))
											gender = "Male";
										else if (tvGender.getText().length() == 0)
											gender = User.getInstance().getGender(); // not chosen: as it is
										else
											gender = "Female";
										String birthday = tvBirthday.getText()
												.toString();
										String location = tvLocation.getText()
												.toString();
										// All four fields are sent together, even when only one of
										// them changed.
										JSONObject data = HttpHelper
												.getInstance()
												.resetProfileRequest(name,
														gender, birthday,
														location);
										// A null response leaves succeed false and leads to the
										// failure message.
										if (data != null) {
											try {
												Thread.sleep(200);
												if (data.has("message")) {
													String msg = data
															.getString("message");
													if ("User profile has been successfully updated"
															.equals(msg)) {
														// The shared User is updated only when the reply
														// matches this text exactly; any other message
														// leaves User unchanged and ends as failure.
														User user = User
																.getInstance();
														user.setName(name);
														user.setGender(gender);
														user.setBirthday(birthday);
														user.setLocation(location);
														succeed = avatarSaved;
													} else if ("Unauthorized"
															.equals(msg)) {
														resetProfileHandler
																.sendEmptyMessage(HandlerMessage.MSG_UNAUTHORIZED);
														return;
													}
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
									// Exactly one of these two is sent unless an Unauthorized
									// reply has already ended the thread; with neither flag set,
									// the failure message goes out.
									if (succeed)
										resetProfileHandler
												.sendEmptyMessage(HandlerMessage.MSG_RESET_PROFILE_SUCCEED);
									else
										resetProfileHandler
												.sendEmptyMessage(HandlerMessage.MSG_RESET_PROFILE_FAILED);
								}
							}.start();
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0F);
					break;
				}
				return true;
			}
		});
	}

	private void checkSaveButton() {
		// The non-short-circuit | gives the same result here as ||. The 0.6 alpha matches the
		// pressed look, so the disabled button appears dimmed.
		if (uploadAvatar | resetProfile) {
			ivSave.setAlpha(1.0F);
			ivSave.setEnabled(true);
		} else {
			ivSave.setAlpha(0.6F);
			ivSave.setEnabled(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// each picker reports back with its own result code
		if (resultCode != Activity.RESULT_CANCELED) {
			// requestCode plays no part in this choice, so a result code other than these five
			// leaves the screen unchanged.
			switch (resultCode) {
			case ActivityMessage.MSG_CHOOSE_PHOTO:
				setAvatar(data);
				break;
			case ActivityMessage.MSG_CHANGE_PASSWORD:
				if (data
						.getBooleanExtra("changePassword", false)) {
					ToastHelper.info(ProfileActivity.this,
							getString(R.string.change_pwd_succeed));
				}
				break;
			case ActivityMessage.MSG_CHOOSE_GENDER:
				setGender(data);
				break;
			case ActivityMessage.MSG_CHOOSE_BIRTHDAY:
				setBirthday(data);
				break;
			case ActivityMessage.MSG_INPUT_TEXT:
				setText(data);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fills every view from the shared User. A stored gender other than "Male" or "Female" shows
	 * as an empty label, which the save thread reads as keeping the stored gender.
	 */
	private void setProfile() {
		tvEmail.setText(user.getEmail());
		tvName.setText(user.getName());
		ivAvatar.setImageBitmap(user.getHeadIcon());

		String gender = user.getGender();
		switch (gender) {
		case "Male":
			gender = getString(R.string.register_gender_male);
			break;
		case "Female":
			gender = getString(R.string.register_gender_female);
			break;
		default:
			gender = "";
			break;
		}
		tvGender.setText(gender);
		tvBirthday.setText(user.getBirthday());
		tvLocation.setText(user.getLocation());
	}

	/**
	 * Marks the profile as changed whenever extras come back, even when the text is unchanged or
	 * the title matches neither row.
	 */
	private void setText(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			String title = extras.getString("title");
			if (getString(R.string.register_name).equals(title)) {
				String name = extras.getString("value");
				if (name != null) {
					tvName.setText(name);
				}
			} else if (getString(R.string.register_location).equals(title)) {
				String location = extras.getString("value");
				if (location != null) {
					tvLocation.setText(location);
				}
			}
			resetProfile = true;
			checkSaveButton();
		}
	}

	private void setAvatar(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// The picker returns the image as a Bitmap parcelable under "data"; it is uploaded
			// only when the user saves.
			avatar = extras.getParcelable("data");
			ivAvatar.setImageBitmap(avatar);
			uploadAvatar = true;
			checkSaveButton();
		}
	}

	private void setGender(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			boolean gender = extras.getBoolean("gender");
			// The flag is raised only when the chosen gender differs from the stored one, and |=
			// keeps it raised. Example: stored "Male" and the picker returns false, so false ==
			// true is false and the flag becomes true; picking male again later does not lower it.
			resetProfile |= gender == user.getGender().equals("Male") ? false
					: true;

			tvGender.setText(gender ? getString(R.string.register_gender_male)
					: getString(R.string.register_gender_female));
			checkSaveButton();
		}
	}

	private void setBirthday(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			int year = extras.getInt("newBirthdayYear");
			int month = extras.getInt("newBirthdayMonth");
			int day = extras.getInt("newBirthdayDay");
			// month arrives zero-based
			String birthday = String.format("%04d-%02d-%02d", year, month + 1,
					day);
			// Example: year 1990, month 0 and day 5 give "1990-01-05"; if the stored birthday is
			// that exact string, the flag keeps its old value.
			resetProfile |= birthday.equals(user.getBirthday()) ? false : true;

			tvBirthday.setText(birthday);
			checkSaveButton();
		}
	}

	/**
	 * Every way out of this screen, the back arrow included, plays the slide-out-to-the-right
	 * animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	protected void onDestroy() {
		// After the framework's own teardown, drops the references to views, bitmap, dialog,
		// handler and user, then asks for a garbage collection, which the runtime may ignore.
		super.onDestroy();
		try {
			rlAvatar = null;
			ivAvatar = null;
			rlName = null;
			tvName = null;
			tvEmail = null;
			rlChangePwd = null;
			rlGender = null;
			tvGender = null;
			rlBirthday = null;
			tvBirthday = null;
			rlLocation = null;
			tvLocation = null;
			ivReturn = null;
			ivSave = null;

			avatar = null;
			mdResetProfile = null;
			resetProfileHandler = null;
			user = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void createUsage() {
		usage = UsageHelper.createUsage("Profile");
	}

	@Override
	public void startUsage() {
		// Paired with onStart and onStop, so the timer counts only the time the screen is visible.
		usage.startTimer();
	}

	@Override
	public void stopUsage() {
		usage.stopTimer();
	}

	@Override
	protected void onStart() {
		super.onStart();
		startUsage();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopUsage();
	}

	/**
	 * Static, so it holds no hidden reference to the activity; it reaches the activity only
	 * through the weak reference, and messages that arrive after the activity has been collected
	 * are dropped.
	 */
	static class ResetProfileHandler extends Handler {
		private WeakReference<ProfileActivity> mProfileActivity;

		public ResetProfileHandler(ProfileActivity profileActivity) {
			mProfileActivity = new WeakReference<ProfileActivity>(
					profileActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			// An exception while handling a message is logged, and that message has no further
			// effect.
			try {
				ProfileActivity profileActivity = mProfileActivity.get();

				if (profileActivity != null) {
					switch (msg.what) {
					case 25:
						profileActivity.mdResetProfile.show(
								profileActivity
										.getString(R.string.msg_reset_profile),
								View.VISIBLE, View.GONE);
						break;
					case HandlerMessage.MSG_RESET_PROFILE_SUCCEED:
						profileActivity.mdResetProfile.dismiss();
						ToastHelper.info(profileActivity, profileActivity
								.getString(R.string.msg_reset_profile_succeed));
						// Clearing both flags disables save until something changes again.
						profileActivity.uploadAvatar = false;
						profileActivity.resetProfile = false;
						profileActivity.checkSaveButton();

						// The result is placed on the activity's launch intent and reaches the
						// caller when this screen finishes, telling it the profile changed.
						Intent intent = profileActivity.getIntent();
						intent.putExtra("resetProfile", true);
						profileActivity.setResult(ActivityMessage.MSG_RESET_PROFILE, intent);
						break;
					case HandlerMessage.MSG_RESET_PROFILE_FAILED:
						profileActivity.mdResetProfile.dismiss();
						ToastHelper.info(profileActivity, profileActivity
								.getString(R.string.msg_reset_profile_failed));
						break;
					case HandlerMessage.MSG_UNAUTHORIZED:
						profileActivity.mdResetProfile.dismiss();
						UnauthorizedHelper.showUnauthorizedMessageDialog(profileActivity);
						break;
					// Shows the failure text and the connection error on two lines in one toast.
					case HandlerMessage.MSG_CONNECT_SERVER_FAILED:
						profileActivity.mdResetProfile.dismiss();
						ToastHelper.info(profileActivity,
								profileActivity
										.getString(R.string.msg_reset_profile_failed)
										+ "\n"
										+ profileActivity
												.getString(R.string.msg_connect_server_failed));
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
