/*
 * Lets the user pick an address near their current position. A Baidu location client feeds
 * MyLocationListenner, whose first fix centres the map, puts a default entry built from that fix
 * at the head of list, attaches the adapter and starts a nearby POI search. Results from the
 * nearby search, or from a keyword search typed into the search box, are appended to the same list
 * by poiListener. Tapping a row returns the region names plus that row's address and coordinates
 * with result code 10. initDatas has to run before the first fix is handled, because the listener
 * fills objects created there.
 */
package wsdl.mimi.activity.woyao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.activity.fragment.woyao.NextReleaseFragment;
import wsdl.mimi.adapter.AddressPoiAdapter;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.utils.SystemTool;

/**
 * 最终选中地址
 *
 */
public class SelectAddress2Activity extends Activity implements View.OnClickListener {
	private ImageView mback;
	private EditText msearch;
	private MapView mMapView;
	private ListView mlist;
	// 定位相关
	private LocationClient mLocClient;
	private BaiduMap mBaiduMap;
	private PoiSearch mPoiSearch;
	private AddressPoiAdapter addressPoiAdapter;
	private PoiNearbySearchOption searchOption;
	/**
	 * Row data shared with the adapter: index 0 is the default entry, added on the first fix or
	 * after a keyword search, and POI results follow it.
	 */
	private List<PoiInfo> list;
	/**
	 * One instance is reused, so a keyword search re-adds the same default entry that the first
	 * fix filled in.
	 */
	private PoiInfo dtpoiInfo;
	/**
	 * province, city and district start from UserConfig and are overwritten by the first fix when
	 * it supplies them. They are returned unchanged whichever row is picked.
	 */
	private String province = "";
	private String city = "";
	private String district = "";
	private String address = "";
	/**
	 * Holds the last typed search text; the listener's local keyword shadows this field.
	 */
	private String keyword = "";
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Only the first fix centres the map, builds the default entry and starts the nearby search;
	 * later fixes only move the location marker.
	 */
	private boolean isFirstLoc = true;
	/**
	 * Starts at the stored UserConfig coordinates and is replaced by the first fix; it becomes the
	 * nearby search centre and the default entry's location.
	 */
	private LatLng ll;
	/**
	 * Never changed in this class, so every search asks for page 0.
	 */
	private int loadIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SDK initialisation comes before inflating the layout that holds the MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_select_address2);
		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		msearch = (EditText) findViewById(R.id.et_search);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mlist = (ListView) findViewById(R.id.lv_list);
	}

	private void initViews() {
		mback.setOnClickListener(this);
		msearch.setOnEditorActionListener(searchListener);
		mBaiduMap = mMapView.getMap();
		// 普通地图
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setIsNeedLocationPoiList(true);
		mLocClient.setLocOption(option);
		// From here fixes go to myListener, which uses list, dtpoiInfo and searchOption; onCreate
		// creates those in initDatas right after this method.
		mLocClient.start();
		// 初始化搜索模块，注册事件监听
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
		mlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				save(position);
			}
		});
	}

	private void initDatas() {
		province = UserConfig.province;
		city = UserConfig.city;
		district = UserConfig.district;
		ll = new LatLng(UserConfig.latitude, UserConfig.longitude);
		searchOption = new PoiNearbySearchOption();
		list = new ArrayList<PoiInfo>();
		dtpoiInfo = new PoiInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	/**
	 * 选择保存
	 * 
	 * @param position
	 */
	private void save(int position) {
		// The position indexes list directly, so position 0 returns the default entry: the street
		// number or stored address at the fix coordinates.
		PoiInfo poiInfo = list.get(position);
		Intent intent = new Intent(this, NextReleaseFragment.class);
		Bundle bundle = new Bundle();
		bundle.putString("province", province);
		bundle.putString("city", city);
		bundle.putString("district", district);
		bundle.putString("address", poiInfo.address);
		bundle.putDouble("latitude", poiInfo.location.latitude);
		bundle.putDouble("longitude", poiInfo.location.longitude);
		intent.putExtras(bundle);
		// The caller tells this reply apart by result code 10; the bundle carries the region names
		// plus the chosen row's address, latitude and longitude.
		setResult(10, intent);
		finish();
	}

	private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			keyword = v.getText().toString();
			SystemTool.hideKeyBoard(SelectAddress2Activity.this);
			// Empty text leaves the list as it is, but the keyboard is still hidden and the action
			// is still consumed.
			if (!StringUtils.isEmpty(keyword)) {
				PoiCitySearchOption citySearchOption = new PoiCitySearchOption();
				// The district name is passed as the city to search in, with up to 50 results per
				// page.
				citySearchOption.city(district).keyword(v.getText().toString())
						.pageCapacity(50).pageNum(loadIndex);
				mPoiSearch.searchInCity(citySearchOption);
				// The list is reset to just the default entry before the callback appends results,
				// so each keyword search replaces earlier results instead of adding to them.
				list.clear();
				list.add(dtpoiInfo);
				if (addressPoiAdapter != null)
					addressPoiAdapter.notifyDataSetChanged();
			}
			return true;
		}
	};

	private OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {

		@Override
		public void onGetPoiResult(PoiResult result) {
			// 获取POI检索结果
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				List<PoiInfo> poiInfoList = result.getAllPoi();
				if (poiInfoList != null) {
					list.addAll(poiInfoList);
				}
				// A search sent before the first fix has no adapter yet; the fix sets it on this list.
				if (addressPoiAdapter != null)
					addressPoiAdapter.notifyDataSetChanged();
			}

		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult result) {
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the map view, the POI search and the location client, which ends further fixes.
		mMapView.onDestroy();
		mPoiSearch.destroy();
		mLocClient.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The MapView is kept in step with the activity by forwarding onResume, onPause and
		// onDestroy.
		mMapView.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		StatService.onPause(this);
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			// The direction is fixed at 100 rather than read from the fix.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			if (isFirstLoc) {
				isFirstLoc = false;
				ll = new LatLng(location.getLatitude(), location.getLongitude());
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(ll).zoom(18.0f);
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(builder.build()));
				String keyword = UserConfig.address;
				// A street number from the fix takes precedence over UserConfig.address. For
				// example, a null street number keeps the stored address as the default entry's
				// text and as the search keyword.
				if (location.getStreetNumber() != null) {
					keyword = location.getStreetNumber();
				}
				// Each region name is replaced only when the fix provides it; otherwise the
				// UserConfig value stays.
				if (location.getProvince() != null) {
					province = location.getProvince();
				}
				if (location.getCity() != null) {
					city = location.getCity();
				}
				if (location.getDistrict() != null) {
					district = location.getDistrict();
				}
				Log.i("currentCity", district);
				Log.i("keyword", keyword);
				dtpoiInfo.name = "默认地址";
				dtpoiInfo.address = keyword;
				dtpoiInfo.location = ll;
				list.add(dtpoiInfo);
				// The adapter is created only here, on the first fix; until then poiListener and
				// the search box skip notifying it.
				addressPoiAdapter = new AddressPoiAdapter(
						SelectAddress2Activity.this, list,
						R.layout.item_address_poi);
				mlist.setAdapter(addressPoiAdapter);
				// Searches a radius of 10000 around the fix, using the default entry's text as the
				// keyword, with 50 results per page.
				searchOption.location(ll).keyword(keyword).radius(10000)
						.pageNum(loadIndex).pageCapacity(50);
				mPoiSearch.searchNearby(searchOption);
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}


}
