/*
 * Shows a paged list of activities loaded from the server and filtered by category, sort order,
 * city and keyword, with a banner pager above it and a city picker popup. The location comes first
 * from the cache or, failing that, from the location client, and its arrival triggers the first
 * page load through getDatas. Every filter change resets pageIndex to 1, clears mdatas and calls
 * getDatas, which serves a first page from the cache keyed by the filter string unless a
 * pull-to-refresh forced the network. Responses are parsed into mdatas, which the list adapter
 * shares, and each non-empty page advances pageIndex. The city picker reads city names from a
 * local SQLite file and jumps through them with a letter bar and a floating overlay.
 */
package wsdl.mimi.activity.fragment.weiguan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.activity.BrowserActivity;
import wsdl.mimi.activity.fragment.BaseFragment;
import wsdl.mimi.activity.weiguan.ShowActivity;
import wsdl.mimi.adapter.CatalogSubAdapter;
import wsdl.mimi.adapter.CityAdapter;
import wsdl.mimi.adapter.CityTopAdapter;
import wsdl.mimi.adapter.WeiGuanAdapter;
import wsdl.mimi.bean.Banner;
import wsdl.mimi.bean.CatalogBean;
import wsdl.mimi.bean.CityModel;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.db.CityDBManager;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.AsynImageLoader.ImageCallback;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.simplecache.ACache;
import wsdl.mimi.simplecache.CacheUtils;
import wsdl.mimi.ui.MGridView;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.utils.SystemTool;
import wsdl.mimi.widgets.MyLetterListView;
import wsdl.mimi.widgets.MyLetterListView.OnTouchingLetterChangedListener;
import wsdl.mimi.widgets.XListView;
import wsdl.mimi.widgets.XListView.IXListViewListener;

/**
 * 首页
 */
public class IndexFragment extends BaseFragment implements OnClickListener,IXListViewListener {
	
	/** 视图对象 */
	private View rootView;
	/**
	 * Created on the first parsed page and kept afterwards; it holds a reference to mdatas, so
	 * later pages only need notifyDataSetChanged.
	 */
	private WeiGuanAdapter madapter = null;
	private XListView mlist;
	private EditText msearch;
	private LinearLayout msearchCityBox;
	private TextView msearchCity;
	private RadioButton mrbsport,mrbdisport,mrbcasual,mrbeat,mrbhelp;
	/**
	 * Backing list of the activity list adapter; cleared on every filter change or refresh and
	 * appended to by setAdapter.
	 */
	private List<WeiGuanBean> mdatas = new ArrayList<WeiGuanBean>();
	/**
	 * pageIndex is the next page to request and rises by one after each non-empty response; a
	 * response shorter than pageSize marks the last page.
	 */
	private int pageIndex = 1,pageSize = 50;
	//百度定位
	private LocationClient mLocationClient = null;
	/**
	 * Zero means no position is known yet; distance() then reports 0 for every item.
	 */
	private double latitude = 0,longitude = 0;
	/**
	 * catalog_id 0 means no category filter. sort is 0 for the recommended view, 1 for latest
	 * published and 2 for nearest, as set by searchRecommend and searchOrderBy.
	 */
	private int catalog_id = 0,sort = 0;
	/**
	 * conditionStr joins the four filters and is the key under which the first page is cached.
	 */
	private String city = "",keyword = "",conditionStr = "";
	/**
	 * Set only by onRefresh so that the next first-page load skips the cache; getDatas clears it
	 * once the request is started.
	 */
	private boolean refresh = false;
	private ProgressDialog dialog;
	/**
	 * Rebuilt by setAdapterCatalog for each parent category: a leading "全部" entry plus that
	 * parent's children.
	 */
	private List<CatalogBean> listCatalog;
	private CatalogSubAdapter madapterCatalog ;
	private MGridView mgvCatalogSub;
	private LinearLayout mllCatalogSub;
	private PopupWindow popupCity;
	private EditText mcitySearchKeyWord;
	private TextView mcurrentCity;
	private MGridView mcityTopList;
	private ListView mlistCity;
	/**
	 * Filled by getCityNames; the city adapter works on this same list, so it is cleared and
	 * refilled in place instead of being replaced.
	 */
	private List<CityModel> mCityNames;
	private RelativeLayout msearchRecommendBox,rb_latest_publish,rb_recent_distance;
	private CacheUtils mcache;
	private ViewPager mvpbanner;
	private LinearLayout mllbannerBtn;
	private RelativeLayout mrlbanner;
	/**
	 * bannerList, bannerViewList and bannerBtnList are kept index-aligned: one parsed banner, one
	 * page view and one indicator dot per position.
	 */
	private List<Banner> bannerList = new ArrayList<Banner>();
	private List<View> bannerViewList = new ArrayList<View>();
	private List<ImageView> bannerBtnList = new ArrayList<ImageView>();
	/**
	 * Selected category as shown by the check marks in the sub-category grid; copied into
	 * catalog_id when a different entry is chosen.
	 */
	private int currentCatalogId = 0;
	private ACache acache;
	/** 排序方式选择 */
	private TextView zzz_tvtype1,zzz_tvtype2,zzz_tvtype3;
	/** 选择箭头显示 */
	private ImageView zzz_ivarrow1,zzz_ivarrow2,zzz_ivarrow3;
	private ImageView msorry;

