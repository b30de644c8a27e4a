/*
 * Shows two settings toggles. The refuse-friends switch is sent to the server and saved locally
 * only after the server accepts it. The receiving-notice switch is stored only in the local
 * "config" preferences. initViews first shows the saved states, then attaches the refuse-friends
 * listener, and onCheckedChanged routes each change to refuseFriends or receivingNotice.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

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
import wsdl.mimi.utils.PreferenceHelper;

public class MessageAlertsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private ImageView mback;
    private ToggleButton mrefuseFriends;
    private ToggleButton mreceivingNotice;
    private ProgressDialog dialog;

    /**
     * Value last sent for the refuse-friends switch, 1 for on and 0 for off; the success callback
     * reads it to persist the same value.
     */
    private int reject_friend = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_alerts);
        findViewByIds();
        initViews();
    }

    private void findViewByIds() {
        mback = (ImageView) findViewById(R.id.iv_back);
        mrefuseFriends = (ToggleButton) findViewById(R.id.tb_refuse_friends);
        mreceivingNotice = (ToggleButton) findViewById(R.id.tb_receiving_notice);
    }

    private void initViews() {
        mback.setOnClickListener(this);
        // This listener is attached before the saved notice state is applied. If the uncheck below
        // changes the toggle, it runs receivingNotice, which only writes 0 locally.
        mreceivingNotice.setOnCheckedChangeListener(this);

        // Only the value 1 checks the switch; any other value leaves the layout's initial state.
        if (UserConfig.reject_friend == 1) {
            mrefuseFriends.setChecked(true);
        }

        int receiving_notice = PreferenceHelper.readInt(this, "config", "receiving_notice");
        // Only a stored 0 unchecks the notice toggle; other values keep its layout state.
        if (receiving_notice == 0) {
            mreceivingNotice.setChecked(false);
        }
        // Attached after the saved state is shown, so showing it sends nothing to the server.
        mrefuseFriends.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.tb_refuse_friends:
                refuseFriends();
                break;
            case R.id.tb_receiving_notice:
                receivingNotice();
                break;
        }
    }

    /**
     * 接收通知
     */
    private void receivingNotice() {
        // Maps the toggle to 1 or 0 and writes it to the "config" preferences; no request is made.
        int receiving_notice = 0;
        if (mreceivingNotice.isChecked()) {
            receiving_notice = 1;
        }
        PreferenceHelper.write(this, "config", "receiving_notice", receiving_notice);
    }

    /**
     * 拒绝好友开关
     */
    private void refuseFriends() {
        if (mrefuseFriends.isChecked()) {
            reject_friend = 1;
        } else {
            reject_friend = 0;
        }

        HttpParams params = new HttpParams();
        params.put("user_id", UserConfig.user_id);
        params.put("reject_friend", reject_friend);
        // Each flip of the switch posts at once, and the new value is applied only in onSuccess.
        HttpUtil.post("/api/member/refuse-friends", params.get(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = ProgressDialog.show(MessageAlertsActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int error_code = response.getInt("error_code");
                    String message = response.getString("message");

                    // On error_code 1000 the value is saved in the "config_user" preferences and
                    // in UserConfig.reject_friend. Otherwise the server's message is shown and the
                    // stored value stays as it was.
                    if (error_code == 1000) {
                        PreferenceHelper.write(MessageAlertsActivity.this, "config_user", "reject_friend", reject_friend);
                        UserConfig.reject_friend = reject_friend;
                    } else {
                        ViewInject.longToast(MessageAlertsActivity.this, message);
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
