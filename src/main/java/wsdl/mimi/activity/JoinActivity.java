/*
 * Shows a paged list of the activities that one user joined; the user id and nickname come from
 * the intent extras and are used for the title and the query. On the first onResume, page one
 * comes from the per-user cache if it has one, and otherwise from the server. Every later
 * onResume, and every pull-to-refresh, clears the list and requests page one from the server
 * again. Each page passes through setAdapter, which appends rows to the shared mdatas list,
 * advances pageIndex and turns off load-more once a page comes back short or empty.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.adapter.ActivityHomeAdapter;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.simplecache.CacheUtils;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.SystemTool;
import wsdl.mimi.widgets.XListView;

/**
 * 用户参与的活动
 */
public class JoinActivity extends Activity implements View.OnClickListener,
        XListView.IXListViewListener {

    private Context context;
    private ProgressDialog dialog;
    /**
     * Stores page one per user id, so that the screen can fill the list on its first onResume
     * without sending a request.
     */
    private CacheUtils mcache;

    private TextView mtitle;
    private ImageView mback;
    private XListView mlist;

    /**
     * Stays 0 when the intent has no extras, and that 0 is still sent as the user_id query
     * parameter.
     */
    private int user_id;
    private String nickname;

    private ActivityHomeAdapter madapter = null;
    /**
     * The same list instance is handed to the adapter: setAdapter appends to it and refresh clears
     * it, so calling notifyDataSetChanged is enough to update the view.
     */
    private List<WeiGuanBean> mdatas = new ArrayList<WeiGuanBean>();

    /**
     * The next page to request, starting at 1; setAdapter increments it only after a non-empty
     * page has been read.
     */
    private int pageIndex = 1;
    /**
     * Never sent to the server; it only marks the last page. For example, a page of 30 items is
     * fewer than 50, so load-more is turned off.
     */
    private int pageSize = 50;

    /**
     * When true, getDatas skips the cache for page one; it is reset once the request has been
     * started.
     */
    private boolean refresh = false; // 是否刷新
    private boolean isResume = false;// 判断是否是onresume进来的

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);
        context = this;
        mcache = new CacheUtils(context);
        findViewByIds();
        initViews();
        // Must run after findViewByIds, because it writes the title into mtitle.
        initDatas();
    }

    private void findViewByIds() {
        mtitle = (TextView) findViewById(R.id.tv_title);
        mback = (ImageView) findViewById(R.id.iv_back);
        mlist = (XListView) findViewById(R.id.mlv_list);
    }

    private void initViews() {
        mback.setOnClickListener(this);

        mlist.setPullLoadEnable(true);
        mlist.setXListViewListener(this);
        mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
    }

    private void initDatas() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            user_id = bundle.getInt("user_id");
            nickname = bundle.getString("nickname");
            mtitle.setText(nickname + "参与的活动");
        }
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
    public void onResume() {
        super.onResume();
        StatService.onResume(this);

        // The first resume (right after onCreate) may use the cache; later resumes force a server
        // reload so that changes made elsewhere appear.
        if (!isResume) {
            getDatas();
            isResume = true;
        } else {
            refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any progress dialog still open from a pending request when the activity is
        // destroyed.
        doDismiss();
    }

    /**
     * 刷新
     */
    private void refresh() {
        // When offline, the list and the paging state are left exactly as they were.
        if (!SystemTool.checkNet(context)) {
            ViewInject.toast(context, getString(R.string.NetworkFailure));
        } else {
            refresh = true;
            pageIndex = 1;
            // Clears and notifies before fetching, so the new page one is not appended after stale
            // rows.
            mdatas.clear();
            if (madapter != null) {
                madapter.notifyDataSetChanged();
            }
            // Turns load-more back on, since an earlier short page may have turned it off.
            mlist.setPullLoadEnable(true);
            getDatas();
        }
    }

    private void getDatas() {
        // Only page one can be served from the cache; every later page goes to the server.
        if (pageIndex == 1) {
            if (refresh) {
                getHttpDatas();
                refresh = false;
            } else {
                JSONArray jsonArray = mcache.getJoinActivity(user_id);
                if (jsonArray == null) {
                    getHttpDatas();
                } else {
                    // Cached data takes the same path as server data, so pageIndex moves to 2 and
                    // the next load-more asks the server for page 2.
                    setAdapter(jsonArray);
                }
            }

        } else {
            getHttpDatas();
        }
    }

    private void getHttpDatas() {
        if (!SystemTool.checkNet(context)) {
            ViewInject.toast(context, getString(R.string.NetworkFailure));
        } else {
            HttpParams params = new HttpParams();
            params.put("page", pageIndex);
            params.put("user_id", user_id);

            HttpUtil.get("/api/member/join-activity", params.get(),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            doShowing();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            // 缓存: the first page as the server last sent it
                            if (pageIndex == 1) {
                                // Must run before setAdapter, because setAdapter increments
                                // pageIndex and the check above would then be false.
                                mcache.cacheJoinActivity(response, user_id);
                            }
                            setAdapter(response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // The three onFailure overloads cover text, JSON-array and JSON-object
                            // error bodies; each one only shows a toast and leaves pageIndex
                            // unchanged, so a retry asks for the same page.
                            ViewInject.toast(context, getString(R.string.NetworkFailure));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            ViewInject.toast(context, getString(R.string.NetworkFailure));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            ViewInject.toast(context, getString(R.string.NetworkFailure));
                        }

                        @Override
                        public void onFinish() {
                            // Runs after both success and failure, so the dialog opened in onStart
                            // is always dismissed.
                            doDismiss();
                        }
                    });
        }
    }

    private void doShowing() {
        // Skips opening a second dialog while one is still showing.
        if (dialog == null || !dialog.isShowing()) {
            dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
        }
    }

    private void doDismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void setAdapter(JSONArray jsonArray) {
        try {
            // The org.json getters throw JSONException when a key is missing or has the wrong
            // type; because the catch sits outside the loop, items added before the bad one stay
            // in mdatas and the paging update below is skipped.
            for (int i = 0; i < jsonArray.length(); i++) {
                WeiGuanBean weiGuanBean = new WeiGuanBean();
                weiGuanBean.setId(jsonArray.getJSONObject(i).getInt("activity_id"));
                weiGuanBean.setTitle(jsonArray.getJSONObject(i).getString("title"));
                weiGuanBean.setParent_id(jsonArray.getJSONObject(i).getInt("parent_id"));
                weiGuanBean.setLabel(jsonArray.getJSONObject(i).getString("label"));
                weiGuanBean.setStatus(jsonArray.getJSONObject(i).getInt("status"));
                weiGuanBean.setDistrict(jsonArray.getJSONObject(i).getString("district"));
                weiGuanBean.setAddress(jsonArray.getJSONObject(i).getString("address"));
                weiGuanBean.setStart_time(jsonArray.getJSONObject(i).getLong("time"));
                mdatas.add(weiGuanBean);
            }

            // The adapter is created once, bound to mdatas; after that, calls only notify it.
            if (madapter == null) {
                madapter = new ActivityHomeAdapter(context, mdatas, R.layout.item_home_activity);
                mlist.setAdapter(madapter);
            } else {
                madapter.notifyDataSetChanged();
            }

            // For example, 50 items advance pageIndex and keep load-more on, 12 items advance it
            // and turn load-more off, and 0 items turn it off and show the "no more" toast.
            if (jsonArray.length() > 0) {
                pageIndex++;
                if (jsonArray.length() < pageSize) {
                    mlist.setPullLoadEnable(false);
                }
            } else {
                mlist.setPullLoadEnable(false);
                ViewInject.toast(context, getString(R.string.xlistview_no_more));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // onLoad runs right after the request starts, so the pull header stops at once while the
        // progress dialog shows the load.
        refresh();
        onLoad();
    }

    @Override
    public void onLoadMore() {
        getDatas();
        onLoad();
    }

    /**
     * Stops both the header and footer indicators and stamps the current time as the refresh time
     * shown in the header.
     */
    private void onLoad() {
        mlist.stopRefresh();
        mlist.stopLoadMore();
        mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
    }

}
