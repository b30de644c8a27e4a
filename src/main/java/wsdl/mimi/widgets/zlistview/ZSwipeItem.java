/*
 * Swipeable row: the last child slides sideways to reveal the first child, the bottom view. Every
 * move goes through setOffset, which clamps mOffset to the bottom view's width and translates both
 * children, while drags, layout and the animator only supply offsets. A tap on a closed item is
 * passed on as a click of its list row.
 */
package wsdl.mimi.widgets.zlistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * 可侧滑的列表行：第一个子View是底部（如删除按钮），最后一个子View是表层
 * 横向拖动拉开/收起；未拉开时点击表层交给所在列表的OnItemClickListener
 */
public class ZSwipeItem extends FrameLayout {

	private ShowMode mShowMode = ShowMode.PullOut;
	private DragEdge mDragEdge = DragEdge.Right;
	private final int mTouchSlop;
	private float mDownX, mDownY, mStartOffset;
	private boolean mDragging;
	private float mOffset; // 已拉开的距离，0为收起
	private ValueAnimator mAnimator;

	public ZSwipeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setShowMode(ShowMode mode) {
		mShowMode = mode;
		setOffset(mOffset);
	}

	public void setDragEdge(DragEdge edge) {
		mDragEdge = edge;
		requestLayout();
	}

	/**
	 * 收起（动画）
	 */
	public void close() {
		smoothTo(0);
	}

	void closeNow() {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		setOffset(0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getChildCount() < 2) {
			return;
		}
		View bottomView = getChildAt(0);
		// For Right the bottom view is pinned to the inner right edge, and for Left to the inner
		// left edge; its vertical position comes from the FrameLayout pass.
		int bottomLeft = mDragEdge == DragEdge.Right ? getWidth() - getPaddingRight() - bottomView.getMeasuredWidth() : getPaddingLeft();
		bottomView.layout(bottomLeft, bottomView.getTop(), bottomLeft + bottomView.getMeasuredWidth(), bottomView.getBottom());
		setOffset(mOffset);
	}

	private void setOffset(float offset) {
		if (getChildCount() < 2) {
			return;
		}
		View bottom = getChildAt(0);
		int width = bottom.getWidth();
		// With a 120 px bottom view, an offset of 150 becomes 120 and -10 becomes 0.
		mOffset = Math.max(0, Math.min(offset, width));
		int sign = mDragEdge == DragEdge.Right ? -1 : 1;
		getChildAt(getChildCount() - 1).setTranslationX(sign * mOffset);
		// With PullOut the bottom view stays against the surface: with Right, width 120 and offset
		// 40, the surface moves to -40 and the bottom view to +80, which shows 40 px of it.
		// LayDown leaves it where it is.
		bottom.setTranslationX(mShowMode == ShowMode.PullOut ? -sign * (width - mOffset) : 0);
	}

	private void smoothTo(float target) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofFloat(mOffset, target).setDuration(200);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mStartOffset = mOffset;
			mDragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			checkDrag(ev);
		}
		// Returning true once a drag starts takes the gesture from the child views, so the later
		// events arrive in onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			checkDrag(ev);
			if (mDragging) {
				float dx = ev.getX() - mDownX;
				setOffset(mStartOffset + (mDragEdge == DragEdge.Right ? -dx : dx));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				// Released past half the bottom width, the item opens fully; otherwise it shuts.
				// With width 120, an offset of 61 opens and 60 closes.
				smoothTo(mOffset > getChildAt(0).getWidth() / 2f ? getChildAt(0).getWidth() : 0);
			} else if (mOffset > 0) {
				close();
			} else {
				onTap();
			}
			mDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				smoothTo(0);
			}
			mDragging = false;
			break;
		}
		return true;
	}

	private void checkDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		// A drag starts only when horizontal travel exceeds both the touch slop and the vertical
		// travel, which leaves vertical scrolls to the list.
		if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
			mDragging = true;
			if (mAnimator != null) {
				mAnimator.cancel();
			}
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * 点击未拉开的表层：交给所在列表，和普通行一样触发OnItemClickListener
	 */
	protected void onTap() {
		View row = this;
		ViewParent parent = getParent();
		// Climbs to the child directly under the AdapterView, because getPositionForView expects
		// that row view.
		while (parent instanceof View && !(parent instanceof AdapterView)) {
			row = (View) parent;
			parent = parent.getParent();
		}
		if (parent instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) parent;
			int position = list.getPositionForView(row);
			if (position != AdapterView.INVALID_POSITION) {
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			}
		}
	}
}
