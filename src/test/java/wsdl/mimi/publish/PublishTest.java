/*
 * Runs the second publish step, NextReleaseFragment hosted through Pub.host, against TestServer
 * and the TestGeocoder shadow. The tests type into fields, pick dates in the dialog, choose photos
 * through the album and gallery, and choose an address through SelectAddress2Activity, feeding
 * results back by hand. setUp starts the server, writes three images, registers a member and
 * passes catalog arguments for label 8 under parent 1; tearDown resets the UserConfig statics.
 * Other tests cover validation toasts, state kept across a back-stack round trip, a delayed
 * navigation that must not fire once the fragment is gone, and late or empty location fixes and
 * searches.
 */
package wsdl.mimi.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.TestGeocoder;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.fragment.woyao.ActivityManageFragment;
import wsdl.mimi.activity.fragment.woyao.NextReleaseFragment;
import wsdl.mimi.activity.weiguan.ShowActivity;
import wsdl.mimi.activity.wode.BindPhoneActivity;
import wsdl.mimi.activity.woyao.AlbumActivity;
import wsdl.mimi.activity.woyao.GalleryActivity;
import wsdl.mimi.activity.woyao.SelectAddress2Activity;
import wsdl.mimi.bean.OrderBean;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.utils.photo.Bimp;

