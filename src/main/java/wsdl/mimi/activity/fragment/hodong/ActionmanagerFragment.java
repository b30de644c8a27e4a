/*
 * Shows two paged lists of activities behind two title tabs: the joined list, shown first and
 * fetched by GET from my-activity, and the released list, fetched by POST from activity-manage and
 * filtered by a radio group. Each list has its own rows, adapter, page index and force-refresh
 * flag, but both share one ProgressDialog and one page size. A refresh resets a list and calls its
 * getDatas method, which serves page 1 from CacheUtils when not forced and fetches later pages
 * from the network. Each setAdapter method parses a JSON page into OrderBean rows, appends them
 * and advances the page index. The pull callbacks and onResume pick a list by currentViewPosition.
 */
package wsdl.mimi.activity.fragment.hodong;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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
import wsdl.mimi.activity.fragment.BaseFragment;
import wsdl.mimi.adapter.OrderAdapter;
import wsdl.mimi.adapter.OrderMyAdapter;
import wsdl.mimi.bean.OrderBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.simplecache.CacheUtils;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.SystemTool;
import wsdl.mimi.widgets.XListView;

/**
 * 我参与的活动和我发布的活动
 */
public class ActionmanagerFragment extends BaseFragment implements
        View.OnClickListener, XListView.IXListViewListener, RadioGroup.OnCheckedChangeListener {
    private LayoutInflater inflater;

    /**
     * Disk cache holding the first page of each list; it is created again on every onCreateView.
     */
    private CacheUtils mcache;
    /**
     * Inflated once and reused by later onCreateView calls, so the lists and their rows survive a
     * rebuilt view.
     */
    private View rootView;
    private TextView tv_title1;
    private TextView tv_title2;
    private LinearLayout mllReleaseBox;// 我发布的活动box
    private LinearLayout mllJoinBox;// 我参与的活动box
    private XListView mlist;
    private XListView mlist2;
    private RadioGroup mtype;
    //我参与的活动
    private OrderMyAdapter madapter = null;
    /**
     * Rows of the joined list, shared with madapter; refresh() clears them and setAdapter appends
     * to them.
     */
    private List<OrderBean> mdatas = new ArrayList<OrderBean>();
    /**
     * Next page to request, starting at 1; setAdapter raises it after each non-empty page, and
     * refresh() sets it back to 1.
     */
    private int pageIndex = 1;
    /**
     * Used by both lists to detect the last page: a page shorter than 50 rows turns pull-to-load
     * off. It is not sent to the server.
     */
    private int pageSize = 50;
    /**
     * Set by refresh() so that getDatas fetches page 1 from the network instead of the cache;
     * getDatas clears it once the request is started.
     */
    private boolean refresh = false;
    private boolean isResume = false;
    //我发布的活动
    private OrderAdapter madapter2 = null;
    /**
     * Rows of the released list, shared with madapter2 and appended to by setAdapter2.
     */
    private List<OrderBean> mdatas2 = new ArrayList<OrderBean>();
    private int pageIndex2 = 1;
    /**
     * Filter for the released list, set by the radio group to -1 for all, 0, 2 or 3; it is sent as
     * "type" and also keys that list's cache.
     */
    private int type = -1;
    private boolean refresh2 = false;

    /**
     * Picks the list that onRefresh, onLoadMore and onResume act on; it starts at 1, the joined
     * list, which matches the tab loaded first.
     */
    private int currentViewPosition = 1;//0我发布的活动,1我参与的活动

    /**
     * One dialog covers requests from both lists.
     */
    private ProgressDialog dialog;
    /**
     * Set on the first switch to the released tab so that the switch itself loads only once; later
     * loads come from pulls, filter changes and onResume.
     */
    private boolean loadReleased = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated only on the first call; later calls reuse the same view tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.zzz_fragment_actionmanger,
                    container, false);
        }
        // A reused view can still be attached to the previous container, and returning it without
        // detaching makes Android throw IllegalStateException when it is added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        this.inflater = inflater;
        mcache = new CacheUtils(context);
        findViewByIds(rootView);
        initViews(rootView);
        // Only the joined list loads here, until a page of it has arrived: a view rebuilt from the
        // kept rootView still shows its rows. The released list waits for the first switch to its
        // tab.
        if (madapter == null) {
            getDatas();
        }
        return rootView;
    }

    private void findViewByIds(View rootView) {
        tv_title1 = (TextView) rootView.findViewById(R.id.tv_title1);
        tv_title2 = (TextView) rootView.findViewById(R.id.tv_title2);
        mllReleaseBox = (LinearLayout) rootView.findViewById(R.id.ll_my_release);
        mllJoinBox = (LinearLayout) rootView.findViewById(R.id.ll_my_join);
        mlist = (XListView) rootView.findViewById(R.id.lv_list);
        mlist2 = (XListView) rootView.findViewById(R.id.lv_list2);
        mtype = (RadioGroup) rootView.findViewById(R.id.rg_tyle);
    }

    /**
     * Both lists get this fragment as their listener, which is why onRefresh and onLoadMore must
     * branch on currentViewPosition.
     */
    private void initViews(View rootView) {
        tv_title1.setOnClickListener(this);
        tv_title2.setOnClickListener(this);

        //我参与的
        mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
        mlist.setPullRefreshEnable(true);
        mlist.setPullLoadEnable(true);
        mlist.setXListViewListener(this);

        //我发布的
        mlist2.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
        mlist2.setPullRefreshEnable(true);
        mlist2.setPullLoadEnable(true);
        mlist2.setXListViewListener(this);

        // Every change of the checked button refetches the released list from page 1.
        mtype.setOnCheckedChangeListener(this);
    }

    /**
     * A tap acts only when it switches to the other tab, swapping the highlight and which box is
     * visible. Going back to the joined tab does not reload it, because that list was loaded when
     * the view was created.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title1://我发布的活动
                if (currentViewPosition == 1) {
                    //当前不在该页时才进行切换操作
                    currentViewPosition = 0;
                    tv_title1.setBackgroundResource(R.drawable.zzz_shape_actiontitle1bg);
                    tv_title2.setBackgroundResource(0);
                    tv_title1.setTextColor(getResources().getColor(R.color.main_1));
                    tv_title2.setTextColor(Color.WHITE);
                    mllJoinBox.setVisibility(View.GONE);
                    mllReleaseBox.setVisibility(View.VISIBLE);
                    //首次切换时加载我发布的活动
                    if (!loadReleased) {
                        refresh2();
                        loadReleased = true;
                    }

                }

                break;
            case R.id.tv_title2://我参与的活动
                if (currentViewPosition == 0) {
                    //当前不在该页时才进行切换操作
                    currentViewPosition = 1;
                    tv_title2.setBackgroundResource(R.drawable.zzz_shape_actiontitle2bg);
                    tv_title1.setBackgroundResource(0);
                    tv_title2.setTextColor(getResources().getColor(R.color.main_1));
                    tv_title1.setTextColor(Color.WHITE);
                    mllReleaseBox.setVisibility(View.GONE);
                    mllJoinBox.setVisibility(View.VISIBLE);

                }
                break;
            default:
                break;
        }
    }

    /**
     * An id not listed below leaves type as it was, yet refresh2 still runs and refetches with the
     * previous filter.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_all://全部
                type = -1;
                break;
            case R.id.rb_audit://审核中
                type = 0;
                break;
            case R.id.rb_in_progress://进行中
                type = 2;
                break;
            case R.id.rb_over://已结束
                type = 3;
                break;
            default:
                break;
        }
        refresh2();
    }


    @Override
    public void onResume() {
        super.onResume();
        // While the released tab is shown, each resume fetches its page 1 again from the network.
        // The joined list is not reloaded here, and on first creation position 1 skips this.
        if (currentViewPosition != 1) {
            refresh2();
        }
        StatService.onResume(context);
    }

    //刷新
    private void refresh() {
        // With no network nothing is reset, so the rows already shown stay in place.
        if (!SystemTool.checkNet(context)) {
            ViewInject.toast(context, getString(R.string.NetworkFailure));
        } else {
            refresh = true;
            pageIndex = 1;
            mdatas.clear();
            // Turned back on because a short page may have switched it off earlier.
            mlist.setPullLoadEnable(true);
            getDatas();
        }
    }

    //获取数据
    private void getDatas() {
        // Only an unforced page 1 may come from the cache. For example, on first view creation
        // with a cached array, the rows appear with no request and pageIndex becomes 2, so the
        // next load-more fetches page 2 from the server.
        if (pageIndex == 1) {//最新数据
            if (refresh) {
                getHttpDatas();
                // The request runs asynchronously, so the flag is cleared before any response
                // arrives; it only decides this one call.
                refresh = false;
            } else {
                JSONArray jsonArray = mcache.getCacheActivityMy();
                if (jsonArray == null) {
                    getHttpDatas();
                } else {
                    setAdapter(jsonArray);
                }
            }
        } else {
            getHttpDatas();
        }
    }

    //网络获取数据
    private void getHttpDatas() {
        if (!SystemTool.checkNet(context)) {
            ViewInject.toast(context, getString(R.string.NetworkFailure));
        } else {
            HttpParams params = new HttpParams();
            params.put("page", pageIndex);
            params.put("user_id", UserConfig.user_id);
            // Sends the page number and the user id; the response is expected to be a JSON array
            // of joined activities.
            HttpUtil.get("/api/member/my-activity", params.get(),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            doShowing();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            // The cache holds the first page as the server last sent it.
                            if (pageIndex == 1) {
                                mcache.cacheActivityMy(response);
                            }
                            // Rows are appended, so a refresh must clear mdatas before the
                            // request.
                            setAdapter(response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            // Each failure overload shows the same toast, because the handler
                            // calls whichever one matches the shape of the error body.
                            ViewInject.toast(context, getString(R.string.NetworkFailure));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

                            ViewInject.toast(context, getString(R.string.NetworkFailure));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {

                            ViewInject.toast(context, getString(R.string.NetworkFailure));
                        }

                        @Override
                        public void onFinish() {
                            doDismiss();
                        }
                    });
        }
    }

    private void doShowing() {
        // A new dialog is shown unless the last one is still showing.
        if (dialog == null || !dialog.isShowing()) {
            dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
        }
    }

    private void doDismiss() {
        // The null check covers a finish that arrives before any dialog was made.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    //设置adapter
    private void setAdapter(JSONArray jsonArray) {
        // Any missing key or wrong type throws JSONException and stops the loop. Rows added before
        // the bad item stay in mdatas, but the adapter is not notified and pageIndex does not
        // advance.
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                OrderBean data = new OrderBean();
                data.setId(item.getInt("activity_id"));
                data.setApply_id(item.getInt("apply_id"));
                data.setStatus(item.getInt("status"));
                data.setTitle(item.getString("title"));
                data.setHead(item.getString("head"));
                data.setUser_id(item.getInt("user_id"));
                data.setTime(item.getLong("time"));
                data.setNickname(item.getString("nickname"));
                data.setCredit(item.getInt("credit"));
                data.setGrade(item.getInt("grade"));
                data.setPart_evaluate_status(item.getInt("evaluate_status"));
                // An empty string means the activity has no evaluation; otherwise the same value
                // is read again as an object. The score and impression setters are then skipped.
                String evaluate = item.getString("evaluate");
                if (!"".equals(evaluate)) {
                    JSONObject evaluateObject = item.getJSONObject("evaluate");
                    data.setTime_score(evaluateObject.getInt("time_score"));
                    data.setFun_score(evaluateObject.getInt("fun_score"));
                    // The impression list is set only when the field is not an empty string.
                    if (!"".equals(evaluateObject.getString("impression"))) {
                        JSONArray impressionArray = evaluateObject.getJSONArray("impression");
                        ArrayList<String> impressions = new ArrayList<String>();
                        for (int j = 0; j < impressionArray.length(); j++) {
                            impressions.add(impressionArray.getString(j));
                        }
                        data.setImpression(impressions);
                    }
                }
                mdatas.add(data);
            }
            // The adapter is made on the first page and reused later; a non-null madapter also
            // stops onCreateView from loading again.
            if (madapter == null) {
                madapter = new OrderMyAdapter(context, mdatas, R.layout.item_activity_my);
                mlist.setAdapter(madapter);
            } else {
                madapter.notifyDataSetChanged();
            }
            // With 50 rows pageIndex goes from 1 to 2 and load-more stays on; with 20 rows it
            // advances and load-more turns off. With 0 rows the index stays, load-more turns off
            // and a "no more" toast shows.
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
        // The pull animation is stopped right after the request is started, without waiting for
        // the response.
        if (currentViewPosition == 1) {
            refresh();
            onLoad();
        } else {
            refresh2();
            onLoad2();
        }
    }

    @Override
    public void onLoadMore() {
        // When pageIndex is still 1, for example after a failed first request, this load may be
        // answered from the cache instead of the network.
        if (currentViewPosition == 1) {
            getDatas();
            onLoad();
        } else {
            getDatas2();
            onLoad2();
        }
    }

    /**
     * Stops both the header and footer animations of the joined list and stamps the current time
     * as its refresh time.
     */
    private void onLoad() {
        mlist.stopRefresh();
        mlist.stopLoadMore();
        mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
    }


    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(context);
    }

    //刷新
    private void refresh2() {
        if (!SystemTool.checkNet(context)) {
            ViewInject.toast(context, getString(R.string.NetworkFailure));
        } else {
            refresh2 = true;
            pageIndex2 = 1;
            mdatas2.clear();
            mlist2.setPullLoadEnable(true);
            getDatas2();
        }
    }

    //获取数据
    private void getDatas2() {
        // The cache is read under the current type, so each filter keeps its own first page.
        if (pageIndex2 == 1) {//最新数据
            if (refresh2) {
                getHttpDatas2();
                refresh2 = false;
            } else {
                JSONArray jsonArray = mcache.getCacheActivityManage(type);
                if (jsonArray == null) {
                    getHttpDatas2();
                } else {
                    setAdapter2(jsonArray);
                }
            }

        } else {
            getHttpDatas2();
        }
    }

    //网络获取数据
    private void getHttpDatas2() {
        if (!SystemTool.checkNet(context)) {
            ViewInject.toast(context, getString(R.string.NetworkFailure));
        } else {
            // Unlike the joined list, this request is a POST and also carries the filter type.
            HttpParams params = new HttpParams();
            params.put("page", pageIndex2);
            params.put("user_id", UserConfig.user_id);
            params.put("type", type);
            HttpUtil.post("/api/member/activity-manage", params.get(),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            doShowing();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            // Only page 1 is cached, keyed by type as read when the response
                            // arrives.
                            if (pageIndex2 == 1) {
                                mcache.cacheActivityManage(response, type);
                            }
                            setAdapter2(response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            // Each failure overload shows the same network toast as the joined
                            // list.
                            ViewInject.toast(context, getString(R.string.NetworkFailure));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

                            ViewInject.toast(context, getString(R.string.NetworkFailure));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {

                            ViewInject.toast(context, getString(R.string.NetworkFailure));
                        }

                        @Override
                        public void onFinish() {
                            doDismiss();
                        }
                    });
        }
    }

    //设置adapter
    private void setAdapter2(JSONArray jsonArray) {
        // Reads fewer fields than setAdapter, including the confirmed and participant counts. It
        // follows the same paging rule and the same JSONException behaviour.
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                OrderBean data = new OrderBean();
                data.setId(item.getInt("id"));
                data.setStatus(item.getInt("status"));
                data.setTitle(item.getString("title"));
                data.setConfirm_num(item.getInt("confirm_num"));
                data.setPart_num(item.getInt("part_num"));
                data.setTime(item.getLong("time"));
                mdatas2.add(data);
            }
            // Created on the first page of the released list and reused by later pages and filter
            // changes.
            if (madapter2 == null) {
                madapter2 = new OrderAdapter(context, mdatas2, R.layout.item_activity_manage,manager,getActivity());
                mlist2.setAdapter(madapter2);
            } else {
                madapter2.notifyDataSetChanged();
            }
            // The same 50-row rule as the joined list decides when this list's load-more turns
            // off.
            if (jsonArray.length() > 0) {
                pageIndex2++;
                if (jsonArray.length() < pageSize) {
                    mlist2.setPullLoadEnable(false);
                }
            } else {
                mlist2.setPullLoadEnable(false);
                ViewInject.toast(context, getString(R.string.xlistview_no_more));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same as onLoad, for the released list.
     */
    private void onLoad2() {
        mlist2.stopRefresh();
        mlist2.stopLoadMore();
        mlist2.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
    }
}