	private OnItemClickListener onItemClickListener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The handler treats the first two list positions as rows ahead of the data, one of
			// them the banner header added in findViewByIds. A tap at position 2 opens mdatas item
			// 0; taps on earlier rows or past the data fall outside the range and are ignored.
			position = position - 2;
			if(position >= 0 && position < mdatas.size()){
				WeiGuanBean data = mdatas.get(position);
				Intent intent = new Intent(context,ShowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("mimi.weiguan.bean", data);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view and everything built on it are made once and reused when the fragment's view is
		// requested again, so location, banner and data loading run only on the first call.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_index, container, false);
			mLocationClient = new LocationClient(context);
			mLocationClient.registerLocationListener(bdLocationListener);
			mcache = new CacheUtils(context);
			//初始化控件
			findViewByIds(rootView);
			//获取广告数据
			getBanner();
			//初始化界面和事件
			initViews(rootView);
			//初始化数据
			initDatas();
		}
		// A reused rootView may still be attached to the container from the previous time; a view
		// can have only one parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	/** 初始化控件 */
	private void findViewByIds(View rootView){
		// The banner header has to be added before the list gets its adapter in setAdapter, which
		// runs only after data arrives.
		mlist = (XListView) rootView.findViewById(R.id.lv_weiguan);
		View headerViews = LayoutInflater.from(context).inflate(R.layout.header_home, null);
		mlist.addHeaderView(headerViews);
		mvpbanner = (ViewPager) headerViews.findViewById(R.id.vp_banner);
		mrlbanner = (RelativeLayout) headerViews.findViewById(R.id.rl_banner);
		mllbannerBtn = (LinearLayout) headerViews.findViewById(R.id.ll_banner_btn);
		
		msearch = (EditText) rootView.findViewById(R.id.et_search);
		msearchCity = (TextView) rootView.findViewById(R.id.tv_search_city);
		msearchCityBox = (LinearLayout) rootView.findViewById(R.id.ll_search_city);
		mrbsport = (RadioButton) rootView.findViewById(R.id.rb_sport);
		mrbdisport = (RadioButton) rootView.findViewById(R.id.rb_disport);
		mrbcasual = (RadioButton) rootView.findViewById(R.id.rb_casual);
		mrbeat = (RadioButton) rootView.findViewById(R.id.rb_eat);
		mrbhelp = (RadioButton) rootView.findViewById(R.id.rb_help);
		mllCatalogSub = (LinearLayout) rootView.findViewById(R.id.ll_catalog_sub);
		mgvCatalogSub = (MGridView) rootView.findViewById(R.id.gv_list_catalog_sub);
		msearchRecommendBox = (RelativeLayout) rootView.findViewById(R.id.ll_search_recommend);
		zzz_tvtype1 = (TextView) rootView.findViewById(R.id.zzz_tvtype1);
		zzz_tvtype2 = (TextView) rootView.findViewById(R.id.zzz_tvtype2);
		zzz_tvtype3 = (TextView) rootView.findViewById(R.id.zzz_tvtype3);
		zzz_ivarrow1 = (ImageView) rootView.findViewById(R.id.zzz_ivarrow1);
		zzz_ivarrow2 = (ImageView) rootView.findViewById(R.id.zzz_ivarrow2);
		zzz_ivarrow3 = (ImageView) rootView.findViewById(R.id.zzz_ivarrow3);
		rb_latest_publish = (RelativeLayout) rootView.findViewById(R.id.rb_latest_publish);
		rb_recent_distance = (RelativeLayout) rootView.findViewById(R.id.rb_recent_distance);
		msorry = (ImageView) rootView.findViewById(R.id.iv_sorry);
	}

	/** 初始化界面和事件 */
	private void initViews(View rootView) {
		mlist.setPullLoadEnable(true);
		mlist.setXListViewListener(this);
		mlist.setOnItemClickListener(onItemClickListener);
		msearch.setOnEditorActionListener(searchListener);
		msearchCityBox.setOnClickListener(this);
		mrbsport.setOnClickListener(this);
		mrbdisport.setOnClickListener(this);
		mrbcasual.setOnClickListener(this);
		mrbeat.setOnClickListener(this);
		mrbhelp.setOnClickListener(this);
		msearchRecommendBox.setOnClickListener(this);
		rb_latest_publish.setOnClickListener(this);
		rb_recent_distance.setOnClickListener(this);
		mgvCatalogSub.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mgvCatalogSub.setOnItemClickListener(catalogSubListener);
	}
	
	/**
	 * getCacheLocation fills UserConfig.province when a cached location exists and starts the
	 * first load itself. Only when nothing was cached does province stay empty, and the location
	 * client is started behind a progress dialog.
	 */
	private void initDatas(){
		getCacheLocation();
		if("".equals(UserConfig.province)){
			initLocation();
			dialog = ProgressDialog.show(context, getString(R.string.PleaseWait),getString(R.string.Loading));
			mLocationClient.start();
		}
		mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
	}
	
	private void getDatas(){
		// For example catalog 3, sort 1, city "顺德" and an empty keyword give the key "3_1_顺德_".
		conditionStr = catalog_id+"_"+sort+"_"+city+"_"+keyword;
		// Only the first page is ever cached, so later pages always go to the network; the first
		// page uses the cache unless a refresh asked for fresh data.
		if(pageIndex==1){
			if(refresh){
				getHttpDatas();
				refresh = false;
			}else{
				JSONArray jsonArray = mcache.getCacheActivity(conditionStr);
				if(jsonArray == null){
					getHttpDatas();
				}else{
					setAdapter(jsonArray);
				}
			}
		}else{
			getHttpDatas();
		}
	}

	/** 网络获取数据 */
	private void getHttpDatas(){
		// Without a network only a toast is shown; no request is made and pageIndex stays
		// unchanged.
		if(!SystemTool.checkNet(context)){
			ViewInject.toast(context, getString(R.string.NetworkFailure));
		}else{
			HttpParams params = new HttpParams();
			params.put("page", pageIndex);
			params.put("user_id", UserConfig.user_id);
			params.put("latitude", latitude);
			params.put("longitude", longitude);
			params.put("catalog_id", catalog_id);
			params.put("city", city);
			params.put("sort", sort);
			params.put("keyword",keyword);
			HttpUtil.post("/api/activity/index",params.get(), new JsonHttpResponseHandler(){
				@Override
				public void onStart() {
					// doShowing reuses a dialog that is already visible, so back-to-back requests
					// do not stack dialogs.
					doShowing();
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					// The cache holds each first page as the server last sent it, under the
					// conditionStr current at that time.
					if(pageIndex == 1){
						mcache.cacheActivity(response,conditionStr);
					}
					// The response is appended to whatever mdatas already holds, so callers clear
					// mdatas before asking for page 1.
					setAdapter(response);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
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
					// Runs after success or failure alike, so the dialog started in onStart is
					// always closed.
					doDismiss();
				}				
			});
		}
	}
	
	private void doShowing(){
		if(dialog==null || !dialog.isShowing()){
			dialog = ProgressDialog.show(context,getString(R.string.PleaseWait),getString(R.string.Loading));
		}
	}
	
	private void doDismiss(){
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	/** 设置Adapter适配器 */
	private void setAdapter(JSONArray jsonArray){
		try{
			for (int i = 0; i < jsonArray.length() ; i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				WeiGuanBean data = new WeiGuanBean();
				data.setId(item.getInt("id"));
				data.setParent_id(item.getInt("parent_id"));
				data.setTitle(item.getString("title"));
				data.setStart_time(item.getInt("start_time"));
				data.setEnd_time(item.getInt("end_time"));
				data.setDistrict(item.getString("district"));
				data.setAddress(item.getString("address"));
				data.setCost_aa(item.getInt("cost_aa"));
				data.setCost(item.getString("cost"));
				data.setStatus(item.getInt("status"));
				data.setLimit_number(item.getString("limit_number"));
				data.setLabel(item.getString("label"));
				data.setSeal(item.getInt("seal"));
				data.setMessage_count(item.getInt("message_count"));
				data.setMember_count(item.getInt("memberCount"));
				
				JSONObject publisher = item.getJSONObject("publisher");
				data.setUser_id(publisher.getInt("user_id"));
				data.setNickname(publisher.getString("nickname"));
				data.setGrade(publisher.getInt("grade"));
				data.setCredit(publisher.getInt("credit"));
				data.setHead_thumb(publisher.getString("head_thumb"));
				
				// Uses the coordinates held by the fragment at parse time; items parsed before a
				// location fix get a distance of 0.
				data.setDistance(distance(latitude,longitude,item.getDouble("latitude"),item.getDouble("longitude")));
				data.setAge_start(item.getInt("age_start"));
				data.setAge_end(item.getInt("age_end"));
				data.setLimit_sex(item.getInt("limit_sex"));
				data.setContent(item.getString("content"));
				data.setPhoto_list(item.getString("photo_list"));
				data.setPhoto_thumbnail(item.getString("photo_thumbnail"));
				mdatas.add(data);
			}
			if(madapter == null){
				madapter = new WeiGuanAdapter(mdatas, context, R.layout.item_weiguan);
				mlist.setAdapter(madapter);
			}else{
				madapter.notifyDataSetChanged();
			}
			// With pageSize 50, a full page of 50 moves pageIndex from 1 to 2 and keeps load-more
			// on. A page of 30 also advances but turns load-more off. An empty first page shows
			// the sorry image, while an empty later page only reports that nothing more is
			// available.
			if(jsonArray.length() > 0){
				pageIndex++;
				if (jsonArray.length() < pageSize) {
					mlist.setPullLoadEnable(false);
				}
				mlist.setVisibility(View.VISIBLE);
				msorry.setVisibility(View.GONE);
			}else{
				mlist.setPullLoadEnable(false);
				if(pageIndex == 1){
					msorry.setVisibility(View.VISIBLE);
				}else{
					ViewInject.toast(context, getString(R.string.xlistview_no_more));
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRefresh() {
		if (!SystemTool.checkNet(context)) {
			ViewInject.toast(context, getString(R.string.NetworkFailure));
			onLoad();
		} else {
			refresh = true;
			pageIndex = 1;
			mdatas.clear();
			mlist.setPullLoadEnable(true);
			getDatas();
			onLoad();
		}
	}

	@Override
	public void onLoadMore() {
		// Requests pageIndex, which setAdapter already moved past the last page received.
		getDatas();
		onLoad();
	}
	
	/** 加载停止 */
	private void onLoad() {
		mlist.stopRefresh();
        mlist.stopLoadMore();
        mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
	}
	
	/**
	 * A coordinate of exactly 0 on either point is taken as unknown and gives 0. Otherwise both
	 * pairs go to the map library's straight-line distance between the two LatLng points.
	 */
	private double distance(double lat1, double lng1, double lat2, double lng2){
		if(lat1==0 || lng1==0 || lat2==0 || lng2==0){
			return 0;
		}else{
			return DistanceUtil.getDistance(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
		}
	}
	
	/**
	 * 实现实位回调监听
	 */
	private BDLocationListener bdLocationListener = new BDLocationListener(){
		@Override
		public void onReceiveLocation(BDLocation location){
			//防止百度定位失败,使用默认地址
			if(location.getLocType() == 167){
				// The dialog here is the one opened in initDatas just before the client was
				// started.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				defaultData();
				ViewInject.toast(context, getString(R.string.baidu_bug));
			}else if(location.getLocType() == BDLocation.TypeNetWorkException){
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				defaultData();
				ViewInject.toast(context, getString(R.string.baidu_net));
			}else if(location.getLocType() == BDLocation.TypeCriteriaException){
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				defaultData();
				ViewInject.toast(context, getString(R.string.baidu_error));
			}else{
				doDismiss();
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				// The district, not the city, is used as the city filter and shown in the search
				// bar; searchRecommend later restores the same value from UserConfig.district.
				city = location.getDistrict();
				msearchCity.setText(city);
				msearchCity.setVisibility(View.VISIBLE);
				// The first data load starts here, before UserConfig is updated; the request reads
				// only the fragment's own fields set just above.
				getDatas();
				
				UserConfig.province = location.getProvince();
				UserConfig.city = location.getCity();
				UserConfig.district = location.getDistrict();
				UserConfig.street = location.getStreet();
				UserConfig.address = location.getStreet()+location.getStreetNumber();
				UserConfig.latitude = location.getLatitude();
				UserConfig.longitude = location.getLongitude();
				
			}
			mcache.cacheLocation();
			mLocationClient.stop();
		}
    };
    
    @Override
	public void onClick(View v) {
		// The five category buttons pass the fixed parent ids 1 to 5, which setAdapterCatalog
		// matches against the "id" field of the catalog tree.
		switch (v.getId()) {
		case R.id.rb_sport:
			//运动健身
			searchShowCatalog(1);
			break;
		case R.id.rb_disport:
			//休闲娱乐
			searchShowCatalog(2);
			break;
		case R.id.rb_casual:
			searchShowCatalog(3);
			break;
		case R.id.rb_eat:
			searchShowCatalog(4);
			break;
		case R.id.rb_help:
			//求帮助
			searchShowCatalog(5);
			break;
		case R.id.ll_search_recommend:
			//推荐
			searchRecommend();
			break;
		case R.id.rb_latest_publish:
			// 最新发布
			searchOrderBy(0);
			break;
		case R.id.rb_recent_distance:
			// 最近距离
			searchOrderBy(1);
			break;
		// This id belongs to a view in the city popup header, which registers this fragment as its
		// click listener in searchShowCity.
		case R.id.tv_current_city:
			//当前城市
			searchByCity(mcurrentCity.getText().toString());
			break;
		case R.id.ll_search_city:
			// 显示城市列表
			searchShowCity();
			break;
		default:
			break;
		}
	}
    
	/**
	 * Opens the sub-category panel. The catalog tree is fetched from the server only while it is
	 * missing from the cache and is cached on success, so later taps build the grid from the cache
	 * without a request.
	 */
	private void searchShowCatalog(final int parentId){
		mllCatalogSub.setVisibility(View.VISIBLE);
		JSONArray jsonArray = mcache.getCacheCatalog();
		if(null == jsonArray){
			HttpUtil.post("/api/catalog/index",new HttpParams().get(), new JsonHttpResponseHandler(){
				@Override
				public void onStart() {
					dialog = ProgressDialog.show(context, getString(R.string.PleaseWait),getString(R.string.Loading));
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					setAdapterCatalog(response,parentId);
					mcache.cacheCatalog(response);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					ViewInject.toast(context, getString(R.string.NetworkFailure));
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					ViewInject.toast(context, getString(R.string.NetworkFailure));
				}
				@Override
				public void onFinish() {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
		}else{
			setAdapterCatalog(jsonArray,parentId);
		}
	}
	
	/**
	 * The leading "全部" entry carries the parent's own id, so choosing it filters by the whole
	 * parent category. For example, with parentId 2 and currentCatalogId 2, "全部" is checked and
	 * none of the children are. Only the children of the tree node whose id equals parentId are
	 * added; an unknown parentId leaves "全部" alone.
	 */
	private void setAdapterCatalog(JSONArray jsonArray,int parentId){
		try {
			listCatalog = new ArrayList<CatalogBean>();
			CatalogBean catalog = new CatalogBean();
			catalog.setId(parentId);
			catalog.setName("全部");
			if (currentCatalogId == parentId){
				catalog.setCheck(true);
			}else{
				catalog.setCheck(false);
			}
			listCatalog.add(catalog);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				if(parentId == item.getInt("id")){
					JSONArray array = item.getJSONArray("childs");
					for ( int j = 0; j < array.length(); j++) {
						JSONObject json = array.getJSONObject(j);
						catalog = new CatalogBean();
						catalog.setId(json.getInt("id"));
						catalog.setName(json.getString("name"));
						if (currentCatalogId == json.getInt("id")){
							catalog.setCheck(true);
						}else{
							catalog.setCheck(false);
						}
						listCatalog.add(catalog);
					}
				}
			}
			madapterCatalog = new CatalogSubAdapter(context, listCatalog);
			mgvCatalogSub.setAdapter(madapterCatalog);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The popup and its list are built on the first call and kept, so later calls only show it
	 * again below the city box.
	 */
	private void searchShowCity(){
		if(null == popupCity) {
			int statusBarHeight =  DensityUtils.getStatusBarHeight(context);
			float otherHeight = getResources().getDimension(R.dimen.header_height);
			// The popup fills the screen below the header. For example, a 1920 px screen with a
			// 144 px header and a 72 px status bar gives 1920 - 144 - 72 + 2 = 1706 px.
			int popupHeight = UserConfig.screenHeight - (int)otherHeight - statusBarHeight + 2;
			View contentView = LayoutInflater.from(context).inflate(R.layout.pop_city, null);
			if(null == mlistCity){
				mlistCity = (ListView)contentView.findViewById(R.id.city_list);
				View contentHeader = LayoutInflater.from(context).inflate(R.layout.header_pop_city, null);
				mcitySearchKeyWord = (EditText)contentHeader.findViewById(R.id.et_search_city);
				mcitySearchKeyWord.setOnEditorActionListener(searchCityListener);
				mcurrentCity = (TextView) contentHeader.findViewById(R.id.tv_current_city);
				mcurrentCity.setOnClickListener(this);
				mcityTopList = (MGridView) contentHeader.findViewById(R.id.gv_list);
				mcityTopList.setOnItemClickListener(new TopCityOnItemClickListener());
				//默认当前城市
				mcurrentCity.setText(UserConfig.district);
				//拉取热门城市列表
				cityTopList = new ArrayList<String>();
				// Hot cities load asynchronously, so the top grid stays empty until the response
				// arrives; failures are not handled and leave it empty.
				HttpUtil.post("/api/city/hot",new HttpParams().get(), new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
						try {
							for (int i = 0; i < response.length(); i++) {
								cityTopList.add(response.getJSONObject(i).getString("name"));
							}
							cityTopAdapter = new CityTopAdapter(context, cityTopList, R.layout.item_top_city);
							mcityTopList.setAdapter(cityTopAdapter);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				// The header must be added before setAdapter on this list, which happens further
				// down in this block.
				mlistCity.addHeaderView(contentHeader);
				letterListView = (MyLetterListView) contentView.findViewById(R.id.cityLetterListView);
				// The database file is opened and closed through CityDBManager and only then
				// opened directly by path for the query, then closed again once mCityNames is
				// filled.
				CityDBManager dbManager = new CityDBManager(context);
				dbManager.openDateBase();
				dbManager.closeDatabase();
				database = SQLiteDatabase.openOrCreateDatabase(CityDBManager.DB_PATH + "/" + "china_city_name.db", null);
				mCityNames = new ArrayList<CityModel>();
				getCityNames();
				database.close();
				letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
				// The letter index is taken from the adapter after it is built on mCityNames; the
				// map created just above is replaced by that call.
				alphaIndexer = new HashMap<String, Integer>();
				handler = new Handler();
				overlayThread = new OverlayThread();
				initOverlay();
				cityAdapter = new CityAdapter(context, mCityNames);
				alphaIndexer = cityAdapter.getAlphaIndexer();
				sections = cityAdapter.getSections();
				mlistCity.setAdapter(cityAdapter);
				mlistCity.setOnItemClickListener(new CityListOnItemClick());
			}
			popupCity = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, popupHeight, true);
			popupCity.setFocusable(true);
			popupCity.setOutsideTouchable(true);
			// With a background drawable set, touches outside the popup dismiss it.
			popupCity.setBackgroundDrawable(new BitmapDrawable());
		}
		popupCity.showAsDropDown(msearchCityBox); 
	}

	/**搜索用户输入关键字*/
	private OnEditorActionListener searchListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			keyword = v.getText().toString();
			SystemTool.hideKeyBoard(activity);
			pageIndex=1;
			mdatas.clear();
			getDatas();
			return true;
		}
	};
	
	/**
	 * Called only from views inside the popup, so popupCity already exists here. The city becomes
	 * the filter for a fresh first-page load.
	 */
	private void searchByCity(String currentCity){
		popupCity.dismiss();
		city = currentCity;
		pageIndex=1;
		mdatas.clear();
		getDatas();
		msearchCity.setText(currentCity);
	}

	/**
	 * 顶部的城市点击事件
	 */
	private class TopCityOnItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions match cityTopList, since CityTopAdapter is built on that same list.
			searchByCity(cityTopList.get(position));
		}
	}

    private OnItemClickListener catalogSubListener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Choosing the entry that is already selected only closes the panel. A different entry
			// moves the check mark, closes the panel and reloads page 1 with the new category.
			if(currentCatalogId!=listCatalog.get(position).getId()){
				currentCatalogId = listCatalog.get(position).getId();
				for (int i = 0; i < listCatalog.size(); i++) {
					if(i!=position){
						listCatalog.get(i).setCheck(false);
					}else{
						listCatalog.get(i).setCheck(true);
					}
				}
				madapterCatalog.notifyDataSetChanged();
				mllCatalogSub.setVisibility(View.GONE);
				catalog_id = currentCatalogId;
				pageIndex=1;
				mdatas.clear();
				getDatas();
			}else{
				mllCatalogSub.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Position 0 (latest) highlights the second sort label and sends sort 1; any other position
	 * (nearest) highlights the third and sends sort 2.
	 */
	private void searchOrderBy(int position){
		if (position==0) {
			orderByViews(1);
			sort = 1;
		}else{
			orderByViews(2);
			sort = 2;
		}
		pageIndex=1;
		mdatas.clear();
		getDatas();		
	}
	
	/**
	 * Resets every filter to its default, with the user's district as the city and no keyword, and
	 * highlights the first sort label before reloading.
	 */
	private void searchRecommend(){
		orderByViews(0);
		currentCatalogId = 0;
		catalog_id = 0;
		sort = 0;
		city = UserConfig.district;
		msearchCity.setText(city);
		keyword = "";
		pageIndex=1;
		mdatas.clear();
		getDatas();
	}
	
	
	/**
	 * Colours one of the three sort labels with the main colour, shows its arrow and dims the
	 * other two; values outside 0 to 2 change nothing.
	 */
	private void orderByViews(int position){
		switch (position) {
		case 0:
			zzz_tvtype1.setTextColor(getResources().getColor(R.color.main));
			zzz_ivarrow1.setVisibility(View.VISIBLE);
			zzz_tvtype2.setTextColor(getResources().getColor(R.color.tip2));
			zzz_ivarrow2.setVisibility(View.GONE);
			zzz_tvtype3.setTextColor(getResources().getColor(R.color.tip2));
			zzz_ivarrow3.setVisibility(View.GONE);
			break;
		case 1:
			zzz_tvtype1.setTextColor(getResources().getColor(R.color.tip2));
			zzz_ivarrow1.setVisibility(View.GONE);
			zzz_tvtype2.setTextColor(getResources().getColor(R.color.main));
			zzz_ivarrow2.setVisibility(View.VISIBLE);
			zzz_tvtype3.setTextColor(getResources().getColor(R.color.tip2));
			zzz_ivarrow3.setVisibility(View.GONE);
			break;
		case 2:
			zzz_tvtype1.setTextColor(getResources().getColor(R.color.tip2));
			zzz_ivarrow1.setVisibility(View.GONE);
			zzz_tvtype2.setTextColor(getResources().getColor(R.color.tip2));
			zzz_ivarrow2.setVisibility(View.GONE);
			zzz_tvtype3.setTextColor(getResources().getColor(R.color.main));
			zzz_ivarrow3.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

    /**
     * City picker state, created in searchShowCity. alphaIndexer maps a letter to the first city
     * under it, and sections gives the label for each city position.
     */
    private SQLiteDatabase database;
	private MyLetterListView letterListView;
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;
	private Handler handler;
	private OverlayThread overlayThread;
	private CityAdapter cityAdapter;
	private CityTopAdapter cityTopAdapter;
	private TextView overlay;
	private List<String> cityTopList;

	/**
	 * Appends to mCityNames, so callers start from an empty list. An empty search name lists every
	 * city; otherwise the name is bound as a LIKE parameter, so "山" matches any CityName
	 * containing 山. Both queries order by NameSort.
	 */
	private void getCityNames() {
		Cursor cursor;
		if(StringUtils.isEmpty(searchCityName)){
			cursor = database.rawQuery("SELECT * FROM T_City ORDER BY NameSort", null);
		}else{
			cursor = database.rawQuery("SELECT * FROM T_City WHERE CityName LIKE ? ORDER BY NameSort", new String[]{"%" + searchCityName + "%"});
		}
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			CityModel cityModel = new CityModel();
			cityModel.setCityName(cursor.getString(cursor.getColumnIndex("CityName")));
			cityModel.setNameSort(cursor.getString(cursor.getColumnIndex("NameSort")));
			mCityNames.add(cityModel);
		}
		cursor.close();
	}
	
	/**
	 * 初始化城市右边字母滚动条
	 */
	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(context).inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	/**
	 * Moves the city list to the first city under the touched letter and shows that letter in the
	 * overlay.
	 */
	private class LetterListViewListener implements OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters with no city are ignored. Each touch cancels the pending hide, so the
			// overlay disappears 800 ms after the last letter change. The positions count from
			// the first city, after the list's header.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				mlistCity.setSelection(position + mlistCity.getHeaderViewsCount());
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 800);
			}
		}
	}

	/**
	 * Picks the city under the tapped row and applies it as the filter.
	 */
	private class CityListOnItemClick implements OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItem goes through the list's own adapter, so the header row ahead of the cities
			// is accounted for. The header row carries no city, so a tap on it chooses none.
			CityModel cityModel = (CityModel) mlistCity.getAdapter().getItem(position);
			if (cityModel != null) {
				searchByCity(cityModel.getCityName());
			}
		}
	}
	
	private String searchCityName = "";

	/**
	 * Reruns the city query with the typed text as a name filter after hiding the keyboard.
	 */
	private OnEditorActionListener searchCityListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			searchCityName = v.getText().toString();
			// The adapter keeps the same list instance, so clearing and refilling mCityNames and
			// then notifying is enough to show the new rows; the adapter then rebuilds its letter
			// index, which the letter bar reads again. The database is opened only for this query.
			mCityNames.clear();
			database = SQLiteDatabase.openOrCreateDatabase(CityDBManager.DB_PATH + "/" + "china_city_name.db", null);
			getCityNames();
			database.close();
			cityAdapter.notifyDataSetChanged();
			alphaIndexer = cityAdapter.getAlphaIndexer();
			sections = cityAdapter.getSections();
			return true;
		}
	};
	
	/**
	 * 初始化定位相关信息
	 */
	private void initLocation(){
		//初始化定位相关信息
		LocationClientOption option = new LocationClientOption();
		//设置定位模式为高精度
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		//设置返回经纬度坐标类型为百度经纬度坐标
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		mLocationClient.setLocOption(option);
	}
	
	//无法定位到地址时默认给一个
	private void defaultData(){
		latitude = 22.849424;
		longitude = 113.234070;
		city = "顺德";
		msearchCity.setText(city);
		msearchCity.setVisibility(View.VISIBLE);
		getDatas();
		UserConfig.province = "广东省";
		UserConfig.city = "佛山市";
		UserConfig.district = "顺德区";
		UserConfig.street = "大良镇";
		UserConfig.address = "示例路1号";
		UserConfig.latitude = latitude;
		UserConfig.longitude = longitude;
	}
	
	@Override
	public void onDestroy() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		if (overlay != null) {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
		}
		super.onDestroy();
	}
	
	/**
	 * Restores a cached location into UserConfig and the fragment's fields and starts the first
	 * data load. Nothing happens when no location was cached.
	 */
	private void getCacheLocation(){
		JSONObject json = mcache.getCacheLocation();
		if(json!=null){
			try {
				UserConfig.province = json.getString("province");
				UserConfig.city = json.getString("city");
				UserConfig.district = json.getString("district");
				UserConfig.address = json.getString("address");
				UserConfig.street = json.getString("street");
				UserConfig.latitude = json.getDouble("latitude");
				UserConfig.longitude = json.getDouble("longitude");
				latitude  = UserConfig.latitude;
				longitude = UserConfig.longitude;
				city = UserConfig.district;
				msearchCity.setText(city);
				msearchCity.setVisibility(View.VISIBLE);
				getDatas();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs once from onCreateView. Each banner gets a fresh ImageView at the same index as its
	 * entry in bannerList, and showBanner runs only after the whole array has been parsed.
	 */
	private void getBanner(){
        HttpUtil.get("/api/config/banner",new HttpParams().get(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers,JSONArray jsonArray) {
                try {
                    for (int i = 0; i <jsonArray.length(); i++ ) {
                        Banner banner = new Banner();
						banner.setName(jsonArray.getJSONObject(i).getString("name"));
						banner.setSrc(jsonArray.getJSONObject(i).getString("src"));
						// type and activity_id arrive as strings and go through StringUtils.toInt;
						// bannerHandle compares type against 1 and 2.
						banner.setType(StringUtils.toInt(jsonArray.getJSONObject(i).getString("type")));
						banner.setUrl(jsonArray.getJSONObject(i).getString("url"));
						banner.setActivity_id(StringUtils.toInt(jsonArray.getJSONObject(i).getString("activity_id")));
                        bannerList.add(banner);
                        ImageView imageView = new ImageView(context);
                        bannerViewList.add(imageView);
                    }
					showBanner();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
	}
	
	/**
	 * Sizes the banner area to a 640:240 ratio of the screen width, attaches the pager and adds
	 * one indicator dot per banner with the first dot lit. With no banners the area is hidden
	 * instead.
	 */
	private void showBanner(){
		int mswidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int msheight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		if(bannerList.size() > 0){
			mrlbanner.measure(mswidth, msheight);
			LayoutParams paramsBanner = mrlbanner.getLayoutParams();
			// For example, a screen 1080 px wide gives 1080 * 240 / 640 = 405 px.
			paramsBanner.height = UserConfig.screenWidth * 240 / 640;
			acache = ACache.get(context);
			mvpbanner.setAdapter(new BannerViewPagerAdapter());
			mvpbanner.addOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int index) {
					// Every dot is switched off and then the selected page's dot is lit, so
					// exactly one dot is on; the dot list is index-aligned with the pages.
					for ( int i = 0; i < bannerBtnList.size(); i++) {
						bannerBtnList.get(i).setImageResource(R.mipmap.zzz_banner_off);
					}
					bannerBtnList.get(index).setImageResource(R.mipmap.zzz_banner_on);
				}
				@Override
				public void onPageScrolled(int index, float arg1, int arg2) {

				}
				@Override
				public void onPageScrollStateChanged(int index) {

				}
			});
			for ( int i = 0; i < bannerViewList.size(); i++) {
				ImageView btn = new ImageView(context);
				if (i == 0) {
					btn.setImageResource(R.mipmap.zzz_banner_on);
				} else {
					btn.setImageResource(R.mipmap.zzz_banner_off);
				}
				bannerBtnList.add(btn);
				mllbannerBtn.addView(btn);
			}
		} else {
			mrlbanner.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Pages are the ImageViews made in getBanner, reused by position; each page view is its own
	 * key object, which is why isViewFromObject compares identity.
	 */
	private class BannerViewPagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return bannerList.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			view.removeView(bannerViewList.get(position));
		}
		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			Banner banner = bannerList.get(position);
			// The cache key is the full image URL; a cached bitmap is shown at once, and otherwise
			// the image is loaded asynchronously and set when it arrives.
			Bitmap bitmap = acache.getAsBitmap(HttpUtil.getServer()+banner.getSrc());
			final ImageView imageView = (ImageView) bannerViewList.get(position);
			//优先使用缓存的图片,否则异步加载
			if (bitmap!=null) {
				imageView.setImageBitmap(bitmap);
			}else{
				AsynImageLoader imageLoader = new AsynImageLoader(context);
				imageLoader.setInSampleSize(0);
				imageLoader.loadImageAsyn(HttpUtil.getServer()+banner.getSrc(), new ImageCallback() {
					@Override
					public void loadImage(String path, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
			view.addView(bannerViewList.get(position));
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					bannerHandle(position);
				}
			});
			return bannerViewList.get(position);
		}
	}
	
	/**
	 * Type 1 with a non-empty URL opens the URL in BrowserActivity. Type 2 with a positive
	 * activity id fetches that activity and opens its detail page. Any other banner does nothing
	 * when tapped.
	 */
	private void bannerHandle(int position){
		//跳转URL
		if(bannerList.get(position).getType()==1 && !StringUtils.isEmpty(bannerList.get(position).getUrl())){
			Intent intentAbout = new Intent(context,BrowserActivity.class);
			Bundle bundleAbout = new Bundle();
			bundleAbout.putString("title", bannerList.get(position).getName());
			bundleAbout.putString("URL", bannerList.get(position).getUrl());
			intentAbout.putExtras(bundleAbout);
			startActivity(intentAbout);
		}
		//单个活动
		if(bannerList.get(position).getType()==2 && bannerList.get(position).getActivity_id() > 0){
			HttpParams params = new HttpParams();
			params.put("id", bannerList.get(position).getActivity_id());
			HttpUtil.get("/api/activity/show", params.get(), new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject item) {
					try {
						WeiGuanBean data = new WeiGuanBean();
						data.setId(item.getInt("id"));
						data.setParent_id(item.getInt("parent_id"));
						data.setTitle(item.getString("title"));
						data.setStart_time(item.getInt("start_time"));
						data.setEnd_time(item.getInt("end_time"));
						data.setDistrict(item.getString("district"));
						data.setAddress(item.getString("address"));
						data.setCost_aa(item.getInt("cost_aa"));
						data.setCost(item.getString("cost"));
						data.setStatus(item.getInt("status"));
						data.setLimit_number(item.getString("limit_number"));
						data.setLabel(item.getString("label"));
						data.setSeal(item.getInt("seal"));
						data.setMessage_count(item.getInt("message_count"));
						data.setMember_count(item.getInt("memberCount"));
						
						JSONObject publisher = item.getJSONObject("publisher");
						data.setUser_id(publisher.getInt("user_id"));
						data.setNickname(publisher.getString("nickname"));
						data.setGrade(publisher.getInt("grade"));
						data.setCredit(publisher.getInt("credit"));
						data.setHead_thumb(publisher.getString("head_thumb"));
						
						// The distance uses the stored UserConfig coordinates, since this item is
						// not part of the list that the fragment's own fields serve.
						data.setDistance(distance(UserConfig.latitude,UserConfig.longitude,item.getDouble("latitude"),item.getDouble("longitude")));
						data.setAge_start(item.getInt("age_start"));
						data.setAge_end(item.getInt("age_end"));
						data.setLimit_sex(item.getInt("limit_sex"));
						data.setContent(item.getString("content"));
						data.setPhoto_list(item.getString("photo_list"));
						data.setPhoto_thumbnail(item.getString("photo_thumbnail"));
						
						Intent intent = new Intent(context,ShowActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("mimi.weiguan.bean", data);
						intent.putExtras(bundle);
						context.startActivity(intent);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
				@Override
				public void onFinish() {
					doDismiss();
				}
				@Override
				public void onStart() {
					doShowing();
				} 
			});
		}
	}
	
	/**
	 * Posted with an 800 ms delay by the letter bar listener and cancelled on each new letter, so
	 * the overlay hides once touching stops.
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}
	
}