/** Publish step 2: the details, photos, time and address, then /api/activity/create and where the activity shows up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class PublishTest {

	/**
	 * Controller for the host activity, kept so resume can cycle it after a child screen closes.
	 */
	private ActivityController<FragmentActivity> c;
	private FragmentActivity a;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		Pub.photos(3);
		// The member id comes from TestServer so the created activity has a known owner; a phone
		// is set because saving without one sends the user to binding.
		UserConfig.user_id = TestServer.member("小林");
		UserConfig.phone = "13800000000";
		// These arguments match what the label picker returns for cell 2 of the first catalog
		// group.
		Bundle args = new Bundle();
		args.putInt("catalog.id", 8);
		args.putInt("parent.id", 1);
		args.putString("catalog.name", "羽毛球");
		args.putString("catalog.custom_name", "");
		NextReleaseFragment f = new NextReleaseFragment();
		f.setArguments(args);
		c = Pub.host(f);
		a = c.get();
	}

	@After
	public void tearDown() {
		// UserConfig fields are static, so values set here would otherwise leak into the next
		// test.
		UserConfig.user_id = 0;
		UserConfig.phone = "";
		UserConfig.address = "";
		UserConfig.province = "";
		UserConfig.city = "";
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	private void type(int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Picks the date days ahead in the DateTimePickDialog opened by row. */
	private String pickDate(int row, int days) {
		click(row);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		((DatePicker) d.findViewById(R.id.datepicker)).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the confirm click queued on the main looper before the caller reads the
		// field.
		ShadowLooper.idleMainLooper();
		// %tF gives the ISO year-month-day form, which the start-time field is checked to begin
		// with.
		return String.format("%tF", cal);
	}

	private static void tapRow(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Puts the phone at 人民广场, with 外滩咖啡 nearby. */
	private void locate() {
		TestGeocoder.known.clear();
		Pub.place("人民广场", "上海市黄浦区人民大道120号", 31.2304, 121.4737);
		Pub.place("外滩咖啡", "上海市黄浦区中山东一路18号", 31.2400, 121.4900);
		// Grants fine location and places a last-known GPS fix exactly on the first known place.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static void search(Activity s, String keyword) {
		EditText search = (EditText) s.findViewById(R.id.et_search);
		search.setText(keyword);
		// Fires the keyboard's search action, so the screen's editor action listener runs the
		// search.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private void resume() {
		// A pause and resume gives the fragment onResume after a child screen closed; idling then
		// runs what that queued.
		c.pause().resume();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void fillInPublishAndFindItListed() throws Exception {
		type(R.id.et_acttitle, "周六打羽毛球");
		String day = pickDate(R.id.rl_time, 2);
		assertTrue(((TextView) a.findViewById(R.id.et_start_time)).getText().toString().startsWith(day));
		pickDate(R.id.rl_end_time, 3);
		// These choices reach the server as limit_sex 1, age_start 24, cost "50" and cost_aa 0,
		// checked at the end.
		click(R.id.cb_man);
		click(R.id.cb_age2);
		click(R.id.tv_actitem3);
		type(R.id.et_pri4, "50");
		click(R.id.tv_actitem4);
		type(R.id.et_content, "新手也欢迎");

		// photos: two from the album, then one removed in the gallery
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.noScrollgridview);
		// Cell 0 of the photo grid opens a popup whose photo entry starts the album.
		tapRow(grid, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_Photo).performClick();
		Intent album = shadowOf(a).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		AlbumActivity al = Robolectric.buildActivity(AlbumActivity.class, album).setup().get();
		tapRow((AdapterView<?>) al.findViewById(R.id.gv_album), 0);
		tapRow((AdapterView<?>) al.findViewById(R.id.gv_album), 1);
		al.findViewById(R.id.bt_ok).performClick();
		resume();
		// Two chosen photos plus the add cell make three cells.
		TestServer.await(() -> grid.getAdapter().getCount() == 3);
		tapRow(grid, 0);
		Intent gallery = shadowOf(a).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// Deleting in the gallery opened from cell 0 drops image 0, which leaves image 1 first.
		Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get().findViewById(R.id.bt_del).performClick();
		resume();
		TestServer.await(() -> grid.getAdapter().getCount() == 2);
		assertEquals(Pub.paths.get(1), Bimp.tempSelectBitmap.get(0).getImagePath());

		// address: located, then a keyword search
		locate();
		click(R.id.rl_address);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		SelectAddress2Activity s = Robolectric.buildActivity(SelectAddress2Activity.class, r.intent).setup().get();
		AdapterView<?> places = (AdapterView<?>) s.findViewById(R.id.lv_list);
		// Once the fix is in, the list shows three rows before any search.
		TestServer.await(() -> places.getAdapter() != null && places.getAdapter().getCount() == 3);
		search(s, "咖啡");
		// The keyword narrows the list to two rows, and row 1 is the second known place.
		TestServer.await(() -> places.getAdapter().getCount() == 2);
		tapRow(places, 1);
		Intent data = shadowOf(s).getResultIntent();
		assertEquals(10, shadowOf(s).getResultCode());
		assertEquals("上海市", data.getStringExtra("city"));
		// The picker's result is delivered by hand because the two activities were built
		// separately.
		shadowOf(a).receiveResult(r.intent, 10, data);
		assertEquals("上海市黄浦区中山东一路18号", ((TextView) a.findViewById(R.id.tv_end_address_txt)).getText().toString());

		click(R.id.bt_save);
		// An empty Bimp selection marks that the post has succeeded.
		TestServer.await(() -> Bimp.tempSelectBitmap.isEmpty());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// ShowActivity opens only after a delay, and two seconds of looper time lets it start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent show = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
		WeiGuanBean bean = (WeiGuanBean) show.getSerializableExtra("mimi.weiguan.bean");
		assertEquals("羽毛球", bean.getLabel());

		// the home feed and my activities now hold it, as the server stored it
		JSONObject got = null;
		JSONArray feed = new JSONArray(TestServer.get("/api/activity/index?page=1"));
		for (int i = 0; i < feed.length(); i++) if (feed.getJSONObject(i).getInt("id") == bean.getId()) got = feed.getJSONObject(i);
		assertEquals("周六打羽毛球", got.getString("title"));
		assertEquals(8, got.getInt("catalog_id"));
		// The district comes from the chosen place's sub-locality.
		assertEquals("黄浦区", got.getString("district"));
		assertEquals(1, got.getInt("limit_sex"));
		assertEquals(24, got.getInt("age_start"));
		assertEquals(0, got.getInt("cost_aa"));
		assertEquals("50", got.getString("cost"));
		// Only one photo remained after the gallery delete.
		assertEquals(1, new JSONArray(got.getString("photo_list")).length());
		assertEquals(31.24, got.getDouble("latitude"), 1e-6);

		FragmentActivity m = Pub.host(new ActivityManageFragment()).get();
		AdapterView<?> mine = (AdapterView<?>) m.findViewById(R.id.lv_list);
		// Row 0 is a header, so the new activity is expected at row 1.
		TestServer.await(() -> mine.getAdapter() != null && mine.getAdapter().getCount() > 2);
		assertEquals("周六打羽毛球", ((OrderBean) mine.getAdapter().getItem(1)).getTitle());
		// The in-progress tab has nothing for this member, so only the header and footer stay and
		// the load ends with the no-more toast.
		m.findViewById(R.id.rb_in_progress).performClick();
		TestServer.await(() -> m.getString(R.string.xlistview_no_more).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, mine.getAdapter().getCount()); // header and footer only
	}

	@Test
	public void eachMissingFieldOnlyToasts() {
		// With no phone, saving toasts and starts the bind screen.
		UserConfig.phone = "";
		click(R.id.bt_save);
		assertEquals("发布活动前请先绑定手机号", ShadowToast.getTextOfLatestToast());
		assertEquals(BindPhoneActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		UserConfig.phone = "13800000000";
		// Each step fills one more field and expects the toast for the first one still missing:
		// title, then time, then address.
		String[][] steps = {
				{"", "", "请输入活动标题"},
				{"标题", "", "请选择时间"},
				{"标题", "2000-01-01 10:00", "请选择地址"}};
		for (String[] step : steps) {
			type(R.id.et_acttitle, step[0]);
			((TextView) a.findViewById(R.id.et_start_time)).setText(step[1]);
			click(R.id.bt_save);
			assertEquals(step[2], ShadowToast.getTextOfLatestToast());
		}
		click(R.id.rl_address);
		// An address extra alone is enough to get past the address check.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 10, new Intent().putExtra("address", "人民广场"));
		click(R.id.bt_save);
		// The fixed past time from the last step now fails the check that times are not before
		// now.
		assertEquals("开始和结束时间不能早于现在", ShadowToast.getTextOfLatestToast());
		pickDate(R.id.rl_time, 1);
		pickDate(R.id.rl_end_time, 2);
		click(R.id.tv_actitem3);
		// Typing and then clearing leaves the custom fee empty after the custom fee item was
		// chosen.
		type(R.id.et_pri4, "5");
		type(R.id.et_pri4, "");
		click(R.id.bt_save);
		assertEquals("请输入自定义费用", ShadowToast.getTextOfLatestToast());
		// After a failed check, the save button stays clickable for another try.
		assertTrue(a.findViewById(R.id.bt_save).isClickable());
	}

	@Test
	public void aViewBackFromTheBackStackKeepsItsFourPages() {
		// Runs the queued main-looper work first, then sets a checkbox that must survive the round
		// trip.
		ShadowLooper.idleMainLooper();
		click(R.id.cb_man);
		// Replacing with a back-stack entry destroys the fragment's view but keeps the fragment;
		// popping builds the view again.
		a.getSupportFragmentManager().beginTransaction().replace(R.id.tabcontent3, new Fragment()).addToBackStack(null).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		a.getSupportFragmentManager().popBackStackImmediate();
		assertEquals(4, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertTrue(((CheckBox) a.findViewById(R.id.cb_man)).isChecked());
	}

	@Test
	public void leavingWithinTwoSecondsOfAPostOpensNothing() {
		type(R.id.et_acttitle, "夜跑");
		pickDate(R.id.rl_time, 1);
		pickDate(R.id.rl_end_time, 2);
		click(R.id.rl_address);
		// A full province, city, district and address result, so the post can be sent.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 10, new Intent().putExtra("province", "上海市")
				.putExtra("city", "上海市").putExtra("district", "黄浦区").putExtra("address", "人民广场"));
		// Clears the address picker's launch, so only a start after the post would be found.
		shadowOf(a).clearNextStartedActivities();
		click(R.id.bt_save);
		// The title field empties after a successful post.
		TestServer.await(() -> ((TextView) a.findViewById(R.id.et_acttitle)).getText().length() == 0);
		// The fragment is replaced before its two-second delay runs out.
		a.getSupportFragmentManager().beginTransaction().replace(R.id.tabcontent3, new Fragment()).commitNow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void anAddressScreenClosedBeforeItsFixIgnoresIt() {
		locate();
		// Created and then destroyed before the looper delivers the location fix.
		ActivityController<SelectAddress2Activity> s = Robolectric.buildActivity(SelectAddress2Activity.class).create();
		s.destroy();
		ShadowLooper.idleMainLooper();
		assertNull(((AdapterView<?>) s.get().findViewById(R.id.lv_list)).getAdapter());
	}

	@Test
	public void aSearchBeforeTheFirstFixIsListed() {
		locate();
		// Only created, so the search is sent before the first fix arrives.
		SelectAddress2Activity s = Robolectric.buildActivity(SelectAddress2Activity.class).create().get();
		search(s, "咖啡");
		AdapterView<?> places = (AdapterView<?>) s.findViewById(R.id.lv_list);
		TestServer.await(() -> places.getAdapter() != null);
		tapRow(places, 1);
		assertEquals("上海市黄浦区中山东一路18号", shadowOf(s).getResultIntent().getStringExtra("address"));
	}

	@Test
	public void aSearchWithNoResultEmptiesTheListAtOnce() {
		locate();
		SelectAddress2Activity s = Robolectric.buildActivity(SelectAddress2Activity.class).setup().get();
		ListView places = (ListView) s.findViewById(R.id.lv_list);
		TestServer.await(() -> places.getAdapter() != null && places.getAdapter().getCount() == 3);
		// Measuring and laying out the list gives it children, so a later layout pass actually
		// does work.
		places.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(780, View.MeasureSpec.EXACTLY));
		places.layout(0, 0, 480, 780);
		search(s, "书店");
		places.layout(0, 1, 480, 781); // the list moves in a layout pass before the reply
		ShadowLooper.idleMainLooper();
		// One row remains, not the three rows from the fix.
		assertEquals(1, places.getAdapter().getCount());
	}

	@Test
	public void aFixWithNoAddressKeepsTheKnownProvinceAndCity() {
		locate();
		// Clearing the geocoder's places makes the fix resolve to no address.
		TestGeocoder.known.clear();
		UserConfig.province = "江苏省";
		UserConfig.city = "南京市";
		SelectAddress2Activity s = Robolectric.buildActivity(SelectAddress2Activity.class).setup().get();
		AdapterView<?> places = (AdapterView<?>) s.findViewById(R.id.lv_list);
		TestServer.await(() -> places.getAdapter() != null);
		tapRow(places, 0);
		// With no address from the fix, the result carries the province and city already set in
		// UserConfig.
		assertEquals("江苏省", shadowOf(s).getResultIntent().getStringExtra("province"));
		assertEquals("南京市", shadowOf(s).getResultIntent().getStringExtra("city"));
	}
}
