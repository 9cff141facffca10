/*
 * Shows a pull-to-refresh staggered grid of scene items fetched page by page from the server, with
 * a type-specific header above the grid and a loading footer below it. A download is requested
 * through SceneHandler, which starts a DownloadSceneThread that fetches the page at the current
 * list size. The thread posts the JSON back to the handler, which parses it on the handler's
 * thread, appends to allScenes or headerScenes, and updates the adapter, header, footer and
 * loading views. Each request carries a sequence number, and the handler ignores messages whose
 * number is not the latest downloadNo.
 */
package com.evvonia.ijugou.ui.scene;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.melnykov.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.ActivityMessage;
import com.evvonia.ijugou.entity.HandlerMessage;
import com.evvonia.ijugou.entity.SceneItem;
import com.evvonia.ijugou.ui.common.RecyclableFragment;
import com.evvonia.ijugou.ui.common.UIInitializer;
import com.evvonia.ijugou.ui.helper.other.LoadingFooterView;
import com.evvonia.ijugou.ui.helper.other.LoadingInfoView;
import com.evvonia.ijugou.ui.product.product.ProductActivity;
import com.evvonia.ijugou.util.DensityHelper;
import com.evvonia.ijugou.util.EnableDisableHelper;
import com.evvonia.ijugou.util.HttpHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import libs.PullToRefresh.PullToRefreshStaggeredGridView;
import libs.StaggeredGridView.StaggeredGridView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneFragment extends Fragment implements UIInitializer, RecyclableFragment
{
	// UI controls
	private FloatingActionButton goToTopButton;
	
	private PullToRefreshStaggeredGridView gvScenes;
	private LoadingInfoView loadingInfoView;
	
	// State
	private int sceneType = -1;
	/**
	 * Besides being the tab title, this is passed as the query for video and star scene requests.
	 */
	private String title = "";
	
	// Adapters
	private GVSceneAdapter sceneAdapter = null;
	private HeaderPagerAdapter headerPagerAdapter;
	// HeaderView
	View headerView = null;
	private ArrayList<HeaderImageFragment> headerImageFragments;
	
	/**
	 * Created only for the home latest type; it holds the items flagged for the banner, which are
	 * kept out of allScenes.
	 */
	private ArrayList<SceneItem> headerScenes = null;
	private BGABanner bannerHeader = null;
	// FooterView
	LoadingFooterView footerView = null;
		
	ArrayList<SceneItem> allScenes = null;
	
	// Threads
	private DownloadSceneThread downloadSceneThread = null;
	private int downloadNo = 0; // the number of the last download asked for
	// Handlers
	private SceneHandler sceneHandler = null;
	// Counts
	private static final int DOWNLOAD_COUNT = 10;
	
	private View view;
	
	/**
	 * Records that init() has run, so whichever of init() and onStart() comes second starts the
	 * first download.
	 */
	private boolean isInitialized = false;
	
	/**
	 * True from a refresh until its response arrives; while true the root layout stays disabled.
	 */
	private boolean isRefreshing = false;
	
	/**
	 * Keeps the banner from being rebuilt on every page load; reset by refreshScenes so a refresh
	 * repopulates it.
	 */
	boolean headerViewSet = false;
	
	/**
	 * Set once a page comes back shorter than DOWNLOAD_COUNT; loadMore does nothing while it is
	 * true.
	 */
	private boolean isAllDownloaded = false;
	
	// Getters and Setters
	@Override
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setSceneType(int sceneType)
	{
		this.sceneType = sceneType;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view =  inflater.inflate(R.layout.fragment_scene, container, false);
		return view;
	}
	
	/**
	 * If onStart already built the adapter, this starts the first download; otherwise it only sets
	 * the flag, and initScenes starts the download later.
	 */
	@Override
	public void init()
	{
		if (sceneAdapter != null)
		{
			if (!isInitialized)
			{
				isInitialized = true;
				startDownloadScene();
			}
		}
		else
		{
			if (!isInitialized)
			{
				isInitialized = true;
			}
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// A null adapter means the views were never built or clear() dropped them, so the UI and
		// lists are rebuilt here.
		if (sceneAdapter == null)
		{
			initUI();
			initScenes();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void adjustSizes()
	{
		
	}
	
	@Override
	public void initUI()
	{
		getViews();
		adjustSizes();
		initHandlers();
		bindListeners();
	}
	
	@Override
	public void getViews()
	{
		gvScenes = (PullToRefreshStaggeredGridView)view.findViewById(R.id.gvScenes);
		
		goToTopButton = (FloatingActionButton)view.findViewById(R.id.goToTopButton);
		
		loadingInfoView = (LoadingInfoView)view.findViewById(R.id.loadingInfoView);
	}
	
	@Override
	public void initHandlers()
	{
		sceneHandler = new SceneHandler(this);
	}
	
	@Override
	public void initAnimations()
	{
		
	}
	
	@Override
	public void bindListeners()
	{
		bindGoToTopListener();
		bindPullToRefreshListener();
		bindLoadMoreListener();
	}
	
	private void bindGoToTopListener()
	{
		// Instead of scrolling, a fresh adapter over the same allScenes list is bound to the grid;
		// the banner is restarted as well.
		goToTopButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sceneAdapter = new GVSceneAdapter(allScenes, getActivity());
				gvScenes.setAdapter(sceneAdapter);
				
				System.gc();
				
				goToTopButton.hide(true);
				
				if (bannerHeader != null)
				{
					bannerHeader.startAutoPlay();
				}
			}
		});
		
		// Tracks finger movement on the grid: moving down shows the go-to-top button, moving up
		// hides it.
		gvScenes.getRefreshableView().setOnTouchListener(new View.OnTouchListener()
		{
			private float firstPressedY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						firstPressedY = event.getY();
						break;
					}
					case MotionEvent.ACTION_MOVE:
					{
						float curY = event.getY();
						if (curY > firstPressedY)
						{
							goToTopButton.show(true);
						}
						else
						{
							goToTopButton.hide(true);
						}
						// Storing the latest Y makes each move event compare against the previous
						// one, not against the first touch.
						firstPressedY = curY;
						break;
					}
				}
				
				// Returning false leaves the event to the grid, so scrolling keeps working.
				return false;
			}
		});
	}
	
	/**
	 * Starts over from offset zero: both lists are emptied, so the next request asks for the first
	 * page.
	 */
	public void refreshScenes()
	{
		isRefreshing = true;
		
		allScenes.clear();
		sceneAdapter.notifyDataSetChanged();
		// Input is blocked until the response arrives; scenesDownloaded or checkLoadingViews
		// enables it again.
		EnableDisableHelper.enableDisableViewGroup((ViewGroup)view.findViewById(R.id.rlRoot), false);
		if (headerScenes != null)
		{
			headerScenes.clear();
			headerViewSet = false;
		}
		
		isAllDownloaded = false;
		goToTopButton.hide(true);
		footerView.hideAllViews();
		
		startDownloadScene();
	}
	
	/**
	 * Called by the grid's load-more callback and by the footer's retry; once the last page is
	 * seen no more requests are made.
	 */
	private void loadMore()
	{
		if (!isAllDownloaded)
		{
			footerView.showLoadingViewOnly();
			
			startDownloadScene();
		}
	}
	
	@Override
	public void refresh()
	{
		// The loading view exists only after getViews, so a refresh before the UI is built is
		// ignored.
		if (loadingInfoView != null)
		{
			loadingInfoView.showLoadingViewOnly();
			
			refreshScenes();
		}
	}
	
	private void bindPullToRefreshListener()
	{
		gvScenes.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView)
			{
				refreshScenes();
			}
		});
		
		loadingInfoView.setOnRefreshListener(new LoadingInfoView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refreshScenes();
			}
		});
	}
	
	private void bindLoadMoreListener()
	{
		gvScenes.setOnLoadmoreListener(new StaggeredGridView.OnLoadmoreListener()
		{
			@Override
			public void onLoadmore()
			{
				loadMore();
			}
		});
	}
	
	/**
	 * Drops the lists, adapters and grid reference, and resets isInitialized so a later onStart
	 * and init rebuild and reload everything.
	 */
	@Override
	public void clear()
	{
		try
		{
			if (allScenes != null)
			{
				allScenes.clear();
				allScenes = null;
			}
			
			sceneAdapter.notifyDataSetChanged();
			sceneAdapter = null;
			
			gvScenes = null;
			
			headerImageFragments.clear();
			headerPagerAdapter.notifyDataSetChanged();
			headerImageFragments = null;
			headerPagerAdapter = null;
			
			if (headerScenes != null)
			{
				headerScenes.clear();
				headerScenes = null;
			}
			
			isInitialized = false;
			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the header and footer once, binds an empty list to the grid, and shows the loading
	 * states.
	 */
	private void initScenes()
	{
		initHeaderView();
		initFooterView();
		
		allScenes = new ArrayList<SceneItem>();
		
		sceneAdapter = new GVSceneAdapter(allScenes, getActivity());
		gvScenes.setAdapter(sceneAdapter);
		
		loadingInfoView.showLoadingViewOnly();
		
		goToTopButton.hide(false);
		
		footerView.showLoadingViewOnly();
		
		// Downloads only when init() has already run; otherwise init() starts it.
		if (isInitialized)
		{
			startDownloadScene();
		}
	}
	
	private void initHeaderView()
	{
		// The header is created once per fragment; for a scene type not handled below headerView
		// stays null.
		if (headerView == null)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			
			if (sceneType == ActivityMessage.HOME_LATEST_SCENE)
			{
				headerScenes = new ArrayList<SceneItem>();
				
				headerView = layoutInflater.inflate(R.layout.home_product_head_view, null);
				bannerHeader = (BGABanner)headerView.findViewById(R.id.bannerHeader);
				ViewGroup.LayoutParams bannerLp = bannerHeader.getLayoutParams();
				// The banner is half the screen width tall, e.g. 540 px on a 1080 px wide screen.
				bannerLp.height = (int)(DensityHelper.screenWidth * 0.5);
				bannerHeader.setLayoutParams(bannerLp);
			}
			else if (sceneType == ActivityMessage.VIDEO_SCENE)
			{
				RelativeLayout header = new RelativeLayout(getActivity());
				ViewGroup.LayoutParams headerLp = new ViewGroup.LayoutParams(DensityHelper.screenWidth, (int)(DensityHelper.screenWidth * 0.5));
				header.setLayoutParams(headerLp);
				
				ImageView  imageView = new ImageView (getActivity());
				header.addView(imageView);
				RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(DensityHelper.screenWidth, (int)(DensityHelper.screenWidth * 0.5));
				imageView .setScaleType(ImageView.ScaleType.FIT_XY);
				imageView .setLayoutParams(ivLp);

				// The video header image URL comes from the launching activity's intent.
				String imgUrl = getActivity().getIntent().getStringExtra("imgUrl");
				ImageLoader.getInstance().displayImage(imgUrl, imageView);
				
				headerView = header;
			}
			else if (sceneType == ActivityMessage.STAR_SCENE)
			{
				RelativeLayout header = new RelativeLayout(getActivity());
				ViewGroup.LayoutParams headerLp = new ViewGroup.LayoutParams(DensityHelper.screenWidth, (int)(DensityHelper.screenWidth * 0.5));
				header.setLayoutParams(headerLp);
				
				ImageView  imageView = new ImageView (getActivity());
				header.addView(imageView);
				RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(DensityHelper.screenWidth,(int)(DensityHelper.screenWidth * 0.5));
				imageView .setScaleType(ImageView.ScaleType.FIT_XY);
				imageView .setLayoutParams(ivLp);
			
				// The star header uses the "bannerImgUrl" extra of the launching activity's
				// intent.
				String imgUrl = getActivity().getIntent().getStringExtra("bannerImgUrl");
				ImageLoader.getInstance().displayImage(imgUrl, imageView);
				
				headerView = header;
			}
			
			gvScenes.getRefreshableView().setHeaderView(headerView);
		}
	}
	
	private void initFooterView()
	{
		if (footerView == null)
		{
			footerView = new LoadingFooterView(getActivity());
			
			gvScenes.getRefreshableView().setFooterView(footerView);
			footerView.setOnRefreshListener(new LoadingFooterView.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					loadMore();
				}
			});
		}
	}
	
	/**
	 * On the first page after creation or refresh, builds one banner page per header scene with
	 * its title and a click that opens ProductActivity with the scene's details; later pages only
	 * restart autoplay.
	 */
	private void updateHeaderViews()
	{
		if (sceneType == ActivityMessage.HOME_LATEST_SCENE)
		{
			if (!headerViewSet)
			{
				List<View> headerImageViews = new ArrayList<View>();
				List<String> headerTexts = new ArrayList<String>();
			
				headerViewSet = true;
				
				Log.e("iJugou", "headerViewSet");
				
				LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
				
				for (int i = 0; i < headerScenes.size(); i++)
				{
					final SceneItem scene = headerScenes.get(i);
					
					ImageView imageView = (ImageView)layoutInflater.inflate(R.layout.header_image_view, null);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					
					ImageLoader.getInstance().displayImage(scene.imgUrl, imageView);
					
					headerImageViews.add(imageView);
					headerTexts.add(scene.title);
					
					imageView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(getActivity(), ProductActivity.class);
							intent.putExtra("sid", scene.sid);
							
							intent.putExtra("title", scene.title);
							intent.putExtra("desc", scene.description);
							
							intent.putExtra("imgUrl", scene.imgUrl);
							intent.putExtra("ratio", scene.ratio);
							
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						}
					});
				}
				
				// With no header scenes the banner is given no data.
				if (headerScenes.size() != 0)
				{
					bannerHeader.setData(headerImageViews, null, headerTexts);
				}
			}
			else
			{
				bannerHeader.startAutoPlay();
			}
		}
	}
	
	/**
	 * The footer shows "completed" once a short page arrived, otherwise the loading indicator for
	 * the next page.
	 */
	private void updateFooterView()
	{
		if (isAllDownloaded)
		{
			footerView.showCompletedViewOnly();
		}
		else
		{
			footerView.showLoadingViewOnly();
		}
	}
	
	/**
	 * Counts both lists, since header items are kept out of allScenes; a total of zero also
	 * switches the loading view to its empty state.
	 */
	private int getCount()
	{
		int totalSize = allScenes.size();
		if (headerScenes != null)
		{
			totalSize += headerScenes.size();
		}
		
		if (totalSize == 0)
		{
			loadingInfoView.showEmptyViewOnly();
		}
		
		return totalSize;
	}
	
	/**
	 * Increments downloadNo before posting, so any message tagged with an older number is ignored
	 * by the handler.
	 */
	private void startDownloadScene()
	{
		sceneHandler.obtainMessage(HandlerMessage.MSG_START_DOWNLOADING_SCENE, ++downloadNo, 0).sendToTarget();
	}
	
	/**
	 * Runs one page request off the main thread and reports the result to sceneHandler tagged with
	 * its request number.
	 */
	private class DownloadSceneThread extends Thread
	{
		/**
		 * Captured at construction, which happens in the handler only when the start message
		 * matched downloadNo, so this equals the number of the request that started it.
		 */
		private final int no = downloadNo;
		
		@Override
		public void run()
		{
			super.run();
			
			try
			{
				JSONArray data = null;
				
				switch (sceneType)
				{
					case ActivityMessage.HOME_LATEST_SCENE:
					{
						// The offset counts banner items too, because both lists come from the
						// same feed; e.g. 18 grid items plus 2 banner items request from offset
						// 20.
						data = HttpHelper.getInstance().homeLatestSceneRequest(allScenes.size() + headerScenes.size());
						break;
					}
					case ActivityMessage.VIDEO_SCENE:
					{
						data = HttpHelper.getInstance().videoSceneRequest(title, allScenes.size());
						break;
					}
					case ActivityMessage.STAR_SCENE:
					{
						data = HttpHelper.getInstance().starSceneRequest(title, allScenes.size());
						break;
					}
				}
				
				// A null result is reported as a connection failure, the same as an exception.
				if (data != null)
				{
					sceneHandler.obtainMessage(HandlerMessage.MSG_FINISHED_DOWNLOADING_SCENE, no, 0, data).sendToTarget();
				}
				else
				{
					sceneHandler.obtainMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED, no, 0).sendToTarget();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				sceneHandler.obtainMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED, no, 0).sendToTarget();
			}
		}
	}
	
	/**
	 * Holds the fragment only weakly, so queued messages do not keep it alive; messages arriving
	 * after it is collected are dropped.
	 */
	static class SceneHandler extends Handler
	{
		private final WeakReference<SceneFragment> mSceneFragment;
		
		SceneHandler(SceneFragment sceneFragment)
		{
			mSceneFragment = new WeakReference<SceneFragment>(sceneFragment);
		}
		
		private void startDownloadScenes(SceneFragment sceneFragment)
		{
			sceneFragment.downloadSceneThread = sceneFragment.new DownloadSceneThread();
			sceneFragment.downloadSceneThread.start();
		}
		
		/**
		 * Parses one page into SceneItem objects for the current scene type, appends them, then
		 * refreshes the grid, footer and header.
		 */
		private void scenesDownloaded(SceneFragment sceneFragment, Message msg)
		{
			try
			{
				// The 200 ms pause happens on the thread the handler runs on, before any parsing.
				Thread.sleep(200);
				JSONArray data = (JSONArray)msg.obj;
				if (data == null)
				{
					Log.e("iJugou", "broken data");
					sceneFragment.loadingInfoView.showErrorViewOnly();
				}
				else
				{
					int length = data.length();
					// A short page marks the end: e.g. 7 items sets isAllDownloaded, while exactly
					// 10 allows one more request, which may return zero.
					if (length < DOWNLOAD_COUNT)
					{
						Log.e("iJugou", "downloaded all scenes");
						sceneFragment.isAllDownloaded = true;
					}
					
					switch (sceneFragment.sceneType)
					{
						case ActivityMessage.HOME_LATEST_SCENE:
						{
							for (int i = 0 ; i < length; i++)
							{
								JSONObject sceneRaw = data.getJSONObject(i);
								SceneItem scene = new SceneItem();
								
								scene.sid = sceneRaw.getString("sid");
								scene.title = String.format("%s %s", sceneRaw.getString("show").trim(), sceneRaw.getString("celebrity").trim());
								scene.episode = sceneRaw.getInt("episode");
								scene.season = sceneRaw.getInt("season");
								
								// Items with a true "homepage" flag go to the banner with a fixed
								// 0.5 ratio and the banner image URL; the rest go to the grid.
								if (sceneRaw.has("homepage") && sceneRaw.getBoolean("homepage"))
								{
									sceneFragment.headerScenes.add(scene);
									scene.imgUrl = HttpHelper.getInstance().sceneBannerImgUrl(scene.sid);
									scene.ratio = 0.5;
								}
								else 
								{
									sceneFragment.allScenes.add(scene);
									
									scene.imgUrl = HttpHelper.getInstance().sceneImgUrl(scene.sid);
									// The ratio is height over width, e.g. 600 / 400 gives 1.5.
									scene.ratio = 1.0f * sceneRaw.getInt("img_height") / sceneRaw.getInt("img_width");
									
									if (sceneRaw.has("my_favourite"))
									{
										scene.isFavorite = sceneRaw.getBoolean("my_favourite");
									}
									
									if (sceneRaw.has("like_counter"))
									{
										String favoriteCount = sceneRaw.getString("like_counter");
										// The counter may arrive as the text "null"; in that case
										// the item's count is not set.
										if (favoriteCount != null && !favoriteCount.equals("null"))
										{
											scene.favoriteCount = Integer.valueOf(favoriteCount);
										}
									}
									
									if (sceneRaw.has("share_counter"))
									{
										String shareCount = sceneRaw.getString("share_counter");
										if (shareCount != null && !shareCount.equals("null"))
										{
											scene.shareCount = Integer.valueOf(shareCount);
										}
									}
								}
							}
							
							break;
						}
						case ActivityMessage.VIDEO_SCENE:
						{
							for (int i = 0 ; i < length; i++)
							{
								JSONObject sceneRaw = data.getJSONObject(i);
								SceneItem scene = new SceneItem();
								
								scene.sid = sceneRaw.getString("sid");
								scene.title = sceneRaw.getString("show").trim();
								scene.ratio = 1.0f * sceneRaw.getInt("img_height") / sceneRaw.getInt("img_width");
								scene.imgUrl = HttpHelper.getInstance().sceneImgUrl(scene.sid);
								scene.episode = sceneRaw.getInt("episode");
								scene.season = sceneRaw.getInt("season");
								
								sceneFragment.allScenes.add(scene);
							}
							
							break;
						}
						case ActivityMessage.STAR_SCENE:
						{
							for (int i = 0 ; i < length; i++)
							{
								JSONObject sceneRaw = data.getJSONObject(i);
								SceneItem scene = new SceneItem();

								scene.sid = sceneRaw.getString("sid");
								scene.title = sceneRaw.getString("show").trim();
								scene.episode = sceneRaw.getInt("episode");
								scene.season = sceneRaw.getInt("season");
								scene.ratio = 1.0f * sceneRaw.getInt("img_height") / sceneRaw.getInt("img_width");
								scene.imgUrl = HttpHelper.getInstance().sceneImgUrl(scene.sid);

								sceneFragment.allScenes.add(scene);
							}
							
							break;
						}
					}
					
					// With nothing in either list the empty state stays; otherwise the loading
					// overlay is hidden and the new items shown.
					if (sceneFragment.getCount() == 0)
					{
						sceneFragment.loadingInfoView.showEmptyViewOnly();
					}
					else
					{
						sceneFragment.loadingInfoView.hideAllViews();
						sceneFragment.sceneAdapter.notifyDataSetChanged();
						
						sceneFragment.updateFooterView();
						if (sceneFragment.sceneType == ActivityMessage.HOME_LATEST_SCENE)
						{
							sceneFragment.updateHeaderViews();
						}
						
						// A refresh that returns data re-enables the root layout here;
						// checkLoadingViews does the same for every other outcome.
						if (sceneFragment.isRefreshing)
						{
							sceneFragment.isRefreshing = false;
							
							EnableDisableHelper.enableDisableViewGroup((ViewGroup)sceneFragment.view.findViewById(R.id.rlRoot), true);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Ends both refresh indicators and re-enables input after any finished or failed request.
		 */
		private void checkLoadingViews(SceneFragment sceneFragment)
		{
			sceneFragment.loadingInfoView.onRefreshComplete();
			if (sceneFragment.gvScenes.isRefreshing())
			{
				sceneFragment.gvScenes.onRefreshComplete();
			}
			if (sceneFragment.isRefreshing)
			{
				sceneFragment.isRefreshing = false;
				EnableDisableHelper.enableDisableViewGroup((ViewGroup)sceneFragment.view.findViewById(R.id.rlRoot), true);
			}
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				final SceneFragment sceneFragment = mSceneFragment.get();
				// only the last download asked for is started and heard: a second one would read the same offset
				if (sceneFragment != null && msg.arg1 == sceneFragment.downloadNo)
				{
					switch (msg.what)
					{
						case HandlerMessage.MSG_START_DOWNLOADING_SCENE:
						{
							startDownloadScenes(sceneFragment);
							break;
						}
						case HandlerMessage.MSG_FINISHED_DOWNLOADING_SCENE:
						{
							scenesDownloaded(sceneFragment, msg);
							checkLoadingViews(sceneFragment);
							break;
						}
						case HandlerMessage.MSG_CONNECT_SERVER_FAILED:
						{
							// With nothing shown the whole-page error view appears; otherwise the
							// error goes in the footer, whose retry calls loadMore.
							if (sceneFragment.getCount() == 0)
							{
								sceneFragment.loadingInfoView.showErrorViewOnly();
							}
							else
							{
								sceneFragment.footerView.showErrorViewOnly();
							}
							
							checkLoadingViews(sceneFragment);
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
