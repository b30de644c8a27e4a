/*
 * A launch screen with no layout: it starts StatService, records a launch event, and sends the
 * first launch to GuideActivity and later launches to MainActivity. It also stores the screen size
 * in UserConfig and then finishes itself.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatService;

import wsdl.mimi.config.UserConfig;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.utils.PreferenceHelper;

/**
 * 首次启动页面初始化
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			StatService.startStatService(this, "YOUR_MTA_APP_KEY", "2.1.0");
		} catch (MtaSDkException e) {
			// initialize error
			e.printStackTrace();
		}
		
		// 用户自定义事件的发送
		StatService.trackCustomEvent(this, "onCreate", "onLaunch");
		
		// "first_open" defaults to true when absent, so a fresh install reads true; writing false
		// at once sends only that first launch to the guide.
		boolean isFirst = PreferenceHelper.readBoolean(this, "config", "first_open", true);
		Intent jumpIntent = new Intent();
		if (isFirst) {// 跳转至引导页面
			PreferenceHelper.write(this, "config", "first_open", false);
			PreferenceHelper.write(this, "config", "receiving_notice", 1);
			jumpIntent.setClass(this, GuideActivity.class);
		} else {// 跳转至主页面
			jumpIntent.setClass(this, MainActivity.class);
		}

		// The screen size is stored before the next activity starts.
		UserConfig.screenWidth = DensityUtils.getScreenW(this);
		UserConfig.screenHeight = DensityUtils.getScreenH(this);

		startActivity(jumpIntent);

		// Finishing removes this screen from the back stack, so Back from the target does not
		// return here.
		finish();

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
