/*
 * Runs the profile screen: it shows the signed-in user's data, lets the user edit name, location,
 * gender, birthday and avatar, and saves the changes to the server. Edits come from text watchers
 * and from results returned by picker activities. Two flags, uploadPhoto and resetProfile, record
 * what has changed, and the toolbar's Save control is enabled only while either flag is set.
 * Saving runs on a worker thread, which reports progress and outcome through ResetProfileHandler
 * back on the UI thread. initUI and setProfile must run from onActivityCreated before any touch or
 * result arrives, because every handler relies on the views and the handler it sets up.
 */
package com.evvonia.ijugou.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.evvonia.ijugou.ui.login.LoginActivity;
import com.evvonia.ijugou.util.DensityHelper;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.InternetCheckHelper;
import com.evvonia.ijugou.util.imageUtil.ImageRounder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Every tappable view shares the single onTouch method below, which tells them apart by identity.
 * Each view's own tap detection uses the coordinates of its last ACTION_DOWN.
 */
public class ProfileFragment extends Fragment implements View.OnTouchListener, UIInitializer {

    /**
     * Root inflated in onCreateView; getViews looks up every child through it, so it must be set
     * before initUI runs.
     */
    private View view = null;

    private ImageView ivHeadIcon;
    /**
     * Avatar picked in SelectPhotoActivity, kept unrounded so the save thread uploads the raw
     * bitmap rather than the bordered copy shown on screen.
     */
    private Bitmap headIcon = null;
    private TextView tvChangePwd;
    private TextView tvGenderPrompt;
    private TextView tvGender;
    private TextView tvBirthdayPrompt;
    private TextView tvBirthday;
    private TextView tvLocationPrompt;
    private EditText etLocation;
    private TextView tvEmail;
    private EditText etName;
    private Button btnLogout;
    private TextView tvSave;

    /**
     * Set once a new avatar has been picked; cleared only at creation and after a successful save.
     */
    private boolean uploadPhoto = false;
    /**
     * Sticky change flag: the watchers and pickers OR into it, so reverting a field back to its
     * stored value does not clear it again.
     */
    private boolean resetProfile = false;
    /**
     * Copy of resetProfile taken in onStop and put back in onStart, so a pending-change state
     * survives the fragment being stopped.
     */
    private boolean preResetProfile = false;

    /**
     * Progress dialog, created in onActivityCreated; the handler shows and dismisses it.
     */
    private ProcessDialog mdResetProfile;

    private ResetProfileHandler resetProfileHandler;

