/*
 * Lets a signed-in user change the password. A shared text watcher keeps Confirm enabled only
 * while checkConfirmButton accepts both fields. A tap on Confirm disables it and starts a worker
 * thread that hashes both passwords with SHA1Helper and calls HttpHelper.resetPwdRequest. The
 * thread reports only through ChangePwdHandler messages, so all view and User updates happen on
 * the handler's thread. On success the new hash is stored and the dialog finishes; after each
 * failure Confirm is checked again so the user can retry.
 */
package com.evvonia.ijugou.ui.helper.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.ServerMessage;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.InternetCheckHelper;
import com.evvonia.ijugou.util.SHA1Helper;
import com.evvonia.ijugou.util.UnauthorizedHelper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Password change: old and new password, sent as SHA-1 like the login. Returns result code 7
 * with the boolean extra "changePassword" (true) once the server has changed it.
 */
public class ChangePwdDialog extends Activity implements UIInitializer, View.OnTouchListener {

    /**
     * Message codes sent from the worker thread to ChangePwdHandler; only MSG_SUCCEED carries an
     * obj, which is the new password's hash.
     */
    private static final int MSG_SUCCEED = 1;
    private static final int MSG_FAILED = 2;
    private static final int MSG_CONNECT_SERVER_FAILED = 3;
    private static final int MSG_UNAUTHORIZED = 4;

    private EditText etOldPwd;
    private EditText etNewPwd;
    private TextView tvConfirm;
    private TextView tvCancel;

    /**
     * Created in initHandlers on the UI thread, so its messages are handled there even though the
     * worker thread sends them.
     */
    private ChangePwdHandler changePwdHandler;

