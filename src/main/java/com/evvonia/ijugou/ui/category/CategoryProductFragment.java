/*
 * Shows a category's products in a pull-to-refresh grid that fills in pages of ten, with one
 * background thread per page. Every fetch goes through the fragment's handler.
 * startDownloadProducts bumps downloadNo and posts a start message. The handler then builds a
 * DownloadProductThread, which asks the server for products from offset allProducts.size() and
 * posts back the JSON or a failure, tagged with its number. On the main thread the handler appends
 * parsed products to the shared allProducts list, updates the info view, footer and adapter, and
 * ends any refresh. The first fetch waits until both init() and onStart have run, in either order.
 */
package com.evvonia.ijugou.ui.category;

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
import com.evvonia.ijugou.entity.HandlerMessage;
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

public class CategoryProductFragment extends Fragment implements UIInitializer, RecyclableFragment, UsageFragment {
    /**
     * Page size: a response with fewer items than this means the category has no more products.
     */
    private static final int PER_DOWNLOADING_COUNT = 10;
    /**
     * Root view inflated in onCreateView; getViews and the refresh code look views up through it,
     * and clear() drops it.
     */
    private View view;

    private PullToRefreshGridViewExt gvProducts;
    private FloatingActionButton goToTopButton;

    private LoadingInfoView loadingInfoView;

    private CategoryProductAdapter categoryProductAdapter = null;
    ArrayList<ProductItem> allProducts = null;

    private DownloadProductThread downloadProductThread = null;
    private ProductHandler productHandler = null;

    private LoadingFooterView footerView = null;

    private String category;

    /**
     * True while a page is being fetched, which stops the scroll listener from asking for another.
     * It starts true so no scroll-triggered load runs before the first fetch; only init() and
     * updateFooterView set it back to false.
     */
    private boolean isLoadingMore = true;
    /**
     * Set by refreshProducts while the root view group is disabled; checkLoadingViews re-enables
     * the group and clears this.
     */
    private boolean isRefreshing = false;
    /**
     * Set by init(); together with a non-null adapter it lets the first download start, and
     * updateFooterView keeps the footer hidden while it is false.
     */
    private boolean isInitialized = false;

    /**
     * Scroll state of the grid, saved by clear() and put back by initProducts when the views are
     * rebuilt.
     */
    Parcelable gridState = null;
    /**
     * Once set, which happens only after init(), initDownloading does nothing again.
     */
    boolean initDownloadingFlag = false;

    /**
     * Set when a page comes back shorter than PER_DOWNLOADING_COUNT; it stops further loads until
     * refreshProducts resets it.
     */
    private boolean isAllDownloaded = false;
    // the number of the last download asked for: a page of an earlier one (e.g. a refresh came meanwhile) is dropped
    private int downloadNo = 0;

    Usage usage = null;

    @Override
    public String getTitle() {
        return CategoryFactory.getTitle(category);
    }

    /**
     * Also builds usage, which startUsage and stopUsage need to be non-null.
     */
    public void setCategory(String category) {
        this.category = category;
        createUsage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_category_product, container, false);

