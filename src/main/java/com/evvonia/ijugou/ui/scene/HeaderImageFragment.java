/*
 * Shows one scene's image as a page that opens that scene's product screen when tapped, unless a
 * caller has supplied its own click listener. setScene and setOnClickListener only store values
 * and onStart reads them, so both must be set before the fragment starts to have any effect.
 */
package com.evvonia.ijugou.ui.scene;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.SceneItem;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.product.product.ProductActivity;

public class HeaderImageFragment extends Fragment {

    private SceneItem scene;
    private ImageView imageView;
    /**
     * When this is null, onStart installs a default listener that launches ProductActivity.
     */
    private View.OnClickListener onClickListener = null;

    public HeaderImageFragment() {}

    public void setScene(SceneItem scene) {
        this.scene = scene;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        imageView = (ImageView) inflater.inflate(R.layout.fragment_header_image, container, false);
        return imageView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (scene == null) {
            return; // a page the system restored comes without its scene (setScene): nothing to show
        }
        // The image is requested again on every start, using the shared loading listener from
        // Setting.
        ImageLoader.getInstance().displayImage(scene.imgUrl, imageView, Setting.imageLoadingListener);
        // A listener given through setOnClickListener takes precedence over the default.
        if (onClickListener != null) {
            imageView.setOnClickListener(onClickListener);
        } else {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These are the same extras the grid adapters send, so ProductActivity
                    // receives the scene id, title, description, image URL and ratio.
                    Intent intent = new Intent(getActivity(), ProductActivity.class);
                    intent.putExtra("sid", scene.sid);
                    intent.putExtra("title", scene.title);
                    intent.putExtra("desc", scene.description);
                    intent.putExtra("imgUrl", scene.imgUrl);
                    intent.putExtra("ratio", scene.ratio);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

}
