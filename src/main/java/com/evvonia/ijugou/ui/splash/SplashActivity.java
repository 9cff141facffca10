/*
 * Runs the launch screen: on creation it records screen metrics and the navigation bar height into
 * DensityHelper, initialises the User, Setting and language singletons, and sizes the logo images
 * from the screen width. It then starts LoginIntentService with either a guest or an automatic
 * login action. A nested receiver waits on LocalBroadcastManager for the matching login result
 * broadcast. It then replaces the task with the tutorial or the main screen, chosen by Setting's
 * global tutor flag.
 */
package com.evvonia.ijugou.ui.splash;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.entity.User;
import com.evvonia.ijugou.service.login.AutoLoginAction;
import com.evvonia.ijugou.service.login.GuestLoginAction;
import com.evvonia.ijugou.service.login.LoginIntentService;
import com.evvonia.ijugou.ui.common.CategoryFactory;
import com.evvonia.ijugou.ui.main.MainActivity;
import com.evvonia.ijugou.ui.tutor.TutorActivity;
import com.evvonia.ijugou.util.DensityHelper;
import com.evvonia.ijugou.util.LanguageHelper;
import com.evvonia.ijugou.util.usage.UsageHelper;
import com.tencent.bugly.crashreport.CrashReport;

public class SplashActivity extends Activity {
    /**
     * Registered in login(), then unregistered by the receiver itself when a result arrives and
     * again in onDestroy; keeping it in a field lets both places unregister the same instance.
     */
    private LoginResponseReceiver loginResponseReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // Order matters: initConfiguration fills DensityHelper.screenWidth and the pad flag that
        // adjustSizes reads, and initialises the User that login() reads.
        initConfiguration();
        adjustSizes();
        login();
    }

    private void initConfiguration() {
        DensityHelper.density = getResources().getDisplayMetrics().density;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        DensityHelper.screenWidth = dm.widthPixels;
        DensityHelper.screenHeight = dm.heightPixels;
        User.getInstance().init(this);
        Setting.getInstance().init(this);
        LanguageHelper.getInstance().init(this);
        // Setting is initialised two lines above, before its stored language is read here.
        LanguageHelper.getInstance().changeLanguage(Setting.getInstance().getLanguage(),this);
        // SHIFT is the movement limit the tutorial's skip label uses to tell a tap from a drag.
        Setting.SHIFT = DensityHelper.dp2px(100);

        // The pad flag comes from a boolean resource, so its value follows the resource qualifiers
        // the device matches; adjustSizes picks its scale factor from it.
        Setting.getInstance().setIsPad(getResources().getBoolean(R.bool.isPad));

        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // Without hardware keys the device shows an on-screen navigation bar
        if(!hasMenuKey && !hasBackKey) {
            Resources resources = getResources();
            // getIdentifier returns 0 when the platform defines no such dimen, which the check
            // below turns into a height of 0.
            int resourceId =
                    resources.getIdentifier("navigation_bar_height",
                            "dimen", "android");
            if (resourceId > 0) {
                DensityHelper.navBarHeight = resources.getDimensionPixelSize(resourceId);
            }else DensityHelper.navBarHeight = 0;
        } else DensityHelper.navBarHeight = 0;
        CategoryFactory.setContext(this);
        UsageHelper.setContext(this);
    }

    private void adjustSizes() {
        ImageView ivApp = (ImageView) findViewById(R.id.ivApp);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivApp.getLayoutParams();
        int size;
        if(!Setting.getInstance().isPad()) {
            // A phone gets a square logo at 75% of screen width, e.g. 1080 px gives 810 x 810; a
            // pad uses 40%, so 1080 px gives 432 x 432.
            size = (int) (DensityHelper.screenWidth * 0.75);
        }else {
            size = (int) (DensityHelper.screenWidth * 0.4);
        }
        lp.width = size;
        lp.height = size;
        ivApp.setLayoutParams(lp);

        ImageView ivSubtitle = (ImageView) findViewById(R.id.ivSubtitle);
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) ivSubtitle.getLayoutParams();
        // The subtitle is scaled from the logo size, e.g. 810 gives 648 x 405, and 432 gives 345 x
        // 216 after the int casts truncate.
        lp1.width = (int)(size * 0.8);
        lp1.height = (int)(size * 0.5);
        ivSubtitle.setLayoutParams(lp1);
    }

    private void login() {
        try{
            // Blocks the calling thread, here the UI thread via onCreate, for 800 ms before the
            // login starts; an interruption is only printed.
            Thread.sleep(800);
        }catch(Exception e) {
            e.printStackTrace();
        }

        Intent loginIntent = new Intent(this, LoginIntentService.class);

        User user = User.getInstance();
        // If any stored value (last email, email or password) is missing, this falls back to a
        // guest login; only when all three are present is an automatic login attempted.
        if(user.getLastEmail() == null || user.getEmail() == null ||user.getPwd() == null) {
            loginIntent.setAction(GuestLoginAction.LOGIN_ACTION);
            IntentFilter intentFilter = new IntentFilter(GuestLoginAction.LOGIN_RESULT);
            // The receiver is registered before startService, so a result broadcast sent by the
            // service is not missed.
            loginResponseReceiver = new LoginResponseReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(loginResponseReceiver, intentFilter);
        } else {
            loginIntent.setAction(AutoLoginAction.LOGIN_ACTION);
            IntentFilter intentFilter = new IntentFilter(AutoLoginAction.LOGIN_RESULT);
            loginResponseReceiver = new LoginResponseReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(loginResponseReceiver, intentFilter);
        }
        startService(loginIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginResponseReceiver);
    }

    private class LoginResponseReceiver extends BroadcastReceiver {
        private void showTutorActivity(Activity activity) {
            if (Setting.getInstance().isGlobalTutor()) {
                Intent intent = new Intent(activity,TutorActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task, so Back from the next screen does not
                // return to the splash.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
                // Called after startActivity and finish so the zoom animations replace the default
                // transition.
                activity.overridePendingTransition(R.anim.zoom_in,R.anim.zoom_out);
            }
        }

        private void showMainActivity(Activity activity) {
            Intent intent = new Intent(activity,MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
            activity.overridePendingTransition(R.anim.zoom_in,R.anim.zoom_out);
        }

        private void startUp(Activity activity) {
            // Chooses the tutorial while Setting's global tutor flag is set; TutorActivity clears
            // that flag when its skip label is tapped.
            if(Setting.getInstance().isGlobalTutor())
                showTutorActivity(activity);
            else
                showMainActivity(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both login results take the same path, and the intent's extras are not read, so
            // navigation happens whatever the login outcome.
            switch (intent.getAction()) {
                case AutoLoginAction.LOGIN_RESULT:
                case GuestLoginAction.LOGIN_RESULT: {
                    // Unregistering before navigating means a second result broadcast cannot
                    // trigger another navigation.
                    LocalBroadcastManager.getInstance(SplashActivity.this).unregisterReceiver(SplashActivity.this.loginResponseReceiver);
                    startUp(SplashActivity.this);
                }break;
            }
        }
    }
}
