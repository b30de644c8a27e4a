/*
 * ListView with a pull-down refresh header at position 0 and a load-more footer kept last.
 * onTouchEvent resizes both: the header through its content height, the footer through its
 * content's bottom margin, each move damped by OFFSET_RADIO. Releasing past the header's natural
 * height starts refresh, and releasing with the footer margin past 50 starts load-more, each
 * calling the listener. The caller ends them with stopRefresh and stopLoadMore. mPullRefreshing
 * and mPullLoading keep each action from starting twice.
 */
package wsdl.mimi.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import wsdl.mimi.R;

/**
 * 下拉刷新、上拉加载更多的ListView
 * 自带一个头部（位置0，下拉刷新）和一个底部（加载更多，点击或上拉触发）
 */
public class XListView extends ListView {

	/**
	 * Finger moves are divided by this, so a 90 px drag moves the header 50 px.
	 */
	private final static float OFFSET_RADIO = 1.8f; // 拖动阻尼
	private final static int PULL_LOAD_MORE_DELTA = 50; // 上拉超过该距离松开后加载更多

	/**
	 * -1 marks that no drag is in progress.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	// 头部
	private View mHeaderContent;
	private TextView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * Natural header height from the layout. Pulling beyond it arms refresh, and refreshing holds
	 * the header at it.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// 底部
	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * Records whether setAdapter has already added the footer.
	 */
	private boolean mIsFooterReady = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (TextView) header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// Must be read before setHeaderHeight(0) overwrites the same layout params.
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		setHeaderHeight(0);
		// Not selectable, so taps on the header don't act as item clicks.
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// The footer starts hidden with no click handler.
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只加一次，保证在最后
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// Added before super.setAdapter so the list wraps the footer around the adapter, and
			// only once so repeated calls don't stack footers.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 是否可以下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	/**
	 * 是否可以加载更多，不可以时隐藏底部
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Clears any loading state so a fresh enable starts idle.
		mPullLoading = false;
		if (!enable) {
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
		} else {
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(false);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/**
	 * 结束刷新，收起头部
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderProgress.setVisibility(View.INVISIBLE);
			mHeaderArrow.setVisibility(View.VISIBLE);
			// Collapses the header. When no refresh is running, the whole call does nothing.
			setHeaderHeight(0);
		}
	}

	/**
	 * 结束加载更多
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(false);
		}
	}

	/**
	 * 上次更新时间
	 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no recorded down, such as after an intercepted gesture, starts measuring
			// from here.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			// Positive deltaY means the finger moved down.
			float deltaY = (ev.getRawY() - mLastY) / OFFSET_RADIO;
			mLastY = ev.getRawY();
			int visible = mHeaderContent.getLayoutParams().height;
			// Header branch: the list is at the top and either the header is already open or the
			// finger moves down. Upward moves therefore shrink an open header before the list
			// scrolls.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (visible > 0 || deltaY > 0)) {
				// 头部露出时跟随手指
				setHeaderHeight(visible + (int) deltaY);
				boolean ready = getHeaderHeightVisible() > mHeaderHeight;
				mHeaderHint.setText(ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
				mHeaderArrow.setText(ready ? "↑" : "↓");
				// Keeps the list pinned at the header while it grows.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
				// Upward moves (negative deltaY) grow the margin; for example, a 90 px pull up
				// adds 50.
				int margin = lp.bottomMargin - (int) deltaY;
				// Acts only on an upward pull or an already open margin, clamped at 0.
				if (margin > 0 || lp.bottomMargin > 0) {
					setFooterMargin(Math.max(margin, 0));
					mFooterHint.setText(margin > PULL_LOAD_MORE_DELTA
							? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// Released past the natural height: hold the header at that height and refresh.
			// Otherwise collapse it.
			if (mEnablePullRefresh && !mPullRefreshing && getHeaderHeightVisible() > 0) {
				if (getHeaderHeightVisible() > mHeaderHeight) {
					mPullRefreshing = true;
					mHeaderArrow.setVisibility(View.INVISIBLE);
					mHeaderProgress.setVisibility(View.VISIBLE);
					mHeaderHint.setText(R.string.xlistview_header_hint_loading);
					setHeaderHeight(mHeaderHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			// The footer check runs whether or not the header branch acted.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
			if (lp.bottomMargin > 0) {
				// Captured before the margin is reset to 0.
				boolean load = lp.bottomMargin > PULL_LOAD_MORE_DELTA;
				setFooterMargin(0);
				if (load) {
					startLoadMore();
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private int getHeaderHeightVisible() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Clamped so a drag past closed can't make the height negative.
		mHeaderContent.getLayoutParams().height = Math.max(height, 0);
		mHeaderContent.requestLayout();
	}

	private void setFooterMargin(int margin) {
		((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin = margin;
		mFooterContent.requestLayout();
	}

	private void setFooterState(boolean loading) {
		mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		// The loading state shows the header's loading text.
		mFooterHint.setText(loading ? R.string.xlistview_header_hint_loading : R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// Guard shared by footer clicks and pulls, so load-more runs once until stopLoadMore or
		// setPullLoadEnable clears it.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(true);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	/**
	 * 刷新、加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
