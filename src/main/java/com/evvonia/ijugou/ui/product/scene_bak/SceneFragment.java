/*
 * Shows scenes in a two-column staggered grid that is filled page by page from the server, with a
 * header carousel built from the first results. onStart builds the views and posts
 * MSG_START_DOWNLOADING_SCENE tagged with a fresh downloadNo. SceneHandler starts a
 * DownloadSceneThread for that number, and the thread sends back MSG_FINISHED_DOWNLOADING_SCENE or
 * MSG_CONNECT_SERVER_FAILED with the same number. On the UI thread the handler then appends to
 * allScenes, fills the header if it is empty and updates the adapter. Scrolling near the end and
 * swipe-to-refresh both post new start messages, and touch direction fades a go-to-top button in
 * or out.
 */
package com.evvonia.ijugou.ui.product.scene_bak;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.HandlerMessage;
import com.evvonia.ijugou.entity.SceneItem;
import com.evvonia.ijugou.ui.common.RecyclableFragment;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.helper.other.RecyclerViewHeader;
import com.evvonia.ijugou.util.DensityHelper;
import com.evvonia.ijugou.util.HttpHelper;
import com.viewpagerindicator.IconPageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneFragment extends Fragment implements UIInitializer, RecyclableFragment {
    /**
     * A reply shorter than this marks the end of the data: for example, 7 items back sets
     * isAllDownloaded and load-more stops.
     */
    private static final int DOWNLOAD_COUNT = 10;

    private View view;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rvScenes;
    private RecyclerViewHeader rvHeader;
    private ViewPager vpHeader;
    private IconPageIndicator piHeader;
    private RoundedImageView ivGoToTop;
    private StaggeredGridLayoutManager staggeredGridLayoutManager;

    /**
     * Chooses which request DownloadSceneThread makes, so set it before onStart; a value matching
     * none of the three cases leaves data null and reports a failure.
     */
    private int sceneType = -1;
    /**
     * Besides being the tab title, this is passed as the query for the video and star requests.
     */
    private String title = "";
    private SceneAdapter sceneAdapter = null;
    private HeaderPagerAdapter headerPagerAdapter;
    /**
     * Y of the previous touch event, overwritten on every move, so direction is judged move by
     * move rather than from the first press.
     */
    private float firstPressedY = 0.0f;
    /**
     * True while the go-to-top button is faded out; the show and hide runnables check it so
     * repeated posts do not replay the animation.
     */
    private boolean isHiden = true;
    /**
     * Blocks a second load-more while one is in flight; checkLoadingViews clears it after either
     * success or failure.
     */
    private boolean isLoadingMore = false;
    /**
     * The same list object is handed to SceneAdapter, and its size is the offset sent with the
     * next request.
     */
    ArrayList<SceneItem> allScenes = null;
    private ArrayList<HeaderImageFragment> headerImageFragments;
    private DownloadSceneThread downloadSceneThread = null;
    private int downloadNo = 0; // the number of the last download asked for
    private SceneHandler sceneHandler = null;

    /**
     * Running sum of scroll dy, reset to 0 by the go-to-top click; it is only logged.
     */
    private int curY = 0;

    @Override
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_scene, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null adapter means the views were never built (or clear() dropped them); otherwise
        // only the carousel that onStop halted needs restarting.
        if (sceneAdapter == null) {
            initUI();
            initScenes();
        } else {
            startAutoScrollHeader();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the pending carousel step so the pager does not advance while the fragment is
        // stopped.
        stopAutoScrollHeader();
    }



    @Override
    public void adjustSizes() {
        ViewGroup.LayoutParams lp = rvHeader.getLayoutParams();
        // Header takes 30% of the screen height minus 100dp: with a 1920px screen and dp2px(100) =
        // 300, that is 1620 * 0.3 = 486px.
        lp.height = (int)((DensityHelper.screenHeight - DensityHelper.dp2px(100)) * 0.3) ;
        rvHeader.setLayoutParams(lp);
    }

    @Override
    public void init() {

    }

    @Override
    public void initUI() {
        // Order matters: adjustSizes needs rvHeader from getViews, and the handler must exist
        // before initScenes posts its first message.
        getViews();
        adjustSizes();
        initHandlers();
        bindListeners();
    }

    @Override
    public void getViews() {
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(true);
        rvScenes = (RecyclerView)view.findViewById(R.id.rvScenes);
        rvHeader = (RecyclerViewHeader)view.findViewById(R.id.rvHeader);
        vpHeader = (ViewPager)view.findViewById(R.id.vpHeader);
        piHeader = (IconPageIndicator)view.findViewById(R.id.piHeader);
        ivGoToTop = (RoundedImageView)view.findViewById(R.id.ivGoToTop);
        // Starts invisible to match isHiden = true.
        ivGoToTop.setAlpha(0.0f);
    }

    @Override
    public void initHandlers() {
        sceneHandler = new SceneHandler(this);
    }

    @Override
    public void initAnimations() {

    }

    @Override
    public void bindListeners() {
        ivGoToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the first item with no offset, then fades the button out and resets the
                // state so the next upward drag shows it again.
                staggeredGridLayoutManager.scrollToPositionWithOffset(0, 0);
                rvHeader.restore();
                AnimatorSet set = new AnimatorSet();
                set.playTogether(
                        ObjectAnimator.ofFloat(ivGoToTop, "alpha", 1.0f, 0.0f)
                );
                set.setDuration(200);
                set.start();
                ivGoToTop.setEnabled(false);
                isHiden = true;
                curY = 0;
            }
        });
        rvScenes.setOnTouchListener(new View.OnTouchListener() {
            // Each move cancels both pending runnables and posts one with a 100 ms delay, so only
            // the direction of the last move in that window takes effect.
            private Runnable showGoToTopRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isHiden) {
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(
                                ObjectAnimator.ofFloat(ivGoToTop, "alpha", 0.0f, 1.0f)
                        );
                        set.setDuration(200);
                        set.start();
                        ivGoToTop.setEnabled(true);
                        isHiden = false;
                    }
                }
            };

            private Runnable hideGoToTopRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isHiden) {
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(
                                ObjectAnimator.ofFloat(ivGoToTop, "alpha", 1.0f, 0.0f)
                        );
                        set.setDuration(200);
                        set.start();
                        ivGoToTop.setEnabled(false);
                        isHiden = true;
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        firstPressedY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float curY = event.getY();
                        // A finger moving down the screen pulls content toward the top, so the
                        // button is offered.
                        if (curY > firstPressedY) {
                            // scroll up
                            ivGoToTop.removeCallbacks(showGoToTopRunnable);
                            ivGoToTop.removeCallbacks(hideGoToTopRunnable);
                            ivGoToTop.postDelayed(showGoToTopRunnable, 100);
                        } else {
                            // scroll down
                            ivGoToTop.removeCallbacks(showGoToTopRunnable);
                            ivGoToTop.removeCallbacks(hideGoToTopRunnable);
                            ivGoToTop.postDelayed(hideGoToTopRunnable, 100);
                        }
                        firstPressedY = curY;
                        break;
                }
                // Returning false leaves the touch to the RecyclerView, which still scrolls
                // normally.
                return false;
            }
        });
        rvScenes.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Remembers the state last applied so setEnabled is called only on transitions.
            private boolean isSwipeRefreshLayoutEnable = false;

            private void controlPullDownToRefresh() {
                // Pull-to-refresh is allowed only while the header is not shifted upward; the
                // translation is also snapped back to exactly 0.
                if (rvHeader.getTranslationY() >= 0 && !isSwipeRefreshLayoutEnable) {
                    swipeRefreshLayout.setEnabled(true);
                    isSwipeRefreshLayoutEnable = true;
                    rvHeader.setTranslationY(0);
                } else if (rvHeader.getTranslationY() < 0 && isSwipeRefreshLayoutEnable) {
                    swipeRefreshLayout.setEnabled(false);
                    isSwipeRefreshLayoutEnable = false;
                }
            }

            private void controlAutoScrollHeader() {
                // With two spans the array holds one position per column; the carousel runs only
                // while either column still shows position 0.
                int[] positions = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);
                if (positions[0] != 0 && positions[1] != 0)
                    stopAutoScrollHeader();
                else
                    startAutoScrollHeader();
            }

            private void loadMore() {
                int[] positions = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
                // Uses the further of the two columns: with [8, 9] and 10 scenes, 9 equals size -
                // 1, so the next page is requested.
                int lastPosition = positions[0] > positions[1] ? positions[0] : positions[1];
                if (!isAllDownloaded && lastPosition == allScenes.size() - 1 && !isLoadingMore) {
                    isLoadingMore = true;
                    // Incrementing downloadNo makes this the only request the handler will act on;
                    // replies tagged with older numbers are dropped.
                    sceneHandler.obtainMessage(HandlerMessage.MSG_START_DOWNLOADING_SCENE, ++downloadNo, 0).sendToTarget();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                controlPullDownToRefresh();
                controlAutoScrollHeader();
                loadMore();
                curY += dy;
                Log.e("iJugou", "rvHeader.getTranslationY(): " + rvHeader.getTranslationY());
                Log.e("iJugou", "curY: " + curY);
            }
        });
        vpHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stopAutoScrollHeader();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        startAutoScrollHeader();
                        break;
                }
                return false;
            }
        });
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_purple
        );
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Emptying the list also resets the request offset to 0, and the empty header list
                // lets the next finished download rebuild the carousel.
                allScenes.clear();
                sceneAdapter.notifyDataSetChanged();
                headerImageFragments.clear();
                headerPagerAdapter.notifyDataSetChanged();
                isAllDownloaded = false;
                sceneHandler.obtainMessage(HandlerMessage.MSG_START_DOWNLOADING_SCENE, ++downloadNo, 0).sendToTarget();
            }
        });
    }

    @Override
    public void clear() {
        // If the views were never built, sceneAdapter is null; the exception is caught and
        // printed, and the remaining lines are skipped.
        try {
            if (allScenes != null) {
                allScenes.clear();
                allScenes = null;
            }
            sceneAdapter.notifyDataSetChanged();
            sceneAdapter = null;
            rvScenes = null;
            headerImageFragments.clear();
            headerPagerAdapter.notifyDataSetChanged();
            headerImageFragments = null;
            headerPagerAdapter = null;
            vpHeader = null;
            piHeader = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is created before the adapter so both share one instance that the handler later
     * appends to.
     */
    private void initScenes() {
        allScenes = new ArrayList<SceneItem>();
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rvScenes.setLayoutManager(staggeredGridLayoutManager);
        initHeaderView();
        sceneAdapter = new SceneAdapter(allScenes, getActivity());
        rvScenes.setAdapter(sceneAdapter);
        // First page request; its reply is matched against this downloadNo.
        sceneHandler.obtainMessage(HandlerMessage.MSG_START_DOWNLOADING_SCENE, ++downloadNo, 0).sendToTarget();
    }

    private void initHeaderView() {
        rvHeader.attachTo(rvScenes, true);
        // Capacity 5 matches the at most five pages updateHeaderViews adds.
        headerImageFragments = new ArrayList<HeaderImageFragment>(5);
        headerPagerAdapter = new HeaderPagerAdapter(getChildFragmentManager(), headerImageFragments);
        vpHeader.setAdapter(headerPagerAdapter);
        piHeader.setViewPager(vpHeader);
        piHeader.setSmoothScrollingEnabled(true);
        // Started while the list is still empty; the runnable then finds no pages and clears
        // isAutoScrolling until a later start.
        startAutoScrollHeader();
    }

    private void updateHeaderViews() {
        // Takes the first scenes up to five, stopping after index 4: 12 scenes give 5 pages, 3
        // scenes give 3.
        for (int i = 0; i < allScenes.size(); i++) {
            HeaderImageFragment fragment = new HeaderImageFragment();
            fragment.setScene(allScenes.get(i));
            headerImageFragments.add(fragment);
            if (i == 4)
                break;
        }
        headerPagerAdapter.notifyDataSetChanged();
        piHeader.notifyDataSetChanged();
    }

    private boolean isAutoScrolling = false;
    /**
     * The flag keeps repeated starts from stacking several posts of the same runnable.
     */
    private void startAutoScrollHeader() {
        if (!isAutoScrolling) {
            rvHeader.removeCallbacks(autoScrollHeaderRunnable);
            rvHeader.postDelayed(autoScrollHeaderRunnable, 5000L);
            isAutoScrolling = true;
        }
    }

    private void stopAutoScrollHeader() {
        if (isAutoScrolling) {
            rvHeader.removeCallbacks(autoScrollHeaderRunnable);
            isAutoScrolling = false;
        }
    }

    private Runnable autoScrollHeaderRunnable = new Runnable() {
        @Override
        public void run() {
            if (headerImageFragments.size() != 0) {
                int curIndex = vpHeader.getCurrentItem();
                // Wraps around: with 5 pages, index 4 goes to 0.
                curIndex = (curIndex + 1) % headerImageFragments.size();
                vpHeader.setCurrentItem(curIndex, true);
                // Reposts itself, so the loop continues until stopAutoScrollHeader removes the
                // pending post.
                rvHeader.postDelayed(autoScrollHeaderRunnable,
                        5000L);
            } else {
                isAutoScrolling = false; // none to show yet: the next startAutoScrollHeader posts it again
            }
        }
    };

    private class DownloadSceneThread extends Thread {
        /**
         * Captured when the handler creates the thread, so every reply carries the number of the
         * request that started it.
         */
        private final int no = downloadNo;

        @Override
        public void run() {
            super.run();
            try {
                JSONArray data = null;
                switch (sceneType) {
                    case ActivityMessage.HOME_LATEST_SCENE:
                        // The offset is the current list size, read from this background thread.
                        data = HttpHelper.getInstance().homeLatestSceneRequest(allScenes.size());
                        break;
                    case ActivityMessage.VIDEO_SCENE:
                        data = HttpHelper.getInstance().videoSceneRequest(title, allScenes.size());
                        break;
                    case ActivityMessage.STAR_SCENE:
                        data = HttpHelper.getInstance().starSceneRequest(title, allScenes.size());
                        break;
                }

                // A null result is reported as a failure so the refresh spinner and load-more flag
                // are still cleared.
                if (data == null) {
                    Log.e("iJugou", "broken data");
                    sceneHandler.obtainMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED, no, 0).sendToTarget();
                } else {
                    int length = data.length();
                    // downloaded all available Scenes
                    if (length < DOWNLOAD_COUNT) {
                        Log.e("iJugou", "downloaded all scenes");
                        // Written on this thread and read by loadMore on the UI thread; only a
                        // refresh sets it back to false.
                        isAllDownloaded = true;
                    }
                    JSONObject sceneRaw;
                    SceneItem sceneItem;
                    // filled here and added to allScenes on the UI thread (MSG_FINISHED_DOWNLOADING_SCENE), which the adapter reads
                    ArrayList<SceneItem> scenes = new ArrayList<SceneItem>();
                    switch (sceneType) {
                        case ActivityMessage.HOME_LATEST_SCENE:
                            for (int i = 0; i < length; i++) {
                                sceneRaw = data.getJSONObject(i);
                                sceneItem = new SceneItem();
                                sceneItem.sid = sceneRaw.getString("sid");
                                // Joins show and celebrity, each trimmed, with one space between
                                // them.
                                sceneItem.title =
                                        String.format("%s %s",
                                                sceneRaw.getString("show").trim(),
                                                sceneRaw.getString("celebrity").trim());
                                // Height over width as a float: a 400x600 image gives 1.5. A zero
                                // width yields Infinity, or NaN if both are zero.
                                sceneItem.ratio =
                                        sceneRaw.getInt("img_height") * 1.0f / sceneRaw.getInt("img_width");
                                sceneItem.imgUrl = HttpHelper.getInstance().sceneImgUrl(sceneItem.sid);
                                scenes.add(sceneItem);
                            }
                            break;
                        case ActivityMessage.VIDEO_SCENE:
                            for (int i = 0; i < length; i++) {
                                sceneRaw = data.getJSONObject(i);
                                sceneItem = new SceneItem();
                                sceneItem.sid = sceneRaw.getString("sid");
                                sceneItem.title = sceneRaw.getString("show").trim();
                                // Video and star scenes use a fixed 1.0 instead of reading the
                                // image size.
                                sceneItem.ratio = 1.0;
                                sceneItem.imgUrl = HttpHelper.getInstance().sceneImgUrl(sceneItem.sid);
                                scenes.add(sceneItem);
                            }
                            break;
                        case ActivityMessage.STAR_SCENE:
                            for (int i = 0; i < length; i++) {
                                sceneRaw = data.getJSONObject(i);
                                sceneItem = new SceneItem();
                                sceneItem.sid = sceneRaw.getString("sid");
                                sceneItem.title = sceneRaw.getString("celebrity").trim();
                                sceneItem.ratio = 1.0;
                                sceneItem.imgUrl = HttpHelper.getInstance().sceneImgUrl(sceneItem.sid);
                                scenes.add(sceneItem);
                            }
                            break;
                    }
                    // The new items travel as msg.obj, so allScenes is changed only on the UI
                    // thread.
                    sceneHandler.obtainMessage(HandlerMessage.MSG_FINISHED_DOWNLOADING_SCENE, no, 0, scenes).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
                sceneHandler.obtainMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED, no, 0).sendToTarget();
            }
        }
    }

    /**
     * Set by the download thread on a short page, reset by swipe-to-refresh, and checked by
     * loadMore before requesting more.
     */
    private boolean isAllDownloaded = false;
    static class SceneHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the fragment in memory; once it is
         * collected, get() returns null and messages are ignored.
         */
        private final WeakReference<SceneFragment> mSceneFragment;
        SceneHandler(SceneFragment sceneFragment) {
            mSceneFragment = new WeakReference<SceneFragment>(sceneFragment);
        }

        private void checkLoadingViews(SceneFragment sceneFragment) {
            // Shared by success and failure: stops the refresh spinner and allows the next
            // load-more.
            if (sceneFragment.swipeRefreshLayout.isRefreshing())
                sceneFragment.swipeRefreshLayout.setRefreshing(false);
            sceneFragment.isLoadingMore = false;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Messages are handled on the thread this handler was created on, which is where
                // initHandlers runs.
                SceneFragment sceneFragment = mSceneFragment.get();
                // only the last download asked for is started and heard: a second one would read the same offset
                if (sceneFragment != null && msg.arg1 == sceneFragment.downloadNo) {
                    switch (msg.what) {
                        case HandlerMessage.MSG_START_DOWNLOADING_SCENE:
                            // The thread is built here, so its no field copies the downloadNo this
                            // message was just checked against.
                            sceneFragment.downloadSceneThread = sceneFragment.new DownloadSceneThread();
                            sceneFragment.downloadSceneThread.start();
                            break;
                        case HandlerMessage.MSG_CONNECT_SERVER_FAILED:
                            checkLoadingViews(sceneFragment);
                            break;
                        case HandlerMessage.MSG_FINISHED_DOWNLOADING_SCENE:
                            // The cast matches the ArrayList<SceneItem> that DownloadSceneThread
                            // always puts in obj.
                            sceneFragment.allScenes.addAll((ArrayList<SceneItem>) msg.obj);
                            // The header is filled only while empty: by the first non-empty page
                            // after start or after a refresh clears it.
                            if (sceneFragment.headerImageFragments.size() == 0) {
                                sceneFragment.updateHeaderViews();
                            }
                            sceneFragment.sceneAdapter.notifyDataSetChanged();
                            checkLoadingViews(sceneFragment);
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing; reloading is driven by the swipe-refresh listener.
     */
    @Override
    public void refresh() {

    }
}
