/*
 * Plain RadioButton subclass; its exclusive checking comes from the listener NestRadioGroup
 * attaches to it.
 */
package wsdl.mimi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 底部导航按钮，放在NestRadioGroup中任意一层；代码中setChecked(true)同样通知NestRadioGroup
 */
public class MRadioButton extends RadioButton {

	public MRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
