/*
 * Shows the user's favorite products for one category in a pull-to-refresh grid, downloading them
 * from the server page by page as the user scrolls. onStart builds the views and an adapter over
 * the shared allProducts list, and init() starts the first download, in whichever order the two
 * are called. Every download goes through ProductHandler: it starts a DownloadProductThread, and
 * later it parses the JSON reply into ProductItem objects. A counter tags each request so that
 * replies made stale by a refresh are dropped. clear() releases the views but keeps the list and
 * the grid position, so that onStart can rebuild the screen.
 */
package com.evvonia.ijugou.ui.favorite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridViewExt;
import com.melnykov.fab.FloatingActionButton;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ProductItem;
import com.evvonia.ijugou.ui.common.CategoryFactory;
import com.evvonia.ijugou.ui.common.RecyclableFragment;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.helper.other.LoadingFooterView;
import com.evvonia.ijugou.ui.helper.other.LoadingInfoView;
import com.evvonia.ijugou.util.EnableDisableHelper;
import com.evvonia.ijugou.util.HttpHelper;
import com.evvonia.ijugou.util.usage.Usage;
import com.evvonia.ijugou.util.usage.UsageFragment;
import com.evvonia.ijugou.util.usage.UsageHelper;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteProductFragment extends Fragment implements UIInitializer, RecyclableFragment, UsageFragment{

	/**
	 * Page size: a reply with fewer items than this marks the list complete. For example, 7 items
	 * set isAllDownloaded, while exactly 10 leave room for another page on the next scroll.
	 */
	private static final int PER_DOWNLOADING_COUNT = 10;

	private FavoriteProductAdapter favoriteProductAdapter = null;
	/**
	 * Shared by the adapter, the download thread (which sends its size with each request) and the
	 * handler; clear() keeps it, so a rebuilt adapter shows the same items.
	 */
	ArrayList<ProductItem> allProducts = null;
	private DownloadProductThread downloadProductThread = null;
	private ProductHandler productHandler = null;
	private boolean isEditMode = false;
	
	/** View */
	private View view;
	private PullToRefreshGridViewExt gvProducts;
	private FloatingActionButton goToTopButton;
	private LoadingInfoView loadingInfoView;
	private LoadingFooterView footerView = null;
	/**
	 * True while a page request is pending, which stops the scroll listener from starting another
	 * one; updateFooterView sets it back to false.
	 */
	private boolean isLoadingMore = true;
	private boolean isRefreshing = false;
	/**
	 * Set by init(); downloads start only once this is true and the adapter exists.
	 */
	private boolean isInitialized = false;
	/**
	 * Scroll state saved by clear() and applied again when the grid is rebuilt.
	 */
	Parcelable gridState = null;
	/**
	 * Lets initDownloading do its work only once; clear() does not reset it, so a rebuilt screen
	 * shows the products already held in allProducts.
	 */
	boolean initDownloadingFlag = false;
	
	/** Parameters */
	private String category;
	private boolean isAllDownloaded = false;
	/** The number of the last download asked for: a page of an earlier one (e.g. a refresh came meanwhile) is dropped */
	private int downloadNo = 0;
	
	/** Usage */
	Usage usage = null;

	/**
	 * Stores the mode so that an adapter built later gets it too, and redraws the grid if the
	 * adapter already exists.
	 */
	public void setIsEditMode(boolean isEditMode){
		this.isEditMode = isEditMode;
		if(favoriteProductAdapter != null){
			favoriteProductAdapter.setIsEditMode(isEditMode);
			favoriteProductAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Same steps as setIsEditMode; onStart calls it to pass the stored mode into the newly created
	 * adapter.
	 */
	public void setIsEditModeOnStartup(boolean isEditMode){
		this.isEditMode = isEditMode;
		if(favoriteProductAdapter != null){
			favoriteProductAdapter.setIsEditMode(isEditMode);
			favoriteProductAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public String getTitle() {
		return CategoryFactory.getTitle(category);
	}

	/**
	 * Must be called before startUsage or stopUsage, because the usage object they use is created
	 * here; the category also chooses the title and is sent with each request.
	 */
	public void setCategory(String category) {
		this.category = category;
		/** Create usage */
		createUsage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_favorite_product, container, false);
		return view;
	}

	@Override
	public void init() {
		/** In this function, judge if the UI has been set, 
		 * if not, set it and get data */
		if(favoriteProductAdapter != null){
			// The adapter exists, so onStart has already run and the first download can start
			// here, on the first call only. isLoadingMore is cleared afterwards so the scroll
			// listener may ask for more pages.
			if(!isInitialized){
				isInitialized = true;
				/** Begin download data */
				initDownloading();
				isLoadingMore = false;
			}
		}else{
			// onStart has not built the adapter yet; marking the fragment initialized lets
			// initProducts start the download when it runs.
			if(!isInitialized){
				isInitialized = true;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		/** Judge if the UI has been initialized. */
		if(favoriteProductAdapter == null){
			// Runs in this order because initFooterView and initProducts use the views found by
			// initUI; the footer is added to the grid before the adapter is set on it.
			initUI();
			initFooterView();
			initProducts();
			setIsEditModeOnStartup(isEditMode);
		}
	}

	@Override
	public void initUI() {
		getViews();
		adjustSizes();
		initHandlers();
		bindListeners();
	}

	@Override
	public void getViews() {
		gvProducts = (PullToRefreshGridViewExt) view.findViewWithTag("gvProducts");
		goToTopButton = (FloatingActionButton) view.findViewById(R.id.goToTopButton);
		loadingInfoView = (LoadingInfoView) view.findViewById(R.id.loadingInfoView);
	}

	@Override
	public void adjustSizes() {

	}

	@Override
	public void initHandlers() {
		productHandler = new ProductHandler(this);
	}

	@Override
	public void initAnimations() {
		
	}

	@Override
	public void bindListeners() {
		bindGoToTopListener();
		bindPullToRefreshListener();
	}

	private void bindGoToTopListener(){
		goToTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GridView gridView = gvProducts.getRefreshableView();
				// From position 20 on, the grid jumps to the top at once; closer to the top it
				// scrolls there smoothly.
				if(gridView.getFirstVisiblePosition() >= 20){
					/** Set the adapter again (it keeps its edit mode and listener): the grid jumps to the top */
		        	gvProducts.getRefreshableView().setAdapter(favoriteProductAdapter);
				}else{
					gridView.smoothScrollToPosition(0);
				}
				/** Delay hide */
				goToTopButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						goToTopButton.hide(true);
					}
				}, 300);
			}
		});
	}
	
	private void bindPullToRefreshListener() {
		gvProducts.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridViewWithHeaderAndFooter>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
				refreshProducts();
			}
		});
		loadingInfoView.setOnRefreshListener(new LoadingInfoView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshProducts();
			}
		});
	}
	
	/**
	 * Empties the list and the grid, and disables the whole root layout until checkLoadingViews
	 * enables it again. It then asks for the first page again, sending a list size of 0. Does
	 * nothing before the adapter is built.
	 */
	public void refreshProducts(){
		if(favoriteProductAdapter != null){
			isRefreshing = true;
			footerView.hideAllViews();
			allProducts.clear();
			favoriteProductAdapter.notifyDataSetChanged();
			EnableDisableHelper.enableDisableViewGroup((ViewGroup)view.findViewById(R.id.rlRoot), false);
			/** Download new product items */
			isLoadingMore = true;
			isAllDownloaded = false;
			// Raises downloadNo, so a page still in flight from before the refresh is dropped when
			// it arrives.
			startDownloadProducts();
		}
	}

	/**
	 * Called by the scroll listener and by the footer's retry; it sets isLoadingMore first so that
	 * further scrolls do not queue duplicate requests.
	 */
	private void loadMore(){
		isLoadingMore = true;
		startDownloadProducts();
	}

	@Override
	public void refresh() {
		if(loadingInfoView != null){
			loadingInfoView.showLoadingViewOnly();
			refreshProducts();
		}
	}

	@Override
	public void clear() {
		try{
			savePosition();
			
			/** Set null */
			favoriteProductAdapter = null;
			gvProducts = null;
			downloadProductThread = null;
			productHandler = null;
			view = null;
			footerView = null;
			isInitialized = false;

			System.gc();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void initProducts(){
		// Reuses an existing list so that items downloaded before clear() appear again; only the
		// first call creates it.
		if(allProducts == null){
			allProducts = new ArrayList<ProductItem>();
		}
		/** Create adapter */
		favoriteProductAdapter = new FavoriteProductAdapter(category, allProducts, getActivity());
		// When the adapter reports that its data set has become empty, the full-screen empty view
		// is shown.
		favoriteProductAdapter.setOnDataSetEmptyListener(new FavoriteProductAdapter.OnDataSetEmptyListener() {
			@Override
			public void onDataSetEmpty() {
				loadingInfoView.showEmptyViewOnly();
			}
		});
		/** Bind to adapter */
		gvProducts.getRefreshableView().setAdapter(favoriteProductAdapter);
		// Loads the next page only after the user has dragged the grid and only when the last item
		// is on screen. For example, 12 first + 8 visible = 20 total triggers it, but 11 + 8
		// against 20 does not; scrolls the user did not start never trigger it.
		goToTopButton.attachToListView(gvProducts.getRefreshableView(), null, new AbsListView.OnScrollListener() {
			private boolean userScrolled = false;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
					userScrolled = true;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(userScrolled &&
						!isAllDownloaded &&
						!isLoadingMore && 
						firstVisibleItem+visibleItemCount == totalItemCount &&
						favoriteProductAdapter != null){
					loadMore();
				}
			}
		});
		// The button starts hidden, without animation.
		goToTopButton.hide(false);
		restorePosition();
		/** Begin download data */
		if(isInitialized){
			initDownloading();
		}
	}

	private void savePosition(){
		gridState = gvProducts.getRefreshableView().onSaveInstanceState();
	}

	private void restorePosition(){
		if(gridState != null){
			gvProducts.getRefreshableView().onRestoreInstanceState(gridState);
		}
	}

	/**
	 * With an empty list it shows the loading view and starts a download, or it shows the empty
	 * view if everything is already downloaded. With items already present it only sets the flag.
	 */
	private synchronized void initDownloading(){
		if (!initDownloadingFlag) {
			int allCount = allProducts.size();
			if (allCount == 0) {
				/** Show loadingView */
				loadingInfoView.showLoadingViewOnly();
				if (isInitialized && !isAllDownloaded) {
					/** Initialize downloading */
					startDownloadProducts();
				}
				if (isAllDownloaded) {
					loadingInfoView.showEmptyViewOnly();
				}
			}
			if (isInitialized) {
				initDownloadingFlag = true;
			}
		}
	}
	
	/**
	 * Raises downloadNo and posts a start message rather than starting a thread here. The handler
	 * creates the thread, which takes the value of downloadNo at that moment as its tag.
	 */
	private void startDownloadProducts(){
		downloadNo++;
		productHandler.sendEmptyMessage(ProductHandler.START_DOWNLOAD_PRODUCT);
	}

	/**
	 * Created once, and its retry action calls loadMore. isLoadingMore is set after
	 * updateFooterView clears it, so scrolling loads no page until init() or a reply clears it
	 * again.
	 */
	private void initFooterView(){
		if(footerView == null){
			footerView = new LoadingFooterView(getActivity());
			updateFooterView();
			isLoadingMore = true;
			gvProducts.getRefreshableView().addFooterView(footerView);
			footerView.setOnRefreshListener(new LoadingFooterView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadMore();
				}
			});
		}
	}
	
	/**
	 * The footer is hidden before init(), shows 'completed' once all pages are in, and shows
	 * 'loading' otherwise. An empty, complete list shows the full-screen empty view instead.
	 * isLoadingMore is cleared every time, so the next scroll to the bottom may ask for a page.
	 */
	private void updateFooterView(){
		if(!isInitialized){
			footerView.hideAllViews();
		}else if(isAllDownloaded){
			footerView.showCompletedViewOnly();
		}else{
			footerView.showLoadingViewOnly();
		}
		/** If currently no items, hide footer view and show the empty view */
		if(allProducts != null && allProducts.size() == 0 && isAllDownloaded){
			footerView.hideAllViews();
			loadingInfoView.showEmptyViewOnly();
		}
		isLoadingMore = false;
	}
	
	/** Inner class */
	private class DownloadProductThread extends Thread{
		/**
		 * Taken when the handler creates the thread, and sent back as arg1 so the handler can drop
		 * stale replies.
		 */
		private final int no = downloadNo;

		@Override
		public void run() {
			super.run();
			try{
				// Runs off the handler's thread; the current list size is sent with the category,
				// so it is 0 after a refresh. A null reply becomes an error message, while an
				// exception is only printed and sends nothing.
				JSONArray jResponse = HttpHelper.getInstance().favoriteProductRequest(category, allProducts.size());
				if(jResponse != null){
					productHandler.obtainMessage(ProductHandler.PRODUCT_DOWNLOADED, no, 0, jResponse).sendToTarget();
				}else{
					productHandler.obtainMessage(ProductHandler.ERROR_OTHER, no, 0).sendToTarget();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Holds the fragment through a WeakReference; once the fragment has been collected, its
	 * messages are ignored.
	 */
	static class ProductHandler extends Handler{
		
		static final int START_DOWNLOAD_PRODUCT = 69;
		static final int PRODUCT_DOWNLOADED = 71;
		static final int ERROR_OTHER = 6;
		
		private final WeakReference<FavoriteProductFragment> mFavoriteProductFragment;
		
		ProductHandler(FavoriteProductFragment favoriteProductFragment){
			mFavoriteProductFragment = new WeakReference<FavoriteProductFragment>(favoriteProductFragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			try{
				FavoriteProductFragment favoriteProductFragment = mFavoriteProductFragment.get();
				// Start messages always pass, but replies pass only if their arg1 tag equals the
				// current downloadNo. For example, a page tagged 3 that arrives after a refresh
				// raised downloadNo to 4 is dropped and the views are left alone.
				if(favoriteProductFragment != null && (msg.what == START_DOWNLOAD_PRODUCT || msg.arg1 == favoriteProductFragment.downloadNo)){
					switch(msg.what){
					case START_DOWNLOAD_PRODUCT:
						startDownloadProducts(favoriteProductFragment);
						break;
					case ERROR_OTHER:
						// With nothing listed, the full-screen error view offers a retry;
						// otherwise the footer shows its error, and its retry calls loadMore.
						// isLoadingMore stays true here, so scrolling does not retry by itself.
						if(favoriteProductFragment.allProducts.size() == 0){
							favoriteProductFragment.loadingInfoView.showErrorViewOnly();
						}else{
							favoriteProductFragment.footerView.showErrorViewOnly();
						}
						checkLoadingViews(favoriteProductFragment);
						break;
					case PRODUCT_DOWNLOADED:
						productsDownloaded(favoriteProductFragment, msg);
						checkLoadingViews(favoriteProductFragment);
						break;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		private void startDownloadProducts(FavoriteProductFragment favoriteProductFragment){
			favoriteProductFragment.downloadProductThread = favoriteProductFragment.new DownloadProductThread();
			favoriteProductFragment.downloadProductThread.start();
		}
		
		private void productsDownloaded(FavoriteProductFragment favoriteProductFragment, Message msg){
			try{
				/** Get product items */
				JSONArray jResponse = (JSONArray) msg.obj;
				if(jResponse == null){
					Log.e("iJugou", "broken data");
					favoriteProductFragment.loadingInfoView.showErrorViewOnly();
				}else{
					int count = jResponse.length();
					if(count < PER_DOWNLOADING_COUNT){
						Log.e("iJugou", "downloaded all products");
						favoriteProductFragment.isAllDownloaded = true;
					}
					
					for(int i = 0;i < count;i ++){
						/** Get product raw */
						JSONObject productRaw = jResponse.getJSONObject(i);
						ProductItem product = new ProductItem();
						product.pid = productRaw.getString("pid");
						product.title = productRaw.getString("title");
						product.description = productRaw.getString("description");
						/** like_counter */
						if(productRaw.has("like_counter")){
							String favoriteCount = productRaw.getString("like_counter");
							if(favoriteCount != null && !favoriteCount.equals("null")){
								product.favoriteCount = Integer.valueOf(favoriteCount);
							}
						}
						/** share_counter */
						if(productRaw.has("share_counter")){
							String shareCount = productRaw.getString("share_counter");
							if(shareCount != null && !shareCount.equals("null")){
								product.shareCount = Integer.valueOf(shareCount);
							}
						}
						/** Shop map info */
						JSONObject shopMap = productRaw.getJSONObject("shop_map");
						product.shopMap = shopMap.toString();
						Log.e("iJugou", "shopMap: " + product.shopMap);
						Iterator<String> keyIterator = shopMap.keys();
						String firstKey = keyIterator.next();
						String firstShopRaw = shopMap.getString(firstKey);
						JSONObject firstShop = new JSONObject(firstShopRaw);
						product.shoppingUrl = firstShop.getString("shopping_url");
						product.imgUrl = HttpHelper.getInstance().shopImgUrl(firstKey);
						product.price = firstShop.getString("price");
						product.ratio = 1.0;
						product.isFavorite = true;
						
						/** Add into allProducts */
						favoriteProductFragment.allProducts.add(product);
					}
					/** Update footer view and notify data set change */
					if(favoriteProductFragment.allProducts.size() == 0){
						favoriteProductFragment.loadingInfoView.showEmptyViewOnly();
					}else{
						favoriteProductFragment.loadingInfoView.hideAllViews();
						favoriteProductFragment.updateFooterView();
						favoriteProductFragment.favoriteProductAdapter.notifyDataSetChanged();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		/**
		 * Called after every reply that passes the tag check: it ends both refresh animations and
		 * enables again the root layout that refreshProducts disabled.
		 */
		private void checkLoadingViews(FavoriteProductFragment favoriteProductFragment){
			favoriteProductFragment.loadingInfoView.onRefreshComplete();
			if(favoriteProductFragment.gvProducts.isRefreshing()){
				favoriteProductFragment.gvProducts.onRefreshComplete();
			}
			if(favoriteProductFragment.isRefreshing){
				favoriteProductFragment.isRefreshing = false;
				EnableDisableHelper.enableDisableViewGroup((ViewGroup)favoriteProductFragment.view.findViewById(R.id.rlRoot), true);
			}
		}
	}

	@Override
	public void createUsage() {
		// The usage key is "Favorite." followed by the category, so each category is timed on its
		// own.
		usage = UsageHelper.createUsage("Favorite." + category);
	}

	@Override
	public void startUsage() {
		usage.startTimer();
	}

	@Override
	public void stopUsage() {
		usage.stopTimer();
	}

}
