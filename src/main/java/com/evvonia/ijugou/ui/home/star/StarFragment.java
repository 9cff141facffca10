/*
 * Shows one category's stars in a pull-to-refresh grid and loads them from the server a page at a
 * time. onStart builds the grid, footer and adapter once, and init() (called when the page becomes
 * active) and initStars together start the first download in whichever order they run. Each
 * download goes through StarHandler on the main thread, which starts a DownloadStarThread. That
 * thread requests stars from the current list size onward and posts the reply back tagged with its
 * download number, so replies to downloads a later refresh has replaced are dropped. clear()
 * releases the views but keeps allStars and the scroll position for the next onStart.
 */
package com.evvonia.ijugou.ui.home.star;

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
import com.evvonia.ijugou.entity.StarItem;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页的明星页面
 */
public class StarFragment extends Fragment implements UIInitializer, RecyclableFragment, UsageFragment {
    /**
     * A reply with fewer entries than this marks the end of the list: a reply of 7 sets
     * isAllDownloaded, while a reply of 10 lets scrolling ask for more.
     */
    private static final int DOWNLOAD_COUNT = 10;
    private String category;//类别

    private View view;
    private PullToRefreshGridViewExt gvStars;//明星表格
    private FloatingActionButton goToTopButton;//回到首部按钮
    private LoadingInfoView loadingInfoView;//显示空、加载和错误视图的view
    private StarAdapter starAdapter = null;//关联表格的Adapter

    /**
     * Kept across clear(), so a rebuilt grid shows the same stars without downloading them again;
     * its size is also the offset sent with the next request.
     */
    ArrayList<StarItem> allStars = null;//已经下载过的明星

    /**
     * Grid scroll state, saved in clear() and applied again when initStars rebuilds the grid.
     */
    Parcelable gridState = null;

    private LoadingFooterView footerView = null;//包括等待加载、显示完成和加载失败view的footerView

    /**
     * Starts true so the scroll listener cannot start a download before init(). It is set while a
     * download runs and cleared in updateFooterView, so repeated onScroll calls at the list end
     * start only one download.
     */
    private boolean isLoadingMore = true;//标识是否正在加载更多的明星
    /**
     * Set only by refreshStars; while true the root layout stays disabled until
     * checkRefreshingViews enables it again.
     */
    private boolean isRefreshing = false;//标识是否正在刷新
    private boolean isInitialized = false;//标识StarFragment是否初始化
    boolean initDownloadingFlag = false;//标识StarFragment是否正在下载或已经下载到初始的明星
    private boolean isAllDownloaded = false;//标识是否下载完所有的明星
    private int downloadNo = 0;//最后一次请求的下载编号：较早的下载（例如其间已刷新）的结果被丢弃
    Usage usage = null;//用于跟踪分析用户行为

    StarHandler starHandler;//处理下载相关的消息
    DownloadStarThread downloadStarThread;//实际下载明星的Thread

    public StarFragment() {
    }

