/*
 * Linear layout that keeps RadioButtons at any nesting depth mutually exclusive. Each view added
 * through addView is walked recursively, and every RadioButton found gets the shared
 * CheckedStateTracker. When a button becomes checked, the tracker unchecks the previous one by id,
 * records the new id and notifies the optional listener. mProtectFromCheckedChange marks the
 * unchecks the group makes itself, so the tracker ignores them.
 */
package wsdl.mimi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * 可嵌套的RadioGroup：任意层级中的RadioButton互斥选中
 */
public class NestRadioGroup extends LinearLayout {

	/**
	 * Id of the checked button, or NO_ID. Buttons need distinct ids because they are looked up
	 * with findViewById.
	 */
	private int mCheckedId = View.NO_ID;
	private boolean mProtectFromCheckedChange = false;
	private OnCheckedChangeListener mOnCheckedChangeListener;
	private final CompoundButton.OnCheckedChangeListener mChildOnCheckedChangeListener = new CheckedStateTracker();

	public NestRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// 布局加载时子布局已带着自己的子View加入，逐层查找RadioButton
		track(child);
	}

	/**
	 * Tracks only the buttons present in the subtree when it is added. A button that is already
	 * checked replaces the previous checked id without calling the listener.
	 */
	private void track(View view) {
		if (view instanceof RadioButton) {
			RadioButton button = (RadioButton) view;
			if (button.isChecked()) {
				mProtectFromCheckedChange = true;
				setCheckedStateForView(mCheckedId, false);
				mProtectFromCheckedChange = false;
				mCheckedId = button.getId();
			}
			button.setOnCheckedChangeListener(mChildOnCheckedChangeListener);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				track(group.getChildAt(i));
			}
		}
	}

	private void setCheckedStateForView(int viewId, boolean checked) {
		View checkedView = findViewById(viewId);
		if (checkedView instanceof RadioButton) {
			((RadioButton) checkedView).setChecked(checked);
		}
	}

	private class CheckedStateTracker implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mProtectFromCheckedChange || !isChecked) {
				return;
			}
			mProtectFromCheckedChange = true;
			// Skipping the same id avoids unchecking the button that was just checked.
			if (mCheckedId != View.NO_ID && mCheckedId != buttonView.getId()) {
				setCheckedStateForView(mCheckedId, false);
			}
			mProtectFromCheckedChange = false;
			mCheckedId = buttonView.getId();
			if (mOnCheckedChangeListener != null) {
				mOnCheckedChangeListener.onCheckedChanged(NestRadioGroup.this, mCheckedId);
			}
		}
	}

	/**
	 * 选中项变化的回调
	 */
	public interface OnCheckedChangeListener {
		void onCheckedChanged(NestRadioGroup group, int checkedId);
	}
}
