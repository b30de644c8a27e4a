/*
 * Runs the app's main screen: five stacked FrameLayouts, one per bottom tab, with a custom radio
 * group that picks which one is visible. Every tab but the first needs UserConfig.user_id > 0;
 * otherwise the login screen opens and the wanted radio is remembered in mcurrentRadio until
 * onActivityResult re-checks it. Each tab's fragment is created on its first visit. The user's
 * profile lives in static UserConfig fields: it is loaded from the "config_user" preferences, then
 * refreshed from the server, which writes the preferences back. Broadcasts on "mimi.intent.main"
 * drive the return to the first tab and the message and activity badges.
 */
package wsdl.mimi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.activity.fragment.hodong.ActionmanagerFragment;
import wsdl.mimi.activity.fragment.weiguan.IndexFragment;
import wsdl.mimi.activity.fragment.wode.MyFragment;
import wsdl.mimi.activity.fragment.woyao.ReleaseFragment;
import wsdl.mimi.activity.fragment.xiaoxi.MessageFragment;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.db.MessageDB;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.MRadioButton;
import wsdl.mimi.ui.NestRadioGroup;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.utils.UpdateUtils;

public class MainActivity extends FragmentActivity {

	private Context context;

	private ReceiveBroadCast receiveBroadCast;

	private NestRadioGroup mTabButtonGroup;
	/**
	 * The radio to re-check after a login returns; it is set only when a tab is refused for lack
	 * of a login, so it starts as the first tab's radio.
	 */
	private MRadioButton mcurrentRadio;
	private MRadioButton mrdIndex, mrdRelease, mrdMessage, mrdMy, mrdAction;

	private FragmentManager fm;

	/**
	 * Each flag stays true until its tab's fragment has been created once, so later visits only
	 * change which container is visible.
	 */
	private boolean action_first = true;
	private boolean release_first = true;
	private boolean message_first = true;
	private boolean my_first = true;

	private long exitTime = 0;// 退出计时
	private TextView acttip;
	private TextView msgtip;

	private FrameLayout tabcontent1;
	private FrameLayout tabcontent2;
	private FrameLayout tabcontent3;
	private FrameLayout tabcontent4;
	private FrameLayout tabcontent5;
	/**
	 * Its order sets the tab index used by tab(): index 0 is tabcontent1 and index 4 is
	 * tabcontent5.
	 */
	private List<FrameLayout> layoutList;
	/**
	 * A bean handed over by openRelease, waiting for the release tab to pass it to a new
	 * ReleaseFragment; it is null when nothing is waiting.
	 */
	private WeiGuanBean data;

