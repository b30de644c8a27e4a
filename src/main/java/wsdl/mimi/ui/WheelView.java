/*
 * Bare View subclass with no drawing or input handling of its own.
 */
package wsdl.mimi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滚轮控件，OnWheelChangedListener、OnWheelClickedListener、OnWheelScrollListener回调的对象
 */
public class WheelView extends View {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
