/*
 * Shows one category's videos as a paged list. Pages of up to ten items are fetched on a
 * background thread and appended on the UI thread, with pull-down refresh, loading more by pull-up
 * or by scrolling to the end, and a go-to-top button. Every download goes through VideoHandler:
 * startDownloadVideo bumps downloadNo and posts a start message, the handler spawns
 * DownloadVideoThread, and the thread posts its result back tagged with the number it captured.
 * allVideos, the flags and downloadNo are shared by these paths, and the thread uses
 * allVideos.size() as the request offset. setCategory must run before startUsage or stopUsage,
 * since it creates the usage object.
 */
package com.evvonia.ijugou.ui.home.video;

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
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melnykov.fab.FloatingActionButton;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.HandlerMessage;
import com.evvonia.ijugou.entity.VideoItem;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoFragment extends Fragment implements UIInitializer,
        RecyclableFragment, UsageFragment {

    /**
     * Page size: a page with fewer items than this marks the list complete. It is also the row
     * threshold used by the go-to-top button and by the scroll listener.
     */
    private static final int DOWNLOAD_COUNT = 10;
    private PullToRefreshListView lvVideos;
    private FloatingActionButton goToTopButton;
    private LoadingInfoView loadingInfoView;
    private String category;
    private View view;
    private VideoAdapter videoAdapter = null;
    /**
     * Kept through clear(), so a rebuilt view reuses the loaded items without downloading again.
     * It is the adapter's backing list, so the handler's appends show after notifyDataSetChanged.
     */
    ArrayList<VideoItem> allVideos = null;
    /**
     * Scroll state saved by clear() and reapplied when initVideos builds a new adapter.
     */
    Parcelable listState = null;
    private LoadingFooterView footerView = null;
    /**
     * While true, the scroll listener does not call loadMore; updateFooterView sets it back to
     * false.
     */
    private boolean isLoadingMore = true;
    private boolean isRefreshing = false;
    private boolean isInitialized = false;
    /**
     * Set once the first download has been handled for the current view, so init and initVideos
     * together start it only once; clear() resets it.
     */
    boolean initDownloadingFlag = false;
    private boolean isAllDownloaded = false;
    // the number of the last download asked for: a page of an earlier one (e.g. a refresh came meanwhile) is dropped
    private int downloadNo = 0;
    DownloadVideoThread downloadVideoThread;
    VideoHandler videoHandler;
    Usage usage = null;

    public void setCategory(String category) {
        this.category = category;
        createUsage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video_new, container, false);

        return view;
    }

    @Override
    public void init() {
        if (videoAdapter != null) {
            if (!isInitialized) {
                isInitialized = true;
                initDownloading();
                isLoadingMore = false;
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
        // The adapter is null on the first start and after clear(), and only then are the views,
        // the footer and the list rebuilt.
        if (videoAdapter == null) {
            initUI();
            initFooterView();
            initVideos();
        }
    }

    @Override
    public void clear() {
        try {
            savePosition();
            videoAdapter = null;
            lvVideos = null;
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
        lvVideos = (PullToRefreshListView) view.findViewById(R.id.listVideos);
        goToTopButton = (FloatingActionButton) view
                .findViewById(R.id.goToTopButton);
        loadingInfoView = (LoadingInfoView) view.findViewById(R.id.loadingInfoView);
    }

    @Override
    public void adjustSizes() {

    }

    @Override
    public void initHandlers() {
        videoHandler = new VideoHandler(this);
    }

    @Override
    public void initAnimations() {

    }

    private void startDownloadVideo() {
        // Bumped before the start message is posted, so a reply from any earlier thread no longer
        // matches and is ignored.
        downloadNo++;
        videoHandler.sendEmptyMessage(HandlerMessage.MSG_START_DOWNLOADING_VIDEO);
    }

    private void initFooterView() {
        if (footerView == null) {
            footerView = new LoadingFooterView(getActivity());
            // Before init this hides the footer, because isInitialized is still false.
            updateFooterView();
            isLoadingMore = true;
            lvVideos.getRefreshableView().addFooterView(footerView);
            footerView
                    .setOnRefreshListener(new LoadingFooterView.OnRefreshListener() {

                        @Override
                        public void onRefresh() {
                            loadMore();
                        }
                    });
        }
    }

    /**
     * Footer state: hidden before init, the completed view once every page is in, otherwise the
     * loading view. A complete but empty list overrides this with the empty view. Clearing
     * isLoadingMore at the end re-enables loading on scroll.
     */
    private void updateFooterView() {
        if (!isInitialized) {
            footerView.hideAllViews();
        } else if (isAllDownloaded) {
            footerView.showCompletedViewOnly();
        } else {
            footerView.showLoadingViewOnly();
        }
        if (allVideos != null && allVideos.size() == 0 && isAllDownloaded) {
            footerView.hideAllViews();
            loadingInfoView.showEmptyViewOnly();
        }
        isLoadingMore = false;
    }

    @Override
    public void bindListeners() {
        lvVideos.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                refreshVideos();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // With nothing left to load, no download would post a reply to end the pull-up
                // animation, so it is ended here.
                if (!isAllDownloaded) {
                    startDownloadVideo();
                } else {
                    refreshView.onRefreshComplete();
                }
            }
        });

        goToTopButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                ListView listView = lvVideos.getRefreshableView();
                // For example, a first visible row of 25 takes the adapter reset, while a first
                // visible row of 4 scrolls smoothly.
                if (listView.getFirstVisiblePosition() >= DOWNLOAD_COUNT) {
                    // far down the list: resetting the adapter jumps straight to the top
                    videoAdapter = new VideoAdapter(allVideos, getActivity());
                    lvVideos.getRefreshableView().setAdapter(videoAdapter);
                } else {
                    listView.smoothScrollToPosition(0);
                }
                // The button is hidden, with animation, 350 ms after the jump starts.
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
                refreshVideos();
            }
        });
    }

    private void initVideos() {
        if (allVideos == null) {
            allVideos = new ArrayList<>();
        }
        // The adapter wraps the same allVideos list that downloads append to.
        videoAdapter = new VideoAdapter(allVideos, getActivity());
        lvVideos.getRefreshableView().setAdapter(videoAdapter);
        goToTopButton.attachToListView(lvVideos.getRefreshableView(), null,
                new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view,
                                                     int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        // Skips loading when the top screen shows fewer than ten rows, when every
                        // page is in, or while a load is running. For example, first 12, visible
                        // 8, total 20 gives 20 == 20, so loadMore runs.
                        if ((firstVisibleItem == 0 && visibleItemCount < DOWNLOAD_COUNT) || isAllDownloaded
                                || isLoadingMore) {
                            return;
                        }
                        if (firstVisibleItem + visibleItemCount == totalItemCount && videoAdapter != null) {
                            loadMore();
                        }
                    }
                }

        );

        goToTopButton.hide(false);
        // Reapplies the scroll position saved by clear(), if any.
        restorePosition();
        // init() came before the list was made: the first download starts now
        if (isInitialized) {
            initDownloading();
        }
    }

    /**
     * Starts a download only when the list is empty; items kept from before clear() are shown as
     * they are. The flag is set only once initialized, so a call made earlier can run again from
     * init.
     */
    private synchronized void initDownloading() {
        if (!initDownloadingFlag) {
            int size = allVideos.size();
            if (size == 0) {
                loadingInfoView.showLoadingViewOnly();
                if (isInitialized && !isAllDownloaded) {
                    startDownloadVideo();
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
     * The root view group stays disabled until checkRefreshingViews sees isRefreshing.
     * startDownloadVideo bumps downloadNo, so a page still in flight for the old list is dropped.
     */
    public void refreshVideos() {
        isRefreshing = true;
        footerView.hideAllViews();
        allVideos.clear();
        videoAdapter.notifyDataSetChanged();
        EnableDisableHelper.enableDisableViewGroup(
                (ViewGroup) view.findViewById(R.id.rlRoot), false);
        isAllDownloaded = false;
        isLoadingMore = true;
        startDownloadVideo();
    }

    private void loadMore() {
        isLoadingMore = true;
        footerView.showLoadingViewOnly();
        startDownloadVideo();
    }

    @Override
    public void refresh() {
        // Does nothing until onStart has built the views and the adapter.
        if (loadingInfoView != null && videoAdapter != null) {
            loadingInfoView.showLoadingViewOnly();
            refreshVideos();
        }
    }

    private void savePosition() {
        listState = lvVideos.getRefreshableView().onSaveInstanceState();
    }

    private void restorePosition() {
        if (listState != null) {
            lvVideos.getRefreshableView().onRestoreInstanceState(listState);
        }
    }

    private class DownloadVideoThread extends Thread {
        /**
         * Captured at construction, which happens in the handler after startDownloadVideo has
         * already bumped downloadNo.
         */
        private final int no = downloadNo;

        @Override
        public void run() {
            super.run();
            try {
                // The offset is the current item count: with 20 items the request starts at 20. An
                // exception is only printed, and no message goes to the handler.
                JSONArray jsonArray = HttpHelper.getInstance().videoRequest(
                        category, allVideos.size());
                if (jsonArray != null) {
                    videoHandler.obtainMessage(HandlerMessage.MSG_FINISHED_DOWNLOADING_VIDEO, no, 0, jsonArray).sendToTarget();
                } else {
                    videoHandler.obtainMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED, no, 0).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, and holding the fragment weakly, so pending messages do not keep the fragment alive;
     * once it is collected, messages are ignored.
     */
    static class VideoHandler extends Handler {
        private final WeakReference<VideoFragment> mVideoFragment;

        VideoHandler(VideoFragment videoFragment) {
            mVideoFragment = new WeakReference<>(videoFragment);
        }

        private void startDownloadVideos(VideoFragment videoFragment) {
            videoFragment.downloadVideoThread = videoFragment.new DownloadVideoThread();
            videoFragment.downloadVideoThread.start();
        }

        /**
         * Each object's "show" value becomes the title and also the key for the image URL. A short
         * page ends paging: 7 items set isAllDownloaded, and updateFooterView then shows the
         * completed view.
         */
        private void videosDownloaded(VideoFragment videoFragment, Message msg) {
            try {
                JSONArray jsonArray = (JSONArray) msg.obj;
                if (jsonArray == null) {
                    Log.e("iJugou", "broken data");
                    videoFragment.loadingInfoView.showErrorViewOnly();
                } else {
                    int size = jsonArray.length();
                    if (size < DOWNLOAD_COUNT) {
                        Log.e("iJugou", "downloaded all videos");
                        videoFragment.isAllDownloaded = true;
                    }
                    for (int i = 0; i < size; i++) {
                        JSONObject videoRaw = jsonArray.getJSONObject(i);
                        VideoItem videoItem = new VideoItem();
                        videoItem.title = videoRaw.getString("show");
                        videoItem.imgUrl = HttpHelper.getInstance().videoImageUrl(videoItem.title);
                        videoFragment.allVideos.add(videoItem);
                    }
                    // The list is empty here only when the first page after a refresh or start
                    // came back with no items.
                    if (videoFragment.allVideos.size() == 0) {
                        videoFragment.loadingInfoView.showEmptyViewOnly();
                    } else {
                        videoFragment.loadingInfoView.hideAllViews();
                        videoFragment.updateFooterView();
                        videoFragment.videoAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Ends both refresh indicators. The root view group is re-enabled only when refreshVideos
         * disabled it.
         */
        private void checkRefreshingViews(VideoFragment videoFragment) {
            videoFragment.loadingInfoView.onRefreshComplete();
            if (videoFragment.lvVideos.isRefreshing()) {
                videoFragment.lvVideos.onRefreshComplete();
            }
            if (videoFragment.isRefreshing) {
                videoFragment.isRefreshing = false;
                EnableDisableHelper.enableDisableViewGroup(
                        (ViewGroup) videoFragment.view.findViewById(R.id.rlRoot), true);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                VideoFragment videoFragment = mVideoFragment.get();
                // Start messages carry no number and always pass. Finished and failed messages
                // pass only when arg1 matches the current downloadNo.
                if (videoFragment != null && (msg.what == HandlerMessage.MSG_START_DOWNLOADING_VIDEO || msg.arg1 == videoFragment.downloadNo)) {
                    switch (msg.what) {
                        case HandlerMessage.MSG_START_DOWNLOADING_VIDEO: {
                            startDownloadVideos(videoFragment);
                            break;
                        }
                        case HandlerMessage.MSG_FINISHED_DOWNLOADING_VIDEO: {
                            videosDownloaded(videoFragment, msg);
                            checkRefreshingViews(videoFragment);
                            break;
                        }
                        case HandlerMessage.MSG_CONNECT_SERVER_FAILED: {
                            // A failure with nothing loaded shows the full-screen error. Otherwise
                            // the error goes in the footer and the loaded items stay visible.
                            if (videoFragment.allVideos.size() == 0) {
                                videoFragment.loadingInfoView.showErrorViewOnly();
                            } else {
                                videoFragment.footerView.showErrorViewOnly();
                            }
                            checkRefreshingViews(videoFragment);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void createUsage() {
        // The name is built from the category, so setCategory must come first: category "x" gives
        // "Home.Video.x".
        usage = UsageHelper.createUsage("Home.Video." + category);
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
