/*
 * Sends the user's feedback text together with their user_id to the server. send checks the text,
 * posts it, and its callbacks show a progress dialog in onStart and dismiss it in onFinish. On
 * success the user is thanked, the field is cleared and the screen closes two seconds later.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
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

public class FeedbackActivity extends Activity implements View.OnClickListener {

    private ImageView mback;
    private Button msend;
    private EditText mcontent;
    /**
     * Created in the request's onStart and dismissed in its onFinish.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViewByIds();
        initViews();
    }

    private void findViewByIds() {
        mback = (ImageView) findViewById(R.id.iv_back);
        msend = (Button) findViewById(R.id.bt_send);
        mcontent = (EditText) findViewById(R.id.et_content);
    }

    private void initViews() {
        mback.setOnClickListener(this);
        msend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_send:
                send();
                break;
        }
    }

    private void send() {
        String content = mcontent.getText().toString();
        // Empty input shows the feedback hint as a toast, and nothing is sent.
        if (StringUtils.isEmpty(content)) {
            ViewInject.toast(this, getString(R.string.hint_feedback));
        } else {
            HttpParams params = new HttpParams();
            params.put("user_id", UserConfig.user_id);
            params.put("content", content);
            HttpUtil.post("/api/member/feedback", params.get(), new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    dialog = ProgressDialog.show(FeedbackActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int error_code = response.getInt("error_code");
                        String message = response.getString("message");

                        // error_code 1000 is the success branch; any other value shows the
                        // server's message as a long toast and leaves the text in place so it can
                        // be sent again.
                        if (error_code == 1000) {
                            ViewInject.toast(FeedbackActivity.this, getString(R.string.thx_feedback));
                            // Clearing the field means a second tap during the two-second wait
                            // hits the empty check and sends nothing more.
                            mcontent.setText("");
                            // finish is posted 2000 ms later so the thanks toast can be seen
                            // before the screen closes.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 2000);
                        } else {
                            ViewInject.longToast(FeedbackActivity.this, message);
                        }

                    } catch (JSONException e) {
                        // A reply without error_code or message is only logged, and the user sees
                        // no toast.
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

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this page to StatService on resume; onPause sends the matching pause.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