	/**
	 * The steps run in a fixed order: views are looked up before initViews and initDatas, which
	 * use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		context = this;

		fm = getSupportFragmentManager();

		receiveBroadCast = new ReceiveBroadCast();

		IntentFilter filterBroadCast = new IntentFilter();
		// Other code reaches this screen with this action and an int extra "doWhat", which
		// ReceiveBroadCast reads.
		filterBroadCast.addAction("mimi.intent.main");
		registerReceiver(receiveBroadCast, filterBroadCast); // 注册广播接收器

		findViewByIds();

		initViews();

		initDatas();

		new UpdateUtils(context).checkUpdate(); // 升级检查

	}

	private void findViewByIds() {

		mTabButtonGroup = (NestRadioGroup) findViewById(R.id.bottom_group);
		mrdIndex = (MRadioButton) findViewById(R.id.rbt_weiguan);
		mrdRelease = (MRadioButton) findViewById(R.id.rbt_woyao);
		mrdMessage = (MRadioButton) findViewById(R.id.rbt_xiaoxi);
		mrdMy = (MRadioButton) findViewById(R.id.rbt_wode);
		mrdAction = (MRadioButton) findViewById(R.id.zzz_rbt_action);

		tabcontent1 = (FrameLayout) findViewById(R.id.tabcontent1);
		tabcontent2 = (FrameLayout) findViewById(R.id.tabcontent2);
		tabcontent3 = (FrameLayout) findViewById(R.id.tabcontent3);
		tabcontent4 = (FrameLayout) findViewById(R.id.tabcontent4);
		tabcontent5 = (FrameLayout) findViewById(R.id.tabcontent5);

		layoutList = new ArrayList<FrameLayout>();

		// The order of these adds must match the tab indexes passed to tab() by the radio
		// listener.
		layoutList.add(tabcontent1);
		layoutList.add(tabcontent2);
		layoutList.add(tabcontent3);
		layoutList.add(tabcontent4);
		layoutList.add(tabcontent5);

		msgtip = (TextView) findViewById(R.id.tv_msg_tip);
		acttip = (TextView) findViewById(R.id.tv_at_tip);

	}

	private void initViews() {

		// The first tab's fragment is opened here, so tab(0) never needs to create one.
		open(new IndexFragment(), R.id.tabcontent1);

		mcurrentRadio = mrdIndex;

		mTabButtonGroup.setOnCheckedChangeListener(new NestRadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(NestRadioGroup group, int checkedId) {

				switch (checkedId) {
				case R.id.rbt_weiguan:
					tab(0);
					break;
				case R.id.zzz_rbt_action:
					// Without a login, the login screen opens with request code 0. Re-checking the
					// first radio fires this listener again and shows tab 0. Only after that is
					// the refused radio stored in mcurrentRadio, for onActivityResult to restore.
					if (UserConfig.user_id > 0) {
						tab(1);
					} else {
						startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), 0);
						mrdIndex.setChecked(true);
						mcurrentRadio = mrdAction;
					}
					break;
				case R.id.rbt_woyao:
					if (UserConfig.user_id > 0) {
						tab(2);
					} else {
						startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), 0);
						mrdIndex.setChecked(true);
						mcurrentRadio = mrdRelease;
					}
					break;
				case R.id.rbt_xiaoxi:
					if (UserConfig.user_id > 0) {
						tab(3);
					} else {
						startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), 0);
						mrdIndex.setChecked(true);
						mcurrentRadio = mrdMessage;
					}

					break;
				case R.id.rbt_wode:
					if (UserConfig.user_id > 0) {
						tab(4);
					} else {
						startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), 0);
						mrdIndex.setChecked(true);
						mcurrentRadio = mrdMy;
					}
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only result codes 1 and 3 restore the refused tab. Any other code, such as
		// RESULT_CANCELED (0), leaves the first tab showing.
		switch (resultCode) {
		case 1: // 登陆界面传来的
			openMyFragment();
			break;
		case 3:
			openMyFragment();
			break;
		}
	}

	private void openMyFragment() {
		// Runs before the radio is re-checked: if UserConfig.user_id is still 0, it is loaded from
		// the saved preferences (which also refreshes it) so the listener's login check can pass.
		// The login reply has no scores, so a member already set is refreshed as on a start.
		if (UserConfig.user_id > 0) updateUser();
		else userInfo();
		msgtip();
		mcurrentRadio.setChecked(true);
	}

	/**
	 * The profile is loaded before the unread count, because msgtip counts only when
	 * UserConfig.user_id > 0.
	 */
	private void initDatas() {
		userInfo();
		msgtip();
	}