        return view;
    }

    /**
     * Works in either order with onStart. When the adapter already exists, the first download
     * starts here; otherwise only isInitialized is set and initProducts starts it later.
     * isLoadingMore is cleared first so initDownloading alone decides whether to load.
     */
    public void init() {
        if (categoryProductAdapter != null) {
            if (!isInitialized) {
                isInitialized = true;
                isLoadingMore = false;
                initDownloading();
            }
        } else {
            if (!isInitialized) {
                isInitialized = true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null adapter means the views were never built or clear() dropped them. Either way the
        // grid, footer and adapter are rebuilt, reusing allProducts if it is still there.
        if (categoryProductAdapter == null) {
            initUI();
            initFooterView();
            initProducts();
        }
    }

    public void initUI() {
        getViews();
        adjustSizes();
        initHandlers();
        bindListeners();
    }

    public void getViews() {
        gvProducts = (PullToRefreshGridViewExt) view.findViewWithTag("gvProducts");
        goToTopButton = (FloatingActionButton) view.findViewById(R.id.goToTopButton);

        loadingInfoView = (LoadingInfoView) view.findViewById(R.id.loadingInfoView);
    }

    public void adjustSizes() {
    }

    public void initHandlers() {
        productHandler = new ProductHandler(this);
    }

    public void initAnimations() {
    }

    public void bindListeners() {
        bindGoToTopListener();
        bindPullToRefreshListener();
    }

    private void bindGoToTopListener() {
        goToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridView gridView = gvProducts.getRefreshableView();
                int pos = gridView.getFirstVisiblePosition();
                if (pos >= 20) {
                    // far down the list: resetting the adapter jumps to the top without a long scroll
                    categoryProductAdapter = new CategoryProductAdapter(category, allProducts, getActivity());
                    gvProducts.getRefreshableView().setAdapter(categoryProductAdapter);
                }
                else {
                    gridView.smoothScrollToPosition(0);
                }
                // Hides the button once the scroll or adapter reset has had 350 ms.
                goToTopButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goToTopButton.hide(true);
                    }
                }, 350);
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
     * Does nothing before the adapter exists. Emptying the list makes the next request ask from
     * offset 0. The whole root is disabled until checkLoadingViews re-enables it. The downloadNo
     * bump in startDownloadProducts makes any page still in flight stale.
     */
    public void refreshProducts() {
        if(categoryProductAdapter != null) {
            isRefreshing = true;
            footerView.hideAllViews();
            allProducts.clear();
            categoryProductAdapter.notifyDataSetChanged();

            EnableDisableHelper.enableDisableViewGroup(
                    ((ViewGroup) view.findViewById(R.id.rlRoot)), false);

            isLoadingMore = true;
            isAllDownloaded = false;

            startDownloadProducts();
        }
    }

    private void loadMore() {
        isLoadingMore = true;
        startDownloadProducts();
    }

    /**
     * Needs loadingInfoView from getViews; refreshProducts then also needs the adapter.
     */
    @Override
    public void refresh() {
        if (loadingInfoView != null) {
            loadingInfoView.showLoadingViewOnly();
            refreshProducts();
        }
    }

    @Override
    public void clear() {
        // Keeps allProducts, gridState and usage, so a later onStart can rebuild the grid with the
        // same products and scroll position. isInitialized is reset, so init() has to run again.
        try {
            savePosition();

            categoryProductAdapter = null;
            gvProducts = null;
            downloadProductThread = null;
            productHandler = null;
            view = null;
            footerView = null;
            isInitialized = false;

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initProducts() {
        if (allProducts == null) {
            allProducts = new ArrayList<ProductItem>();
        }

        categoryProductAdapter = new CategoryProductAdapter(category, allProducts, getActivity());
        gvProducts.setAdapter(categoryProductAdapter);

        goToTopButton.attachToListView(gvProducts.getRefreshableView(), null, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // reached the end of the list: load the next page
                if (!isAllDownloaded && !isLoadingMore
                        && firstVisibleItem + visibleItemCount == totalItemCount
                        && categoryProductAdapter != null) {
                    loadMore();
                }
            }
        });

        // Starts hidden, without animation.
        goToTopButton.hide(false);

        restorePosition();

        // init() came before the grid was made: the first download starts now
        if (isInitialized) {
            initDownloading();
        }
    }

    private void savePosition() {
        gridState = gvProducts.getRefreshableView().onSaveInstanceState();
    }

    private void restorePosition() {
        if (gridState != null) {
            gvProducts.getRefreshableView().onRestoreInstanceState(gridState);
        }
    }

    /**
     * Only the first call after init() acts. With an empty list it shows the loading view and
     * starts a fetch, unless everything is already downloaded, in which case the empty view
     * replaces it. A non-empty list, e.g. one kept across clear(), needs no fetch.
     */
    private synchronized void initDownloading() {
        if (!initDownloadingFlag) {
            int size = allProducts.size();
            if (size == 0) {
                loadingInfoView.showLoadingViewOnly();
                if (isInitialized && !isAllDownloaded) {
                    isLoadingMore = true;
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

    private void startDownloadProducts() {
        // Bumping downloadNo here, before the start message is handled, is what marks earlier
        // pages as stale.
        downloadNo++;
        productHandler.sendEmptyMessage(HandlerMessage.MSG_START_DOWNLOADING_PRODUCT);
    }

    /**
     * Runs off the main thread. The offset is allProducts.size() when it runs, so after two full
     * pages the request asks from 20. Results go back through productHandler with no as arg1.
     */
    private class DownloadProductThread extends Thread {
        /**
         * Captured when the handler builds the thread, i.e. after startDownloadProducts has bumped
         * downloadNo.
         */
        private final int no = downloadNo;

        @Override
        public void run() {
            super.run();
            try {
                JSONArray response = HttpHelper.getInstance().categoryProductRequest(category, allProducts.size());
                if (response != null) {
                    productHandler.obtainMessage(HandlerMessage.MSG_FINISHED_DOWNLOADING_PRODUCT, no, 0, response).sendToTarget();
                }
                else {
                    productHandler.obtainMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED, no, 0).sendToTarget();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive; once the reference is
     * cleared, every message is ignored.
     */
    static class ProductHandler extends Handler {
        private final WeakReference<CategoryProductFragment> mCategoryProductFragment;

        ProductHandler(CategoryProductFragment fragment) {
            mCategoryProductFragment = new WeakReference<CategoryProductFragment>(fragment);
        }

        private void startDownloadProducts(CategoryProductFragment fragment) {
            // Built on the main thread as an inner instance, so it reads this fragment's category
            // and list.
            fragment.downloadProductThread = fragment.new DownloadProductThread();
            fragment.downloadProductThread.start();
        }

        private void productsDownloaded(CategoryProductFragment fragment, Message msg) {
            try {
                JSONArray response = (JSONArray) msg.obj;

                if (response == null) {
                    Log.e("iJugou", "broken data");
                    fragment.loadingInfoView.showErrorViewOnly();
                } else {
                    int itemSize = response.length();
                    // A full page of 10 leaves loading on; a page of 7, or an empty array, marks
                    // the end.
                    if (itemSize < PER_DOWNLOADING_COUNT) {
                        Log.e("iJugou", "downloaded all products");
                        fragment.isAllDownloaded = true;
                    }

                    for (int i = 0; i < itemSize; i++) {
                        JSONObject productRaw = response.getJSONObject(i);

                        ProductItem product = new ProductItem();
                        product.pid = productRaw.getString("pid");
                        product.title = productRaw.getString("title");
                        product.description = productRaw.getString("description");

                        if (productRaw.has("my_favourite")) {
                            product.isFavorite = productRaw.getBoolean("my_favourite");
                        }
                        if (productRaw.has("like_counter")) {
                            String favoriteCount = productRaw.getString("like_counter");
                            // A JSON null read with getString comes back as the text "null", so it
                            // is skipped and the count keeps its default; otherwise e.g. "12"
                            // becomes 12.
                            if (favoriteCount != null && !favoriteCount.equals("null")) {
                                product.favoriteCount = Integer.valueOf(favoriteCount);
                            }
                        }

                        if (productRaw.has("share_counter")) {
                            String shareCount = productRaw.getString("share_counter");
                            if (shareCount != null && !shareCount.equals("null")) {
                                product.shareCount = Integer.valueOf(shareCount);
                            }
                        }

                        // The whole map is kept as text. The card uses the shop behind the first
                        // key the iterator returns; that key's value is itself a JSON string and
                        // is parsed again.
                        JSONObject shopMap = productRaw.getJSONObject("shop_map");
                        product.shopMap = shopMap.toString();

                        Iterator<String> keyIterator = shopMap.keys();
                        String firstKey = keyIterator.next();
                        String firstShopRaw = shopMap.getString(firstKey);
                        JSONObject firstShop = new JSONObject(firstShopRaw);

                        product.sid = firstKey;
                        product.shoppingUrl = firstShop.getString("shopping_url");
                        product.imgUrl = HttpHelper.getInstance().shopImgUrl(firstKey);
                        product.price = firstShop.getString("price");
                        product.ratio = 1.0;

                        fragment.allProducts.add(product);
                    }

                    // The size counts all pages, so an empty later page still leaves the grid
                    // showing instead of the empty view.
                    if (fragment.allProducts.size() == 0) {
                        fragment.loadingInfoView.showEmptyViewOnly();
                    } else {
                        fragment.loadingInfoView.hideAllViews();
                        fragment.updateFooterView();
                        fragment.categoryProductAdapter.notifyDataSetChanged();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Ends both refresh indicators and, only after refreshProducts, re-enables the root it
         * disabled.
         */
        private void checkLoadingViews(CategoryProductFragment fragment) {
            fragment.loadingInfoView.onRefreshComplete();
            if (fragment.gvProducts.isRefreshing()) {
                fragment.gvProducts.onRefreshComplete();
            }
            if (fragment.isRefreshing) {
                fragment.isRefreshing = false;
                EnableDisableHelper.enableDisableViewGroup(
                        ((ViewGroup) fragment.view.findViewById(R.id.rlRoot)), true);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                CategoryProductFragment fragment = mCategoryProductFragment.get();

                // Start messages always pass. Result messages pass only if their arg1 equals the
                // current downloadNo, so a page fetched before a refresh is not appended to the
                // new list.
                if (fragment != null && (msg.what == HandlerMessage.MSG_START_DOWNLOADING_PRODUCT || msg.arg1 == fragment.downloadNo)) {
                    switch (msg.what) {
                        case HandlerMessage.MSG_START_DOWNLOADING_PRODUCT: {
                            startDownloadProducts(fragment);
                            break;
                        }
                        case HandlerMessage.MSG_CONNECT_SERVER_FAILED: {
                            // The failure goes to the big info view when nothing is shown yet,
                            // else to the footer, whose retry calls loadMore. isLoadingMore stays
                            // true here, so scrolling alone does not retry.
                            if (fragment.allProducts.size() == 0) {
                                fragment.loadingInfoView.showErrorViewOnly();
                            } else {
                                fragment.footerView.showErrorViewOnly();
                            }
                            checkLoadingViews(fragment);
                            break;
                        }
                        case HandlerMessage.MSG_FINISHED_DOWNLOADING_PRODUCT: {
                            productsDownloaded(fragment, msg);
                            checkLoadingViews(fragment);
                            break;
                        }
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initFooterView() {
        if (footerView == null) {
            footerView = new LoadingFooterView(getActivity());

            updateFooterView();
            // Set after updateFooterView, which clears it, so the scroll listener attached next
            // cannot load before the first fetch.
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
     * Called after each page and when the footer is built. Before init() the footer stays hidden;
     * afterwards it shows either the completed or the loading state. An empty, finished list hides
     * it and shows the empty view instead.
     */
    private void updateFooterView() {
        if (!isInitialized) {
            footerView.hideAllViews();
        } else {
            if (isAllDownloaded) {
                footerView.showCompletedViewOnly();
            } else {
                footerView.showLoadingViewOnly();
            }
        }

        if (allProducts != null && allProducts.size() == 0 && isAllDownloaded) {
            footerView.hideAllViews();
            loadingInfoView.showEmptyViewOnly();
        }

        // Clearing this re-arms the scroll listener for the next page.
        isLoadingMore = false;
    }

    @Override
    public void createUsage() {
        // The key is "Category." followed by the current category.
        usage = UsageHelper.createUsage("Category." + category);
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
