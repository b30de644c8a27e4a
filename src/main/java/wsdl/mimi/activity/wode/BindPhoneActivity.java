/*
 * Binds a new phone number to the current account in two steps: the user requests an SMS code,
 * then submits the number with that code. sendCode posts the typed number, remembers it in
 * telephone, starts a 60-second countdown on the code button and stores the server's ex_time
 * expiry. bind checks the input against that stored state before posting, and on success writes
 * the number into UserConfig and closes the screen. Both requests share the dialog field, which is
 * shown in onStart and dismissed in onFinish.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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

public class BindPhoneActivity extends Activity implements View.OnClickListener {

    private ImageView mbak;
    private EditText mphone;
    private EditText mcode;
    private Button mbtcode;
    private Button msend;
    private ProgressDialog dialog;
    private Context context;
    private String username;

    /**
     * Expiry of the last sent code in seconds, compared with System.currentTimeMillis() / 1000. It
     * stays 0 until a send succeeds, so bind reports the code as expired until then.
     */
    private long ex_time = 0;
    /**
     * Filled from R.string.send_code_format on the first sendCode call, before the timer starts,
     * so onTick formats with the real pattern.
     */
    private String codeFormat = "";
    /**
     * Number the last code was requested for; bind refuses to submit if the phone field no longer
     * matches it.
     */
    private String telephone = "";

    /**
     * Counts down 60 s in 1 s steps on the code button. Integer division gives whole seconds, so
     * 59999 ms left shows as 59.
     */
    private CountDownTimer downTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mbtcode.setText(String.format(codeFormat, millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Once the 60 s have run out, the button is usable again and gets its normal label
            // back.
            mbtcode.setEnabled(true);
            mbtcode.setText(getString(R.string.get_verification_code));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        context = this;
        findViewByIds();
        initViews();
    }

    private void findViewByIds() {
        mbak = (ImageView) findViewById(R.id.iv_back);
        mphone = (EditText) findViewById(R.id.et_phone);
        mcode = (EditText) findViewById(R.id.et_code);
        mbtcode = (Button) findViewById(R.id.bt_get_code);
        msend = (Button) findViewById(R.id.bt_send);
    }

    private void initViews() {
        mbak.setOnClickListener(this);
        mbtcode.setOnClickListener(this);
        msend.setOnClickListener(this);
        mphone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The code button is enabled only while the field holds exactly 11 characters; 10
                // or 12 disable it.
                if (s.length() == 11)
                    mbtcode.setEnabled(true);
                else
                    mbtcode.setEnabled(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.iv_back:
                finish();
                break;
            //发送
            case R.id.bt_send:
                bind();
                break;
            //获取验证码
            case R.id.bt_get_code:
                sendCode();
                break;
        }
    }

    /**
     * 绑定手机号码
     */
    private void bind() {
        // Kept in the username field because the success callback later writes this value into
        // UserConfig.
        username = mphone.getText().toString();
        String code = mcode.getText().toString();
        if (StringUtils.isEmpty(username)) {
            ViewInject.toast(this, getString(R.string.qsrsjhm));
        } else if (UserConfig.phone.equals(username)) {
            ViewInject.toast(this, getString(R.string.bind_phone_error));
        } else if (StringUtils.isEmpty(code)) {
            ViewInject.toast(this, getString(R.string.qsryzm));
        } else if (ex_time < (System.currentTimeMillis() / 1000)) {
            ViewInject.toast(this, getString(R.string.yzmygq));
        } else if (!telephone.equals(username)) {
            ViewInject.toast(this, getString(R.string.byz));
        } else {
            HttpParams params = new HttpParams();
            params.put("phone", username);
            params.put("user_id", UserConfig.user_id);
            params.put("code", code);
            HttpUtil.post("/api/member/bind", params.get(), new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int error_code = response.getInt("error_code");
                        String message = response.getString("message");

                        // On error_code 1000 the number becomes both phone and username, is
                        // persisted with writePreference, and the screen closes; any other code
                        // shows the server's message as a long toast.
                        if (error_code == 1000) {
                            UserConfig.phone = username;
                            UserConfig.username = username;
                            UserConfig.writePreference(context);
                            finish();
                        } else {
                            ViewInject.longToast(context, message);
                        }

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
    }

    /**
     * 发送验证码
     */
    private void sendCode() {
        if ("".equals(codeFormat)) {
            codeFormat = getString(R.string.send_code_format);
        }
        // The button is disabled and the countdown started before the request, so the 60 s wait
        // runs whatever the server replies.
        mbtcode.setEnabled(false);
        downTimer.start();
        telephone = mphone.getText().toString();
        HttpParams params = new HttpParams();
        params.put("telephone", telephone);

        HttpUtil.post("/api/member/sms", params.get(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int error_code = response.getInt("error_code");
                    String message = response.getString("message");

                    // ex_time is updated only on error_code 1000, but the server's message is
                    // toasted for every parsed reply.
                    if (error_code == 1000) {
                        ex_time = response.getLong("ex_time");
                    }
                    ViewInject.toast(context, message);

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
        // Cancelling the timer stops onTick and onFinish from touching the button after the
        // activity is destroyed.
        downTimer.cancel();
    }
}
