/*
 * Displays the activity_user_tutor layout and sets up no views or listeners of its own.
 */
package com.evvonia.ijugou.ui.helper.other;

import android.app.Activity;
import android.os.Bundle;

import com.evvonia.ijugou.R;

public class UserTutorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_tutor);
    }
}
