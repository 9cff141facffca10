/*
 * Shows and edits the signed-in user's profile (avatar, name, gender, birthday, location) on a
 * tablet layout, and saves the changes to the server. setProfile fills the views from the User
 * singleton. Edits and picker results set two dirty flags, uploadPhoto and resetProfile, and
 * checkSaveButton turns those flags into the save button's state. The touch handlers treat a
 * down/up pair that moves no more than Setting.SHIFT as a tap and open a picker screen, whose
 * result comes back through onActivityResult. Saving runs on a worker thread that uploads the
 * avatar and then the profile, and reports to ResetProfileHandler, which updates the UI on the
 * main thread.
 */
package com.evvonia.ijugou.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.HandlerMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.helper.other.ChangePwdDialog;
import com.evvonia.ijugou.ui.helper.other.MessageDialog;
import com.evvonia.ijugou.ui.helper.other.ProcessDialog;
import com.evvonia.ijugou.ui.helper.other.SelectBirthdayActivity;
import com.evvonia.ijugou.ui.helper.other.SelectGenderActivity;
import com.evvonia.ijugou.ui.helper.other.SelectPhotoActivity;
import com.evvonia.ijugou.ui.helper.other.ToastHelper;
import com.evvonia.ijugou.util.DensityHelper;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.InternetCheckHelper;
import com.evvonia.ijugou.util.UnauthorizedHelper;
import com.evvonia.ijugou.util.imageUtil.ImageRounder;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class PadProfileActivity extends Activity implements OnTouchListener, UIInitializer
{
    private ImageView ivHeadIcon;                                   //头像
    private TextView tvChangePwd;                                   //修改密码
    private TextView tvGender, tvGenderPrompt;                      //性别
    private TextView tvBirthday, tvBirthdayPrompt;                  //出生日期
    private EditText etLocation;                                    //常居城市
    private TextView tvEmail;                                       //邮箱
    private EditText etName;                                        //昵称

    private TextView tvLocationPrompt;
    private Button btnLogout;
    private TextView tvSave;                                        //保存
    private ProcessDialog mdResetProfile;

    /**
     * Bitmap returned by the photo picker. It is kept here until the save thread uploads it.
     */
    private Bitmap headIcon = null;
    private ResetProfileHandler resetProfileHandler;
    /**
     * Dirty flags: uploadPhoto is set when a new avatar is picked, and resetProfile is set when
     * any text or picker value differs from the User singleton. Both use |=, so editing a field
     * back to its old value does not clear them. Only onCreate, onStart and a successful save
     * reset them.
     */
    private boolean uploadPhoto = false;
    private boolean resetProfile = false;
    /**
     * Holds resetProfile across a stop/start cycle. onStop writes it and onStart copies it back.
     */
    private boolean preResetProfile = false;
    /**
     * Same singleton that setProfile and the save thread read. The text watchers and pickers
     * compare new values against it.
     */
    User user = User.getInstance();

    /**
     * Position of the last ACTION_DOWN, shared by every touch handler in this class, including the
     * logout dialog's confirm button. ACTION_UP measures its movement from this point.
     */
    float x, y;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activit_profile_pad);
        // setProfile must run after initUI, because it needs the views and fires the text watchers
        // that bindListeners registers.
        initUI();
        setProfile();
        // setProfile's setText calls trigger the watchers. If the stored location is null, "" is
        // not equal to null, so resetProfile becomes true. These two resets clear such flags, so
        // the screen opens with save disabled.
        uploadPhoto = false;
        resetProfile = false;
        mdResetProfile = new ProcessDialog(this);
    }

    @Override
    public void initUI()
    {
        getViews();
        bindListeners();
        initHandlers();
    }

    @Override
    public void getViews()
    {
        ivHeadIcon = (ImageView) findViewById(R.id.ivHeadIcon);
        tvChangePwd = (TextView) findViewById(R.id.tvChangePwd);
        tvGenderPrompt = (TextView) findViewById(R.id.tvGenderPrompt);
        tvGender = (TextView) findViewById(R.id.tvGender);
        tvBirthdayPrompt = (TextView) findViewById(R.id.tvBirthdayPrompt);
        tvBirthday = (TextView) findViewById(R.id.tvBirthday);
        tvLocationPrompt = (TextView) findViewById(R.id.tvLocationPrompt);
        etLocation = (EditText) findViewById(R.id.etLocation);
        tvEmail = (TextView) findViewById(R.id.tvEmail);
        etName = (EditText) findViewById(R.id.etName);
        btnLogout = (Button) findViewById(R.id.btnLogout);
        tvSave = (TextView) findViewById(R.id.tvToolbarSave);
        // The save button starts visible but dimmed to 0.6 and disabled. checkSaveButton enables
        // it once a change is recorded.
        tvSave.setVisibility(View.VISIBLE);
        tvSave.setAlpha(0.6f);
        tvSave.setEnabled(false);
    }

    @Override
    public void bindListeners()
    {
        ivHeadIcon.setOnTouchListener(this);
        tvChangePwd.setOnTouchListener(this);
        tvGenderPrompt.setOnTouchListener(this);
        tvGender.setOnTouchListener(this);
        tvBirthdayPrompt.setOnTouchListener(this);
        tvBirthday.setOnTouchListener(this);
        tvLocationPrompt.setOnTouchListener(this);
        btnLogout.setOnTouchListener(this);
        tvSave.setOnTouchListener(this);

        // After each edit, the watcher compares the whole location text with the stored location
        // and sets resetProfile on any difference.
        etLocation.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                resetProfile |= !s.toString().equals(user.getLocation());
                checkSaveButton();
            }
        });

        etName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Same rule for the nickname. For example, typing "Amy" over a stored "Ann" sets
                // resetProfile, and deleting back to "Ann" leaves it set.
                resetProfile |= !s.toString().equals(user.getName());
                checkSaveButton();
            }
        });

    }

    @Override
    public void adjustSizes()
    {

    }

    @Override
    public void initHandlers()
    {
        resetProfileHandler = new ResetProfileHandler(this);
    }

    @Override
    public void initAnimations()
    {

    }

    /**
     * The save button is full opacity and enabled if either dirty flag is set, otherwise dimmed
     * and disabled. Every place that changes a flag calls this afterwards.
     */
    private void checkSaveButton()
    {
        if (uploadPhoto | resetProfile)
        {
            tvSave.setAlpha(1.0f);
            tvSave.setEnabled(true);
        }
        else
        {
            tvSave.setAlpha(0.6f);
            tvSave.setEnabled(false);
        }
    }

    private void setProfile()
    {
        User user = User.getInstance();
        tvEmail.setText(user.getEmail());
        etName.setText(user.getName());
        // Draws the avatar as a rounded bitmap 240 dp across, with border arguments 8 and
        // 0xFFF1636C. setHeadIcon uses the same arguments for a newly picked photo.
        ivHeadIcon.setImageBitmap(ImageRounder.getRoundedBitmapWithBorder(user.getHeadIcon(), DensityHelper.dp2px(240), 8, 0xFFF1636C));
        // The server's "Male"/"Female" values are mapped to localized labels, and any other value
        // shows an empty label. The save thread maps the label back.
        String gender;
        switch (user.getGender())
        {
            case "Male":
                gender = getString(R.string.register_gender_male);
                break;
            case "Female":
                gender = getString(R.string.register_gender_female);
                break;
            default:
                gender = "";
        }
        tvGender.setText(gender);
        tvBirthday.setText(user.getBirthday());
        etLocation.setText(user.getLocation());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (v == ivHeadIcon)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.6f);
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    // Example: a finger that goes down at (10, 10) and lifts at (10 + SHIFT + 1,
                    // 10) counts as a drag, so no photo picker opens.
                    if ((Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT))
                    {
                        Intent intent = new Intent(this, SelectPhotoActivity.class);
                        startActivityForResult(intent, ActivityMessage.MSG_CHOOSE_PHOTO);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    break;
            }
        }
        else if (v == tvGenderPrompt || v == tvGender)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // The prompt row is highlighted whether the prompt or the value text was
                    // touched, so both behave as one row.
                    tvGenderPrompt.setBackgroundColor(Color.argb(255, 209, 210, 212));
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if ((Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT))
                    {
                        Intent intent = new Intent(this, SelectGenderActivity.class);
                        startActivityForResult(intent, ActivityMessage.MSG_CHOOSE_GENDER);
                    }
                    tvGenderPrompt.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tvGenderPrompt.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
            }
        }
        else if (v == tvBirthdayPrompt || v == tvBirthday)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    tvBirthdayPrompt.setBackgroundColor(Color.argb(255, 209, 210, 212));
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if ((Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT))
                    {
                        Intent intent = new Intent(this, SelectBirthdayActivity.class);
                        String birthday = tvBirthday.getText().toString();
                        // The current birthday is passed only when one is shown, so the picker
                        // receives "oldBirthday" only for an existing value.
                        if (!birthday.equals(""))
                            intent.putExtra("oldBirthday", birthday);
                        startActivityForResult(intent, ActivityMessage.MSG_CHOOSE_BIRTHDAY);
                    }
                    tvBirthdayPrompt.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tvBirthdayPrompt.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
            }
        }
        else if (v == tvLocationPrompt)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    tvLocationPrompt.setBackgroundColor(Color.argb(255, 209, 210, 212));
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if ((Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT))
                    {
                        // Tapping the location label focuses the location field and asks the input
                        // method to show the keyboard for it.
                        etLocation.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etLocation, InputMethodManager.SHOW_IMPLICIT);
                    }
                    tvLocationPrompt.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tvLocationPrompt.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
            }
        }
        else if (v == btnLogout)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.6f);
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    if ((Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT))
                    {
                        // Logout asks for confirmation first. The confirm listener below repeats
                        // the same tap test, using the activity's x and y fields.
                        final MessageDialog messageDialog = new MessageDialog(this);
                        messageDialog.show(true, getString(R.string.prompt_logout), getString(R.string.prompt_logout_confirm));
                        messageDialog.setOnConfirmTouchListener(new OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                switch (event.getAction())
                                {
                                    case MotionEvent.ACTION_DOWN:
                                        v.setAlpha(0.6f);
                                        x = event.getX();
                                        y = event.getY();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        v.setAlpha(1.0f);
                                        if ((Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT))
                                        {
                                            messageDialog.dismiss();
                                            // The result goes back on the intent that started this
                                            // activity, with "logout" set to true and result code
                                            // MSG_LOGOUT, and then the screen finishes.
                                            Intent intent = getIntent();
                                            intent.putExtra("logout", true);
                                            setResult(ActivityMessage.MSG_LOGOUT, intent);
                                            finish();
                                        }
                                        break;
                                    case MotionEvent.ACTION_CANCEL:
                                        v.setAlpha(1.0f);
                                        break;
                                }
                                return true;
                            }
                        });
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    break;
            }
        }
        else if (v == tvChangePwd)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    tvChangePwd.setBackgroundColor(Color.argb(255, 209, 210, 212));
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Here the highlight is cleared before the tap test rather than after. The
                    // result is the same.
                    tvChangePwd.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    if ((Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT))
                    {
                        Intent intent = new Intent(this, ChangePwdDialog.class);
                        startActivityForResult(intent, ActivityMessage.MSG_CHANGE_PASSWORD);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tvChangePwd.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
            }
        }
        else if (v == tvSave)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.6f);
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    if ((Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT))
                    {
                        // Saving starts only if InternetCheckHelper reports a connection.
                        // Otherwise the tap does nothing in this method.
                        if (InternetCheckHelper.checkInternet(this))
                        {
                            // The network calls run off the main thread. All UI feedback goes
                            // through resetProfileHandler messages, so the thread never touches
                            // the dialog or toasts directly.
                            new Thread()
                            {
                                public void run()
                                {
                                    // Message 25 tells the handler to show the progress dialog
                                    // before any request is sent.
                                    resetProfileHandler.sendEmptyMessage(25);
                                    boolean succeed = false;
                                    if (uploadPhoto)
                                    {
                                        // The avatar upload runs first. If data is null,
                                        // data.getString throws a NullPointerException, which the
                                        // catch below absorbs, so succeed stays false.
                                        JSONObject data = HttpHelper.getInstance().uploadAvatarRequest(headIcon);
                                        try
                                        {
                                            Thread.sleep(200);
                                            String msg = data.getString("message");
                                            if ("Avatar Uploaded".equals(msg))
                                            {
                                                User.getInstance().setHeadIcon(headIcon);
                                                succeed = true;
                                            }
                                            else if("Unauthorized".equals(msg))
                                            {
                                                // An "Unauthorized" reply sends the unauthorized
                                                // message and returns, so no profile request and no
                                                // success or failure message follow.
                                                resetProfileHandler.sendEmptyMessage(HandlerMessage.MSG_UNAUTHORIZED);
                                                return;
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (resetProfile)
                                    {
                                        // an avatar that failed stays a failure
                                        boolean avatarSaved = succeed || !uploadPhoto;
                                        // succeed is reused for the profile request. Its avatar
                                        // outcome has already been copied into avatarSaved.
                                        succeed = false;
                                        String name = etName.getText().toString();
                                        String gender;
                                        // Maps the shown label back to the server value. The male
                                        // label gives "Male", an empty label keeps the stored
                                        // gender, and any other text gives "Female".
                                        if (tvGender.getText().toString().equals(getString(R.string.register_gender_male)))
                                            gender = "Male";
                                        else if (tvGender.getText().length() == 0)
                                            gender = User.getInstance().getGender(); // not chosen: as it is
                                        else
                                            gender = "Female";
                                        String birthday = tvBirthday.getText().toString();
                                        String location = etLocation.getText().toString();
                                        // The name, gender, birthday and location are all sent
                                        // together, even if only one of them changed.
                                        JSONObject data = HttpHelper.getInstance().resetProfileRequest(name, gender, birthday, location);
                                        if (data != null)
                                        {
                                            try
                                            {
                                                Thread.sleep(200);
                                                // A reply without a "message" key, or with any
                                                // message other than the two checked, leaves succeed
                                                // false and leads to the failure toast.
                                                if (data.has("message"))
                                                {
                                                    String msg = data.getString("message");
                                                    if ("User profile has been successfully updated".equals(msg))
                                                    {
                                                        User user = User.getInstance();
                                                        user.setName(name);
                                                        user.setGender(gender);
                                                        user.setBirthday(birthday);
                                                        user.setLocation(location);
                                                        // The singleton is updated whenever the profile call
                                                        // succeeds, but the overall result also needs the
                                                        // avatar. Example: the upload fails and the profile
                                                        // succeeds, so avatarSaved is false and the user
                                                        // sees the failure toast even though the new name is
                                                        // already stored locally.
                                                        succeed = avatarSaved;
                                                    }
                                                    else if("Unauthorized".equals(msg))
                                                    {
                                                        resetProfileHandler.sendEmptyMessage(HandlerMessage.MSG_UNAUTHORIZED);
                                                        return;
                                                    }
                                                }

                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                    // With neither flag set, succeed stays false and the failure
                                    // message is sent.
                                    if (succeed)
                                        resetProfileHandler.sendEmptyMessage(HandlerMessage.MSG_RESET_PROFILE_SUCCEED);
                                    else
                                        resetProfileHandler.sendEmptyMessage(HandlerMessage.MSG_RESET_PROFILE_FAILED);
                                }
                            }.start();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    break;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The branch is chosen by resultCode, not requestCode, so each picker is expected to
        // finish with its own ActivityMessage code. Any other result code, such as a cancel,
        // changes nothing here.
        switch (resultCode)
        {
            case ActivityMessage.MSG_CHOOSE_PHOTO:
                setHeadIcon(data);
                break;
            case ActivityMessage.MSG_CHOOSE_GENDER:
                setGender(data);
                break;
            case ActivityMessage.MSG_CHOOSE_BIRTHDAY:
                setBirthday(data);
                break;
            case ActivityMessage.MSG_CHANGE_PASSWORD:
                // The success toast is shown only when the password dialog returned
                // "changePassword" as true.
                if(data.getBooleanExtra("changePassword", false))
                    ToastHelper.info(this, getString(R.string.change_pwd_succeed));
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setHeadIcon(Intent data)
    {
        // Without extras, nothing changes: no bitmap is kept and uploadPhoto stays as it was.
        Bundle extras = data.getExtras();
        if (extras != null)
        {
            // The picker returns the bitmap under "data". It is shown rounded and marks the avatar
            // for upload, even if the same picture was chosen again.
            headIcon = extras.getParcelable("data");
            Drawable drawable = new BitmapDrawable(getResources(),
                    ImageRounder.getRoundedBitmapWithBorder(headIcon, DensityHelper.dp2px(240), 8, 0xFFF1636C));
            ivHeadIcon.setImageDrawable(drawable);
            uploadPhoto = true;
            checkSaveButton();
        }
    }

    private void setGender(Intent data)
    {
        Bundle extras = data.getExtras();
        if (extras != null)
        {
            boolean gender = extras.getBoolean("gender");
            // The picker's boolean is true for male. Example: the stored gender is "Female" and
            // male is picked, so true != false and resetProfile is set.
            resetProfile |= gender != user.getGender().equals("Male");
            tvGender.setText(gender ? getString(R.string.register_gender_male) : getString(R.string.register_gender_female));
            checkSaveButton();
        }
    }

    private void setBirthday(Intent data)
    {
        Bundle extras = data.getExtras();
        if (extras != null)
        {
            int year = extras.getInt("newBirthdayYear");
            int month = extras.getInt("newBirthdayMonth");
            int day = extras.getInt("newBirthdayDay");
            // The picker's month is stored here with 1 added. Example: year 1990, month 0, day 5
            // gives "1990-01-05", which is compared as text with the stored birthday.
            String birthday = String.format("%04d-%02d-%02d", year, month + 1, day);
            resetProfile |= !birthday.equals(user.getBirthday());
            tvBirthday.setText(birthday);
            checkSaveButton();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Restores resetProfile from the last onStop. Before any stop this is false, which matches
        // onCreate's reset.
        resetProfile = preResetProfile;
        checkSaveButton();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Remembers whether profile edits were pending when the screen was stopped, so onStart can
        // restore that state.
        preResetProfile = resetProfile;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        //触发onTouchEvent事件时返回
        finish();
        // Any touch that no view consumed reaches the activity and closes the screen. Pending
        // edits are discarded.
        return super.onTouchEvent(event);
    }

    /**
     * Carries messages from the save thread to the main thread. It holds the activity through a
     * WeakReference, so a queued message does not keep a finished screen in memory.
     */
    static class ResetProfileHandler extends Handler
    {
        private WeakReference<PadProfileActivity> mPadProfileActivity;

        public ResetProfileHandler(PadProfileActivity padProfileActivity)
        {
            this.mPadProfileActivity = new WeakReference<>(padProfileActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                // If the activity has already been collected, the message is dropped.
                PadProfileActivity padProfileActivity = mPadProfileActivity.get();
                if (padProfileActivity != null)
                {
                    // Message 25 shows the progress dialog. Each result message below dismisses it
                    // before showing its own feedback.
                    if (msg.what == 25)
                        padProfileActivity.mdResetProfile.show(padProfileActivity.getString(R.string.msg_reset_profile), View.VISIBLE, View.GONE);
                    if (msg.what == HandlerMessage.MSG_RESET_PROFILE_SUCCEED)
                    {
                        padProfileActivity.mdResetProfile.dismiss();
                        ToastHelper.info(padProfileActivity, padProfileActivity.getString(R.string.msg_reset_profile_succeed));
                        // After a successful save, both dirty flags are cleared and the save
                        // button is dimmed and disabled again.
                        padProfileActivity.uploadPhoto = false;
                        padProfileActivity.resetProfile = false;
                        padProfileActivity.checkSaveButton();
                    }
                    else if (msg.what == HandlerMessage.MSG_CONNECT_SERVER_FAILED)
                    {
                        padProfileActivity.mdResetProfile.dismiss();
                        ToastHelper.info(padProfileActivity, padProfileActivity.getString(R.string.msg_reset_profile_failed) + "\n"
                                + padProfileActivity.getString(R.string.msg_connect_server_failed));
                    }
                    else if (msg.what == HandlerMessage.MSG_RESET_PROFILE_FAILED)
                    {
                        padProfileActivity.mdResetProfile.dismiss();
                        ToastHelper.info(padProfileActivity, padProfileActivity.getString(R.string.msg_reset_profile_failed));
                    }
                    else if (msg.what == HandlerMessage.MSG_UNAUTHORIZED)
                    {
                        padProfileActivity.mdResetProfile.dismiss();
                        // On an unauthorized reply, the dialog is dismissed and UnauthorizedHelper
                        // shows its message dialog. The dirty flags stay set.
                        UnauthorizedHelper.showUnauthorizedMessageDialog(padProfileActivity);
                    }
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
