/*
 * Collects fee settings from two toggles and a text field and returns them as aa, custom and free
 * with result code 14. Save returns at once unless the custom toggle is on. In that case the free
 * text must not be empty, or a toast is shown and the screen stays open.
 */
package wsdl.mimi.activity.woyao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.tencent.stat.StatService;

import wsdl.mimi.R;
import wsdl.mimi.activity.MainActivity;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.StringUtils;

/**
 * 选择费用要求
 *
 */
public class SelectFreeActivity extends Activity implements View.OnClickListener {
	private ImageView mback;
	private Button msave;
	private ToggleButton mcustom, maa;
	private EditText mfree;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_free);
		findViewByIds();
		initViews();
	}

	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		maa = (ToggleButton) findViewById(R.id.tb_aa);
		mcustom = (ToggleButton) findViewById(R.id.tb_custom);
		mfree = (EditText) findViewById(R.id.ed_free);
		msave = (Button) findViewById(R.id.bt_save);
	}

	private void initViews() {
		mback.setOnClickListener(this);
		msave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_save:
			save();
			break;
		}
	}

	private void save() {
		// The two toggles are read independently, so aa and custom can both be true in the reply.
		boolean aa = maa.isChecked();
		boolean custom = mcustom.isChecked();
		String free = mfree.getText().toString();
		// Only the custom case checks the text; when it is empty the reply is not sent.
		if (custom) {
			if (StringUtils.isEmpty(free)) {
				ViewInject.toast(this, getString(R.string.qsrfyms));
			} else {
				Intent intent = new Intent(this, MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("aa", aa);
				bundle.putBoolean("custom", custom);
				bundle.putString("free", free);
				intent.putExtras(bundle);
				// Both branches send the same three extras under result code 14.
				setResult(14, intent);
				finish();
			}
		} else {
			// Without custom, the free text is sent exactly as typed, even when it is empty.
			Intent intent = new Intent(this, MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("aa", aa);
			bundle.putBoolean("custom", custom);
			bundle.putString("free", free);
			intent.putExtras(bundle);
			setResult(14, intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
