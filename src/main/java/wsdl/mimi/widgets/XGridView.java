/*
 * GridView that fires refresh on a long downward drag while at the top, and load-more when
 * scrolling stops with the last item shown. It registers itself as its own scroll listener.
 * mPullLoading blocks repeat load-more calls until stopLoadMore or setPullLoadEnable clears it.
 */
package wsdl.mimi.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * 滑到底部自动加载更多、在顶部下拉刷新的GridView（GridView没有头部和底部，位置即数据下标）
 */
public class XGridView extends GridView implements AbsListView.OnScrollListener {

	private IXListViewListener mListViewListener;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private float mDownY;

	public XGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Replacing this scroll listener elsewhere would stop load-more detection.
		setOnScrollListener(this);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mPullLoading = false;
	}

	public void stopLoadMore() {
		mPullLoading = false;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The down position is saved to measure the drag on release.
			mDownY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && mEnablePullRefresh
				&& mListViewListener != null && getFirstVisiblePosition() == 0
				&& ev.getY() - mDownY > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4) {
			// Fires when the release is more than four touch slops below the down point with the
			// first item visible. No flag blocks repeated refreshes.
			mListViewListener.onRefresh();
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滚动时最后一项可见则加载更多
		if (scrollState == SCROLL_STATE_IDLE && mEnablePullLoad && !mPullLoading
				&& mListViewListener != null && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			// Set before the callback, so a second idle event during loading does not start
			// another load.
			mPullLoading = true;
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * 刷新、加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
