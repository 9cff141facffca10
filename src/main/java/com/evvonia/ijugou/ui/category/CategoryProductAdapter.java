/*
 * Binds a list of ProductItem objects to a grid of product cards sized two per screen width, and
 * handles each card's buy, price-comparison, share and favorite taps. getView inflates or recycles
 * a card, keeps its child views in a ViewHolder, and writes the card's position into view tags;
 * the click listeners read those tags back to find the product. Favorite toggling sends a network
 * request on a background thread and posts the outcome to FSHandler, which updates the shared
 * ProductItem and the visible card. Sharing registers a local broadcast receiver that, on a
 * successful result, raises the share count of the product remembered in shareProductMap.
 */
package com.evvonia.ijugou.ui.category;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ProductItem;
import com.evvonia.ijugou.ui.helper.share.factory.WeChatShare;
import com.evvonia.ijugou.ui.product.contrast_price.ContrastPriceActivity;
import com.evvonia.ijugou.util.BrowserHelper;
import com.evvonia.ijugou.util.CountToStr;
import com.evvonia.ijugou.util.DensityHelper;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.LoginCheckHelper;
import com.evvonia.ijugou.util.ShareHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 分类产品网格适配器
 *
 */
public class CategoryProductAdapter extends BaseAdapter {
    private Activity activity;                                      // 父Activity
    private ArrayList<ProductItem> products;                        // 产品集合
    private String category;                                        // 分类
    /**
     * Overwritten on every getView call with the current card's image params, so it holds no state
     * between calls.
     */
    private ViewGroup.LayoutParams ivLp = null;                     // ImageView缩放参数
    /**
     * Zero means not computed yet; getView fills it once from the screen width and reuses it for
     * every later card.
     */
    private int shoppingContrastWidth = 0;                          // 购物车/对比价格宽度
    /**
     * Receives favorite results from background threads; created in the constructor, so it runs on
     * the thread that built the adapter.
     */
    private FSHandler fsHandler = null;                             // 收藏分享消息处理器
    /**
     * Created on the first share tap and reused, so unregistering always targets the same
     * instance.
     */
    private ShareResultResponseReceiver shareResultResponseReceiver;    // 分享结果响应广播接收者
    /**
     * Holds only the most recent share tap (position, clicked view, product); a new tap overwrites
     * the previous entry before its result arrives.
     */
    private HashMap<String, Object> shareProductMap = null;      // 分享产品Map

    /**
     * The list is stored by reference, not copied, so getCount, getView and the listeners all read
     * whatever the list holds at that moment.
     */
    public CategoryProductAdapter(String category, ArrayList<ProductItem> products, Activity activity) {
        this.category = category;
        this.products = products;
        this.activity = activity;
        this.fsHandler = new FSHandler(this);
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift whenever items are inserted or removed.
        return position;
    }

    /**
     * 调整margin
     *
     * @param position
     * @param holder
     */
    private void adjustSizes(int position, ViewHolder holder) {
        // Reuses the card's existing params when present, keeping their side margins; only fresh
        // params get the 3dp left and right margins.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.rlRoot.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = DensityHelper.dp2px(3);
            lp.rightMargin = DensityHelper.dp2px(3);
        }
        // Positions 0 and 1 form the top row and get a 6dp top margin so the grid has extra space
        // above its first row.
        if (position == 0 || position == 1) {
            lp.topMargin = DensityHelper.dp2px(6);
            lp.bottomMargin = DensityHelper.dp2px(3);
        } else {
            lp.topMargin = DensityHelper.dp2px(3);
            lp.bottomMargin = DensityHelper.dp2px(3);
            // The last row gets a 6dp bottom margin. With an even count it holds two cards (count
            // 6 gives positions 4 and 5); with an odd count only the final card (count 5 gives
            // position 4, while position 3 keeps 3dp). A count of 2 never reaches here, so its
            // bottom margins stay 3dp.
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
        holder.rlRoot.setLayoutParams(lp);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled card is available, so views are inflated, looked up
        // once, and cached in a new ViewHolder stored as the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.category_product_grid_view_item, null);
            holder.rlRoot = (RelativeLayout) convertView.findViewById(R.id.rlRoot);
            holder.ivProduct = (ImageView) convertView.findViewById(R.id.ivScene);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvProductTitle);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.tvShareCount = (TextView) convertView.findViewById(R.id.tvShareCount);
            holder.tvFavoriteCount = (TextView) convertView.findViewById(R.id.tvFavoriteCount);
            holder.ivFavorite = (ImageView) convertView.findViewById(R.id.ivFavorite);
            holder.tvShopping = (TextView) convertView.findViewById(R.id.tvShopping);
            holder.tvContrast = (TextView) convertView.findViewById(R.id.tvContrastPrice);
            holder.rlShare = (RelativeLayout) convertView.findViewById(R.id.rlShare);
            holder.rlFavorite = (RelativeLayout) convertView.findViewById(R.id.rlFavorite);
            convertView.setTag(holder);