    /**
     * Must be called before startUsage or stopUsage, because the Usage object is created here and
     * is null until then.
     */
    public void setCategory(String category) {
        this.category = category;
        createUsage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_star_new, container, false);
        return view;
    }

    @Override
    public void init() {
        // init() may come before or after onStart. If the adapter already exists, the first
        // download starts now; otherwise only the flag is set and initStars starts it once the
        // grid exists.
        if (starAdapter != null) {
            if (!isInitialized) {
                isInitialized = true;
                // Lifts the scroll guard set at declaration and in initFooterView.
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
        // gvStars is null on first start and after clear(), so the views, footer and adapter are
        // rebuilt only then.
        if (gvStars == null) {
            initUI();
            initFooterView();
            initStars();
        }
    }

    @Override
    public void clear() {
        // Drops the views and adapter and resets both init flags, so the next onStart rebuilds the
        // grid and the next init() runs the initial loading again; allStars and gridState are
        // kept.
        try {
            // Has to run while gvStars still exists, before it is nulled below.
            savePosition();
            starAdapter = null;
            gvStars = null;
            footerView = null;
            isInitialized = false;
            initDownloadingFlag = false;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getTitle() {
        return CategoryFactory.getTitle(category);
    }

    @Override
    public void initUI() {
        getViews();
        initHandlers();
        bindListeners();
    }

    @Override
    public void getViews() {
        // The grid is looked up by its tag rather than by an id.
        gvStars = (PullToRefreshGridViewExt) view.findViewWithTag("gvStars");
        goToTopButton = (FloatingActionButton) view.findViewById(R.id.goToTopButton);
        loadingInfoView = (LoadingInfoView) view.findViewById(R.id.loadingInfoView);
    }

    @Override
    public void adjustSizes() {
    }

    @Override
    public void initHandlers() {
        // Created from onStart on the main thread, so messages are handled on the main looper and
        // every list and view update from a download runs there.
        starHandler = new StarHandler(this);
    }

    @Override
    public void initAnimations() {
    }

    private void startDownloadStar() {
        // Raising the number before posting makes any reply still in flight from an earlier
        // download stale; handleMessage drops it because its arg1 no longer matches.
        downloadNo++;
        starHandler.sendEmptyMessage(HandlerMessage.MSG_START_DOWNLOADING_STAR);//开始下载
    }

    @Override
    public void bindListeners() {
        gvStars.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridViewWithHeaderAndFooter>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
                refreshStars();
            }
        });
        goToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridView gridView = gvStars.getRefreshableView();
                // From 20 or more items down, the adapter is replaced instead of scrolling
                // smoothly, so the grid jumps back to the first item at once; closer positions
                // scroll smoothly to the top.
                if (gridView.getFirstVisiblePosition() >= 20) {
                    starAdapter = new StarAdapter(allStars, getActivity());
                    gvStars.getRefreshableView().setAdapter(starAdapter);
                } else {
                    gridView.smoothScrollToPosition(0);
                }
                goToTopButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goToTopButton.hide(true);
                    }
                }, 350);
            }
        });
        loadingInfoView.setOnRefreshListener(new LoadingInfoView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshStars();
            }
        });
    }

    private void initStars() {
        if (allStars == null) {
            allStars = new ArrayList<StarItem>();
        }
        // A new adapter over the same allStars list, so stars kept from before clear() appear
        // again.
        starAdapter = new StarAdapter(allStars, getActivity());
        gvStars.getRefreshableView().setAdapter(starAdapter);
        goToTopButton.attachToListView(gvStars.getRefreshableView(), null, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!isAllDownloaded && !isLoadingMore) {
                    // True when the last visible item is the last item, meaning the list end is on
                    // screen; the isLoadingMore check above stops this from firing again on every
                    // scroll event.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (starAdapter != null) {
                            isLoadingMore = true;
                            loadMore();
                        }
                    }
                }
            }
        });
        goToTopButton.hide(false);
        // Restored after the adapter is set so the saved position applies to the filled grid.
        restorePosition();
        if (isInitialized) {//init()早于表格的创建：现在开始初始的下载
            initDownloading();
        }
    }

    /**
     * Runs the first download at most once per initialized life. It does nothing when the list
     * already holds stars, as after clear(). The flag is latched only once init() has run, so a
     * call before init() can still act later.
     */
    private synchronized void initDownloading() {
        if (!initDownloadingFlag) {
            int size = allStars.size();
            if (size == 0) {
                loadingInfoView.showLoadingViewOnly();
                if (isInitialized && !isAllDownloaded) {
                    isLoadingMore = true;
                    startDownloadStar();
                }
                // With an empty list and the end already reached, the empty view replaces the
                // loading view shown just above.
                if (isAllDownloaded) {
                    loadingInfoView.showEmptyViewOnly();
                }
            }
            if (isInitialized)
                initDownloadingFlag = true;
        }
    }

    /**
     * Empties the list so the next request starts from offset 0, and disables the whole root
     * layout until checkRefreshingViews ends the refresh. Does nothing before initStars has built
     * the adapter.
     */
    public void refreshStars() {
        if (starAdapter != null) {
            isRefreshing = true;
            footerView.hideAllViews();
            allStars.clear();
            starAdapter.notifyDataSetChanged();
            EnableDisableHelper.enableDisableViewGroup((ViewGroup) view.findViewById(R.id.rlRoot), false);
            goToTopButton.hide(false);
            isLoadingMore = true;
            isAllDownloaded = false;
            startDownloadStar();
        }
    }

    /**
     * Called from the scroll listener and from the footer's retry; the request continues from the
     * current list size.
     */
    private void loadMore() {
        if (!isAllDownloaded) {
            footerView.showLoadingViewOnly();
            startDownloadStar();
        }
    }

    /**
     * Shows the full-page loading view first because refreshStars empties the list; does nothing
     * before getViews has found the views.
     */
    @Override
    public void refresh() {
        if (loadingInfoView != null) {
            loadingInfoView.showLoadingViewOnly();
            refreshStars();
        }
    }

    private void initFooterView() {
        if (footerView == null) {
            footerView = new LoadingFooterView(getActivity());
            updateFooterView();
            // Set after updateFooterView, which clears it, so the scroll guard stays on until
            // init() or a finished download lifts it.
            isLoadingMore = true;
            gvStars.getRefreshableView().addFooterView(footerView);
            footerView.setOnRefreshListener(new LoadingFooterView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadMore();
                }
            });
        }
    }

    /**
     * Sets the footer state: hidden before init(), showing completion once the end is reached, and
     * showing loading otherwise. A finished empty list hides the footer and shows the empty view
     * instead. It also ends the current load by clearing isLoadingMore.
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

        if (allStars != null)
            if (allStars.size() == 0 && isAllDownloaded) {
                footerView.hideAllViews();
                loadingInfoView.showEmptyViewOnly();
            }
        isLoadingMore = false;
    }

    /**
     * Captures downloadNo when the handler creates it and returns it as arg1, so handleMessage can
     * tell whether this reply is still wanted.
     */
    private class DownloadStarThread extends Thread {
        private final int no = downloadNo;

        @Override
        public void run() {
            super.run();
            try {
                // The current list size is sent as the offset, so each page follows the stars
                // already loaded.
                JSONArray data = HttpHelper.getInstance().starRequest(category, allStars.size());
                if (data != null) {
                    starHandler.obtainMessage(HandlerMessage.MSG_FINISHED_DOWNLOADING_STAR, no, 0, data).sendToTarget();//数据已下载
                } else {
                    starHandler.obtainMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED, no, 0).sendToTarget();//下载失败
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void savePosition() {
        gridState = gvStars.getRefreshableView().onSaveInstanceState();
    }

    private void restorePosition() {
        if (gridState != null) {
            gvStars.getRefreshableView().onRestoreInstanceState(gridState);
        }
    }

    @Override
    public void createUsage() {
        usage = UsageHelper.createUsage("Home.Star." + category);
    }

    @Override
    public void startUsage() {
        usage.startTimer();
    }

    @Override
    public void stopUsage() {
        usage.stopTimer();
    }

    /**
     * Static with a weak reference so queued messages do not keep the fragment alive; once the
     * fragment is collected, messages are ignored.
     */
    static class StarHandler extends Handler {
        private final WeakReference<StarFragment> mStarFragment;

        StarHandler(StarFragment starFragment) {
            mStarFragment = new WeakReference<StarFragment>(starFragment);
        }

        private void startDownloadStars(StarFragment starFragment) {
            // Each start message creates a new thread, tied to the fragment as an inner-class
            // instance.
            starFragment.downloadStarThread = starFragment.new DownloadStarThread();
            starFragment.downloadStarThread.start();
        }

        private void starsDownloaded(StarFragment starFragment, Message msg) {
            try {
                JSONArray data = (JSONArray) msg.obj;
                if (data == null) {
                    Log.e("iJugou", "broken data");
                    starFragment.loadingInfoView.showErrorViewOnly();
                } else {
                    int length = data.length();
                    if (length < DOWNLOAD_COUNT) {
                        Log.e("iJugou", "downloaded all stars");
                        starFragment.isAllDownloaded = true;
                    }
                    // Each entry supplies only the "celebrity" name; the avatar and banner URLs
                    // are both built from that name by HttpHelper.
                    for (int i = 0; i < length; i++) {
                        JSONObject starRaw = data.getJSONObject(i);
                        StarItem star = new StarItem();
                        star.name = starRaw.getString("celebrity");
                        star.imgUrl = HttpHelper.getInstance().starAvatarUrl(star.name);
                        star.bannerImgUrl = HttpHelper.getInstance().starBannerUrl(star.name);
                        starFragment.allStars.add(star);
                    }
                    // An empty list after adding means the first page came back empty. Otherwise
                    // the info view is hidden and updateFooterView ends the load before the grid
                    // is told to redraw.
                    if (starFragment.allStars.size() == 0)
                        starFragment.loadingInfoView.showEmptyViewOnly();
                    else {
                        starFragment.loadingInfoView.hideAllViews();
                        starFragment.updateFooterView();
                        starFragment.starAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Ends all three refresh states after a finished or failed download: the info view's, the
         * pull-to-refresh grid's, and the layout disabled by refreshStars.
         */
        private void checkRefreshingViews(StarFragment starFragment) {
            starFragment.loadingInfoView.onRefreshComplete();
            if (starFragment.gvStars.isRefreshing()) {
                starFragment.gvStars.onRefreshComplete();
            }
            if (starFragment.isRefreshing) {
                starFragment.isRefreshing = false;
                EnableDisableHelper.enableDisableViewGroup((ViewGroup) starFragment.view.findViewById(R.id.rlRoot), true);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                StarFragment starFragment = mStarFragment.get();
                // Start messages always pass; result messages pass only when their arg1 equals the
                // current downloadNo. For example, if a load tagged 3 is still running when a
                // refresh raises downloadNo to 4, its reply is dropped and only the refresh's
                // reply is added.
                if (starFragment != null && (msg.what == HandlerMessage.MSG_START_DOWNLOADING_STAR || msg.arg1 == starFragment.downloadNo))
                    switch (msg.what) {
                        case HandlerMessage.MSG_START_DOWNLOADING_STAR://开始下载
                            startDownloadStars(starFragment);
                            break;
                        case HandlerMessage.MSG_FINISHED_DOWNLOADING_STAR://数据已下载
                            starsDownloaded(starFragment, msg);
                            checkRefreshingViews(starFragment);
                            break;
                        case HandlerMessage.MSG_CONNECT_SERVER_FAILED://下载失败
                            // With nothing on screen the full-page error view is used; otherwise
                            // the footer shows its error, and its retry calls loadMore.
                            if (starFragment.allStars.size() == 0) {
                                starFragment.loadingInfoView.showErrorViewOnly();
                            } else {
                                starFragment.footerView.showErrorViewOnly();
                            }
                            checkRefreshingViews(starFragment);
                            break;
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