    /**
     * Position of the last ACTION_DOWN, read at ACTION_UP to tell a tap from a drag.
     */
    float x, y;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        initUI();
        // Runs once after the listeners are bound so Confirm starts out disabled while both fields
        // are empty; the watcher only reacts to later edits.
        checkConfirmButton();
    }

    @Override
    public void initUI() {
        getViews();
        initHandlers();
        bindListeners();
    }

    @Override
    public void getViews() {
        etOldPwd = (EditText) findViewById(R.id.etOldPwd);
        etNewPwd = (EditText) findViewById(R.id.etNewPwd);
        // The hint is formatted with Setting.PWD_MIN_LEN, the same minimum that checkConfirmButton
        // enforces.
        etNewPwd.setHint(getString(R.string.change_pwd_new_hint, Setting.PWD_MIN_LEN));
        tvConfirm = (TextView) findViewById(R.id.tvConfirm);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
    }

    @Override
    public void adjustSizes() {

    }

    @Override
    public void initHandlers() {
        changePwdHandler = new ChangePwdHandler(this);
    }

    @Override
    public void initAnimations() {

    }

    @Override
    public void bindListeners() {
        // A single watcher serves both fields, so an edit to either one re-evaluates Confirm.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkConfirmButton();
            }
        };
        etOldPwd.addTextChangedListener(textWatcher);
        etNewPwd.addTextChangedListener(textWatcher);
        tvConfirm.setOnTouchListener(this);
        tvCancel.setOnTouchListener(this);
    }

    /**
     * Enables Confirm only when the old password is non-empty and the new one has at least
     * Setting.PWD_MIN_LEN characters; a new password one character short keeps it disabled at
     * alpha 0.6. It is also called after each failed attempt to undo the disabling done in
     * changePwd.
     */
    private void checkConfirmButton() {
        // the new password follows the rule of the registration
        if (etOldPwd.getText().length() > 0 && etNewPwd.getText().length() >= Setting.PWD_MIN_LEN) {
            tvConfirm.setEnabled(true);
            tvConfirm.setAlpha(1.0f);
        } else {
            tvConfirm.setEnabled(false);
            tvConfirm.setAlpha(0.6f);
        }
    }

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
                // A release more than Setting.SHIFT from the press point on either axis is treated
                // as a drag and ignored.
                if (Math.abs(event.getX() - x) <= Setting.SHIFT && Math.abs(event.getY() - y) <= Setting.SHIFT) {
                    // The framework skips touch listeners on disabled views, so Confirm only gets
                    // here while checkConfirmButton has it enabled and no request is in flight.
                    if (v == tvConfirm) {
                        changePwd();
                    } else {
                        finish();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                break;
        }
        return true;
    }

    private void changePwd() {
        // Returns before Confirm is disabled, so the user can tap again right away.
        if (!InternetCheckHelper.checkInternet(this)) {
            return;
        }
        // Both passwords are read on the UI thread before the worker starts; the thread only sees
        // these final copies.
        final String oldPwd = etOldPwd.getText().toString();
        final String newPwd = etNewPwd.getText().toString();
        // Stays disabled until a failure message runs checkConfirmButton, which blocks a second
        // request while one is running.
        tvConfirm.setEnabled(false);
        tvConfirm.setAlpha(0.6f);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Kept in a variable so the hash saved on success is the very one that was
                    // sent.
                    String newPwdHash = SHA1Helper.sha1(newPwd);
                    JSONObject data = HttpHelper.getInstance().resetPwdRequest(SHA1Helper.sha1(oldPwd), newPwdHash);
                    // A null reply means the server could not be reached, which is reported
                    // differently from a reply that refuses the change.
                    if (data == null) {
                        changePwdHandler.sendEmptyMessage(MSG_CONNECT_SERVER_FAILED);
                        return;
                    }
                    // optString yields an empty string when the key is missing, and that case
                    // falls through to MSG_FAILED.
                    String msg = data.optString(ServerMessage.MSG_JSON_KEY);
                    if (ServerMessage.MSG_CHANGE_PASSWORD_SUCCEED.equals(msg)) {
                        changePwdHandler.obtainMessage(MSG_SUCCEED, newPwdHash).sendToTarget();
                    } else if (ServerMessage.MSG_UNAUTHORIZED.equals(msg)) {
                        changePwdHandler.sendEmptyMessage(MSG_UNAUTHORIZED);
                    } else {
                        changePwdHandler.sendEmptyMessage(MSG_FAILED);
                    }
                } catch (Exception e) {
                    // Any exception from hashing, the request or parsing is reported the same way
                    // as a refused change.
                    e.printStackTrace();
                    changePwdHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        }.start();
    }

    /**
     * Static, and holding the dialog only weakly, so a reply that arrives after the dialog has
     * been collected is dropped instead of keeping it alive.
     */
    static class ChangePwdHandler extends Handler {
        private WeakReference<ChangePwdDialog> mChangePwdDialog;

        ChangePwdHandler(ChangePwdDialog changePwdDialog) {
            mChangePwdDialog = new WeakReference<ChangePwdDialog>(changePwdDialog);
        }

        @Override
        public void handleMessage(Message msg) {
            ChangePwdDialog changePwdDialog = mChangePwdDialog.get();
            if (changePwdDialog == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SUCCEED:
                    // the saved password serves the automatic and the timed login
                    User user = User.getInstance();
                    // Stores the hash carried in msg.obj, not the plain text.
                    user.setPwd((String) msg.obj);
                    user.writePwd();
                    // The launching intent carries "changePassword" back with result code
                    // MSG_CHANGE_PASSWORD; setResult comes before finish so the caller receives
                    // it.
                    Intent intent = changePwdDialog.getIntent();
                    intent.putExtra("changePassword", true);
                    changePwdDialog.setResult(ActivityMessage.MSG_CHANGE_PASSWORD, intent);
                    changePwdDialog.finish();
                    break;
                case MSG_FAILED:
                    ToastHelper.error(changePwdDialog, changePwdDialog.getString(R.string.change_pwd_failed));
                    // The fields still hold their text, so this re-enables Confirm for another
                    // try.
                    changePwdDialog.checkConfirmButton();
                    break;
                case MSG_CONNECT_SERVER_FAILED:
                    ToastHelper.error(changePwdDialog, changePwdDialog.getString(R.string.change_pwd_failed)
                            + "\n" + changePwdDialog.getString(R.string.msg_connect_server_failed));
                    changePwdDialog.checkConfirmButton();
                    break;
                case MSG_UNAUTHORIZED:
                    // Confirm is re-evaluated here as well, while the unauthorized dialog takes
                    // over what the user sees.
                    UnauthorizedHelper.showUnauthorizedMessageDialog(changePwdDialog);
                    changePwdDialog.checkConfirmButton();
                    break;
            }
        }
    }
}
