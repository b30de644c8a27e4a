/*
 * Offers the account settings menu: each row opens its own screen and the back arrow closes this
 * one. Sign-out clears the session through UserConfig and reports result code 23 to the caller
 * before closing. Changing the password is allowed only when UserConfig.phone is non-empty.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.stat.StatService;

import wsdl.mimi.R;
import wsdl.mimi.activity.BrowserActivity;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;

/**
 * 设置
 * 
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

	private Button msignOut; // 退出
	private ImageView mback;// 返回键

	/**
	 * Menu rows; initViews registers this activity as the click listener of each one.
	 */
	private RelativeLayout mrauthentication, // 认证
			mrbind, // 绑定手机
			mrmodify, // 修改密码
			mrlabout, // 关于旅也
			mrlfeedback, // 用户反馈
			mrlmessage; // 消息设置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		findViewByIds();
		initViews();
	}

	private void findViewByIds() {
		msignOut = (Button) findViewById(R.id.bt_sign_out);
		mback = (ImageView) findViewById(R.id.iv_back);

		mrlmessage = (RelativeLayout) findViewById(R.id.rl_message);
		mrlfeedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		mrlabout = (RelativeLayout) findViewById(R.id.rl_about);
		mrmodify = (RelativeLayout) findViewById(R.id.rl_modify);
		mrbind = (RelativeLayout) findViewById(R.id.rl_bind);
		mrauthentication = (RelativeLayout) findViewById(R.id.rl_authentication);

	}

	private void initViews() {
		msignOut.setOnClickListener(this);
		mback.setOnClickListener(this);

		mrlmessage.setOnClickListener(this);
		mrlfeedback.setOnClickListener(this);
		mrlabout.setOnClickListener(this);
		mrmodify.setOnClickListener(this);
		mrbind.setOnClickListener(this);
		mrauthentication.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Routing is by view id, and every view registered in initViews has its own case here.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_message:
			startActivity(new Intent(this, MessageAlertsActivity.class));
			break;
		case R.id.rl_modify:
			// Without a bound phone number, the password screen is not opened and a toast shows
			// the no_bind_phone string instead.
			if ("".equals(UserConfig.phone)) {
				ViewInject.toast(SettingsActivity.this, getString(R.string.no_bind_phone));
			} else {
				startActivity(new Intent(this, ModifyPasswordActivity.class));
			}
			break;
		case R.id.rl_bind:
			startActivity(new Intent(this, BindPhoneActivity.class));
			break;
		case R.id.rl_authentication:
			startActivity(new Intent(this, AuthenticationActivity.class));
			break;
		case R.id.rl_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.rl_about:
			// The about page is a web page: BrowserActivity gets the title and a URL made of the
			// server address plus /m/about, under the keys "title" and "URL".
			Intent intentAbout = new Intent(this, BrowserActivity.class);
			Bundle bundleAbout = new Bundle();
			bundleAbout.putString("title", getString(R.string.about_us));
			bundleAbout.putString("URL", HttpUtil.getServer() + "/m/about");
			intentAbout.putExtras(bundleAbout);
			startActivity(intentAbout);
			break;
		case R.id.bt_sign_out:// 注销
			signOut();
			break;
		default:
			break;
		}
	}

	/**
	 * 注销
	 */
	private void signOut() {
		// UserConfig is signed out first; the caller then receives result code 23 once this
		// activity finishes.
		UserConfig.signOut(SettingsActivity.this);
		setResult(23);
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
