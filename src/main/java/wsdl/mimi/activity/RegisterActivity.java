/*
 * Registers a new account with a phone number, SMS verification code, password and nickname. The
 * code button becomes usable only when the phone field holds exactly 11 characters. sendCode posts
 * the number, starts a 60-second countdown and keeps the code's expiry time the server returns.
 * register() checks the fields in a fixed order, including that the code has not expired and that
 * the phone matches the number the code was sent to, then posts the data with an MD5 password. On
 * success it stores the user in UserConfig, persists it, returns result code 3 and finishes.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.StringUtils;

public class RegisterActivity extends Activity implements View.OnClickListener {

	private TextView mprotocol;
	/**
	 * musername holds the phone number, which is also used as the username.
	 */
	private EditText musername, mcode, mpwd, mnikename;
	private Button mregister, mbtcode;
	private ImageView meye;
	private ImageView mback;
	private ProgressDialog dialog;
	// 密码显示开关，0：默认隐藏，1：显示
	private int pwd_visible = 0;
	/**
	 * Expiry of the last code in seconds, taken from the SMS response; it stays 0 until a send
	 * succeeds, so register rejects the code as expired before then.
	 */
	private long ex_time = 0;
	/**
	 * telephone is the number the last code was sent to, and codeFormat is loaded lazily in
	 * sendCode; both start as "", so the phone match check fails before any send.
	 */
	private String username, nickname, codeFormat = "", telephone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mprotocol = (TextView) findViewById(R.id.tv_protocol);
		musername = (EditText) findViewById(R.id.et_username);
		mcode = (EditText) findViewById(R.id.et_code);
		mpwd = (EditText) findViewById(R.id.et_pwd);
		mnikename = (EditText) findViewById(R.id.et_nikename);
		mregister = (Button) findViewById(R.id.bt_login);
		meye = (ImageView) findViewById(R.id.iv_eye);
		mback = (ImageView) findViewById(R.id.iv_back);
		mbtcode = (Button) findViewById(R.id.bt_ver_code);
	}

	private void initViews() {
		// Underlines the protocol text so it reads as a link.
		mprotocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		mregister.setOnClickListener(this);
		mprotocol.setOnClickListener(this);
		meye.setOnClickListener(this);
		mback.setOnClickListener(this);
		mbtcode.setOnClickListener(this);

		// The button stays inactive until the phone field reaches 11 characters.
		mbtcode.setClickable(false);

		// 用户输入框检测输入合法性
		musername.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the length is checked, so any 11 characters enable the button.
				if (s.length() == 11) {
					mbtcode.setClickable(true);
					mbtcode.setBackgroundResource(R.drawable.main_bt);
				} else {
					mbtcode.setClickable(false);
					mbtcode.setBackgroundResource(R.drawable.main_bt_disable);
				}
			}
		});
	}

	private void initDatas() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_eye:
			togglePwd();
			break;
		case R.id.bt_login:
			register();
			break;
		case R.id.bt_ver_code:
			sendCode();
			break;
		case R.id.tv_protocol:
			// The protocol page opens in BrowserActivity, which receives a title and a URL built
			// from the server base.
			Intent intentAbout = new Intent(RegisterActivity.this, BrowserActivity.class);
			Bundle bundleAbout = new Bundle();
			bundleAbout.putString("title", getString(R.string.yonghuxy));
			bundleAbout.putString("URL", HttpUtil.getServer() + "/m/protocol");
			intentAbout.putExtras(bundleAbout);
			startActivity(intentAbout);
			break;

		default:
			break;
		}
	}

	private void sendCode() {
		// Read from resources on the first send; onTick formats with it, so it must be set before
		// downTimer.start().
		if ("".equals(codeFormat)) {
			codeFormat = getString(R.string.send_code_format);
		}

		// The button is disabled and the countdown started before the request, whatever its
		// outcome; only the timer's onFinish enables it again.
		mbtcode.setClickable(false);
		mbtcode.setBackgroundResource(R.drawable.main_bt_disable);
		downTimer.start();

		// Captured at send time; register compares it with the field, so editing the number after
		// sending is rejected.
		telephone = musername.getText().toString();
		HttpParams params = new HttpParams();
		params.put("telephone", telephone);

		HttpUtil.post("/api/member/sms", params.get(), new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				dialog = ProgressDialog.show(RegisterActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int error_code = response.getInt("error_code");
					String message = response.getString("message");
					// Only error_code 1000 updates ex_time; the server's message is toasted in
					// every case.
					if (error_code == 1000) {
						ex_time = response.getLong("ex_time");
					}
					ViewInject.toast(RegisterActivity.this, message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				dialog.dismiss();
			}
		});
	}

	private void togglePwd() {
		if (pwd_visible == 0) {
			meye.setImageResource(R.mipmap.pwd_eye);
			mpwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			pwd_visible = 1;
		} else {
			meye.setImageResource(R.mipmap.pwd_eye_off);
			mpwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			pwd_visible = 0;
		}
	}

	/**
	 * Runs 60000 ms and ticks every 1000 ms; each tick shows the whole seconds left through
	 * codeFormat, e.g. 59000 ms remaining shows 59.
	 */
	private CountDownTimer downTimer = new CountDownTimer(60000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			mbtcode.setText(String.format(codeFormat, millisUntilFinished / 1000));
		}

		@Override
		public void onFinish() {
			mbtcode.setClickable(true);
			mbtcode.setBackgroundResource(R.drawable.main_bt);
			mbtcode.setText(getString(R.string.get_verification_code));
		}
	};

	/**
	 * Checks run in order, and the first one that fails shows its toast and stops. The expiry
	 * check compares ex_time with the current time in seconds: at 1,700,000,000,500 ms the current
	 * second is 1,700,000,000, so a code with ex_time 1,699,999,999 is rejected.
	 */
	private void register() {

		username = musername.getText().toString();
		String pwd = mpwd.getText().toString();
		String code = mcode.getText().toString();
		nickname = mnikename.getText().toString();

		if (StringUtils.isEmpty(username)) {
			ViewInject.toast(RegisterActivity.this, getString(R.string.qsrsjhm));
		} else if (StringUtils.isEmpty(pwd)) {
			ViewInject.toast(RegisterActivity.this, getString(R.string.qsrmm));
		} else if (StringUtils.isEmpty(code)) {
			ViewInject.toast(RegisterActivity.this, getString(R.string.qsryzm));
		} else if (ex_time < System.currentTimeMillis() / 1000) {
			ViewInject.toast(RegisterActivity.this, getString(R.string.yzmygq));
		} else if (StringUtils.isEmpty(nickname)) {
			ViewInject.toast(RegisterActivity.this, getString(R.string.qsrnc));
		} else if (!telephone.equals(username)) {
			ViewInject.toast(RegisterActivity.this, getString(R.string.byz));
		} else {

			HttpParams params = new HttpParams();
			params.put("phone", username);
			// Only the MD5 hash of the password goes into the request.
			params.put("password", StringUtils.getMD5(pwd));
			params.put("nickname", nickname);
			params.put("code", code);
			params.put("clientid", UserConfig.clientid);

			HttpUtil.post("/api/member/register", params.get(), new JsonHttpResponseHandler() {

				@Override
				public void onStart() {
					dialog = ProgressDialog.show(RegisterActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading));
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						int error_code = response.getInt("error_code");
						String message = response.getString("message");
						if (error_code == 1000) {
							int user_id = response.getInt("user_id");
							// On success the phone is stored as both phone and username, and
							// writePreference persists the whole UserConfig.
							UserConfig.user_id = user_id;
							UserConfig.phone = username;
							UserConfig.username = username;
							UserConfig.nickname = nickname;
							UserConfig.writePreference(RegisterActivity.this);

							Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
							// Returns result code 3 with this intent to whichever activity started
							// this one for a result.
							setResult(3, intent);
							finish();
						} else {
							ViewInject.longToast(RegisterActivity.this, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					ViewInject.toast(RegisterActivity.this, getString(R.string.NetworkFailure));
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					ViewInject.toast(RegisterActivity.this, getString(R.string.NetworkFailure));
				}

				@Override
				public void onFinish() {
					dialog.dismiss();
				}
			});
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops its ticks from updating the button after the activity is
		// gone.
		downTimer.cancel();
	}
}
