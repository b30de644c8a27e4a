/*
 * Offers four fixed age ranges and returns the chosen pair as age_start and age_end with result
 * code 18. Tapping a row sets both fields and finishes at once. When the screen opens with a
 * non-zero age_start, select shows the matching row's check mark.
 */
package wsdl.mimi.activity.woyao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.stat.StatService;

import wsdl.mimi.R;
import wsdl.mimi.activity.MainActivity;

/**
 * 选择年龄要求
 *
 */
public class SelectAgeActivity extends Activity implements View.OnClickListener {
	private ImageView mback, mlimit1, mlimit2, mlimit3, mlimit4;
	private RelativeLayout mrllimit1, mrllimit2, mrllimit3, mrllimit4;
	/**
	 * A value of 0 acts as a bound marker: 0/0 is the first row, and 30/0 is the fourth row.
	 */
	private int age_start = 0, age_end = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_age);
		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		mlimit1 = (ImageView) findViewById(R.id.iv_limit1);
		mlimit2 = (ImageView) findViewById(R.id.iv_limit2);
		mlimit3 = (ImageView) findViewById(R.id.iv_limit3);
		mlimit4 = (ImageView) findViewById(R.id.iv_limit4);
		mrllimit1 = (RelativeLayout) findViewById(R.id.rl_limit1);
		mrllimit2 = (RelativeLayout) findViewById(R.id.rl_limit2);
		mrllimit3 = (RelativeLayout) findViewById(R.id.rl_limit3);
		mrllimit4 = (RelativeLayout) findViewById(R.id.rl_limit4);
	}

	private void initViews() {
		mback.setOnClickListener(this);
		mrllimit1.setOnClickListener(this);
		mrllimit2.setOnClickListener(this);
		mrllimit3.setOnClickListener(this);
		mrllimit4.setOnClickListener(this);
	}

	private void initDatas() {
		Bundle bundle = getIntent().getExtras();
		// Only a non-zero age_start triggers preselection, so an incoming 0/0 pair leaves every
		// check mark as the layout sets it.
		if (bundle.getInt("age_start", 0) != 0) {
			age_start = bundle.getInt("age_start");
			age_end = bundle.getInt("age_end");
			select(age_start, age_end);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_limit1:
			age_start = 0;
			age_end = 0;
			save();
			break;
		case R.id.rl_limit2:
			age_start = 18;
			age_end = 24;
			save();
			break;
		case R.id.rl_limit3:
			age_start = 25;
			age_end = 30;
			save();
			break;
		case R.id.rl_limit4:
			// The fourth row uses start 30 with end 0, which select tells apart from the 25/30
			// pair.
			age_start = 30;
			age_end = 0;
			save();
			break;
		}
	}


	private void save() {
		Intent intent = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("age_start", age_start);
		bundle.putInt("age_end", age_end);
		intent.putExtras(bundle);
		// The reply is result code 18 plus the two ints; no other extras are sent.
		setResult(18, intent);
		finish();
	}

	private void select(int start, int end) {
		// A pair other than the four fixed ones changes no visibility.
		if (start == 0 && end == 0) {
			mlimit1.setVisibility(View.VISIBLE);
			mlimit2.setVisibility(View.GONE);
			mlimit3.setVisibility(View.GONE);
			mlimit4.setVisibility(View.GONE);
		} else if (start == 18 && end == 24) {
			mlimit1.setVisibility(View.GONE);
			mlimit2.setVisibility(View.VISIBLE);
			mlimit3.setVisibility(View.GONE);
			mlimit4.setVisibility(View.GONE);
		} else if (start == 25 && end == 30) {
			mlimit1.setVisibility(View.GONE);
			mlimit2.setVisibility(View.GONE);
			mlimit3.setVisibility(View.VISIBLE);
			mlimit4.setVisibility(View.GONE);
		} else if (start == 30 && end == 0) {
			mlimit1.setVisibility(View.GONE);
			mlimit2.setVisibility(View.GONE);
			mlimit3.setVisibility(View.GONE);
			mlimit4.setVisibility(View.VISIBLE);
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
