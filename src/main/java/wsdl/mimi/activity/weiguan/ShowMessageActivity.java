/*
 * Lists and posts messages for one item passed in the Intent as a serialized WeiGuanBean. getDatas
 * posts the current page number and the item id to /api/activity/message-list and appends the
 * returned messages to mdatas, which WeiGuanMessageAdapter shows in an XListView. Pull-to-refresh
 * resets to page 1 and clears the list, while load-more requests the next page. The send button
 * opens LoginActivity when no user is logged in. Otherwise it posts the typed text to
 * /api/activity/message and, on success, inserts a locally built message at the top. Both requests
 * share mdatas, madapter and the progress dialog field.
 */
package wsdl.mimi.activity.weiguan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.activity.LoginActivity;
import wsdl.mimi.adapter.WeiGuanMessageAdapter;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.bean.WeiGuanMessageBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.utils.SystemTool;
import wsdl.mimi.widgets.XListView;

/**
 * 围观消息留言
 */
public class ShowMessageActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {

    /**
     * 控件
     */
    private ImageView mback;
    /**
     * Delivers pull-to-refresh and load-more through the IXListViewListener callbacks this
     * activity implements.
     */
    private XListView mlist;
    private EditText mcontent;
    private Button msend;
    /**
     * Shared by both requests: each onStart replaces it with a new dialog, and each onFinish
     * dismisses whichever dialog is current.
     */
    private ProgressDialog dialog;


