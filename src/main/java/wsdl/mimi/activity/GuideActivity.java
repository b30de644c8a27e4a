/*
 * Intro screen whose start button opens MainActivity and then finishes itself, so pressing back on
 * the main screen does not return here.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import wsdl.mimi.R;

/**
 * 首次启动的引导页，点击进入主页面
 */
public class GuideActivity extends Activity implements View.OnClickListener {

	private Button mstart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		mstart = (Button) findViewById(R.id.bt_start);
		mstart.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Starting the next screen before finish keeps the task from emptying in between.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
