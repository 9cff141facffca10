/*
 * Shows favorited products as cards in a two-column grid and handles each card's open,
 * price-comparison, share, cancel-favorite and delete actions. getView stores each card's position
 * in view tags, and the click listeners read those tags to index into the shared products list.
 * Cancelling a favorite sends the request on a background thread and posts the outcome to
 * FSHandler, which removes the item on the handler's thread. Deleting removes the item at once and
 * sends the request without checking the reply. Sharing registers a one-shot local broadcast
 * receiver and keeps the clicked product in shareProductMap until the result arrives.
 */
package com.evvonia.ijugou.ui.favorite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ProductItem;
import com.evvonia.ijugou.entity.Setting;
import com.evvonia.ijugou.ui.helper.other.MessageDialog;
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

public class FavoriteProductAdapter extends BaseAdapter {
	/**
	 * Caches a card's child views so recycled rows skip findViewById; it is stored as the
	 * convertView tag.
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
		public ImageView ivDelete;
	}
	
	/**
	 * Fired after a delete click or a successful cancel leaves products empty.
	 */
	public interface OnDataSetEmptyListener {
		public void onDataSetEmpty();
	}

	/**
	 * The constructor keeps the caller's list reference, so removals here change the caller's list
	 * as well.
	 */
	ArrayList<ProductItem> products;
	Activity activity;
	private String category;

	ViewGroup.LayoutParams ivLp = null;
	/**
	 * Computed lazily on the first inflation; 0 means not yet computed.
	 */
	int shoppingContrastWidth = 0;
	private boolean isEditMode = false;
	
	/**
	 * A Handler built without a Looper binds to the constructing thread's looper, so the adapter
	 * must be constructed on the main thread for list removals to run there.
	 */
	private FSHandler fsHandler = null;
	
	public FavoriteProductAdapter(String category,ArrayList<ProductItem> products, Activity activity) {
		this.category = category;
		this.products = products;
		this.activity = activity;
		fsHandler = new FSHandler(this);
	}

	/**
	 * Visible cards only switch their delete icon on their next getView, so the caller has to
	 * trigger a rebind after changing this.
	 */
	public void setIsEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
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
		// The id is the position, so ids shift whenever an item is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Sizes and listeners are set only when a view is inflated; the per-position data goes
		// into tags on every bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(parent.getContext(),R.layout.favorite_prouct_grid_view_item, null);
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
			holder.ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
			convertView.setTag(holder);
			if (shoppingContrastWidth == 0) {
				// Half of one column minus a 12dp gap, so the two buttons share a column; e.g.
				// screenWidth 1080 with dp2px(12)=36 gives ((1080-36)/2-36)/2 = 243 px.
				shoppingContrastWidth = ((DensityHelper.screenWidth - DensityHelper.dp2px(12)) / 2 - DensityHelper.dp2px(12)) / 2;
			}
			ViewGroup.LayoutParams lp = holder.tvShopping.getLayoutParams();
			lp.width = shoppingContrastWidth;
			holder.tvShopping.setLayoutParams(lp);
			lp = holder.tvContrast.getLayoutParams();
			lp.width = shoppingContrastWidth;
			holder.tvContrast.setLayoutParams(lp);
			
