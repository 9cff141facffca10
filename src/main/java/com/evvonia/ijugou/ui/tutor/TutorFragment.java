/*
 * Displays one tutorial page. The owner sets an image resource and an optional title and subtitle
 * before the page is shown. onCreateView inflates the layout, and onStart looks up the views and
 * applies only the values that were set.
 */
package com.evvonia.ijugou.ui.tutor;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvonia.ijugou.R;

public class TutorFragment extends Fragment {
    private View view;
    private ImageView ivTutor;
    private TextView tvTitle;
    private TextView tvSubTitle;

    /**
     * -1 marks that no image was set, so onStart keeps whatever the layout provides.
     */
    private int imageId = -1;
    private String title;
    private String subTitle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept so getViews can find its children later, in onStart.
        view = inflater.inflate(R.layout.fragment_tutor,container,false);
        return view;
    }

    private void getViews() {
        ivTutor = (ImageView) view.findViewById(R.id.ivTutor);
        tvTitle = (TextView) view.findViewById(R.id.tvProductTitle);
        tvSubTitle = (TextView) view.findViewById(R.id.tvSubTitle);
    }
    private void adjustSize() {
        ViewGroup.LayoutParams lp = ivTutor.getLayoutParams();
        ivTutor.setLayoutParams(lp);
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The views are looked up here because onCreateView only inflates; this must come before
        // the code below that writes to them.
        getViews();
        adjustSize();
        if(-1 != imageId) {
            ivTutor.setImageResource(imageId);
            ivTutor.invalidate();
        }
        // A null title or subtitle leaves the layout's own text in place.
        if(null != title) {
            tvTitle.setText(title);
        }
        if(null != subTitle) {
            tvSubTitle.setText(subTitle);
        }
    }
}
