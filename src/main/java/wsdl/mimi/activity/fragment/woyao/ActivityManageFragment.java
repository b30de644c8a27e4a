/*
 * Lists the user's managed activities in a paged, pull-to-refresh XListView, filtered by a status
 * type chosen in a RadioGroup. getDatas picks the source: page 1 comes from CacheUtils for the
 * current type unless a refresh forced the network, and later pages always post to
 * /api/member/activity-manage. setAdapter turns each JSON item into an OrderBean, appends it to
 * mdatas, advances pageIndex and turns off load-more once a page comes back short or empty.
 * refresh resets the page, the list and the refresh flag before calling getDatas, so the next
 * page-1 load skips the cache.
 */
package wsdl.mimi.activity.fragment.woyao;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.activity.fragment.BaseFragment;
import wsdl.mimi.adapter.OrderAdapter;
import wsdl.mimi.bean.OrderBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.simplecache.CacheUtils;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.SystemTool;
import wsdl.mimi.widgets.XListView;

public class ActivityManageFragment extends BaseFragment implements View.OnClickListener,XListView.IXListViewListener,RadioGroup.OnCheckedChangeListener{
	private ImageView mback;
	private XListView mlist;
	private RadioGroup mtype;
	private ProgressDialog dialog;
	private OrderAdapter madapter=null;
	private List<OrderBean> mdatas=new ArrayList<OrderBean>();
	/**
	 * The next page to request; it starts at 1 and grows only after a non-empty page arrives.
	 */
	private int pageIndex=1;
	/**
	 * Not sent to the server; it is only compared with a page's length to detect the last page. A
	 * page of 50 keeps load-more on, while a page of 30 turns it off.
	 */
	private int pageSize=50;
	/**
	 * The status filter sent with each request and used as the cache key: -1 all, 0 audit, 2 in
	 * progress, 3 over.
	 */
	private int type=-1;
	private CacheUtils mcache;
	/**
	 * Set by refresh and consumed by the next page-1 load, which then bypasses the cache.
	 */
	private boolean refresh=false;
	private boolean isResume=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_activity_manage, container, false);
		mcache=new CacheUtils(context);
		findViewByIds(rootView);
		initViews();
		return rootView;
	}
	private void findViewByIds(View view) {
		mback=(ImageView)view.findViewById(R.id.iv_back);
		mlist=(XListView)view.findViewById(R.id.lv_list);
		mtype=(RadioGroup)view.findViewById(R.id.rg_tyle);
	}
	private void initViews() {
		mback.setOnClickListener(this);
		mlist.setPullLoadEnable(true);
		mlist.setXListViewListener(this);
		mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
		mtype.setOnCheckedChangeListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			back();
			break;
		default:
			break;
		}
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An unknown id keeps the previous type but still refreshes.
		switch (checkedId) {
		case R.id.rb_all:
			type=-1;
			break;
		case R.id.rb_audit:
			type=0;
			break;
		case R.id.rb_in_progress:
			type=2;
			break;
		case R.id.rb_over:
			type=3;
			break;

		default:
			break;
		}
		refresh();
	}
	@Override
	public void onResume() {
		super.onResume();
		// The first resume loads normally and may use the cache; every later resume forces a
		// network refresh.
		if(!isResume){
			getDatas();
			isResume=true;
		}else{
			refresh();
		}
	}
	private void refresh() {
		// Without a network, only a toast is shown, and the page, list and flag are left
		// untouched.
		if(!SystemTool.checkNet(context)){
			ViewInject.toast(context, getString(R.string.NetworkFailure));
		}else{
			refresh=true;
			pageIndex=1;
			mdatas.clear();
			mlist.setPullLoadEnable(true);
			getDatas();
		}
	}
	private void getDatas() {
		if(pageIndex==1){
			if(refresh){
				getHttpDatas();
				// The flag is cleared as soon as the request is started, not when its response
				// arrives.
				refresh=false;
			}else{
				JSONArray jsonArray=mcache.getCacheActivityManage(type);
				if(jsonArray==null){
					getHttpDatas();
				}else{
					setAdapter(jsonArray);
				}
			}
		}else{
			getHttpDatas();
		}
	}
	private void getHttpDatas() {
		if(!SystemTool.checkNet(context)){
			ViewInject.toast(context, getString(R.string.NetworkFailure));
		}else{
			HttpParams params=new HttpParams();
			params.put("page", pageIndex);
			params.put("user_id", UserConfig.user_id);
			params.put("type", type);
			HttpUtil.post("/api/member/activity-manage", params.get(), new JsonHttpResponseHandler(){
				@Override
				public void onStart() {
					doShowing();
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONArray response) {
					setAdapter(response);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					ViewInject.toast(context, getString(R.string.NetworkFailure));
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONArray errorResponse) {
					ViewInject.toast(context, getString(R.string.NetworkFailure));
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					ViewInject.toast(context, getString(R.string.NetworkFailure));
				}
				@Override
				public void onFinish() {
					doDismiss();
				}
			});
		}
	}
	private void doShowing(){
		if (dialog == null) {
			// ProgressDialog.show creates and shows the dialog only while the field is null.
			dialog = ProgressDialog.show(context,getString(R.string.PleaseWait), getString(R.string.Loading));
		}
	}
	private void doDismiss(){
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	private void setAdapter(JSONArray jsonArray) {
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
				mdatas.add(data);
			}
			// Only the array that creates the adapter is cached, under the type current at that
			// moment; later arrays only notify the adapter.
			if (madapter == null) {
				madapter = new OrderAdapter(context, mdatas,
						R.layout.item_activity_manage, manager);
				mlist.setAdapter(madapter);
				mcache.cacheActivityManage(jsonArray, type);
			} else {
				madapter.notifyDataSetChanged();
			}
			// For example, 50 items advance pageIndex and leave load-more on, 12 items advance it
			// and turn load-more off, and 0 items turn it off and show a no-more toast.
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
		refresh();
		// onLoad runs right after the request starts, so the list's refresh and load indicators
		// stop before the response arrives.
		onLoad();
	}
	@Override
	public void onLoadMore() {
		getDatas();
		onLoad();
	}
	private void onLoad() {
		mlist.stopRefresh();
		mlist.stopLoadMore();
		mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
	}
}
