/*
 * A ViewGroup that places a round "筛选" control button near its bottom-right corner and lays every
 * later child out on a quarter circle around that button. Items are visible only while expanded.
 * The constructor adds the control as child 0, so items from addItem start at index 1, and both
 * toggle and onLayout rely on that order. Clicking the control or any item flips mExpanded and the
 * visibility of every item. An item click also runs the caller's listener after collapsing.
 */
package wsdl.arcmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 扇形菜单：右下角的按钮点开后，菜单项沿四分之一圆弧展开（从正上方到正左方）；
 * 点击菜单项后收起并执行它的监听。空白处不拦截触摸，可盖在列表上。
 */
public class ArcMenu extends ViewGroup {

	private final View mControl;
	private final int mRadius;
	private final int mMargin;
	private boolean mExpanded = false;

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Radius of the arc in pixels, converted from 140dp; at density 2.0 it is 280px.
		mRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, dm);
		mMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm);

		TextView control = new TextView(context);
		control.setGravity(Gravity.CENTER);
		control.setText("筛选");
		control.setTextColor(Color.WHITE);
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		bg.setColor(0xFFFE5953);
		control.setBackgroundDrawable(bg);
		control.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		addView(control, new LayoutParams(size, size));
		mControl = control;
	}

	/**
	 * 添加一个菜单项
	 */
	public void addItem(View item, final OnClickListener listener) {
		// A new item matches the current state, so an item added while the menu is open shows at
		// once.
		item.setVisibility(mExpanded ? VISIBLE : GONE);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collapses first, then hands the click to the caller's listener, which must not
				// be null or the click throws.
				toggle();
				listener.onClick(v);
			}
		});
		addView(item);
	}

	private void toggle() {
		mExpanded = !mExpanded;
		// Starts at 1 to skip the control button at index 0.
		for (int i = 1; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(mExpanded ? VISIBLE : GONE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		// Asks for the radius plus twice the control width plus one margin in both directions.
		// With a 280px radius, a 100px button and a 32px margin that is 512px, then limited by
		// resolveSize to what the parent allows.
		int want = mRadius + mControl.getMeasuredWidth() * 2 + mMargin;
		setMeasuredDimension(resolveSize(want, widthMeasureSpec), resolveSize(want, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Centre of the control: the right and bottom edges are inset by the margin plus half the
		// button size.
		int cx = getWidth() - mMargin - mControl.getMeasuredWidth() / 2;
		int cy = getHeight() - mMargin - mControl.getMeasuredHeight() / 2;
		layoutCenter(mControl, cx, cy);
		int n = getChildCount() - 1;
		for (int i = 1; i <= n; i++) {
			// Items are spread evenly from angle 0 (straight up) to π/2 (straight left); with n=3
			// the angles are 0, π/4 and π/2. A single item sits at angle 0, which also avoids
			// dividing by n-1 = 0.
			double angle = n == 1 ? 0 : Math.PI / 2 * (i - 1) / (n - 1);
			// sin shifts the item left and cos shifts it up, so angle 0 gives (cx, cy - radius)
			// and π/2 gives (cx - radius, cy).
			layoutCenter(getChildAt(i), cx - (int) (mRadius * Math.sin(angle)), cy - (int) (mRadius * Math.cos(angle)));
		}
	}

	private void layoutCenter(View child, int cx, int cy) {
		int w = child.getMeasuredWidth();
		int h = child.getMeasuredHeight();
		// Places the child so its measured box is centred on (cx, cy).
		child.layout(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
	}
}
