package com.evvonia.ijugou.ui.helper.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvonia.ijugou.R;

/**
 * 
* @ClassName: LoadingFooterView 
* @Description: 下拉刷新列表的“加载更多”的布局
*
 */
public class LoadingFooterView extends RelativeLayout {

	/**
	 * The three children come from layout_loading_footer and are looked up in init(), so every
	 * constructor leaves them ready to use.
	 */
	private ProgressBar pbLoading;
	private TextView tvCompleted, tvError;

	public LoadingFooterView(Context context) {
		super(context);
		init();
	}

	public LoadingFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadingFooterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.layout_loading_footer, this);
		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		tvCompleted = (TextView) findViewById(R.id.tvCompleted);
		tvError = (TextView) findViewById(R.id.tvError);

		// Loading and completed start hidden. The error text is not touched here, so its first
		// visibility is whatever the layout gives it.
		hideLoadingView();
		hideCompletedView();
	}

	/**
	 * 
	* @Title: showLoadingView 
	* @Description: 显示加载的控件
	* @return void    
	 */
	public void showLoadingView() {
		pbLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * 
	* @Title: hideLoadingView 
	* @Description: 隐藏加载的控件
	* @return void    
	 */
	public void hideLoadingView() {
		pbLoading.setVisibility(View.GONE);
	}

	/**
	 * 
	* @Title: showCompletedView 
	* @Description: 显示加载完成的控件
	* @return void    
	 */
	public void showCompletedView() {
		tvCompleted.setVisibility(View.VISIBLE);
	}

	/**
	 * 
	* @Title: hideCompletedView 
	* @Description: 隐藏加载完成的控件
	* @return void    
	 */
	public void hideCompletedView() {
		tvCompleted.setVisibility(View.GONE);
	}

	/**
	 * 
	* @Title: showErrorView 
	* @Description: 显示加载错误的控件
	* @return void    
	 */
	public void showErrorView() {
		tvError.setVisibility(View.VISIBLE);
	}

	/**
	 * 
	* @Title: hideErrorView 
	* @Description: 隐藏加载错误的控件
	* @return void    
	 */
	public void hideErrorView() {
		tvError.setVisibility(View.GONE);
	}

	/**
	 * 
	* @Title: hideAllViews 
	* @Description: 隐藏所有控件
	* @return void    
	 */
	public void hideAllViews() {
		hideLoadingView();
		hideCompletedView();
		hideErrorView();
	}

	/**
	 * 
	* @Title: showLoadingViewOnly 
	* @Description: 显示加载的控件和隐藏其他所有控件
	* @return void    
	 */
	public void showLoadingViewOnly() {
		// Each *Only method leaves exactly one of the three children visible.
		showLoadingView();
		hideCompletedView();
		hideErrorView();
	}

	/**
	 * 
	* @Title: showCompletedViewOnly 
	* @Description: 显示加载完成的控件和隐藏其他所有控件
	* @return void    
	 */
	public void showCompletedViewOnly() {
		showCompletedView();
		hideLoadingView();
		hideErrorView();
	}

	/**
	 * 
	* @Title: showErrorViewOnly 
	* @Description: 显示加载失败的控件和隐藏其他所有控件
	* @return void    
	 */
	public void showErrorViewOnly() {
		showErrorView();
		hideLoadingView();
		hideCompletedView();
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
	 * @Description: 设置刷新的监听器，点击加载错误的控件时触发
	 * @param onRefreshListener
	 * @return void
	 */
	public void setOnRefreshListener(final OnRefreshListener onRefreshListener) {
		// A null listener changes nothing, so any click listener set earlier stays on the error
		// text. A new listener replaces the old one.
		if (onRefreshListener != null) {
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Switching to loading before onRefresh() means a listener that reports
					// failure at once with showErrorViewOnly() ends in the error state, not the
					// loading one.
					showLoadingViewOnly();
					onRefreshListener.onRefresh();
				}

			};
			tvError.setOnClickListener(onClickListener);
		}
	}

}
