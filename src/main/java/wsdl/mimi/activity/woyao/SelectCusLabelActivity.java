/*
 * Lets the user name a custom label and pick one of five categories. The name and category are
 * returned with result code 7, the category as parent_id. The category lives in parentid, which is
 * one more than its index in catalogArrow, and only the arrow at that index is shown. The incoming
 * catalog.parentid extra preselects a category. Save refuses an empty name with a toast.
 */
package wsdl.mimi.activity.woyao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.tencent.stat.StatService;

import wsdl.mimi.R;
import wsdl.mimi.activity.MainActivity;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.StringUtils;

/**
 * 自定义标签
 *
 */
public class SelectCusLabelActivity extends Activity implements
		View.OnClickListener {
	private ImageView mback, marrowsport, marrowdisport, marrowcasual,
			marroweat, marrowhelp;
	private EditText mname;
	/**
	 * Indexed 0 to 4 in the order sport, disport, casual, eat, help, matching the indexes onClick
	 * passes to catalogArrow.
	 */
	private ImageView[] catalogArrow;
	private RadioButton mrbsport, mrbdisport, mrbcasual, mrbeat, mrbhelp;
	private Button msave, mcancel;
	/**
	 * A 1-based category; it stays 0, meaning none chosen, when the catalog.parentid extra is
	 * missing and no category is tapped.
	 */
	private int parentid = 0;
	private String catalogName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cus_select_label);
		parentid = getIntent().getIntExtra("catalog.parentid", 0);
		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		mname = (EditText) findViewById(R.id.et_name);
		msave = (Button) findViewById(R.id.bt_save);
		mcancel = (Button) findViewById(R.id.bt_cancel);
		mrbsport = (RadioButton) findViewById(R.id.rb_sport);
		mrbdisport = (RadioButton) findViewById(R.id.rb_disport);
		mrbcasual = (RadioButton) findViewById(R.id.rb_casual);
		mrbeat = (RadioButton) findViewById(R.id.rb_eat);
		mrbhelp = (RadioButton) findViewById(R.id.rb_help);
		marrowsport = (ImageView) findViewById(R.id.iv_arrow_sport);
		marrowdisport = (ImageView) findViewById(R.id.iv_arrow_disport);
		marrowcasual = (ImageView) findViewById(R.id.iv_arrow_casual);
		marroweat = (ImageView) findViewById(R.id.iv_arrow_eat);
		marrowhelp = (ImageView) findViewById(R.id.iv_arrow_help);
		catalogArrow = new ImageView[5];
		catalogArrow[0] = marrowsport;
		catalogArrow[1] = marrowdisport;
		catalogArrow[2] = marrowcasual;
		catalogArrow[3] = marroweat;
		catalogArrow[4] = marrowhelp;
	}

	private void initViews() {
		mback.setOnClickListener(this);
		mrbsport.setOnClickListener(this);
		mrbdisport.setOnClickListener(this);
		mrbcasual.setOnClickListener(this);
		mrbeat.setOnClickListener(this);
		mrbhelp.setOnClickListener(this);
		msave.setOnClickListener(this);
		mcancel.setOnClickListener(this);
	}

	private void initDatas() {
		// Converts the 1-based id to an index. For example, parentid 3 shows the casual arrow,
		// while 0 gives -1, which hides all five and leaves parentid at 0.
		catalogArrow(parentid - 1);
	}

	/**
	 * 标签箭头隐藏和显示
	 * 
	 * @param id
	 */
	private void catalogArrow(int id) {
		for (int i = 0; i < catalogArrow.length; i++) {
			if (id == i) {
				catalogArrow[i].setVisibility(View.VISIBLE);
			} else {
				catalogArrow[i].setVisibility(View.INVISIBLE);
			}
		}
		// Writing back id + 1 keeps parentid 1-based; for example, tapping eat (index 3) sets it
		// to 4.
		parentid = (id + 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rb_sport:
			catalogArrow(0);
			break;
		case R.id.rb_disport:
			catalogArrow(1);
			break;
		case R.id.rb_casual:
			catalogArrow(2);
			break;
		case R.id.rb_eat:
			catalogArrow(3);
			break;
		case R.id.rb_help:
			catalogArrow(4);
			break;
		case R.id.bt_save:
			save();
			break;
		case R.id.bt_cancel:
			finish();
			break;
		}
	}

	private void save() {
		String name = mname.getText().toString();
		// An empty name shows a toast and keeps the screen open.
		if (StringUtils.isEmpty(name)) {
			ViewInject.toast(this, getString(R.string.qsrbqmc));
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			Bundle bundle = new Bundle();
			// parent_id can be 0 when no category was preselected or tapped.
			bundle.putInt("parent_id", parentid);
			bundle.putString("name", name);
			intent.putExtras(bundle);
			setResult(7, intent);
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
