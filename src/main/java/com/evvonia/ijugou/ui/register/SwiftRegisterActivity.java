/*
 * Runs a sign-up screen that collects a name, email and password, then creates the account on the
 * server. Edits and focus changes update hint labels and the validEmail flag, and then call
 * checkRegisterButton, which enables the button only when every condition holds. Leaving the email
 * field starts a background existence check; its reply reaches CheckAccountHandler with the email
 * as msg.obj. A tap on the button starts a background thread that hashes the password, sends the
 * registration and tries a login; each stage reports to RegisterHandler, which updates dialogs on
 * the main thread. Both handlers hold the activity only through a weak reference.
 */
package com.evvonia.ijugou.ui.register;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.HandlerMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.common.SwipeToCloseActivity;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.helper.other.MessageDialog;
import com.evvonia.ijugou.ui.helper.other.ProcessDialog;
import com.evvonia.ijugou.util.EmailValidator;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.InternetCheckHelper;
import com.evvonia.ijugou.util.SHA1Helper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * This is the Activity used to create a new account for new users
 */
public class SwiftRegisterActivity extends SwipeToCloseActivity
        implements View.OnTouchListener, UIInitializer {
    /**
     * Singleton used by the email existence check; the registration thread calls
     * HttpHelper.getInstance() directly instead.
     */
    private HttpHelper httpHelper = HttpHelper.getInstance();

    /**
     * Both handlers are created in initHandlers and are the only route by which worker threads
     * touch views, since they run on the main thread.
     */
    private RegisterHandler registerHandler;
    private CheckAccountHandler checkAccountHandler;

    private EmailValidator emailValidator;

    private ProcessDialog pdRegister;
    private ImageView ivReturn;
    private Button btnRegister;
    private EditText etName;
    private EditText etEmail;
    private EditText etPwd;
    private EditText etPwdConfirm;
    private TextView tvRegisteredEmail;
    private TextView tvPwdLTM;
    private TextView tvPwdNotSame;

    private Intent lastIntent;
    /**
     * Touch-down coordinates of the register button, compared on ACTION_UP to tell a tap from a
     * drag.
     */
    float x, y;

    /**
     * True only after the email passed format validation on leaving the field; any edit resets it,
     * so it reflects the current text.
     */
    boolean validEmail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Setting.getInstance().isPad())
            setContentView(R.layout.activity_swift_register);
        else
            setContentView(R.layout.activity_swift_register);
        // Must run before checkRegisterButton below, which reads every field and label that
        // getViews looks up.
        initUI();

        emailValidator = new EmailValidator();
        lastIntent = getIntent();
        pdRegister = new ProcessDialog(this);

        // With all fields empty at start, this disables the button and dims it to 0.6 alpha.
        checkRegisterButton();

        etName.setFocusableInTouchMode(true);
        etName.setFocusable(true);
        etName.requestFocus();
        // Opens the soft keyboard together with the focus placed on the name field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }


    @Override
    public void initUI() {
        // Views must be looked up before listeners are bound to them; handlers are only used once
        // the user interacts, after onCreate has finished.
        getViews();
        bindListeners();
        initHandlers();
    }

    @Override
    public void getViews() {
        ivReturn = (ImageView) findViewById(R.id.ivReturn);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        etName = (EditText) findViewById(R.id.etName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPwd = (EditText) findViewById(R.id.etPwd);
        etPwdConfirm = (EditText) findViewById(R.id.etPwdConfirm);
        tvRegisteredEmail = (TextView) findViewById(R.id.tvRegisteredEmail);
        tvPwdLTM = (TextView) findViewById(R.id.tvPwdLTM);
        tvPwdNotSame = (TextView) findViewById(R.id.tvPwdNotSame);
    }

    @Override
    public void bindListeners() {
        // A touch listener instead of a click listener, so onTouch can dim the button on press and
        // reject drags.
        btnRegister.setOnTouchListener(this);
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Name has no hint; each edit just re-runs the button check, which needs a non-empty name.
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkRegisterButton();
            }
        });

        // The too-short hint appears only when focus leaves the field and is hidden while typing;
        // the button check tests the length itself, not this label.
        etPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String pwd = etPwd.getText().toString();
                    if (pwd.length() < Setting.PWD_MIN_LEN) {
                        tvPwdLTM.setVisibility(View.VISIBLE);
                    } else {
                        tvPwdLTM.setVisibility(View.GONE);
                    }
                } else {
                    tvPwdLTM.setVisibility(View.GONE);
                }
            }
        });

        // A password edit re-runs the check, but tvPwdNotSame stays as last set; it is refreshed
        // only by the confirm field's focus listener.
        etPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkRegisterButton();
            }
        });

        // The button check requires tvPwdNotSame to be GONE, so while this hint shows the button
        // stays disabled; it is hidden again when this field regains focus.
        etPwdConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String pwd = etPwd.getText().toString();
                    if (!etPwdConfirm.getText().toString().equals(pwd)) {
                        tvPwdNotSame.setVisibility(View.VISIBLE);
                    } else {
                        tvPwdNotSame.setVisibility(View.GONE);
                    }
                } else {
                    tvPwdNotSame.setVisibility(View.GONE);
                }
            }
        });

        // Checks the two passwords match on every edit, independently of the tvPwdNotSame label.
        etPwdConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkRegisterButton();
            }
        });

        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Final so the worker thread can use it and pass it as msg.obj, letting
                    // CheckAccountHandler drop replies for an address the user has since changed.
                    final String email = etEmail.getText().toString();
                    if (!emailValidator.validate(email)) {
                        // One label serves two messages: the format error here, and the
                        // already-registered text restored in the other branches.
                        tvRegisteredEmail.setText(getString(R.string.register_email_validity));
                        tvRegisteredEmail.setVisibility(View.VISIBLE);
                        validEmail = false;
                        checkRegisterButton();
                    } else {
                        tvRegisteredEmail.setVisibility(View.GONE);
                        // The registered text is set while hidden, so CheckAccountHandler only
                        // needs to toggle visibility to show it.
                        tvRegisteredEmail.setText(getString(R.string.register_email_registered));
                        validEmail = true;
                        checkRegisterButton();
                        // The network call runs off the main thread; the reply is posted through
                        // checkAccountHandler rather than touching views here.
                        new Thread() {
                            public void run() {
                                JSONObject data = httpHelper.checkAccountRequest(email);
                                try {
                                    // A reply of "Existed user" marks the address as taken and any
                                    // other message as new. A reply without a "message" key posts
                                    // nothing, so the label stays hidden.
                                    if (data.has("message")) {
                                        if (data.getString("message").equals("Existed user"))
                                            checkAccountHandler.obtainMessage(HandlerMessage.MSG_CHECK_ACCOUNT_REGISTERED, email).sendToTarget();
                                        else
                                            checkAccountHandler.obtainMessage(HandlerMessage.MSG_CHECK_ACCOUNT_NEW, email).sendToTarget();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any exception while reading the reply is treated as a new
                                    // account, so the label stays hidden and the button is not
                                    // blocked.
                                    checkAccountHandler.obtainMessage(HandlerMessage.MSG_CHECK_ACCOUNT_NEW, email).sendToTarget();
                                }
                            }
                        }.start();
                    }
                } else {
                    // Re-entering the field hides either message and restores the registered text
                    // for the next check.
                    tvRegisteredEmail.setVisibility(View.GONE);
                    tvRegisteredEmail.setText(getString(R.string.register_email_registered));
                }
            }
        });

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validEmail = false; // checked again when the field is left
                checkRegisterButton();
            }
        });
    }

    @Override
    public void adjustSizes() {

    }

    @Override
    public void initHandlers() {
        checkAccountHandler = new CheckAccountHandler(this);
        registerHandler = new RegisterHandler(this);
    }

    @Override
    public void initAnimations() {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true for every event, so this listener consumes all touches on the button.
        if (v == btnRegister) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    btnRegister.setAlpha(0.6F);
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    btnRegister.setAlpha(1.0F);
                    break;
                case MotionEvent.ACTION_UP:
                    // Counts as a tap only if the finger moved at most Setting.SHIFT on each axis.
                    // Example: down at (10,10), up at (14,12) is a tap when SHIFT is 4 or more.
                    if (Math.abs(event.getX() - x) <= Setting.SHIFT &&
                            Math.abs(event.getY() - y) <= Setting.SHIFT) {
                        // Without a connection, break leaves the switch, so no request is made.
                        if (!InternetCheckHelper.checkInternet(this))
                            break;
                        new Thread() {
                            public void run() {
                                // Sent first, so the progress dialog is shown on the main thread
                                // before the slow network work starts.
                                registerHandler.sendEmptyMessage(HandlerMessage.MSG_REGISTER);
                                final String email = etEmail.getText().toString();
                                final String name = etName.getText().toString();
                                String pwd = "";
                                try {
                                    // Only the SHA-1 hash of the password is sent; the same hash
                                    // is passed to login below.
                                    pwd = SHA1Helper.sha1(etPwd.getText().toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }

                                JSONObject data = HttpHelper.getInstance().registerRequest(email, name, pwd, "", "", "");
                                try {
                                    if (data.has("message")) {
                                        String msg = data.getString("message");
                                        // The server's "Existed user" reply ends the thread with a
                                        // dedicated message instead of a login attempt.
                                        if ("Existed user".equals(msg)) {
                                            registerHandler.sendEmptyMessage(HandlerMessage.MSG_REGISTER_EXISTED_USER);
                                            return;
                                        }
                                    }
                                    // login's return code becomes the message's what.
                                    // RegisterHandler treats User.MSG_INACTIVATED_USER as success
                                    // and any other code it does not match as a server failure.
                                    registerHandler.sendEmptyMessage(User.getInstance().login(email, pwd));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any exception from reading the reply or logging in is
                                    // reported as a failure to reach the server.
                                    registerHandler.sendEmptyMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED);
                                }
                            }
                        }.start();
                    }
                    btnRegister.setAlpha(1.0F);
                    break;
            }
        }
        return true;
    }


    /**
     * Enables the button only when all hold: non-empty name and email, both passwords at least
     * Setting.PWD_MIN_LEN long and equal, both hint labels hidden, and validEmail set. Example:
     * email valid, passwords "abcdefgh" and "abcdefgh" with a minimum of 6 enable it; any single
     * failure disables and dims it.
     */
    private void checkRegisterButton() {
        if (
                etEmail.getText().length() > 0
                        && etPwd.getText().length() >= Setting.PWD_MIN_LEN
                        && etPwdConfirm.getText().length() >= Setting.PWD_MIN_LEN
                        && etName.getText().length() > 0
                        && tvRegisteredEmail.getVisibility() == View.GONE
                        && tvPwdNotSame.getVisibility() == View.GONE
                        && etPwdConfirm.getText().toString().equals(etPwd.getText().toString())
                        && validEmail) {
            btnRegister.setEnabled(true);
            btnRegister.setAlpha(1.0F);
        } else {
            btnRegister.setEnabled(false);
            btnRegister.setAlpha(0.6F);
        }
    }

    /**
     * Static with a weak reference, so a pending message does not keep a finished activity alive;
     * if the activity is gone, the message is ignored.
     */
    static class RegisterHandler extends Handler {
        private WeakReference<SwiftRegisterActivity> mRegisterActivity;

        public RegisterHandler(SwiftRegisterActivity activity) {
            mRegisterActivity = new WeakReference<SwiftRegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                final SwiftRegisterActivity registerActivity = mRegisterActivity.get();

                if (registerActivity != null) {
                    if (msg.what == HandlerMessage.MSG_REGISTER) {
                        registerActivity.pdRegister.show(
                                registerActivity.getString(R.string.msg_register_registering),
                                View.VISIBLE,
                                View.GONE);
                    } else if (msg.what == User.MSG_INACTIVATED_USER) {
                        // Success path: the account exists but is not yet activated. The dialog
                        // tells the user how to activate it, and closing it ends the screen.
                        registerActivity.pdRegister.dismiss();
                        MessageDialog messageDialog = new MessageDialog(registerActivity);
                        messageDialog.show(
                                registerActivity.getString(R.string.msg_register_succeed),
                                registerActivity.getString(R.string.msg_register_activate_info));
                        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Returns registerResult=true to the caller on the intent this
                                // activity was started with, under the
                                // ActivityMessage.MSG_REGISTER result code.
                                registerActivity.lastIntent.putExtra("registerResult", true);
                                registerActivity.setResult(ActivityMessage.MSG_REGISTER,
                                        registerActivity.lastIntent);
                                User.getInstance().logout();
                                registerActivity.finish();
                            }
                        });
                    } else if (msg.what == HandlerMessage.MSG_REGISTER_EXISTED_USER) {
                        // A taken address closes the progress dialog and reports a failure without
                        // leaving the screen.
                        registerActivity.pdRegister.dismiss();
                        MessageDialog messageDialog = new MessageDialog(registerActivity);
                        messageDialog.show(registerActivity.getString(R.string.msg_register_failed),
                                registerActivity.getString(R.string.msg_register_existed_user));
                    } else {
                        // Any other code, including connection failure, shows the
                        // connection-failure text.
                        registerActivity.pdRegister.dismiss();
                        MessageDialog messageDialog = new MessageDialog(registerActivity);
                        messageDialog.show(registerActivity.getString(R.string.msg_register_failed),
                                registerActivity.getString(R.string.msg_connect_server_failed));
                    }
                    // Re-evaluated after every message, so the button state matches the fields
                    // once a dialog is shown.
                    registerActivity.checkRegisterButton();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the existence check's result; same weak-reference pattern as RegisterHandler.
     */
    static class CheckAccountHandler extends Handler {
        private WeakReference<SwiftRegisterActivity> mRegisterActivity;

        public CheckAccountHandler(SwiftRegisterActivity activity) {
            mRegisterActivity = new WeakReference<SwiftRegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                SwiftRegisterActivity registerActivity = mRegisterActivity.get();
                // a reply for an address since changed is dropped
                if (registerActivity != null && msg.obj.equals(registerActivity.etEmail.getText().toString())) {
                    // Only visibility changes here; the label already holds the registered text
                    // from the focus listener.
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

    //Areas outside this activity can be clicked to finish this activity
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On tablets any touch that reaches the activity itself, outside its child views, closes
        // the screen. This runs after finish() has already set the slide pair, so this later call
        // supplies the zoom pair instead.
        if (Setting.getInstance().isPad()) {
            finish();
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every close path, including the return button, giving the slide-out transition.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
