/*
 * GridView that measures tall enough to show every row, for use inside a scrolling parent.
 */
package wsdl.mimi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 显示全部行的GridView，放在ScrollView或列表头部中使用
 */
public class MGridView extends GridView {

	public MGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A huge AT_MOST height lets the grid size itself to its full content. The shift keeps the
		// size within the bits a measure spec leaves after its mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
