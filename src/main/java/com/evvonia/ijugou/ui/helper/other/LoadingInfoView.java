package com.evvonia.ijugou.ui.helper.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.evvonia.ijugou.R;

/**
 * 
* @ClassName: LoadingInfoView 
* @Description: 加载信息的控件
*
 */
public class LoadingInfoView extends RelativeLayout {

	/**
	 * The three roots are the states of this view. The *Only methods keep at most one of them
	 * visible.
	 */
	private RelativeLayout rlLoadingRoot, rlErrorRoot, rlEmptyRoot;

	public LoadingInfoView(Context context) {
		super(context);
		init();
	}

	public LoadingInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadingInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.layout_loading_info, this);
		rlLoadingRoot = (RelativeLayout) findViewById(R.id.rlLoadingRoot);
		rlEmptyRoot = (RelativeLayout) findViewById(R.id.rlEmptyRoot);
		rlErrorRoot = (RelativeLayout) findViewById(R.id.rlErrorRoot);

		// All three states start hidden, so the view shows nothing until one of the show methods
		// is called.
		hideLoadingView();
		hideEmptyView();
		hideErrorView();
	}

	/**
	 * 
	* @Title: showLoadingView 
	* @Description: 显示加载控件
	* @return void    
	 */
	public void showLoadingView() {
		rlLoadingRoot.setVisibility(View.VISIBLE);
	}

	/**
	 * 
	* @Title: hideLoadingView 
	* @Description: 隐藏加载控件
	* @return void    
	 */
	public void hideLoadingView() {
		rlLoadingRoot.setVisibility(View.GONE);
	}

	/**
	 * 
	* @Title: showEmptyView 
	* @Description: 显示空数据（无结果）控件
	* @return void    
	 */
	public void showEmptyView() {
		rlEmptyRoot.setVisibility(View.VISIBLE);
	}

	/**
	 * 
	* @Title: hideEmptyView 
	* @Description: 隐藏空数据（无结果）控件 
	* @return void    
	 */
	public void hideEmptyView() {
		rlEmptyRoot.setVisibility(View.GONE);
	}

	/**
	 * 
	* @Title: showErrorView 
	* @Description: 显示错误控件
	* @return void    
	 */
	public void showErrorView() {
		rlErrorRoot.setVisibility(View.VISIBLE);
	}

	/**
	 * 
	* @Title: hideErrorView 
	* @Description: 隐藏错误控件
	* @return void    
	 */
	public void hideErrorView() {
		rlErrorRoot.setVisibility(View.GONE);
	}

	/**
	 * 
	* @Title: hideAllViews 
	* @Description: 隐藏所有控件
	* @return void    
	 */
	public void hideAllViews() {
		hideLoadingView();
		hideEmptyView();
		hideErrorView();
	}

	/**
	 * 
	* @Title: showLoadingViewOnly 
	* @Description: 显示加载控件和隐藏其他所有控件
	* @return void    
	 */
	public void showLoadingViewOnly() {
		showLoadingView();
		hideEmptyView();
		hideErrorView();
	}

	/**
	 * 
	* @Title: showEmptyViewOnly 
	* @Description: 显示空数据（无结果）控件和隐藏其他所有控件
	* @return void    
	 */
	public void showEmptyViewOnly() {
		showEmptyView();
		hideLoadingView();
		hideErrorView();
	}

	/**
	 * 
	* @Title: showErrorViewOnly 
	* @Description: 显示错误控件和隐藏其他所有控件
	* @return void    
	 */
	public void showErrorViewOnly() {
		showErrorView();
		hideLoadingView();
		hideEmptyView();
	}

	/**
	 * 
	 * @ClassName: OnRefreshListener
	 * @Description: 刷新的监听器
	 * 
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * 
	* @Title: setOnRefreshListener 
	* @Description: 设置刷新的监听器
	* @param @param onRefreshListener
	* @return void
	 */
	public void setOnRefreshListener(final OnRefreshListener onRefreshListener) {
		// A null listener is ignored, and any click listeners set earlier on the empty and error
		// roots stay in place.
		if (onRefreshListener != null) {
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Loading is shown before onRefresh() so a listener that fails at once can
					// still switch straight to error or empty.
					showLoadingViewOnly();
					onRefreshListener.onRefresh();
				}
			};

			// Tapping either the empty or the error state retries. The loading root gets no click
			// listener.
			rlEmptyRoot.setOnClickListener(onClickListener);
			rlErrorRoot.setOnClickListener(onClickListener);
		}
	}

	public void onRefreshComplete() {

	}

}