    /**
     * 数据
     */
    private WeiGuanBean bean = null;
    private WeiGuanMessageAdapter madapter = null;
    /**
     * The one list instance handed to the adapter; it is only cleared or added to, never
     * reassigned.
     */
    private List<WeiGuanMessageBean> mdatas = new ArrayList<WeiGuanMessageBean>();
    /**
     * The next page to request, starting at 1 and advanced only by a non-empty page response.
     */
    private int pageIndex = 1;
    private int pageSize = 30;
    /**
     * The text captured when send runs, which the success callback later copies into the new
     * message.
     */
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_message);

        findViewByIds();
        initViews();
        initDatas();
    }

    private void findViewByIds() {
        mback = (ImageView) findViewById(R.id.iv_back);
        mcontent = (EditText) findViewById(R.id.ed_message);
        msend = (Button) findViewById(R.id.bt_send);
        mlist = (XListView) findViewById(R.id.lv_list);
    }

    private void initViews() {
        mback.setOnClickListener(ShowMessageActivity.this);
        msend.setOnClickListener(ShowMessageActivity.this);
        // Turns on the load-more footer, which calls onLoadMore.
        mlist.setPullLoadEnable(true);
        mlist.setXListViewListener(ShowMessageActivity.this);
        mlist.setOnItemClickListener(onItemClickListener);
    }

    private void initDatas() {
        Bundle bundle = this.getIntent().getExtras();
        // Without extras no request is made and bean stays null.
        if (bundle != null) {
            bean = (WeiGuanBean) bundle.getSerializable("mimi.weiguan.bean");
            getDatas();
            mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
        }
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
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Resets to page 1 and empties the list at once, so the old messages vanish before the new
        // first page arrives.
        pageIndex = 1;
        mdatas.clear();
        if (madapter != null) {
            madapter.notifyDataSetChanged();
        }

        getDatas();
        // getDatas only starts the request, and the results arrive later through the handler.
        // onLoad therefore stops the refresh and load-more indicators without waiting for them.
        onLoad();
    }

    @Override
    public void onLoadMore() {
        // Requests pageIndex as it stands, which the last non-empty response has already advanced.
        getDatas();
        onLoad();
    }

    private void onLoad() {
        mlist.stopRefresh();
        mlist.stopLoadMore();
        mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
    }

    private void getDatas() {
        final HttpParams params = new HttpParams();
        // Sends only the page number and the item id.
        params.put("page", pageIndex);
        params.put("activity_id", bean.getId());

        HttpUtil.post("/api/activity/message-list", params.get(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                dialog = ProgressDialog.show(ShowMessageActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject job = response.getJSONObject(i);
                        WeiGuanMessageBean data = new WeiGuanMessageBean();
                        data.setId(job.getInt("id"));
                        data.setUser_id(job.getInt("user_id"));
                        data.setActivity_id(job.getInt("activity_id"));
                        data.setContent(job.getString("content"));
                        data.setCreate_time(job.getInt("create_time"));
                        JSONObject user = job.getJSONObject("user");
                        data.setPhone(user.getString("phone"));
                        data.setNickname(user.getString("nickname"));
                        data.setHead_thumb(user.getString("head_thumb"));
                        data.setGrade(user.getInt("grade"));
                        data.setCredit(user.getInt("credit"));
                        mdatas.add(data);
                    }

                    // The adapter is created once, on the first response or post, and wraps mdatas
                    // itself, so later loads just change mdatas and notify.
                    if (madapter == null) {
                        madapter = new WeiGuanMessageAdapter(ShowMessageActivity.this, mdatas, R.layout.item_weiguan_message);
                        mlist.setAdapter(madapter);
                    } else {
                        madapter.notifyDataSetChanged();
                    }
                    // An empty page shows the no-more toast and leaves pageIndex alone. For
                    // example, after pages 1 and 2 return rows, pageIndex is 3; if page 3 is
                    // empty, the next load-more asks for page 3 again.
                    if (response.length() > 0) {
                        pageIndex++;
                    } else {
                        ViewInject.toast(ShowMessageActivity.this, getString(R.string.xlistview_no_more));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The three failure overloads cover text, array and object error bodies, and each
                // shows the same network-failure toast.
                ViewInject.toast(ShowMessageActivity.this, getString(R.string.NetworkFailure));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                ViewInject.toast(ShowMessageActivity.this, getString(R.string.NetworkFailure));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ViewInject.toast(ShowMessageActivity.this, getString(R.string.NetworkFailure));
            }

            @Override
            public void onFinish() {
                // Runs after success or failure, so the dialog from onStart is closed either way.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions are shifted down by one before indexing mdatas; the range check skips
            // the header and positions past the end of mdatas.
            int index = position - 1;
            if (index >= 0 && index < mdatas.size()) {
                WeiGuanMessageBean bean = mdatas.get(index);
            }
        }
    };

    private void send() {
        // A user_id of 0 sends the user to LoginActivity instead of posting. onActivityResult does
        // nothing with the result, so the message has to be sent again after logging in.
        if (UserConfig.user_id == 0) {
            Intent intent = new Intent(ShowMessageActivity.this, LoginActivity.class);
            startActivityForResult(intent, 0);
        } else {
            content = mcontent.getText().toString();
            // Text that StringUtils.isEmpty treats as empty shows a prompt and sends nothing.
            if (StringUtils.isEmpty(content)) {
                ViewInject.toast(ShowMessageActivity.this, getString(R.string.say_something));
                return;
            }
            HttpParams params = new HttpParams();
            params.put("user_id", UserConfig.user_id);
            params.put("activity_id", bean.getId());
            params.put("content", content);

            HttpUtil.post("/api/activity/message", params.get(), new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    dialog = ProgressDialog.show(ShowMessageActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // The reply is an object with error_code and message. Only error_code 1000
                        // takes the success path; any other code shows the message as a long
                        // toast.
                        int error_code = response.getInt("error_code");
                        String message = response.getString("message");
                        if (error_code == 1000) {
                            ViewInject.toast(ShowMessageActivity.this, message);
                            WeiGuanMessageBean messageBean = new WeiGuanMessageBean();
                            // Only the id comes from the server. The other fields come from the
                            // current UserConfig values and StringUtils.time(), so the row is
                            // shown without reloading the list.
                            messageBean.setId(response.getInt("id"));
                            messageBean.setActivity_id(bean.getId());
                            messageBean.setUser_id(UserConfig.user_id);
                            messageBean.setContent(content);
                            messageBean.setCreate_time(StringUtils.time());
                            messageBean.setPhone(UserConfig.phone);
                            messageBean.setNickname(UserConfig.nickname);
                            messageBean.setHead_thumb(UserConfig.portrait_thumb);
                            messageBean.setGrade(UserConfig.grade);
                            messageBean.setCredit(UserConfig.credit);
                            // Inserted at index 0 so the user's own message appears at the top. The
                            // list has no adapter yet when no page has loaded.
                            mdatas.add(0, messageBean);
                            if (madapter == null) {
                                madapter = new WeiGuanMessageAdapter(ShowMessageActivity.this, mdatas, R.layout.item_weiguan_message);
                                mlist.setAdapter(madapter);
                            } else {
                                madapter.notifyDataSetChanged();
                            }

                            // The input is cleared only on success, so a rejected or failed send
                            // keeps the typed text.
                            mcontent.setText("");
                        } else {
                            ViewInject.longToast(ShowMessageActivity.this, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    ViewInject.toast(ShowMessageActivity.this, getString(R.string.NetworkFailure));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    ViewInject.toast(ShowMessageActivity.this, getString(R.string.NetworkFailure));
                }

                @Override
                public void onFinish() {
                    // Closes the dialog opened in this request's onStart after success or failure.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with StatService.onPause in onPause for statistics reporting.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }


}
