/*
 * RecyclerView version of the scene-card list for a StaggeredGridLayoutManager, with margin rules
 * that assume two columns. onCreateViewHolder inflates a card and sizes its share and favorite
 * blocks; onBindViewHolder sets the margins, image height, text, favorite icon and image for a
 * position. The whole card is clickable and carries its position as a tag, which the shared
 * listener turns into a ProductActivity launch. Unlike GVSceneAdapter, this adapter shows the
 * title as it is and requests the image on every bind.
 */
package com.evvonia.ijugou.ui.scene;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.SceneItem;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.product.product.ProductActivity;
import com.evvonia.ijugou.util.CountToStr;
import com.evvonia.ijugou.util.DensityHelper;

import java.util.ArrayList;

public class SceneAdapter extends RecyclerView.Adapter<SceneAdapter.ViewHolder> {

    /**
     * Reads the position tagged on the item view at bind time, so it launches the scene shown now
     * rather than the one the holder was first created for.
     */
    private View.OnClickListener itemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            Intent intent = new Intent(activity, ProductActivity.class);
            SceneItem scene = scenes.get(position);
            intent.putExtra("sid", scene.sid);
            intent.putExtra("title", scene.title);
            intent.putExtra("desc", scene.description);
            intent.putExtra("imgUrl", scene.imgUrl);
            intent.putExtra("ratio", scene.ratio);

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    ArrayList<SceneItem> scenes;
    Activity activity;
    /**
     * Scratch reference used only inside onBindViewHolder.
     */
    ViewGroup.LayoutParams ivLp = null;

    public SceneAdapter(ArrayList<SceneItem> scenes, Activity activity) {
        this.scenes = scenes;
        this.activity = activity;
    }

    /**
     * Looks up the card's child views once per holder, so binds avoid repeated findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rlRoot;
        public ImageView ivScene;
        public TextView tvTitle;
        public TextView tvShareCount;
        public TextView tvFavoriteCount;
        public ImageView ivFavorite;

        public ViewHolder(View itemView) {
            super(itemView);
            rlRoot = (RelativeLayout) itemView.findViewById(R.id.rlRoot);
            ivScene = (ImageView) itemView.findViewById(R.id.ivScene);
            tvTitle = (TextView) itemView.findViewById(R.id.tvProductTitle);
            tvShareCount = (TextView) itemView.findViewById(R.id.tvShareCount);
            tvFavoriteCount = (TextView) itemView.findViewById(R.id.tvFavoriteCount);
            ivFavorite = (ImageView) itemView.findViewById(R.id.ivFavorite);
        }
    }

    /**
     * Computed on the first onCreateViewHolder call and reused afterwards; 0 means not yet set. It
     * uses the same formula as GVSceneAdapter: a quarter of (screen - 30dp), minus 9dp.
     */
    int shareFavoriteWidth = 0;
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Because it is inflated with no parent, the item has no layout params until the list
        // assigns some, which is why handleLayout checks for null.
        View view = View.inflate(parent.getContext(), R.layout.scene_recycler_view_item, null);
        if (shareFavoriteWidth == 0) {
            shareFavoriteWidth =
                    (DensityHelper.screenWidth - DensityHelper.dp2px(30)) / 2 / 2 - DensityHelper.dp2px(9);
        }
        LinearLayout llShare = (LinearLayout) view.findViewById(R.id.llShare);
        LinearLayout llFavorite = (LinearLayout) view.findViewById(R.id.llFavorite);
        ViewGroup.LayoutParams lp = llShare.getLayoutParams();
        lp.width = shareFavoriteWidth;
        llShare.setLayoutParams(lp);
        lp = llFavorite.getLayoutParams();
        lp.width = shareFavoriteWidth;
        llFavorite.setLayoutParams(lp);

        // The listener sits on the root item view, so a tap anywhere on the card opens the product
        // page.
        view.setOnClickListener(itemOnClickListener);
        return new ViewHolder(view);
    }

    private void handleLayout(SceneAdapter.ViewHolder viewHolder, int position) {
        // The cast requires the list to use a StaggeredGridLayoutManager; params from any other
        // manager would throw ClassCastException.
        StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
        if (lp == null) {
            lp = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = DensityHelper.dp2px(3);
            lp.rightMargin = DensityHelper.dp2px(3);
        }
        // Same rule as GVSceneAdapter: 6dp above the first two positions, 6dp below the last row
        // (the last two items for an even count, the last one for an odd count), and 3dp
        // elsewhere.
        if (position == 0 || position == 1) {
            lp.topMargin = DensityHelper.dp2px(6);
            lp.bottomMargin = DensityHelper.dp2px(3);
        } else {
            lp.topMargin = DensityHelper.dp2px(3);
            lp.bottomMargin = DensityHelper.dp2px(3);
            int count = getItemCount();
            if (count % 2 == 0) {
                if (position == count - 1 || position == count - 2) {
                    lp.topMargin = DensityHelper.dp2px(3);
                    lp.bottomMargin = DensityHelper.dp2px(6);
                }
            } else {
                if (position == count - 1) {
                    lp.topMargin = DensityHelper.dp2px(3);
                    lp.bottomMargin = DensityHelper.dp2px(6);
                }
            }
        }
        viewHolder.itemView.setLayoutParams(lp);
    }

    @Override
    public void onBindViewHolder(SceneAdapter.ViewHolder viewHolder, int position) {
        // Margins are set on every bind because holders move between positions and the first and
        // last rows differ.
        handleLayout(viewHolder, position);
        SceneItem scene = scenes.get(position);
        ivLp = viewHolder.ivScene.getLayoutParams();
        // Integer half of (screen - 24dp), times the ratio; for example, 504px wide with a ratio
        // of 0.75 gives 378px.
        ivLp.height = (int) (scene.ratio * ((DensityHelper.screenWidth - DensityHelper.dp2px(24)) / 2));
        viewHolder.ivScene.setLayoutParams(ivLp);
        viewHolder.tvTitle.setText(scene.title);
        viewHolder.tvShareCount.setText(CountToStr.countToStr(scene.shareCount));
        viewHolder.tvFavoriteCount.setText(CountToStr.countToStr(scene.favoriteCount));
        if (scene.isFavorite) {
            viewHolder.ivFavorite.setImageResource(R.drawable.icon_isfavorite);
        } else {
            viewHolder.ivFavorite.setImageResource(R.drawable.icon_favorite);
        }
        // There is no URL check here, so each bind asks the loader again, passing the shared
        // listener from Setting.
        ImageLoader.getInstance().displayImage(scene.imgUrl, viewHolder.ivScene, Setting.imageLoadingListener);
        // The tag is refreshed on every bind, so a recycled holder reports its current position to
        // itemOnClickListener.
        viewHolder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return scenes.size();
    }

}
