package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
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

public class ModifyPasswordActivity extends Activity implements View.OnClickListener {

    private ImageView mbak;
    private ImageView meye;
    private TextView mphone;
    private EditText mpwd;
    private EditText mcode;
    private Button msendCode;
    private Button msend;
    private int pwdShown = 0;
    private ProgressDialog dialog;
    private Context context;

    private long ex_time = 0;
    private String codeFormat = "";

    private CountDownTimer downTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            msendCode.setText(String.format(codeFormat, millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            msendCode.setEnabled(true);
            msendCode.setText(getString(R.string.get_verification_code));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        context = this;
        findViewByIds();
        initViews();
    }

    private void findViewByIds() {
        mbak = (ImageView) findViewById(R.id.iv_back);
        meye = (ImageView) findViewById(R.id.iv_eye);
        mpwd = (EditText) findViewById(R.id.et_new_password);
        mcode = (EditText) findViewById(R.id.et_code);
        msendCode = (Button) findViewById(R.id.bt_get_code);
        msend = (Button) findViewById(R.id.bt_send);
        mphone = (TextView) findViewById(R.id.tv_phone);
        mphone.setText(UserConfig.phone);
    }

    private void initViews() {
        mbak.setOnClickListener(this);
        meye.setOnClickListener(this);
        msendCode.setOnClickListener(this);
        msend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_send:
                modify();
                break;
            case R.id.bt_get_code:
                sendCode();
                break;
            case R.id.iv_eye:
                togglePwdShown();
                break;
        }
    }

    /**
     * 修改密码
     */
    private void modify() {
        String pwd = mpwd.getText().toString();
        String code = mcode.getText().toString();
        if (StringUtils.isEmpty(pwd)) {
            ViewInject.toast(this, getString(R.string.new_qsrmm));
        } else if (StringUtils.isEmpty(code)) {
            ViewInject.toast(this, getString(R.string.qsryzm));
        } else if (ex_time < (System.currentTimeMillis() / 1000)) {
            ViewInject.toast(this, getString(R.string.yzmygq));
        } else {
            HttpParams params = new HttpParams();
            params.put("user_id", UserConfig.user_id);
            params.put("password", StringUtils.getMD5(pwd));
            params.put("code", code);
            HttpUtil.post("/api/member/modify", params.get(), new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int error_code = response.getInt("error_code");
                        String message = response.getString("message");

                        if (error_code == 1000) {
                            ViewInject.toast(context, message);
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
        msendCode.setEnabled(false);
        downTimer.start();
        HttpParams params = new HttpParams();
        params.put("telephone", UserConfig.phone);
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

    /**
     * 密码显示隐藏
     */
    private void togglePwdShown() {
        if (pwdShown == 0) {
            meye.setImageResource(R.mipmap.pwd_eye);
            mpwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            pwdShown = 1;
        } else {
            meye.setImageResource(R.mipmap.pwd_eye_off);
            mpwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            pwdShown = 0;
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
        downTimer.cancel();
    }
}