			// setOnClickListener marks a view clickable even with a null listener, so taps on the
			// card background are consumed instead of reaching the grid's item click.
			convertView.findViewById(R.id.rlParent).setOnClickListener(null);
			holder.rlRoot.setOnClickListener(null);
			holder.ivProduct.setOnClickListener(itemOnShoppingClickListener);
			holder.tvShopping.setOnClickListener(itemOnShoppingClickListener);
			holder.tvContrast.setOnClickListener(itemOnContrastClickListener);
			holder.rlShare.setOnClickListener(itemOnShareClickListener);
			holder.rlFavorite.setOnClickListener(itemOnCancelFavoriteClickListener);
			holder.ivDelete.setOnClickListener(itemOnDeleteClickListener);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Cards get 3dp on each side, so adjacent cards are 6dp apart, and the outer top and
		// bottom rows get 6dp at the list edge.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.rlRoot.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT,ViewGroup.MarginLayoutParams.WRAP_CONTENT);
			lp.leftMargin = DensityHelper.dp2px(3);
			lp.rightMargin = DensityHelper.dp2px(3);
		}
		
		// With 6 items, positions 4 and 5 form the last row; with 5 items only position 4 does.
		// With two or fewer items this first branch wins, so those cards keep a 3dp bottom margin.
		if (position == 0 || position == 1) {
			lp.topMargin = DensityHelper.dp2px(6);
			lp.bottomMargin = DensityHelper.dp2px(3);
		} else {
			lp.topMargin = DensityHelper.dp2px(3);
			lp.bottomMargin = DensityHelper.dp2px(3);
			int count = getCount();
			if (count % 2 == 0) {
				if (position == count - 1 || position == count - 2) {
					lp.topMargin = DensityHelper.dp2px(3);
					lp.bottomMargin = DensityHelper.dp2px(6);
				}
			} else {
				if(position == count - 1) {
					lp.topMargin = DensityHelper.dp2px(3);
					lp.bottomMargin = DensityHelper.dp2px(6);
				}
			}
				
		}
		holder.rlRoot.setLayoutParams(lp);
		
		ProductItem product = products.get(position);
		ivLp = holder.ivProduct.getLayoutParams();
		// Height is ratio times the column width; e.g. 1080 px screen and dp2px(24)=72 gives 504
		// px per column, and ratio 1.5 yields 756 px.
		ivLp.height = (int) (product.ratio * ((DensityHelper.screenWidth - DensityHelper.dp2px(24)) / 2));
		holder.ivProduct.setLayoutParams(ivLp);
		
		holder.tvTitle.setText(product.title);
		holder.tvPrice.setText(product.price);
		holder.tvShareCount.setText(CountToStr.countToStr(product.shareCount));
		holder.tvFavoriteCount.setText(CountToStr.countToStr(product.favoriteCount));
		if (product.isFavorite) {
			holder.ivFavorite.setImageResource(R.drawable.icon_isfavorite);
		} else {
			holder.ivFavorite.setImageResource(R.drawable.icon_favorite);
		}
		
		// Tags are refreshed on each bind because a recycled view still carries the previous
		// position.
		holder.ivProduct.setTag(position);
		holder.tvShopping.setTag(position);
		holder.tvContrast.setTag(position);
		holder.rlShare.setTag(R.id.share_position, position);
		holder.rlShare.setTag(R.id.share_imageview, holder.ivProduct);
		holder.rlFavorite.setTag(position);
		// The URL last loaded into this ImageView is recorded, so rebinding the same product does
		// not restart the image load.
		if (holder.ivProduct.getTag(R.id.uil_image_url) == null || !holder.ivProduct.getTag(R.id.uil_image_url).equals(product.imgUrl)) {
			ImageLoader.getInstance().displayImage(product.imgUrl, holder.ivProduct);
			holder.ivProduct.setTag(R.id.uil_image_url, product.imgUrl);
		}
		if (isEditMode) {
			// The pop-in runs only on the GONE to VISIBLE change, so later rebinds in edit mode do
			// not replay it.
			if (holder.ivDelete.getVisibility() == View.GONE) {
				holder.ivDelete.setVisibility(View.VISIBLE);
				AnimatorSet anim = new AnimatorSet();
				anim.playTogether(
						ObjectAnimator.ofFloat(holder.ivDelete, "alpha", 0, 1),
						ObjectAnimator.ofFloat(holder.ivDelete, "scaleX", 0, 1),
						ObjectAnimator.ofFloat(holder.ivDelete, "scaleY", 0, 1));
				anim.setDuration(200);
				anim.start();
			}
			// The position tag is set only in edit mode, which is when the delete icon can be
			// tapped.
			holder.ivDelete.setTag(position);
		} else {
			// The view stays VISIBLE while it fades and shrinks, and is set GONE on end or cancel
			// so a later edit-mode bind can animate it in again.
			if (holder.ivDelete.getVisibility() == View.VISIBLE) {
				AnimatorSet anim = new AnimatorSet();
				anim.playTogether(
						ObjectAnimator.ofFloat(holder.ivDelete, "alpha", 1, 0),
						ObjectAnimator.ofFloat(holder.ivDelete, "scaleX", 1, 0),
						ObjectAnimator.ofFloat(holder.ivDelete, "scaleY", 1, 0));
				anim.setDuration(200);
				final View v = holder.ivDelete; 
				anim.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						v.setVisibility(View.GONE);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						v.setVisibility(View.GONE);
					}
				});
				anim.start();
			}
		}
		return convertView;
	}

	private View.OnClickListener itemOnShoppingClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The position recorded in the tag during the last bind of this view.
			Integer position = (Integer) view.getTag();
			ProductItem product = products.get(position);
			BrowserHelper.browser(product.shoppingUrl, product.title, activity);
		}
	};

	private View.OnClickListener itemOnContrastClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer position = (Integer) v.getTag();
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
			// Re-registered on every share click; registerBroadcastReceiver unregisters first, so
			// only one registration exists.
			registerBroadcastReceiver();
			Integer position = (Integer) v.getTag(R.id.share_position);
			ProductItem product = products.get(position);
			ImageView ivProduct = (ImageView) v.getTag(R.id.share_imageview);
			// Builds the share thumbnail from whatever the card's ImageView currently shows, at
			// its current size.
			Bitmap bmp = WeChatShare.convertToBitmap(ivProduct.getDrawable(),ivProduct.getWidth(), ivProduct.getHeight());
			ShareHelper.shareProduct(activity, product,bmp);
			
			// Holds only the most recent share; a second share before the first result overwrites
			// it. The receiver searches this clicked view for tvShareCount to update the count.
			if (shareProductMap == null) {
				shareProductMap = new HashMap<String, Object>();
			}
			shareProductMap.put("position", position);
			shareProductMap.put("view", v);
			shareProductMap.put("product", product);
		}
	};
	
	private View.OnClickListener itemOnCancelFavoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The confirmation dialog is shown only when checkLogin returns true.
			if(LoginCheckHelper.checkLogin(activity)) {
				confirmCancelFavorite(view);
			}
		}
		
		private void confirmCancelFavorite(final View view) {
			final MessageDialog messageDialog = new MessageDialog(
					activity);
			messageDialog.show(true,
					activity.getString(R.string.cancel_favorite_title),
					activity.getString(R.string.cancel_favorite_prompt));
			messageDialog
					.setOnConfirmTouchListener(new View.OnTouchListener() {
						// Coordinates of the press that started the current touch on the confirm
						// button.
						float x, y;

						@Override
						public boolean onTouch(View v,
								MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN: {
								v.setAlpha(0.6f);
								x = event.getX();
								y = event.getY();
							}
								break;
							case MotionEvent.ACTION_UP: {
								v.setAlpha(1.0f);
								// Confirms only if the finger lifts within Setting.SHIFT of the
								// press point on both axes, so a drag off the button does not
								// cancel the favorite.
								if (Math.abs(event.getX() - x) <= Setting.SHIFT
										&& Math.abs(event.getY() - y) <= Setting.SHIFT) {
									messageDialog.dismiss();
									startCancelFavoriteThread(view);
								}
							}
								break;
							case MotionEvent.ACTION_CANCEL: {
								v.setAlpha(1.0f);
							}
								break;
							default:
								break;
							}
							// Consuming every event keeps the UP event coming to this listener.
							return true;
						}
					});
		}
		
		private void startCancelFavoriteThread(View view) {
			// The product is looked up on the main thread, and the handler removes it by object
			// rather than index, so items removed in the meantime don't shift the target.
			final ProductItem product = products.get((Integer) view.getTag());
			new Thread() {
				@Override
				public void run() {
					String pid = product.pid;
					JSONObject data = HttpHelper.getInstance().favoriteRequest(pid,category,false);
					if (data == null) {
						fsHandler.obtainMessage(FSHandler.MSG_CANCEL_FAVORITE_FAILED, product).sendToTarget();
					} else {
						try {
							// Success requires this exact message text; a null response, a missing
							// key, other text or a JSON exception all post the failure message.
							if (data.has("message")) {
								String message = data.getString("message");
								if("Successfully cancel favorite".equals(message)) {
									fsHandler.obtainMessage(FSHandler.MSG_CANCEL_FAVORITE_SUCCEED, product).sendToTarget();
								} else {
									fsHandler.obtainMessage(FSHandler.MSG_CANCEL_FAVORITE_FAILED, product).sendToTarget();
								}
							} else {
								fsHandler.obtainMessage(FSHandler.MSG_CANCEL_FAVORITE_FAILED, product).sendToTarget();
							}
						} catch (Exception e) {
							e.printStackTrace();
							fsHandler.obtainMessage(FSHandler.MSG_CANCEL_FAVORITE_FAILED, product).sendToTarget();
						}
					}
				}
			}.start();
		}
	};

	private View.OnClickListener itemOnDeleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The pid is read before the item is removed; the server request is sent afterwards
			// and its reply is ignored.
			int position = (Integer) v.getTag();
			final String pid = products.get(position).pid;
			products.remove(position);
			notifyDataSetChanged();
			// Checked after notifyDataSetChanged so the listener sees the already-emptied list.
			if (onDataSetEmptyListener != null && products.size() == 0) {
				onDataSetEmptyListener.onDataSetEmpty();
			}
			new Thread() {
				@Override
				public void run() {
					HttpHelper.getInstance().favoriteRequest(pid,category,false);
				}
			}.start();
		}
	};

	private OnDataSetEmptyListener onDataSetEmptyListener = null;

	public void setOnDataSetEmptyListener(OnDataSetEmptyListener onDataSetEmptyListener) {
		this.onDataSetEmptyListener = onDataSetEmptyListener;
	}
	
	private ShareResultResponseReceiver shareResultResponseReceiver = null;
	private HashMap<String, Object> shareProductMap = null;

	/**
	 * Synchronized with unregister so the unregister-then-register pair is not interleaved with
	 * another call.
	 */
	public synchronized void registerBroadcastReceiver() {
		if (shareResultResponseReceiver == null) {
			shareResultResponseReceiver = new ShareResultResponseReceiver();
		}
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(shareResultResponseReceiver);
		LocalBroadcastManager.getInstance(activity).registerReceiver(shareResultResponseReceiver,new IntentFilter("SHARE_RESULT"));
	}

	public synchronized void unregisterBroadcastReceiver() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(shareResultResponseReceiver);
	}

	private class ShareResultResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters before handling, so each share click handles at most one result.
			unregisterBroadcastReceiver();
			// A missing extra counts as failure and leaves the count unchanged.
			boolean succeed = intent.getBooleanExtra("SHARE_RESULT", false);
			if (succeed) {
				// The count is bumped locally and shown at once, then reported through
				// shareProductRequest.
				ProductItem product = (ProductItem) shareProductMap.get("product");
				product.shareCount++;
				TextView tvShareCount = (TextView) ((View) shareProductMap.get("view")).findViewById(R.id.tvShareCount);
				tvShareCount.setText(CountToStr.countToStr(product.shareCount));
				ShareHelper.shareProductRequest(product.pid);
			}
		}
	}
	
	/**
	 * Holds the adapter weakly so queued messages do not keep it alive; messages arriving after it
	 * is collected are dropped.
	 */
	private static class FSHandler extends Handler {
		private static final int MSG_CANCEL_FAVORITE_SUCCEED = 50;
		private static final int MSG_CANCEL_FAVORITE_FAILED = 51;
		private WeakReference<FavoriteProductAdapter> mFavoriteProductAdapter;
		public FSHandler(FavoriteProductAdapter favoriteProductAdapter) {
			mFavoriteProductAdapter = new WeakReference<FavoriteProductAdapter>(favoriteProductAdapter);
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
				FavoriteProductAdapter favoriteProductAdapter = mFavoriteProductAdapter.get();
				if(favoriteProductAdapter != null) {
					switch (msg.what) {
					case MSG_CANCEL_FAVORITE_SUCCEED:
						// Removes by object equality, so if the product was already deleted the
						// list is left unchanged.
						favoriteProductAdapter.products.remove(msg.obj);
						favoriteProductAdapter.notifyDataSetChanged();
						if (favoriteProductAdapter.onDataSetEmptyListener != null && favoriteProductAdapter.products.size() == 0) {
							favoriteProductAdapter.onDataSetEmptyListener.onDataSetEmpty();
						}
						break;
					case MSG_CANCEL_FAVORITE_FAILED:
						// A failed cancel leaves the list and the favorite icon as they were.
						break;
					}
				}
			} catch (Exception e) {
				// Any exception while handling a message is printed and swallowed, so the handler
				// keeps working.
				e.printStackTrace();
			}
		}
	}
}