            // Each card is half of the screen minus 12dp, and the two buttons split that width
            // minus another 12dp. If the screen is 1080px and dp2px(12) returns 36, the card is
            // (1080-36)/2 = 522 and each button (522-36)/2 = 243.
            if (shoppingContrastWidth == 0) {
                shoppingContrastWidth = ((DensityHelper.screenWidth - DensityHelper.dp2px(12)) / 2
                        - DensityHelper.dp2px(12)) / 2;
            }
            ViewGroup.LayoutParams lp = holder.tvShopping.getLayoutParams();
            lp.width = shoppingContrastWidth;
            holder.tvShopping.setLayoutParams(lp);
            lp = holder.tvContrast.getLayoutParams();
            lp.width = shoppingContrastWidth;
            holder.tvContrast.setLayoutParams(lp);

            (convertView.findViewById(R.id.rlParent)).setOnClickListener(null);
            holder.rlRoot.setOnClickListener(null);
            // Listeners are set once per inflated view; they are stateless and find their product
            // through the view's tag, so recycled cards need no rebinding.
            holder.ivProduct.setOnClickListener(itemOnShoppingClickListener);
            holder.tvShopping.setOnClickListener(itemOnShoppingClickListener);
            holder.tvContrast.setOnClickListener(itemOnContrastClickListener);
            holder.rlShare.setOnClickListener(itemOnShareClickListener);
            holder.rlFavorite.setOnClickListener(itemOnFavoriteClickListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Margins are recomputed on every bind because a recycled card may move between the first,
        // middle and last rows.
        adjustSizes(position, holder);

        ProductItem product = products.get(position);

        // 设置ImageView缩放比例
        ivLp = holder.ivProduct.getLayoutParams();
        ivLp.width = (DensityHelper.screenWidth - DensityHelper.dp2px(12)) / 2;
        ivLp.height = ivLp.width;
        holder.ivProduct.setLayoutParams(ivLp);

        // 设置标题和价格
        holder.tvTitle.setText(product.title);
        holder.tvPrice.setText(product.price);

        // 设置分享次数和收藏次数
        holder.tvShareCount.setText(CountToStr.countToStr(product.shareCount));
        holder.tvFavoriteCount.setText(CountToStr.countToStr(product.favoriteCount));

        // 设置收藏状态
        if (product.isFavorite) {
            holder.ivFavorite.setImageResource(R.drawable.icon_isfavorite);
        } else {
            holder.ivFavorite.setImageResource(R.drawable.icon_favorite);
        }

        // 设置Tag标识
        holder.ivProduct.setTag(position);
        holder.rlRoot.setTag(position);
        holder.tvShopping.setTag(position);
        holder.tvContrast.setTag(position);
        holder.rlShare.setTag(position);
        holder.rlFavorite.setTag(position);
        // The share area also keeps its position and the product ImageView under separate keys,
        // because the share listener needs the rendered image to build a bitmap.
        holder.rlShare.setTag(R.id.share_position, position);
        holder.rlShare.setTag(R.id.share_imageview, holder.ivProduct);

        // 加载图片
        if (holder.ivProduct.getTag(R.id.uil_image_url) == null
                || !holder.ivProduct.getTag(R.id.uil_image_url).equals(product.imgUrl)) {
            ImageLoader.getInstance().displayImage(product.imgUrl, holder.ivProduct);
            holder.ivProduct.setTag(R.id.uil_image_url, product.imgUrl);
        }
        return convertView;
    }

