/*
 * Drives the home-tab fragment inside a bare FragmentActivity against TestServer: locating, the
 * district's activity feed, paging by 50, pull refresh, keyword search, catalogue filters, sort
 * order, the city picker popup, the cached first page, and taps on banners and rows. setUp gives
 * each test a new district name and publisher, so activities left on the shared server by earlier
 * tests never match; publish and seed create activities at known distances north of a fixed point;
 * start hands Android a last known location and geocoder address, then attaches the fragment.
 * Results arrive asynchronously, so most checks poll with TestServer.await instead of asserting
 * once.
 */
package wsdl.mimi.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.TestGeocoder;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.BrowserActivity;
import wsdl.mimi.activity.fragment.weiguan.IndexFragment;
import wsdl.mimi.activity.weiguan.ShowActivity;
import wsdl.mimi.bean.CatalogBean;
import wsdl.mimi.bean.CityModel;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.simplecache.ACache;
import wsdl.mimi.utils.StringUtils;

/** The home tab: IndexFragment hosted in a plain FragmentActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class IndexFragmentTest {

	/**
	 * M turns metres north into degrees of latitude at about 111195 m per degree, so a 500 m
	 * offset adds about 0.0045 degrees to LAT.
	 */
	private static final double LAT = 22.80, LNG = 113.20, M = 1 / 111195.0;
	/**
	 * Static, so it keeps counting across the tests of one run and each test gets its own district
	 * and publisher nickname.
	 */
	private static int seq;
	private String base, district;
	private int publisher;
	private FragmentActivity activity;
	private IndexFragment fragment;
	private ListView list;

	@Before
	public void setUp() {
		// The server's base URL, compared later with the link the first banner opens.
		base = TestServer.start();
		seq++;
		district = "觅测" + seq + "区";
		// An empty province leaves the app not yet located, as in a new process, so the fragment
		// locates again.
		UserConfig.province = "";
		UserConfig.screenWidth = 480;
		Application app = RuntimeEnvironment.getApplication();
		// Without these grants the fragment could not read the last known location that start
		// sets.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		publisher = TestServer.member("发起人" + seq);
	}

	/** An activity in this test's district, north of the fix by metres; created in order, so the last is the newest. */
	private void publish(String title, int parent, int catalog, double metres, String city, String district) {
		// Epoch seconds one day ahead; the activity then lasts 7200 seconds.
		long start = System.currentTimeMillis() / 1000 + 86400;
		// Anything but error_code 1000 from the create call fails the test at the publish step.
		assertEquals(1000, TestServer.call("/api/activity/create", "user_id", publisher, "title", title, "parent_id", parent, "catalog_id", catalog,
				"province", "广东省", "city", city, "district", district, "address", "示例路", "cost", "0", "content", title,
				"start_time", start, "end_time", start + 7200, "latitude", LAT + metres * M, "longitude", LNG).optInt("error_code"));
	}

	private void seed() {
		// Three activities in this district at 1000, 3000 and 500 m, created in that order, plus
		// one 100 m away in another district that must never be listed.
		publish("篮球友谊赛", 1, 6, 1000, "佛山市", district);
		publish("周末K歌", 2, 12, 3000, "佛山市", district);
		publish("夜跑打卡", 1, 9, 500, "佛山市", district);
		publish("别区的活动", 1, 6, 100, "佛山市", "别" + district);
	}

	/** The run gives Android a fix and its address; then the fragment starts in its host. */
	private void start(boolean fix) {
		Context c = RuntimeEnvironment.getApplication();
		// start(false) leaves the location manager and geocoder unset, which the default-place
		// test relies on.
		if (fix) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(LAT);
			l.setLongitude(LNG);
			l.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
			Address a = new Address(Locale.CHINA);
			a.setAdminArea("广东省");
			a.setLocality("佛山市");
			a.setSubLocality(district);
			a.setThoroughfare("示例路");
			a.setSubThoroughfare("8号");
			// Cleared first so the geocoder answers with this test's district only, not one from
			// an earlier test.
			TestGeocoder.known.clear();
			TestGeocoder.known.add(a);
		}
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		fragment = new IndexFragment();
		// commitNow attaches the fragment synchronously, so its view exists for find right after.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		list = (ListView) find(R.id.lv_weiguan);
	}

	private View find(int id) {
		return fragment.getView().findViewById(id);
	}

	private ListAdapter rows() {
		ListAdapter a = list.getAdapter();
		// Null until the first load; after that, the rows are the adapter wrapped between the
		// list's header and footer views.
		return a == null ? null : ((HeaderViewListAdapter) a).getWrappedAdapter();
	}

	private List<String> titles() {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < rows().getCount(); i++) t.add(((WeiGuanBean) rows().getItem(i)).getTitle());
		return t;
	}

	private void awaitTitles(String... expected) {
		// Passes only when every title is shown in exactly the expected order.
		TestServer.await(() -> rows() != null && titles().equals(java.util.Arrays.asList(expected)));
	}

	private void awaitCount(int n) {
		TestServer.await(() -> rows() != null && rows().getCount() == n);
	}

	private View footer() {
		// The last position of the wrapping adapter is the load-more footer.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** A pull on the list: down, a long drag down, up. */
	private void pull() {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		// Twelve move events from y 50 to 600 with the finger held down, released at 600.
		for (int y = 50; y <= 600; y += 50) list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	private void layout(View v) {
		// An exact 480 by 780 measure gives the popup's letter bar a known height for touchLetter.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(780, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 780);
	}

	/** Touches the letter bar at its index-th letter; returns the letter of the first row then shown. */
	private String touchLetter(View content, View bar, ListView cities, int index) {
		// Touches the middle of the index-th of 27 equal slots on the 780-pixel bar; index 11
		// gives y = 11.5 * 780 / 27 ≈ 332.2.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, (index + 0.5f) * 780 / 27, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, (index + 0.5f) * 780 / 27, 0));
		// Lays out again so the list applies the jump before its first visible position is read.
		layout(content);
		return ((CityModel) cities.getAdapter().getItem(cities.getFirstVisiblePosition())).getNameSort();
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void locatesThenListsTheDistrictsActivities() throws Exception {
		seed();
		start(true);
		// Newest first by default: 夜跑打卡 was created last and 篮球友谊赛 first; the other district's
		// activity is absent.
		awaitTitles("夜跑打卡", "周末K歌", "篮球友谊赛");
		assertEquals(district, UserConfig.district);
		assertEquals("示例路8号", UserConfig.address);
		assertEquals(district, ((TextView) find(R.id.tv_search_city)).getText().toString());
		// The located place is also cached under the key location.
		assertEquals(district, ACache.get(activity).getAsJSONObject("location").getString("district"));

		WeiGuanBean b = (WeiGuanBean) rows().getItem(0);
		// Within 5 m of the 500 m offset seed gave this activity.
		assertEquals(500, b.getDistance(), 5);
		View row = rows().getView(0, null, list);
		assertEquals("发起人" + seq, text(row, R.id.tv_username));
		// Catalogue 9 is labelled 跑步, the same name the sport sub-catalogue shows at index 4.
		assertEquals("跑步", text(row, R.id.tv_label));
		assertEquals(StringUtils.friendlyDistance(b.getDistance()), text(row, R.id.tv_distance));
		assertEquals(StringUtils.dateTime(b.getStart_time()), text(row, R.id.tv_time));
		// The address line is the district followed by the street.
		assertEquals(district + "示例路", text(row, R.id.tv_address));
	}

	@Test
	public void pagesBy50AndPullRefreshesFromTheServer() {
		// 51 activities 1 to 51 m away, created in order, so the first page holds 50 rows with
		// 活动51 on top.
		for (int i = 1; i <= 51; i++) publish("活动" + i, 3, 16, i, "佛山市", district);
		start(true);
		awaitCount(50);
		assertEquals("活动51", titles().get(0));
		footer().performClick();
		awaitCount(51);
		// A second page shorter than 50 removes the footer's click listener.
		assertFalse(footer().hasOnClickListeners());

		publish("新活动", 3, 16, 1, "佛山市", district);
		pull();
		// The refresh replaces both pages with one fresh page of 50, newest first.
		awaitCount(50);
		assertEquals("新活动", titles().get(0));
		// a full page after a refresh leaves load-more on
		footer().performClick();
		// 52 = the 50 shown plus the 2 remaining of the 52 activities now on the server.
		awaitCount(52);
	}

	@Test
	public void withoutNetworkItOnlyToasts() {
		seed();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the start only toasts: no adapter is set and the loading dialog
		// is not left showing.
		shadowOf(cm).setActiveNetworkInfo(null);
		start(true);
		TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.NetworkFailure), ShadowToast.getTextOfLatestToast());
		assertNull(rows());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(cm).setActiveNetworkInfo(online);
		pull();
		awaitCount(3);
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowToast.reset();
		// An offline pull toasts again and keeps the three rows already shown.
		pull();
		assertEquals(activity.getString(R.string.NetworkFailure), ShadowToast.getTextOfLatestToast());
		assertEquals(3, rows().getCount());
		// the failed pull closed its header, so the next one loads again
		shadowOf(cm).setActiveNetworkInfo(online);
		publish("新活动", 1, 6, 10, "佛山市", district);
		pull();
		awaitCount(4);
	}

	@Test
	public void searchesByKeyword() {
		seed();
		start(true);
		awaitCount(3);
		EditText search = (EditText) find(R.id.et_search);
		search.setText("K歌");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Only 周末K歌 contains the keyword.
		awaitTitles("周末K歌");
	}

	@Test
	public void filtersBySubCatalogueAndItsAllEntry() {
		seed();
		start(true);
		awaitCount(3);
		find(R.id.rb_sport).performClick();
		GridView sub = (GridView) find(R.id.gv_list_catalog_sub);
		TestServer.await(() -> sub.getAdapter() != null);
		assertEquals(View.VISIBLE, find(R.id.ll_catalog_sub).getVisibility());
		// The sport sub-catalogue grid holds 7 entries, 全部 first.
		assertEquals(7, sub.getAdapter().getCount());
		assertEquals("全部", ((CatalogBean) sub.getAdapter().getItem(0)).getName());
		assertEquals("跑步", ((CatalogBean) sub.getAdapter().getItem(4)).getName());
		// Position 4 filters to its catalogue and closes the grid.
		sub.performItemClick(null, 4, 4);
		assertEquals(View.GONE, find(R.id.ll_catalog_sub).getVisibility());
		awaitTitles("夜跑打卡");

		find(R.id.rb_sport).performClick();
		// Reopening shows the chosen entry still checked; 全部 then lists both parent 1 activities
		// and leaves out 周末K歌, whose parent is 2.
		assertTrue(((CatalogBean) sub.getAdapter().getItem(4)).isCheck());
		sub.performItemClick(null, 0, 0);
		awaitTitles("夜跑打卡", "篮球友谊赛");
	}

	@Test
	public void sortsByLatestAndNearestAndRecommendResets() {
		seed();
		start(true);
		awaitCount(3);
		find(R.id.rb_recent_distance).performClick();
		// Nearest first: 500, 1000 and 3000 m.
		awaitTitles("夜跑打卡", "篮球友谊赛", "周末K歌");
		assertEquals(View.VISIBLE, find(R.id.zzz_ivarrow3).getVisibility());
		find(R.id.rb_latest_publish).performClick();
		// Latest published follows creation order, newest first, which differs from the nearest
		// order.
		awaitTitles("夜跑打卡", "周末K歌", "篮球友谊赛");
		assertEquals(View.VISIBLE, find(R.id.zzz_ivarrow2).getVisibility());

		EditText search = (EditText) find(R.id.et_search);
		search.setText("篮球");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitTitles("篮球友谊赛");
		// The recommend entry drops the keyword, brings back all three rows and moves the arrow
		// from latest to recommend.
		find(R.id.ll_search_recommend).performClick();
		awaitCount(3);
		assertEquals(View.VISIBLE, find(R.id.zzz_ivarrow1).getVisibility());
		assertEquals(View.GONE, find(R.id.zzz_ivarrow2).getVisibility());
	}

	@Test
	public void choosesACityFromHotCitiesAndTheCityList() {
		seed();
		// An activity in another city, reached at the end through the city search.
		publish("克拉玛依徒步", 1, 9, 0, "克拉玛依市", "克拉玛依区");
		start(true);
		awaitCount(3);
		find(R.id.ll_search_city).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View content = popup.getContentView();
		GridView hot = (GridView) content.findViewById(R.id.gv_list);
		TestServer.await(() -> hot.getAdapter() != null);
		assertEquals("顺德区", hot.getAdapter().getItem(0));
		assertEquals(8, hot.getAdapter().getCount());
		ListView cities = (ListView) content.findViewById(R.id.city_list);
		// 297 cities plus one header row.
		assertEquals(297 + 1, cities.getAdapter().getCount());

		// the letter bar moves the list to the first city under the letter
		layout(content);
		View bar = content.findViewById(R.id.cityLetterListView);
		// Slot 11 brings a K city to the top and the row above is J, so the jump lands on the
		// first K city.
		assertEquals("K", touchLetter(content, bar, cities, 11));
		assertEquals("J", ((CityModel) cities.getAdapter().getItem(cities.getFirstVisiblePosition() - 1)).getNameSort());

		// Choosing a hot city closes the popup and relabels the search box.
		hot.performItemClick(null, 1, 1);
		assertFalse(popup.isShowing());
		assertEquals("广州", ((TextView) find(R.id.tv_search_city)).getText().toString());

		find(R.id.ll_search_city).performClick();
		EditText name = (EditText) content.findViewById(R.id.et_search_city);
		// after a search the letter bar follows the rows shown
		name.setText("州");
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Searching leaves 43 cities plus the header, and the letter bar now jumps within those
		// rows: slot 4 lands on the first D city.
		assertEquals(43 + 1, cities.getAdapter().getCount());
		assertEquals("D", touchLetter(content, bar, cities, 4));
		assertEquals("C", ((CityModel) cities.getAdapter().getItem(cities.getFirstVisiblePosition() - 1)).getNameSort());
		name.setText("克拉");
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1 + 1, cities.getAdapter().getCount());
		// Position 1 is the only city row under the header; choosing it lists only that city's
		// activity.
		cities.performItemClick(null, 1, 0);
		assertEquals("克拉玛依", ((TextView) find(R.id.tv_search_city)).getText().toString());
		awaitTitles("克拉玛依徒步");
	}

	@Test
	public void aTapOnTheCityListsHeaderChoosesNoCity() {
		start(true);
		awaitCount(0);
		find(R.id.ll_search_city).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) popup.getContentView().findViewById(R.id.city_list)).performItemClick(null, 0, 0);
		// Position 0 is the header: the popup stays open and the label keeps the located district.
		assertTrue(popup.isShowing());
		assertEquals(district, ((TextView) find(R.id.tv_search_city)).getText().toString());
	}

	@Test
	public void aLaterStartShowsTheFirstPageAsLastRefreshed() {
		seed();
		start(true);
		awaitCount(3);
		publish("新活动", 1, 6, 10, "佛山市", district);
		pull();
		awaitCount(4);
		// the located place and the first page come from the cache
		start(true);
		assertEquals(4, rows().getCount());
	}

	@Test
	public void bannerShowsTheServersImagesAndOpensBrowserOrActivity() throws Exception {
		seed();
		start(true);
		ViewPager pager = (ViewPager) find(R.id.vp_banner);
		awaitCount(3);
		TestServer.await(() -> pager.getAdapter() != null);
		// Two banner images and one indicator button per image.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((LinearLayout) find(R.id.ll_banner_btn)).getChildCount());
		// Layout creates the pager's image views so they can be clicked.
		layout(fragment.getView());
		ImageView first = (ImageView) pager.getChildAt(0), second = (ImageView) pager.getChildAt(1);
		TestServer.await(() -> first.getDrawable() != null && second.getDrawable() != null);

		first.performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("关于觅觅", web.getStringExtra("title"));
		// The first banner opens the browser on the server's about page.
		assertEquals(base + "/m/about", web.getStringExtra("URL"));

		second.performClick();
		// The second banner loads its activity before opening it, hence the wait.
		TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent show = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
		WeiGuanBean bean = (WeiGuanBean) show.getSerializableExtra("mimi.weiguan.bean");
		assertEquals(1, bean.getId());
		assertEquals(TestServer.call("/api/activity/show", "id", 1).getString("title"), bean.getTitle());
	}

	@Test
	public void rowOpensTheActivityAndLeftBoxThePublishersHome() {
		seed();
		start(true);
		awaitCount(3);
		// List positions count two header views, so position 3 is the second row, 周末K歌, and
		// position 1, a header, opens nothing.
		list.performItemClick(null, 2 + 1, 0);
		Intent show = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("周末K歌", ((WeiGuanBean) show.getSerializableExtra("mimi.weiguan.bean")).getTitle());
		list.performItemClick(null, 1, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A row's left box opens the publisher's home page with their user id.
		rows().getView(0, null, list).findViewById(R.id.rl_left).performClick();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals("wsdl.mimi.activity.MyHomeActivity", home.getComponent().getClassName());
		assertEquals(publisher, home.getIntExtra("user_id", 0));
	}

	@Test
	public void withoutAFixItUsesTheDefaultPlaceAndSaysSo() {
		start(false);
		TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
		// Without a location the fragment toasts, falls back to 顺德区 (labelled 顺德) and still caches
		// that place.
		assertEquals(activity.getString(R.string.baidu_error), ShadowToast.getTextOfLatestToast());
		assertEquals("顺德区", UserConfig.district);
		assertEquals("顺德", ((TextView) find(R.id.tv_search_city)).getText().toString());
		assertNotNull(ACache.get(activity).getAsJSONObject("location"));
	}
}