    /**
     * Touch-down position shared by all tap checks, including the logout dialog's confirm button,
     * which overwrites it.
     */
    float x, y;
    /**
     * User singleton captured when the fragment is built; the watchers and pickers compare new
     * values against it.
     */
    User user = User.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        return view;
    }

    @Override
    public void initUI() {
        // Order matters: bindListeners and initHandlers use the views that getViews looks up.
        getViews();
        bindListeners();
        initHandlers();
    }

    @Override
    public void getViews() {
        ivHeadIcon = (ImageView) view.findViewById(R.id.ivHeadIcon);
        tvChangePwd = (TextView) view.findViewById(R.id.tvChangePwd);
        tvGenderPrompt = (TextView) view.findViewById(R.id.tvGenderPrompt);
        tvGender = (TextView) view.findViewById(R.id.tvGender);
        tvBirthdayPrompt = (TextView) view.findViewById(R.id.tvBirthdayPrompt);
        tvBirthday = (TextView) view.findViewById(R.id.tvBirthday);
        tvLocationPrompt = (TextView) view.findViewById(R.id.tvLocationPrompt);
        etLocation = (EditText) view.findViewById(R.id.etLocation);
        tvEmail = (TextView) view.findViewById(R.id.tvEmail);
        etName = (EditText) view.findViewById(R.id.etName);
        btnLogout = (Button) view.findViewById(R.id.btnLogout);
        //the save button in the toolbar
        tvSave = (TextView) getActivity().findViewById(R.id.tvToolbarSave);
        // The Save control lives in the host activity's toolbar, not in this fragment's layout. It
        // starts visible but dimmed and disabled until checkSaveButton sees a change.
        tvSave.setVisibility(View.VISIBLE);
        tvSave.setAlpha(0.6f);
        tvSave.setEnabled(false);
    }

    @Override
    public void bindListeners() {
        // All of these route to onTouch; the EditTexts are left out because they report edits
        // through the watchers below.
        ivHeadIcon.setOnTouchListener(this);
        tvChangePwd.setOnTouchListener(this);
        tvGenderPrompt.setOnTouchListener(this);
        tvGender.setOnTouchListener(this);
        tvBirthdayPrompt.setOnTouchListener(this);
        tvBirthday.setOnTouchListener(this);
        tvLocationPrompt.setOnTouchListener(this);
        btnLogout.setOnTouchListener(this);
        tvSave.setOnTouchListener(this);

        etLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares the whole text after each edit with the stored location. Typing any
                // different value raises the flag for good, even if the user later types the
                // original back.
                resetProfile |= !s.toString().equals(user.getLocation());
                checkSaveButton();
            }
        });

        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as for location, this time against the stored name.
                resetProfile |= !s.toString().equals(user.getName());
                checkSaveButton();
            }
        });
    }

    @Override
    public void adjustSizes() {
    }

    @Override
    public void initHandlers() {
        // Created here on the UI thread, so the handler uses the main looper and its handleMessage
        // runs on the UI thread even when the save thread posts to it.
        resetProfileHandler = new ResetProfileHandler(this);
    }

    @Override
    public void initAnimations() {
    }

    private void checkSaveButton() {
        // The non-short-circuit | gives the same result as || here, since both operands are plain
        // fields. Save is active when either a photo or a field change is pending.
        if (uploadPhoto | resetProfile) {
            tvSave.setAlpha(1f);
            tvSave.setEnabled(true);
        } else {
            tvSave.setAlpha(0.6f);
            tvSave.setEnabled(false);
        }
    }

    /**
     * Fills the views from the stored user. Run after bindListeners, so the setText calls also
     * pass through the text watchers.
     */
    private void setProfile() {
        User user = User.getInstance();

        tvEmail.setText(user.getEmail());
        etName.setText(user.getName());
        // rounded, with a border
        ivHeadIcon.setImageBitmap(ImageRounder.getRoundedBitmapWithBorder(
                user.getHeadIcon(), DensityHelper.dp2px(240), 8, 0xFFF1636C)
        );

        String gender = user.getGender();
        // Stored gender values are the literal strings Male and Female, shown as localized labels;
        // any other value leaves the field blank, which the save thread later reads as "not
        // chosen".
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
        etLocation.setText(user.getLocation());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initUI();
        setProfile();
        // Clears whatever the text watchers may have set while setProfile filled the fields, so
        // the screen opens with nothing pending.
        uploadPhoto = false;
        resetProfile = false;
        mdResetProfile = new ProcessDialog(getActivity());
    }

    /**
     * A touch counts as a tap only when ACTION_UP lands within Setting.SHIFT pixels of ACTION_DOWN
     * on both axes; a finger that drifts further is treated as a drag and ignored. Returning true
     * for every event consumes the gesture, which is what keeps the later MOVE and UP events
     * coming to this listener.
     */
    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // Dims the avatar while pressed. A tap opens the photo picker, whose result comes back
        // through onActivityResult to setHeadIcon.
        if (v == ivHeadIcon) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.6f);
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    if (Math.abs(event.getX() - x) <= Setting.SHIFT
                            && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                        Intent intent = new Intent(getActivity(), SelectPhotoActivity.class);
                        startActivityForResult(intent, ActivityMessage.MSG_CHOOSE_PHOTO);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    break;
            }
        } else if (v == tvGenderPrompt || v == tvGender) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tvGenderPrompt.setBackgroundColor(Color.argb(0xFF, 0xD1, 0xD2, 0xD4));
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    if (Math.abs(event.getX() - x) <= Setting.SHIFT
                            && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                        Intent intent = new Intent(getActivity(), SelectGenderActivity.class);
                        startActivityForResult(intent, ActivityMessage.MSG_CHOOSE_GENDER);
                    }
                    tvGenderPrompt.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tvGenderPrompt.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
            }
        } else if (v == tvBirthdayPrompt || v == tvBirthday) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tvBirthdayPrompt.setBackgroundColor(Color.argb(0xFF, 0xD1, 0xD2, 0xD4));
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    if (Math.abs(event.getX() - x) <= Setting.SHIFT
                            && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                        Intent intent = new Intent(getActivity(), SelectBirthdayActivity.class);
                        String birthday = tvBirthday.getText().toString();
                        // The current birthday is passed as oldBirthday only when one is shown, so
                        // an empty field starts the picker without that extra.
                        if (!birthday.equals("")) {
                            intent.putExtra("oldBirthday", birthday);
                        }
                        startActivityForResult(intent, ActivityMessage.MSG_CHOOSE_BIRTHDAY);
                    }
                    tvBirthdayPrompt.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tvBirthdayPrompt.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
            }
        } else if (v == tvLocationPrompt) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tvLocationPrompt.setBackgroundColor(Color.argb(0xFF, 0xD1, 0xD2, 0xD4));
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    if (Math.abs(event.getX() - x) <= Setting.SHIFT
                            && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                        // Tapping the location label moves focus to the editable field and asks
                        // for the soft keyboard; nothing is marked changed until text is actually
                        // edited.
                        etLocation.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etLocation, InputMethodManager.SHOW_IMPLICIT);
                    }
                    tvLocationPrompt.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tvLocationPrompt.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
            }
        } else if (v == btnLogout) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.6f);
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    if (Math.abs(event.getX() - x) <= Setting.SHIFT
                            && Math.abs(event.getY() - y) <= Setting.SHIFT) {

                        // Logout goes through a confirmation dialog; only a tap on its confirm
                        // button acts.
                        final MessageDialog messageDialog =
                                new MessageDialog(getActivity());
                        messageDialog.show(true,
                                getString(R.string.prompt_logout),
                                getString(R.string.prompt_logout_confirm));

                        messageDialog.setOnConfirmTouchListener(new View.OnTouchListener() {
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
                                        if (Math.abs(event.getX() - x) <= Setting.SHIFT
                                                && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                                            // Clears the user session, opens the login screen and
                                            // finishes the host activity, so Back does not return
                                            // to this profile.
                                            messageDialog.dismiss();
                                            User.getInstance().logout();
                                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                                            startActivity(intent);
                                            getActivity().finish();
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
        } else if (v == tvChangePwd) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tvChangePwd.setBackgroundColor(Color.argb(0xFF, 0xD1, 0xD2, 0xD4));
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    // Here the highlight is cleared before the tap check, while the other rows
                    // clear it after; the result is the same either way.
                    tvChangePwd.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
                    if (Math.abs(event.getX() - x) <= Setting.SHIFT
                            && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                        Intent intent = new Intent(getActivity(), ChangePwdDialog.class);
                        startActivityForResult(intent, ActivityMessage.MSG_CHANGE_PASSWORD);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tvChangePwd.setBackgroundColor(Color.argb(255, 255, 255, 255));
                    break;
            }
        } else if (v == tvSave) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.6f);
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    if (Math.abs(event.getX() - x) <= Setting.SHIFT
                            && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                        // Without a connection the tap does nothing here; the connectivity helper
                        // decides what the user sees.
                        if (InternetCheckHelper.checkInternet(getActivity())) {
                            // Network calls run off the UI thread. Results reach the screen only
                            // through resetProfileHandler messages, never by touching the views
                            // directly.
                            new Thread() {
                                @Override
                                public void run() {
                                    // Message code 25 makes the handler show the progress dialog
                                    // before any request starts.
                                    resetProfileHandler.sendEmptyMessage(25);

                                    // head icon
                                    JSONObject data;
                                    boolean succeed = false;
                                    // The avatar upload counts as successful only when the
                                    // response carries the exact message Avatar Uploaded. Only
                                    // then is the new bitmap copied into the User singleton.
                                    if (uploadPhoto) {
                                        data = HttpHelper.getInstance().uploadAvatarRequest(headIcon);
                                        try {
                                            // Waits 200 ms before reading the response. An
                                            // exception while reading, including one raised by
                                            // data itself, is printed and leaves succeed false.
                                            sleep(200L);
                                            if (data.has("message")) {
                                                String msg = data.getString("message");
                                                if ("Avatar Uploaded".equals(msg)) {
                                                    User.getInstance().setHeadIcon(headIcon);
                                                    succeed = true;
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // profile
                                    if (resetProfile) {
                                        // an avatar that failed stays a failure
                                        boolean avatarSaved = succeed || !uploadPhoto;
                                        // succeed is reused for the profile request, so the avatar
                                        // result is carried in avatarSaved. For example, photo
                                        // failed and profile OK gives avatarSaved false, so the
                                        // overall save reports failure; with no photo pending,
                                        // avatarSaved is true and the profile result alone
                                        // decides.
                                        succeed = false;
                                        String name = etName.getText().toString();
                                        String gender;
                                        // Turns the displayed label back into the stored value:
                                        // the male label gives Male, a blank field keeps the
                                        // stored gender, and any other text becomes Female.
                                        if (tvGender.getText().toString()
                                                .equals(getString(R.string.register_gender_male)))
                                            gender = "Male";
                                        else if (tvGender.getText().length() == 0)
                                            gender = User.getInstance().getGender(); // not chosen: as it is
                                        else gender = "Female";
                                        String birthday = tvBirthday.getText().toString();
                                        String location = etLocation.getText().toString();
                                        data = HttpHelper.getInstance().resetProfileRequest(
                                                name, gender, birthday, location);
                                        // A null response skips parsing, and succeed stays false.
                                        if (data != null) {
                                            try {
                                                sleep(200L);
                                                if (data.has("message")) {
                                                    String msg = data.getString("message");
                                                    if ("User profile has been successfully updated".equals(msg)) {
                                                        User user = User.getInstance();
                                                        user.setName(name);
                                                        user.setGender(gender);
                                                        user.setBirthday(birthday);
                                                        user.setLocation(location);
                                                        // The local User is updated only after the server
                                                        // confirms with the exact success message. A failed
                                                        // save therefore leaves the stored values as they
                                                        // were, while the edits stay on screen.
                                                        succeed = avatarSaved;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // If neither flag was set, succeed was never raised and the
                                    // failed message is sent.
                                    if (succeed) {
                                        resetProfileHandler.sendEmptyMessage(HandlerMessage.MSG_RESET_PROFILE_SUCCEED);
                                    } else {
                                        resetProfileHandler.sendEmptyMessage(HandlerMessage.MSG_RESET_PROFILE_FAILED);
                                    }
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatch is on resultCode, so each picker has to return its ActivityMessage code as its
        // result code. Any other result code, such as a plain cancel, is passed straight to super.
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
            case ActivityMessage.MSG_CHANGE_PASSWORD:
                // Shows a toast only when the dialog reports a completed change through the
                // changePassword extra; otherwise nothing happens.
                if(data.getBooleanExtra("changePassword",false)) {
                    ToastHelper.info(getActivity(), getString(R.string.change_pwd_succeed));
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the picked bitmap for upload and shows a rounded, bordered copy. An intent without
     * extras is ignored, so no change is flagged.
     */
    private void setHeadIcon(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            // Reads the bitmap stored under the key data in the returned extras.
            headIcon = extras.getParcelable("data");
            Drawable drawable = new BitmapDrawable(getResources(), ImageRounder.getRoundedBitmapWithBorder(
                    headIcon, DensityHelper.dp2px(240), 8, 0xFFF1636C));
            // rounded, with a border
            ivHeadIcon.setImageDrawable(drawable);
            uploadPhoto = true;
            checkSaveButton();
        }
    }

    /**
     * The gender picker returns a boolean where true means male.
     */
    private void setGender(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            boolean gender = extras.getBoolean("gender");
            // Flags a change only when the choice differs from the stored value. With a stored
            // Female, picking male gives true != false, so the flag is set; picking female gives
            // false != false and leaves it unchanged.
            resetProfile |= gender != user.getGender().equals("Male");
            tvGender.setText(gender ? getString(R.string.register_gender_male) : getString(R.string.register_gender_female));
            checkSaveButton();
        }
    }

    private void setBirthday(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            int year = extras.getInt("newBirthdayYear");
            int month = extras.getInt("newBirthdayMonth");
            int day = extras.getInt("newBirthdayDay");
            // The month extra is shifted up by one before formatting. For example, year 1990,
            // month 0, day 5 becomes 1990-01-05; the four- and two-digit padding keeps this format
            // matching the stored birthday for the comparison below.
            String birthday = String.format("%04d-%02d-%02d", year, month + 1, day);
            resetProfile |= !birthday.equals(user.getBirthday());
            tvBirthday.setText(birthday);
            checkSaveButton();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Puts back the flag saved in onStop; on the first start preResetProfile is still false,
        // matching the reset done in onActivityCreated. uploadPhoto is not part of this save and
        // restore.
        resetProfile = preResetProfile;
        checkSaveButton();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Keeps the pending-change state so onStart can put it back.
        preResetProfile = resetProfile;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The toolbar Save control belongs to the activity, so it is hidden and unhooked here so
        // that it no longer calls into a detached fragment.
        tvSave.setVisibility(View.GONE);
        tvSave.setOnTouchListener(null);

        try {
            // Looks up the support Fragment's private mChildFragmentManager field by name and sets
            // it to null on this instance. If the field cannot be found or set, the exception is
            // rethrown unchecked and the detach fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Static, holding the fragment only through a weak reference, so queued messages do not keep a
     * destroyed fragment in memory.
     */
    static class ResetProfileHandler extends Handler {

        /**
         * Cleared once the fragment is garbage-collected; messages after that are dropped.
         */
        private WeakReference<ProfileFragment> mProfileFragment;

        public ResetProfileHandler(ProfileFragment profileFragment) {
            mProfileFragment = new WeakReference<>(profileFragment);
        }

        /**
         * Runs on the main looper. Any exception, such as getString on a fragment that is no
         * longer attached, is printed and swallowed so that a late message cannot crash the app.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                ProfileFragment profileFragment = mProfileFragment.get();
                if (profileFragment != null) {
                    // Code 25 is the start signal from the save thread; it shows the progress
                    // dialog with the reset-profile text.
                    if (msg.what == 25) {
                        profileFragment.mdResetProfile.show(
                                profileFragment.getString(R.string.msg_reset_profile),
                                View.VISIBLE,
                                View.GONE);
                    }

                    // Only a full success clears both flags and dims Save again. Failure keeps
                    // them set, so the user can retry without making the edits again.
                    if (msg.what == HandlerMessage.MSG_RESET_PROFILE_SUCCEED) {
                        profileFragment.mdResetProfile.dismiss();
                        ToastHelper.info(profileFragment.getActivity(),
                                profileFragment.getString(R.string.msg_reset_profile_succeed));
                        profileFragment.uploadPhoto = false;
                        profileFragment.resetProfile = false;
                        profileFragment.checkSaveButton();
                    } else if (msg.what == HandlerMessage.MSG_CONNECT_SERVER_FAILED) {
                        profileFragment.mdResetProfile.dismiss();
                        ToastHelper.info(profileFragment.getActivity(),
                                profileFragment.getString(R.string.msg_reset_profile_failed)
                                        + "\n" + profileFragment.getString(R.string.msg_connect_server_failed));
                    } else if (msg.what == HandlerMessage.MSG_RESET_PROFILE_FAILED) {
                        profileFragment.mdResetProfile.dismiss();
                        ToastHelper.info(profileFragment.getActivity(),
                                profileFragment.getString(R.string.msg_reset_profile_failed));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
