/*
 * Lists the activities the user has joined, fifty per page, with pull-to-refresh and
 * pull-to-load-more on an XListView. onResume drives loading. The first time, it calls getDatas,
 * which shows the cached first page if there is one and otherwise requests
 * /api/member/my-activity. Every later resume calls refresh, which resets to page one and forces a
 * network fetch. setAdapter appends each page to mdatas, advances pageIndex and turns off
 * load-more when a page comes back short or empty. pageIndex, refresh and mdatas are the state
 * these calls share.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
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
 * 我参与的活动
 * 
 */
public class MyParticipateActivity extends Activity implements
		View.OnClickListener, XListView.IXListViewListener {

	private Context context;
	private XListView mlist;
	private ImageView mbak;

	private ProgressDialog dialog;

	private OrderMyAdapter madapter = null;
	private List<OrderBean> mdatas = new ArrayList<OrderBean>();

	private int pageIndex = 1; // 当前页
	private int pageSize = 50; // 每页多少条
	private CacheUtils mcache; // 缓存数据类
	/**
	 * Set by refresh and cleared by getDatas, so that a refresh bypasses the cache for page one.
	 */
	private boolean refresh = false; // 是否刷新操作

	/**
	 * False until the first onResume; it decides between the cache-first load and a forced
	 * refresh.
	 */
	private boolean isResume = false; // 是否第一次进入

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_participate);
		context = this;
		mcache = new CacheUtils(context);

		findViewByIds();
		initViews();

	}

	private void findViewByIds() {
		mbak = (ImageView) findViewById(R.id.iv_back);
		mlist = (XListView) findViewById(R.id.lv_list);
	}

	private void initViews() {
		mbak.setOnClickListener(this);

		mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
		mlist.setPullRefreshEnable(true);
		mlist.setPullLoadEnable(true);
		mlist.setXListViewListener(this);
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
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// onCreate loads no data, so the first resume is what fills the list.
		if (!isResume) {
			getDatas();
			isResume = true;
		} else {
			refresh();
		}
	}

	// 刷新
	private void refresh() {
		// Offline, nothing is cleared and the current list stays on screen.
		if (!SystemTool.checkNet(context)) {
			ViewInject.toast(context, getString(R.string.NetworkFailure));
		} else {
			refresh = true;
			pageIndex = 1;
			// Clearing before the fetch keeps appended pages from doubling the list; notifying at
			// once shows the empty list until the reply arrives.
			mdatas.clear();
			if (madapter != null) {
				madapter.notifyDataSetChanged();
			}
			mlist.setPullLoadEnable(true);
			getDatas();
		}
	}

	// 获取数据
	private void getDatas() {
		// Only page one may come from the cache; later pages always go to the server.
		if (pageIndex == 1) {
			if (refresh) {
				getHttpDatas(); // 刷新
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

	// http获取数据
	private void getHttpDatas() {
		// 检测网络
		if (!SystemTool.checkNet(context)) {
			ViewInject.toast(context, getString(R.string.NetworkFailure));
		} else {
			HttpParams params = new HttpParams();
			// pageIndex is the page to fetch, already advanced by setAdapter after each non-empty
			// page.
			params.put("page", pageIndex);
			params.put("user_id", UserConfig.user_id);
			HttpUtil.get("/api/member/my-activity", params.get(),
					new JsonHttpResponseHandler() {
						@Override
						public void onStart() {
							doShowing();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONArray response) {
							// The cache holds the first page as the server last sent it.
							if (pageIndex == 1) {
								mcache.cacheActivityMy(response);
							}
							setAdapter(response);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							ViewInject.toast(context,
									getString(R.string.NetworkFailure));
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONArray errorResponse) {
							ViewInject.toast(context,
									getString(R.string.NetworkFailure));
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							ViewInject.toast(context,
									getString(R.string.NetworkFailure));
						}

						@Override
						public void onFinish() {
							doDismiss();
						}
					});
		}
	}

	/**
	 * Creates and shows the dialog only while the field is null; doDismiss hides it but leaves the
	 * field set.
	 */
	private void doShowing() {
		if (dialog == null) {
			dialog = ProgressDialog.show(context,
					getString(R.string.PleaseWait),
					getString(R.string.Loading));
		}
	}

	private void doDismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Each element must carry every key read below; a missing one throws, skipping the rest of the
	 * array and the paging update.
	 */
	private void setAdapter(JSONArray jsonArray) {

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

				// An empty "evaluate" string means no evaluation; otherwise it is read as an
				// object, and the same empty-string rule applies to its "impression" array.
				String evaluate = item.getString("evaluate");
				if (!"".equals(evaluate)) {
					JSONObject evaluateObject = item.getJSONObject("evaluate");
					data.setTime_score(evaluateObject.getInt("time_score"));
					data.setFun_score(evaluateObject.getInt("fun_score"));
					if (!"".equals(evaluateObject.getString("impression"))) {
						JSONArray impressionArray = evaluateObject.getJSONArray("impression");
						ArrayList<String> impressions = new ArrayList<String>();
						for (int k = 0; k < impressionArray.length(); k++) {
							impressions.add(impressionArray.getString(k));
						}
						data.setImpression(impressions);
					}
				}

				mdatas.add(data);
			}
			if (madapter == null) {
				madapter = new OrderMyAdapter(context, mdatas,
						R.layout.item_activity_my);
				mlist.setAdapter(madapter);
			} else {
				madapter.notifyDataSetChanged();
			}

			// With pageSize 50, a page of 50 moves pageIndex from 1 to 2 and leaves load-more on.
			// A page of 30 also advances pageIndex but disables load-more. An empty page disables
			// it and shows the no-more toast. A cached first page advances pageIndex the same way.
			if (jsonArray.length() > 0) {
				pageIndex++;
				if (jsonArray.length() < pageSize) {
					// 开启禁止上拉
					mlist.setPullLoadEnable(false);
				}
			} else {
				// 开启禁止上拉
				mlist.setPullLoadEnable(false);
				ViewInject.toast(context,
						getString(R.string.xlistview_no_more));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * refresh only starts an asynchronous request, so onLoad stops the header at once rather than
	 * when the reply arrives.
	 */
	@Override
	public void onRefresh() {
		refresh();
		onLoad();
	}

	@Override
	public void onLoadMore() {
		// Fetches the page at pageIndex; the footer is stopped immediately, as in onRefresh.
		getDatas();
		onLoad();
	}

	private void onLoad() {
		mlist.stopRefresh(); // 停止刷新
		mlist.stopLoadMore(); // 停止加载
		mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