	/**
	 * Shows the value of MessageDB.kunread() as a badge when it is above zero and hides the badge
	 * otherwise.
	 */
	private void msgtip() {
		MessageDB mdb = new MessageDB(context);
		// Nobody logged in has no inbox to open, so nothing is counted.
		int count = UserConfig.user_id > 0 ? mdb.kunread() : 0;
		if (count > 0) {
			msgtip.setVisibility(View.VISIBLE);
			msgtip.setText(String.valueOf(count));
		} else {
			msgtip.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the server for the member's pending count; the badge is shown only when the count is
	 * above zero. A failed request leaves the badge and UserConfig.activity_count as they were.
	 */
	private void actTip() {
		HttpParams params = new HttpParams();
		params.put("user_id", UserConfig.user_id);
		HttpUtil.get("/api/member/pending", params.get(), new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				int count = StringUtils.toInt(responseString, 0);

				// Stored so that other screens reading UserConfig see the same count as the badge.
				UserConfig.activity_count = count;

				if (count > 0) {
					acttip.setVisibility(View.VISIBLE);
					acttip.setText(String.valueOf(count));
				} else {
					acttip.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Copies the saved profile into UserConfig, but only while no user is set in memory.
	 */
	private void userInfo() {

		SharedPreferences preference;
		Map<String, ?> map = new HashMap<String, Object>();
		int user_id = 0;
		// 保证userConfig中的user_id不为0的情况下不读取配置文件。
		if (UserConfig.user_id == 0) {
			preference = context.getSharedPreferences("config_user", Context.MODE_PRIVATE);
			map = preference.getAll();
			if (map.get("user_id") != null) {
				// For example, a saved value "42" gives user_id 42, so the profile is copied; with
				// no saved key it stays 0 and nothing is copied.
				user_id = Integer.parseInt(map.get("user_id").toString());
			}
		}
		if (user_id > 0 && UserConfig.user_id == 0) {

			UserConfig.user_id = user_id;

			// Once a user_id is saved, every key read below must be present too, since each value
			// is dereferenced with toString() and parsed.
			UserConfig.phone = map.get("phone").toString();
			UserConfig.username = map.get("username").toString();
			UserConfig.nickname = map.get("nickname").toString();

			UserConfig.portrait = map.get("portrait").toString();
			UserConfig.portrait_thumb = map.get("portrait_thumb").toString();

			UserConfig.grade = Integer.parseInt(map.get("grade").toString());
			UserConfig.credit = Integer.parseInt(map.get("credit").toString());
			UserConfig.sex = Integer.parseInt(map.get("sex").toString());
			UserConfig.myprovince = map.get("myprovince").toString();
			UserConfig.mycity = map.get("mycity").toString();
			UserConfig.mydistrict = map.get("mydistrict").toString();
			UserConfig.myaddress = map.get("myaddress").toString();
			UserConfig.brief = map.get("brief").toString();
			UserConfig.birthday = Long.parseLong(map.get("birthday").toString());
			UserConfig.auth = Integer.parseInt(map.get("auth").toString());
			UserConfig.reject_friend = Integer.parseInt(map.get("reject_friend").toString());

			UserConfig.credit_score = Integer.parseInt(map.get("credit_score").toString());
			UserConfig.next_score = Integer.parseInt(map.get("next_score").toString());
			UserConfig.activity_count = Integer.parseInt(map.get("activity_count").toString());

			UserConfig.qqname = map.get("qqname").toString();
			UserConfig.wxname = map.get("wxname").toString();

			UserConfig.next_grade_score = Integer.parseInt(map.get("next_grade_score").toString());
			UserConfig.grade_score = Integer.parseInt(map.get("grade_score").toString());

			// A location saved as the text "null" is treated as empty, so it is never shown
			// literally.
			if (UserConfig.myprovince == null || "null".equals(UserConfig.myprovince))
				UserConfig.myprovince = "";

			if (UserConfig.mycity == null || "null".equals(UserConfig.mycity))
				UserConfig.mycity = "";

			if (UserConfig.mydistrict == null || "null".equals(UserConfig.mydistrict))
				UserConfig.mydistrict = "";

			// The saved copy may be stale, so the server is asked for fresh values, which are then
			// written back to the preferences.
			updateUser(); // 更新一下数据

		}
	}

	/****
	 * 监听退出按键：当用户点击back按钮时，程序并不退出，而是每隔2秒判断两次
	 ***/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			int count = fm.getBackStackEntryCount();

			// Fragments on the back stack are popped only while a tab other than the first is
			// showing; on the first tab, back goes straight to the exit check.
			if (count > 0 && !mrdIndex.isChecked()) {

				fm.popBackStack();

				handled = true;
			} else {

				// A second back press within 2000 ms of the last toast exits. For example, a first
				// press at 10,000 ms shows the toast and sets exitTime to 10,000; a press at
				// 11,500 ms (1,500 later) exits, but one at 12,500 ms (2,500 later) shows the
				// toast again. Since exitTime starts at 0, the first press always shows the toast.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					ViewInject.toast(this, getString(R.string.exit_tip));
					exitTime = System.currentTimeMillis();
				} else {
					finish();
					System.exit(0);
				}
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**************************** 接收广播Begin ********************************/
	private class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Codes 1, 6 and 7 are handled; any other value, including the default 0, does
			// nothing.
			int doWhat = intent.getIntExtra("doWhat", 0);
			switch (doWhat) {
			case 1: // 返回到首页
				// Checking the first radio fires the tab listener, which shows tab 0.
				mrdIndex.setChecked(true);
				msgtip();
				break;
			case 6: // 显示消息提示
				msgtip();
				break;
			case 7: // 显示活动提示
				actTip();
				break;

			}

		}

	}

	/**************************** 接收广播End ********************************/

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiveBroadCast); // 销毁广播接收器
	}

	/**************************** 基本请求Begin ********************************/

	private void updateUser() {

		// Fetches the member record and copies it into UserConfig. Phone, username and the qq and
		// wx names are not in this reply, so their current values are kept.
		HttpParams params = new HttpParams();
		params.put("user_id", UserConfig.user_id);
		params.put("clientid", UserConfig.clientid);
		HttpUtil.get("/api/member/index", params.get(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// A missing key throws JSONException: fields already assigned keep their new
					// values, but the preferences, the broadcast and the badge below are skipped.
					JSONObject item = response.getJSONObject("member");

					UserConfig.nickname = item.getString("nickname");

					UserConfig.sex = item.getInt("sex");

					UserConfig.myprovince = item.getString("province");
					UserConfig.mycity = item.getString("city");
					UserConfig.mydistrict = item.getString("county");
					UserConfig.brief = item.getString("brief");

					UserConfig.portrait = item.getString("head");
					UserConfig.portrait_thumb = item.getString("head_thumb");
					UserConfig.grade = item.getInt("grade");
					UserConfig.credit = item.getInt("credit");

					UserConfig.birthday = item.getLong("birthday");

					UserConfig.reject_friend = item.getInt("reject_friend");

					UserConfig.credit_score = item.getInt("credit_score");
					UserConfig.next_score = item.getInt("next_score");
					UserConfig.activity_count = item.getInt("activity_count");
					UserConfig.auth = item.getInt("auth");

					UserConfig.grade_score = item.getInt("grade_score");
					UserConfig.next_grade_score = item.getInt("next_grade_score");

					if (UserConfig.myprovince == null || "null".equals(UserConfig.myprovince)) {
						UserConfig.myprovince = "";
					}

					if (UserConfig.mycity == null || "null".equals(UserConfig.mycity)) {
						UserConfig.mycity = "";
					}

					if (UserConfig.mydistrict == null || "null".equals(UserConfig.mydistrict)) {
						UserConfig.mydistrict = "";
					}
					// The preferences are written only after all fields are parsed, so the saved
					// copy is never half updated.
					UserConfig.writePreference(context); // 存入用户本地SharedPreferences文件
					// The "mine" screen listens on its own action; doWhat 4 asks it to redraw the
					// grade and credit.
					sendBroadcast(new Intent("mimi.intent.my").putExtra("doWhat", 4)); // 我的页重画等级和信用

					if (UserConfig.activity_count > 0) {
						acttip.setVisibility(View.VISIBLE);
						acttip.setText(String.valueOf(UserConfig.activity_count));
					} else {
						acttip.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * The id must be 0 to 4, matching the order of layoutList. Fragments are created lazily, and
	 * then only the chosen container is made visible.
	 */
	private void tab(int id) {

		if (id == 1 && action_first) {
			open(new ActionmanagerFragment(), R.id.tabcontent2);
			action_first = false;
		}

		// A waiting bean always gets a new ReleaseFragment. data is then cleared and release_first
		// is set back to true, so the next plain visit replaces it with an empty one.
		if (id == 2) {
			if (data == null) {
				if (id == 2 && release_first) {
					open(new ReleaseFragment(), R.id.tabcontent3);
					release_first = false;
				}
			} else {
				Bundle bundle = new Bundle();
				bundle.putSerializable("mimi.weiguan.bean", data);
				Fragment fragment = new ReleaseFragment();
				fragment.setArguments(bundle);
				open(fragment, R.id.tabcontent3);
				data = null;
				release_first = true;
			}
		}

		if (id == 3 && message_first) {
			open(new MessageFragment(), R.id.tabcontent4);
			message_first = false;
		}
		if (id == 4 && my_first) {
			open(new MyFragment(), R.id.tabcontent5);
			my_first = false;
		}

		// The chosen container is shown first, then every other index is hidden; for example,
		// tab(3) shows tabcontent4 and hides the other four.
		layoutList.get(id).setVisibility(View.VISIBLE);

		for (int i = 0; i < layoutList.size(); i++) {
			if (id != i)
				layoutList.get(i).setVisibility(View.GONE);
		}

	}

	/**
	 * Replaces whatever fragment is in the container. The transaction is not added to the back
	 * stack.
	 */
	private void open(Fragment fragment, int res) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(res, fragment);
		ft.commit();
	}

	/**
	 * StatService.onResume here and StatService.onPause in onPause are called as a pair, once per
	 * resume and pause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Does nothing unless a user is logged in. Checking the release radio fires the listener,
	 * which runs tab(2) and uses the stored bean.
	 */
	public void openRelease(WeiGuanBean data) {
		if (UserConfig.user_id > 0) {
			this.data = data;
			mrdRelease.setChecked(true);
		}
	}

}
