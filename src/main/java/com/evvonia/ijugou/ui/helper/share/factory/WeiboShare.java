/*
 * Share target for the Weibo entry, labelled from resources, whose share call only warns with a
 * toast and reports a failed outcome.
 */
package com.evvonia.ijugou.ui.helper.share.factory;

import android.app.Activity;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.ui.helper.other.ToastHelper;

public class WeiboShare extends Share {
    private Activity activity;
    public WeiboShare(Activity activity){
        super(activity.getString(R.string.share_app_weibo), R.drawable.share_icon_app_weibo);
        this.activity = activity;
    }

    @Override
    public boolean share(ShareItem shareItem) {
        ToastHelper.warning(activity,activity.getString(R.string.prompt_coming_soon));
        // Does not finish the activity, so the sheet stays up; the false return also makes the
        // adapter dismiss its loading dialog.
        setResult(activity,false,false);
        return false;
    }

    @Override
    public void clear() {

    }
}
