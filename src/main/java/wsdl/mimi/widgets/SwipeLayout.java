/*
 * Swipe row whose onTap forwards to the ICoallBack set through setonClick; with none set, a tap
 * does nothing.
 */
package wsdl.mimi.widgets;

import android.content.Context;
import android.util.AttributeSet;

import wsdl.mimi.widgets.zlistview.ZSwipeItem;

/**
 * 侧滑删除的列表行，点击表层回调ICoallBack（不走列表的OnItemClickListener）
 */
public class SwipeLayout extends ZSwipeItem {

	private ICoallBack mCallBack;

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setonClick(ICoallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	protected void onTap() {
		if (mCallBack != null) {
			mCallBack.onClickItem();
		}
	}

	public interface ICoallBack {
		void onClickItem();
	}
}
