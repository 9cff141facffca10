/*
 * Lists VideoItem entries as rows, each with a title and an image as wide as the screen, reusing
 * row views through ViewHolder. Each row's title and image carry their position as a tag, so one
 * shared click listener finds the item and opens SceneActivity with the video scene type, image
 * URL and title.
 */
package com.evvonia.ijugou.ui.home.video;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.VideoItem;
import com.evvonia.ijugou.ui.scene.SceneActivity;
import com.evvonia.ijugou.util.DensityHelper;

import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter {

    Activity activity;
    ArrayList<VideoItem> videos;

    public VideoAdapter(ArrayList<VideoItem> videos, Activity activity) {
        this.videos = videos;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Built once from DensityHelper.screenWidth and shared by the image of every row.
     */
    RelativeLayout.LayoutParams ivLp = null;
    ViewGroup.MarginLayoutParams itemLp = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.video_list_view_item, null);
            vh.ivVideo = (ImageView) convertView.findViewById(R.id.ivVideo);
            vh.tvTitle = (TextView) convertView.findViewById(R.id.tvProductTitle);

            convertView.setTag(vh);

            // The image is the full screen width and half as tall: a width of 1080 px gives 1080 ×
            // 540.
            if (ivLp == null) {
                int ivWidth = DensityHelper.screenWidth;
                ivLp = new RelativeLayout.LayoutParams(ivWidth, ivWidth / 2);
            }

            // Listeners are attached only when a row is created; reused rows keep them, and only
            // their position tags change below.
            vh.tvTitle.setOnClickListener(itemOnClickListener);
            vh.ivVideo.setLayoutParams(ivLp);
            vh.ivVideo.setOnClickListener(itemOnClickListener);

        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        VideoItem video = (VideoItem) getItem(position);

        // Set on every bind, so a recycled row reports its new position when clicked.
        vh.tvTitle.setTag(position);
        vh.ivVideo.setTag(position);

        vh.tvTitle.setText(video.title);

        // The last URL loaded into this view is kept under uil_image_url, and loading is skipped
        // when a recycled row already shows the same image.
        Object oldUrl = vh.ivVideo.getTag(R.id.uil_image_url);
        if (oldUrl == null || !oldUrl.equals(video.imgUrl)) {
            ImageLoader.getInstance().displayImage(video.imgUrl, vh.ivVideo);
            vh.ivVideo.setTag(R.id.uil_image_url, video.imgUrl);
        }

        return convertView;
    }

    private View.OnClickListener itemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position tag set in getView selects the item.
            int position = (Integer) v.getTag();
            Intent intent = new Intent(activity, SceneActivity.class);
            intent.putExtra("sceneType", ActivityMessage.VIDEO_SCENE);
            intent.putExtra("imgUrl", videos.get(position).imgUrl);
            intent.putExtra("title", videos.get(position).title);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    public static class ViewHolder {
        public ImageView ivVideo;
        public TextView tvTitle;
    }
}