    private View.OnClickListener itemOnShoppingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the shopping page built from the product's sid in the in-app browser, titled
            // with the product title.
            int position = (Integer) v.getTag();
            ProductItem product = products.get(position);
            BrowserHelper.browser(HttpHelper.getInstance().getShoppingURL(product.sid), product.title, activity);
        }
    };

    private View.OnClickListener itemOnContrastClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes title, ratio and shopMap to ContrastPriceActivity and slides the new screen
            // in from the right.
            int position = (Integer) v.getTag();
            Intent intent = new Intent(activity, ContrastPriceActivity.class);
            ProductItem product = products.get(position);
            intent.putExtra("title", product.title);
            intent.putExtra("ratio", product.ratio);
            intent.putExtra("shopMap", product.shopMap);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    private View.OnClickListener itemOnShareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The receiver is registered before sharing starts so a result broadcast sent right
            // away is not missed.
            registerBroadcastReceiver();
            int position = (Integer) v.getTag(R.id.share_position);
            ProductItem product = products.get(position);
            ImageView ivProduct = (ImageView) v.getTag(R.id.share_imageview);
            // The bitmap is drawn from the image already on screen at its current size, so no
            // second download is needed.
            Bitmap bmp = WeChatShare.convertToBitmap(ivProduct.getDrawable(), ivProduct.getWidth(), ivProduct.getHeight());
            ShareHelper.shareProduct(activity, product, bmp);
            // The map is filled after the share is launched and read later by the receiver; the
            // receiver relies on it holding this tap's data.
            if (shareProductMap == null) {
                shareProductMap = new HashMap<>();
            }
            shareProductMap.put("position", position);
            shareProductMap.put("view", v);
            shareProductMap.put("product", product);
        }
    };

    private View.OnClickListener itemOnFavoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only a logged-in user reaches the request; otherwise the tap does nothing here.
            if (LoginCheckHelper.checkLogin(activity)) {
                final int position = (Integer) v.getTag();
                // The favorite request runs on a new thread to keep network work off the UI
                // thread; every outcome is posted back through fsHandler.
                new Thread() {
                    @Override
                    public void run() {
                        // The clicked view travels with the message so the handler can check
                        // whether the card still shows this position after the request returns.
                        HashMap<String, Object> productMap = new HashMap<>();
                        productMap.put("position", position);
                        productMap.put("view", v);
                        ProductItem targetProduct = products.get(position);
                        productMap.put("product", targetProduct);
                        // The current favorite state picks the request: a favorited product is
                        // sent a cancel request with its category, otherwise a set request. A null
                        // response, a missing or different message string, or an exception while
                        // reading it all post a failure code.
                        if (targetProduct.isFavorite) {
                            JSONObject data = HttpHelper.getInstance().favoriteRequest(targetProduct.pid, category, false);
                            if (data == null) {
                                fsHandler.obtainMessage(FSHandler.REMOVE_FAVORITE_FAIL, productMap).sendToTarget();
                                return;
                            }
                            try {
                                if (data.has("message")) {
                                    String msg = data.getString("message");
                                    // Success is decided only by this exact server message; any
                                    // other text counts as failure.
                                    if ("Successfully cancel favorite".equals(msg)) {
                                        fsHandler.obtainMessage(FSHandler.REMOVE_FAVORITE_SUCCESS, productMap).sendToTarget();
                                    } else {
                                        fsHandler.obtainMessage(FSHandler.REMOVE_FAVORITE_FAIL, productMap).sendToTarget();
                                    }
                                } else {
                                    fsHandler.obtainMessage(FSHandler.REMOVE_FAVORITE_FAIL, productMap).sendToTarget();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                fsHandler.obtainMessage(FSHandler.REMOVE_FAVORITE_FAIL, productMap).sendToTarget();
                            }
                        } else {
                            JSONObject data = HttpHelper.getInstance().favoriteRequest(targetProduct.pid, true);
                            if (data == null) {
                                fsHandler.obtainMessage(FSHandler.ADD_FAVORITE_FAIL, productMap).sendToTarget();
                                return;
                            }
                            try {
                                if (data.has("message")) {
                                    String msg = data.getString("message");
                                    if ("Successfully set favorite".equals(msg)) {
                                        fsHandler.obtainMessage(FSHandler.ADD_FAVORITE_SUCCESS, productMap).sendToTarget();
                                    } else {
                                        fsHandler.obtainMessage(FSHandler.ADD_FAVORITE_FAIL, productMap).sendToTarget();
                                    }
                                } else {
                                    fsHandler.obtainMessage(FSHandler.ADD_FAVORITE_FAIL, productMap).sendToTarget();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                fsHandler.obtainMessage(FSHandler.ADD_FAVORITE_FAIL, productMap).sendToTarget();
                            }
                        }
                    }
                }.start();
            }
        }
    };

    /**
     * Unregistering before registering keeps repeated share taps from adding the same receiver
     * twice, so one result triggers one update.
     */
    public synchronized void registerBroadcastReceiver() {
        if (shareResultResponseReceiver == null) {
            shareResultResponseReceiver = new ShareResultResponseReceiver();
        }
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(shareResultResponseReceiver);
        LocalBroadcastManager.getInstance(activity).registerReceiver(shareResultResponseReceiver, new IntentFilter("SHARE_RESULT"));
    }

    public synchronized void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(shareResultResponseReceiver);
    }

    private class ShareResultResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver removes itself on the first result, so each share tap handles at most
            // one broadcast.
            unregisterBroadcastReceiver();
            // A missing SHARE_RESULT extra is read as false, which leaves the count unchanged.
            boolean succeed = intent.getBooleanExtra("SHARE_RESULT", false);
            if (succeed) {
                ProductItem product = (ProductItem) shareProductMap.get("product");
                // The product object is shared with the list, so the new count shows on later
                // binds as well; the server is told of the share afterwards.
                product.shareCount++;
                View v = (View) shareProductMap.get("view");
                // The stored view is the share area, and the count TextView is looked up within
                // it.
                TextView tvShareCount = (TextView) v.findViewById(R.id.tvShareCount);
                tvShareCount.setText(CountToStr.countToStr(product.shareCount));
                ShareHelper.shareProductRequest(product.pid);
            }
        }
    }

    /**
     * Applies favorite results on the handler's thread, where changing views is allowed. It holds
     * the adapter only weakly, so pending messages do not keep it alive; once the adapter is gone,
     * messages are ignored.
     */
    private static class FSHandler extends Handler {

        /**
         * Only the two success codes have cases below; failure messages match none and leave the
         * product and card unchanged.
         */
        private static final int ADD_FAVORITE_SUCCESS = 48;
        private static final int ADD_FAVORITE_FAIL = 49;
        private static final int REMOVE_FAVORITE_SUCCESS = 50;
        private static final int REMOVE_FAVORITE_FAIL = 51;

        private WeakReference<CategoryProductAdapter> mCategoryProductAdapter;

        public FSHandler(CategoryProductAdapter categoryProductAdapter) {
            this.mCategoryProductAdapter = new WeakReference<>(categoryProductAdapter);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                CategoryProductAdapter categoryProductAdapter = mCategoryProductAdapter.get();
                if (categoryProductAdapter != null) {
                    switch (msg.what) {
                        case ADD_FAVORITE_SUCCESS:
                            HashMap<String, Object> productMap = (HashMap<String, Object>) msg.obj;
                            ProductItem product = (ProductItem) productMap.get("product");
                            // The product's state changes even when its card has been recycled, so
                            // a later bind shows the new state.
                            product.isFavorite = true;
                            product.favoriteCount++;
                            int position = (Integer) productMap.get("position");
                            View v = (View) productMap.get("view");
                            // The view's tag holds the position it is bound to now; if the card
                            // was scrolled away and reused, the positions differ and the visible
                            // update is skipped.
                            int curPos = (Integer) v.getTag();
                            if (position == curPos) {
                                final ImageView ivFavorite = (ImageView) v.findViewById(R.id.ivFavorite);
                                TextView tvFavoriteCount = (TextView) v.findViewById(R.id.tvFavoriteCount);
                                ivFavorite.setImageResource(R.drawable.icon_isfavorite);
                                tvFavoriteCount.setText(CountToStr.countToStr(product.favoriteCount));
                                // The filled icon fades in from transparent and shrinks from 1.5x
                                // to normal size over 500ms.
                                AnimatorSet set = new AnimatorSet();
                                set.playTogether(
                                        ObjectAnimator.ofFloat(ivFavorite, "alpha", 0F, 1F),
                                        ObjectAnimator.ofFloat(ivFavorite, "scaleX", 1.5F, 1F),
                                        ObjectAnimator.ofFloat(ivFavorite, "scaleY", 1.5F, 1F)
                                );
                                set.setDuration(500);
                                set.start();
                            }
                            break;
                        case REMOVE_FAVORITE_SUCCESS:
                            productMap = (HashMap<String, Object>) msg.obj;
                            product = (ProductItem) productMap.get("product");
                            product.isFavorite = false;
                            // Mirrors the success case above, without an animation.
                            product.favoriteCount--;
                            position = (Integer) productMap.get("position");
                            v = (View) productMap.get("view");
                            curPos = (Integer) v.getTag();
                            if (position == curPos) {
                                ImageView ivFavorite = (ImageView) v.findViewById(R.id.ivFavorite);
                                TextView tvFavoriteCount = (TextView) v.findViewById(R.id.tvFavoriteCount);
                                ivFavorite.setImageResource(R.drawable.icon_favorite);
                                tvFavoriteCount.setText(CountToStr.countToStr(product.favoriteCount));
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Caches a card's child views so recycled cards skip repeated view lookups.
     */
    public static class ViewHolder {
        public RelativeLayout rlRoot;
        public ImageView ivProduct;
        public TextView tvTitle;
        public TextView tvPrice;
        public TextView tvShareCount;
        public TextView tvFavoriteCount;
        public ImageView ivFavorite;
        public TextView tvShopping;
        public TextView tvContrast;
        public RelativeLayout rlShare;
        public RelativeLayout rlFavorite;
    }
}
