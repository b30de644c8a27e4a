/*
 * Signs the user in with phone and password, with QQ, or with WeChat, then copies the returned
 * profile into the static UserConfig fields, saves them, broadcasts a profile update and finishes
 * with result 1. The password route posts an MD5 hash of the password to the login endpoint. The
 * QQ route goes through the Tencent SDK: qqListener receives the token and openid, a UserInfo call
 * fetches the QQ profile, and qqUserListener posts that profile to the server. The WeChat route
 * only sends an auth request; the code comes back through static fields on WXEntryActivity, which
 * onResume checks when the screen returns. Every flow reuses the single dialog field.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.wxapi.WXEntryActivity;

/**
 * 用户登录
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private Context context;
    private ProgressDialog dialog;

    private TextView mtvregister;
    private ImageView mivregister;
    private EditText musername;
    private EditText mpwd;
    private ImageView meye;
    private Button mlogin;
    private ImageView mback;
    private ImageView mweixin;
    private ImageView mqq;
    private ImageView mivforget;
    private TextView mtvforget;

    /**
     * 0 means the password is masked and 1 means it is shown; togglePwd flips between the two.
     */
    private int pwd_visible = 0;     // 密码的显示隐藏

    private Tencent mTencent;
    /**
     * Set in QQListener.onComplete and read by qqUserListener when it posts the openid, so it must
     * be filled before the user-info request.
     */
    private String qqname;      // QQ的openid
    private String wxname;
    /**
     * A new instance is created on each WeChat tap.
     */
    private IWXAPI wxapi;       // 微信api

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;

        findViewByIds();
        initViews();

        // Clears the static WeChat result so that onResume does not post a wxlogin with a code
        // left over from an earlier attempt.
        WXEntryActivity.code = "";
        WXEntryActivity.state = "";
    }

    private void findViewByIds() {
        mtvregister = (TextView) findViewById(R.id.tv_register);
        mivregister = (ImageView) findViewById(R.id.im_register);
        musername = (EditText) findViewById(R.id.et_username);
        mpwd = (EditText) findViewById(R.id.et_pwd);
        meye = (ImageView) findViewById(R.id.iv_eye);
        mlogin = (Button) findViewById(R.id.bt_login);
        mback = (ImageView) findViewById(R.id.iv_back);
        mweixin = (ImageView) findViewById(R.id.iv_weixin);
        mqq = (ImageView) findViewById(R.id.iv_qq);
        mivforget = (ImageView) findViewById(R.id.im_forget);
        mtvforget = (TextView) findViewById(R.id.tv_forget);
    }

    private void initViews() {
        mtvregister.setOnClickListener(this);
        mivregister.setOnClickListener(this);
        meye.setOnClickListener(this);
        mlogin.setOnClickListener(this);
        mback.setOnClickListener(this);
        mqq.setOnClickListener(this);
        mweixin.setOnClickListener(this);
        mivforget.setOnClickListener(this);
        mtvforget.setOnClickListener(this);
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
                login();
                break;
            case R.id.im_forget:
                forget();
                break;
            case R.id.tv_forget:
                forget();
                break;
            case R.id.tv_register:
                register();
                break;
            case R.id.im_register:
                register();
                break;
            case R.id.iv_weixin:
                weixinLogin();
                break;
            case R.id.iv_qq:
                qqLogin();
                break;
        }
    }

    /**
     * 微信登录
     */
    private void weixinLogin() {
        // This dialog stays open while WeChat runs; onResume dismisses it when the screen comes
        // back, or it is closed right away below if WeChat is not installed.
        dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), "正在加载微信登录…");

        wxapi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
        // Registers the app with the same id that was passed to createWXAPI.
        wxapi.registerApp("YOUR_WX_APP_ID");
        if (!wxapi.isWXAppInstalled()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            ViewInject.toast(context, "你还未安装微信，不能用微信登录");
        } else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // onResume compares WXEntryActivity.state with this same "login" string, so the two
            // must match for the server login to run.
            req.state = "login";
            wxapi.sendReq(req);
        }
    }

    /**
     * QQ登录
     */
    private void qqLogin() {
        dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), "正在加载QQ登录…");

        // A new Tencent instance is created on every QQ tap.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        // A valid session is logged out first, so both branches start login from a cleared session
        // and qqListener receives a fresh token and openid.
        if (!mTencent.isSessionValid()) {
            // The SDK delivers its result through onActivityResult, which hands it back to
            // qqListener.
            mTencent.login(LoginActivity.this, "all", qqListener);
        } else {
            mTencent.logout(context);
            mTencent.login(LoginActivity.this, "all", qqListener);
        }
    }

    private void login() {
        final String username = musername.getText().toString();
        String pwd = mpwd.getText().toString();

        // The checks run in order (phone number, then password), so only the first empty field
        // produces a toast.
        if (StringUtils.isEmpty(username)) {
            ViewInject.toast(this, getString(R.string.qsrsjhm));
        } else if (StringUtils.isEmpty(pwd)) {
            ViewInject.toast(this, getString(R.string.qsrmm));
        } else {
            HttpParams params = new HttpParams();
            params.put("phone", username);
            // The password is sent as the hash from StringUtils.getMD5, not as typed text.
            params.put("password", StringUtils.getMD5(pwd));
            params.put("clientid", UserConfig.clientid);

            HttpUtil.post("/api/member/login", params.get(), new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    dialog = ProgressDialog.show(LoginActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int error_code = response.getInt("error_code");
                        String message = response.getString("message");
                        // 1000 is the only error_code treated as success; any other code shows the
                        // server's message in a long toast.
                        if (error_code == 1000) {
                            int user_id = response.getInt("user_id");
                            String nickname = response.getString("nickname");
                            String head = response.getString("head");
                            String head_thumb = response.getString("head_thumb");
                            int sex = response.getInt("sex");
                            String province = response.getString("province");
                            String city = response.getString("city");
                            String county = response.getString("county");
                            String address = response.getString("address");
                            String brief = response.getString("brief");
                            int grade = response.getInt("grade");
                            int credit = response.getInt("credit");
                            // Read with getInt and then widened to long before it is stored.
                            long birthday = response.getInt("birthday");
                            int reject_friend = response.getInt("reject_friend");

                            UserConfig.user_id = user_id;
                            // Both phone and username receive the typed phone number.
                            UserConfig.phone = username;
                            UserConfig.username = username;
                            UserConfig.nickname = nickname;
                            UserConfig.portrait = head;
                            UserConfig.portrait_thumb = head_thumb;
                            UserConfig.grade = grade;
                            UserConfig.credit = credit;
                            UserConfig.sex = sex;
                            UserConfig.myprovince = province;
                            UserConfig.mycity = city;
                            UserConfig.mydistrict = county;
                            UserConfig.myaddress = address;
                            UserConfig.brief = brief;
                            UserConfig.birthday = birthday;
                            UserConfig.reject_friend = reject_friend;
                            // Called after every field has been assigned, so the saved preferences
                            // match the new login.
                            UserConfig.writePreference(context);

                            // Sent before finishing, so receivers can update their profile display
                            // as the screen closes.
                            sendBroadcastUpdateMember();
                            Intent intent = new Intent(context, MainActivity.class);
                            // The intent names MainActivity but is only a result payload for the
                            // caller; it is never started.
                            setResult(1, intent);
                            finish();
                        } else {
                            ViewInject.longToast(context, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    ViewInject.toast(context, getString(R.string.NetworkFailure));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    ViewInject.toast(context, getString(R.string.NetworkFailure));
                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                }
            });
        }
    }

    private void register() {
        Intent intent = new Intent(this, RegisterActivity.class);
        // Register and forget both use request code 0; onActivityResult does not branch on that
        // code, only on resultCode 3.
        startActivityForResult(intent, 0);
    }

    private void forget() {
        Intent intent = new Intent(this, ForgetActivity.class);
        startActivityForResult(intent, 0);
    }

    private void togglePwd() {
        // For example, starting hidden (0), a tap shows the open-eye icon, switches to plain text
        // and sets 1; the next tap reverses all three.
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
     * 更改个人资料
     */
    private void sendBroadcastUpdateMember() {
        Intent intentBroadcast = new Intent();
        // Receivers filter on the "mimi.intent.my" action and read doWhat from the extras.
        intentBroadcast.putExtra("doWhat", 4);
        intentBroadcast.setAction("mimi.intent.my");
        sendBroadcast(intentBroadcast);
    }

    /**
     * Created with the activity and reused by both qqLogin and onActivityResult, so the SDK always
     * reports to this same listener.
     */
    private QQListener qqListener = new QQListener();

    private class QQListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            if (o != null) {
                try {
                    // The SDK result is cast to JSONObject; a missing access_token, expires_in or
                    // openid throws and is caught below.
                    JSONObject result = (JSONObject) o;
                    String token = result.getString("access_token");
                    String expires = result.getString("expires_in");

                    qqname = result.getString("openid");

                    // Storing the token and openid on mTencent makes getQQToken return an
                    // authorized token for the UserInfo request.
                    mTencent.setAccessToken(token, expires);
                    mTencent.setOpenId(qqname);

                    new UserInfo(context, mTencent.getQQToken()).getUserInfo(qqUserListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ViewInject.toast(context, "QQ登录失败,返回为空");
            }
        }

        @Override
        public void onError(UiError uiError) {
            // Dismisses the dialog opened by qqLogin.
            dialog.dismiss();
            ViewInject.toast(context, uiError.errorMessage);
        }

        @Override
        public void onCancel() {
            dialog.dismiss();
        }
    }

    private IUiListener qqUserListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            // Closed before the server call, because that request's onStart replaces the dialog
            // field with a new one.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            try {
                JSONObject result = (JSONObject) o;
                // The QQ avatar URL in figureurl_qq_2 is sent to the server as head.
                String figureurl_qq_2 = result.getString("figureurl_qq_2");
                final String nickname = result.getString("nickname");
                final String city = result.getString("city");
                final String province = result.getString("province");
                final String gender = result.getString("gender");

                HttpParams params = new HttpParams();
                params.put("head", figureurl_qq_2);
                params.put("nickname", nickname);
                params.put("city", city);
                params.put("province", province);
                params.put("gender", gender);
                params.put("openid", qqname);
                params.put("clientid", UserConfig.clientid);

                HttpUtil.post("/api/member/qqlogin", params.get(), new JsonHttpResponseHandler() {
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
                                int user_id = response.getInt("user_id");
                                String head = response.getString("head");
                                String head_thumb = response.getString("head_thumb");

                                UserConfig.user_id = user_id;
                                // Nickname, province, city and gender come from the QQ profile;
                                // only user_id and the two head images come from the server reply.
                                UserConfig.nickname = nickname;

                                // "男" maps to 1 and "女" maps to 2; any other gender string leaves
                                // UserConfig.sex unchanged.
                                if ("男".equals(gender)) {
                                    UserConfig.sex = 1;
                                } else if ("女".equals(gender)) {
                                    UserConfig.sex = 2;
                                }

                                UserConfig.myprovince = province;
                                UserConfig.mycity = city;
                                UserConfig.portrait = head;
                                UserConfig.portrait_thumb = head_thumb;
                                UserConfig.writePreference(context);
                                sendBroadcastUpdateMember();

                                Intent intent = new Intent(context, MainActivity.class);
                                setResult(1, intent);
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
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError uiError) {
            dialog.dismiss();
        }

        @Override
        public void onCancel() {
            dialog.dismiss();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ登录的回调请求码
        if (requestCode == 11101) {
            // Hands the QQ result to the SDK, which then calls qqListener.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
        super.onActivityResult(requestCode, resultCode, data);

        // When a child screen returns result code 3, this screen also finishes with result 1, the
        // same as a successful login.
        if (resultCode == 3) {
            Intent intent = new Intent(this, MainActivity.class);
            setResult(1, intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);

        // Closes any dialog left open by weixinLogin or qqLogin once the user is back on this
        // screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Runs on every resume, but posts only when the WeChat callback has set state to "login";
        // the code it carries is exchanged at the wxlogin endpoint.
        if ("login".equals(WXEntryActivity.state)) {
            HttpParams params = new HttpParams();
            params.put("code", WXEntryActivity.code);
            params.put("clientid", UserConfig.clientid);

            HttpUtil.post("/api/member/wxlogin", params.get(), new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    dialog = ProgressDialog.show(LoginActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading));
                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int error_code = response.getInt("error_code");
                        String message = response.getString("message");

                        // On success this sets fewer UserConfig fields than the phone login;
                        // phone, grade, credit and the others keep their earlier values.
                        if (error_code == 1000) {
                            int user_id = response.getInt("user_id");
                            String nickname = response.getString("nickname");
                            String head = response.getString("head");
                            String head_thumb = response.getString("head_thumb");
                            int sex = response.getInt("sex");
                            String province = response.getString("province");
                            String city = response.getString("city");

                            UserConfig.user_id = user_id;
                            UserConfig.nickname = nickname;
                            UserConfig.portrait = head;
                            UserConfig.portrait_thumb = head_thumb;
                            UserConfig.sex = sex;
                            UserConfig.myprovince = province;
                            UserConfig.mycity = city;
                            UserConfig.writePreference(context);
                            sendBroadcastUpdateMember();

                            Intent intent = new Intent(context, MainActivity.class);
                            setResult(1, intent);
                            finish();
                        } else {
                            ViewInject.longToast(context, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with StatService.onResume, so the stats SDK sees each visit start and end.
        StatService.onPause(this);
    }

}
