/*
 * Feeds a two-column grid of scene cards from a list of SceneItem: getView inflates a card or
 * reuses one through its ViewHolder, sets its margins by grid position, sizes the image from the
 * item's ratio, and fills in the title, the counts and the favorite icon. Each card's image
 * carries its position as a tag, and one shared click listener reads it to open ProductActivity
 * for that scene. The constructor stores the caller's list itself, so getCount and the listener
 * see whatever that list holds at the time.
 */
package com.evvonia.ijugou.ui.scene;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.SceneItem;
import com.evvonia.ijugou.ui.product.product.ProductActivity;
import com.evvonia.ijugou.util.CountToStr;
import com.evvonia.ijugou.util.DensityHelper;

import java.util.ArrayList;

public class GVSceneAdapter extends BaseAdapter {

    /**
     * One listener serves every card image. It relies on getView having tagged the image with its
     * position, passes the scene's id, title, description, image URL and ratio as extras, and
     * slides the new screen in from the right.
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
     * Scratch reference used only inside getView.
     */
    ViewGroup.LayoutParams ivLp = null;

    public GVSceneAdapter(ArrayList<SceneItem> scenes, Activity activity) {
        this.scenes = scenes;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return scenes.size();
    }

    @Override
    public Object getItem(int position) {
        return scenes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Width for the share and favorite blocks, computed once on the first inflated card; 0 means
     * it is not yet computed.
     */
    int shareFavoriteWidth = 0;
    /**
     * The first row gets 6dp above, the last row gets 6dp below, and everything else gets 3dp;
     * with 5 items, positions 0 and 1 get top 6, 2 and 3 get 3 and 3, and 4 gets bottom 6, while
     * with 6 items both 4 and 5 get bottom 6.
     */
    private void adjustSizes(int position, ViewHolder viewHolder) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewHolder.rlRoot.getLayoutParams();
        // A card without layout params gets new ones with 3dp side margins; existing params keep
        // whatever side margins they already have.
        if (lp == null) {
            lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = DensityHelper.dp2px(3);
            lp.rightMargin = DensityHelper.dp2px(3);
        }
        // This first-row branch is tested first, so with only one or two items those cards keep a
        // 3dp bottom margin.
        if (position == 0 || position == 1) {
            lp.topMargin = DensityHelper.dp2px(6);
            lp.bottomMargin = DensityHelper.dp2px(3);
        } else {
            lp.topMargin = DensityHelper.dp2px(3);
            lp.bottomMargin = DensityHelper.dp2px(3);
            // An odd count leaves the last item alone on its row, so only that item gets the
            // larger bottom margin.
            int count = getCount();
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
        viewHolder.rlRoot.setLayoutParams(lp);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only new cards are inflated and wired; recycled cards bring their ViewHolder back
        // through the view tag.
        if(convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.scene_recycler_view_item, null);
            viewHolder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.rlRoot);
            viewHolder.ivScene = (ImageView) convertView.findViewById(R.id.ivScene);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvProductTitle);
            viewHolder.tvShareCount = (TextView) convertView.findViewById(R.id.tvShareCount);
            viewHolder.tvFavoriteCount = (TextView) convertView.findViewById(R.id.tvFavoriteCount);
            viewHolder.ivFavorite = (ImageView) convertView.findViewById(R.id.ivFavorite);
            LinearLayout llShare = (LinearLayout) convertView.findViewById(R.id.llShare);
            LinearLayout llFavorite = (LinearLayout) convertView.findViewById(R.id.llFavorite);
            convertView.setTag(viewHolder);

            // Half of half the screen width left after 30dp, minus 9dp, with each division
            // truncating: if dp2px(30) were 90 and dp2px(9) were 27 on a 1080px screen, 990/2 =
            // 495, 495/2 = 247, and 247 - 27 = 220px.
            if (shareFavoriteWidth == 0) {
                shareFavoriteWidth =
                        (DensityHelper.screenWidth - DensityHelper.dp2px(30)) / 2 / 2 - DensityHelper.dp2px(9);
            }

            ViewGroup.LayoutParams lp = llShare.getLayoutParams();
            lp.width = shareFavoriteWidth;
            llShare.setLayoutParams(lp);
            lp = llFavorite.getLayoutParams();
            lp.width = shareFavoriteWidth;
            llFavorite.setLayoutParams(lp);

            // The surrounding containers get no click action, so only the image, through the
            // shared listener, opens the product page.
            convertView.findViewById(R.id.rlParent).setOnClickListener(null);
            viewHolder.rlRoot.setOnClickListener(null);
            viewHolder.ivScene.setOnClickListener(itemOnClickListener);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Margins and image size are redone on every call because a recycled card may have shown a
        // different position before.
        adjustSizes(position, viewHolder);
        SceneItem scene = scenes.get(position);
        ivLp = viewHolder.ivScene.getLayoutParams();
        // Column width is (screen - 24dp)/2 in integer pixels, then scaled by the item's ratio:
        // with 1008px left that gives 504, and a ratio of 1.5 gives 756px.
        ivLp.height = (int) (scene.ratio * ((DensityHelper.screenWidth - DensityHelper.dp2px(24)) / 2));
        viewHolder.ivScene.setLayoutParams(ivLp);
        String title;
        // A nonzero season gives a title such as "Title S2E5"; season 0 falls back to the
        // episode-only format.
        if (scene.season != 0) {
            title = String.format("%s S%dE%d", scene.title, scene.season, scene.episode);
        } else {
            title = String.format("%s 第%d集", scene.title, scene.episode);
        }
        viewHolder.tvTitle.setText(title);
        viewHolder.tvShareCount.setText(CountToStr.countToStr(scene.shareCount));
        viewHolder.tvFavoriteCount.setText(CountToStr.countToStr(scene.favoriteCount));
        if (scene.isFavorite) {
            viewHolder.ivFavorite.setImageResource(R.drawable.icon_isfavorite);
        } else {
            viewHolder.ivFavorite.setImageResource(R.drawable.icon_favorite);
        }
        // The position is tagged on every call, so a recycled image reports the card's current
        // position to the listener.
        viewHolder.ivScene.setTag(position);
        // The last requested URL is kept under the R.id.uil_image_url tag, so a card rebound to
        // the same URL skips another displayImage call.
        if (viewHolder.ivScene.getTag(R.id.uil_image_url) == null ||
                !viewHolder.ivScene.getTag(R.id.uil_image_url).equals(scene.imgUrl)) {
            ImageLoader.getInstance().displayImage(scene.imgUrl, viewHolder.ivScene);
            viewHolder.ivScene.setTag(R.id.uil_image_url, scene.imgUrl);
        }
        return convertView;
    }

    public static class ViewHolder {
        public RelativeLayout rlRoot;
        public ImageView ivScene;
        public TextView tvTitle;
        public TextView tvShareCount;
        public TextView tvFavoriteCount;
        public ImageView ivFavorite;
    }

}
