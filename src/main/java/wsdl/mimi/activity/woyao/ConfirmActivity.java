/*
 * Lists the applicants for one activity, lets the user filter them and tick some, and posts an
 * accept or refuse decision for the ticked rows. The activity id comes from the launching intent.
 * getDates fetches rows into the shared list using the current minAge, maxAge, auth and credit
 * fields, and the radio group and the age popup change those fields and fetch again. The
 * select-all checkbox and send work on the same list that the adapter shows. After a successful
 * decision the screen sends two broadcasts and closes.
 */
package wsdl.mimi.activity.woyao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.adapter.ConfirmAdapter;
import wsdl.mimi.bean.ApplyBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.DensityUtils;

public class ConfirmActivity extends Activity implements View.OnClickListener {
	private Context context;
	private ListView mlist;
	private List<ApplyBean> list;
	private ConfirmAdapter adapter;
	private Button mbtagree, mbtrefuse;
	private CheckBox mchk;
	private ImageView mback;
	private LinearLayout mcheckBox;
	private ProgressDialog dialog;
	private int activity_id;
	private RadioGroup mrgtype;
	// 查询条件
	// 最小年龄
	private int minAge = 0;
	// 最大年龄
	private int maxAge = 0;
	// 实名认证
	private int auth = 0;
	// 信誉认证
	private int credit = 0;
	// 弹出菜单
	private PopupWindow popupAge;
	private RadioGroup groupAge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm);
		context = this;
		// findViewByIds must run before initViews, which attaches listeners to the views it looks
		// up. initDatas must run before getDates, which reads activity_id and clears list.
		findViewByIds();
		initViews();
		initDatas();
		getDates();
	}

	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		mcheckBox = (LinearLayout) findViewById(R.id.ll_check_box);
		mchk = (CheckBox) findViewById(R.id.cb_all);
		mlist = (ListView) findViewById(R.id.lv_list);
		mrgtype = (RadioGroup) findViewById(R.id.rg_tyle);
		mbtagree = (Button) findViewById(R.id.bt_agree);
		mbtrefuse = (Button) findViewById(R.id.bt_refuse);
	}

	private void initViews() {
		mback.setOnClickListener(this);
		mcheckBox.setOnClickListener(this);
		mbtagree.setOnClickListener(this);
		mbtrefuse.setOnClickListener(this);
		mchk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only rows with status 0 are ticked or unticked here; rows with any other status
				// keep their current flag.
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getStatus() == 0)
						list.get(i).setIscheck(isChecked);
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
		// 类型
		mrgtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The filters are fields, so they add up: choosing auth and then credit sends
				// auth=1 and credit=1, and only the all button resets all four to 0.
				switch (checkedId) {
				// 全部
				case R.id.rb_all:
					minAge = 0;
					maxAge = 0;
					auth = 0;
					credit = 0;
					break;
				// 年龄
				case R.id.rb_age:
					// showAge only opens the popup. The getDates call below still runs at once
					// with the previous ages, and a choice in the popup fetches again.
					showAge();
					break;
				// 认证
				case R.id.rb_auth:
					auth = 1;
					break;
				// 信誉
				case R.id.rb_credit:
					credit = 1;
					break;
				}
				getDates();
			}
		});
	}

	private void initDatas() {
		// activity_id is read from the launching intent's extras and sent with every fetch.
		activity_id = getIntent().getExtras().getInt("activity_id");
		list = new ArrayList<ApplyBean>();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.ll_check_box:
			checkAll();
			break;
		case R.id.bt_agree:
			agree();
			break;
		case R.id.bt_refuse:
			refuse();
			break;
		}
	}

	private void agree() {
		send(1);
	}

	private void refuse() {
		send(2);
	}

	// 1-同意；2-拒绝；
	private void send(final int status) {
		String ids = "";
		String user_ids = "";
		// Builds comma lists from the ticked rows in list order. For example, ticked rows with ids
		// 5 and 9 and user ids 11 and 12 give "5,9," and "11,12,", and the trailing comma is cut
		// below to give "5,9" and "11,12".
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).ischeck()) {
				ids += list.get(i).getId() + ",";
				user_ids += list.get(i).getUser_id() + ",";
			}
		}
		// An empty ids string means nothing was ticked, so no request is sent.
		if ("".equals(ids)) {
			ViewInject.toast(context, getString(R.string.select_member));
		} else {
			ids = ids.substring(0, ids.length() - 1);
			user_ids = user_ids.substring(0, user_ids.length() - 1);
			HttpParams params = new HttpParams();
			params.put("ids", ids);
			params.put("status", status);
			params.put("user_ids", user_ids);
			HttpUtil.post("/api/member/apply-status", params.get(), new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					// The dialog field is shared with getDates. Each send stores a new dialog
					// here, and onFinish dismisses it.
					dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait), context.getString(R.string.Loading));
				}

				@Override
				public void onFinish() {
					dialog.dismiss();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						int error_code = response.getInt("error_code");
						String message = response.getString("message");
						// 1000 is the success code. On success the other screens get the notips
						// broadcasts, this screen closes and the server message is shown. Any
						// other code shows the message as a long toast and keeps the screen open.
						if (error_code == 1000) {
							notips();
							finish();
							ViewInject.toast(context, message);
						} else {
							ViewInject.longToast(context, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	private void checkAll() {
		// Toggling mchk fires its change listener, which updates the rows, so tapping the
		// surrounding layout acts like tapping the box.
		if (mchk.isChecked())
			mchk.setChecked(false);
		else
			mchk.setChecked(true);
	}

	// 获取数据
	private void getDates() {
		// Clearing and notifying before the request empties the visible list while the fetch runs.
		list.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		HttpParams params = new HttpParams();
		params.put("activity_id", activity_id);
		params.put("minAge", minAge);
		params.put("maxAge", maxAge);
		params.put("auth", auth);
		params.put("credit", credit);
		HttpUtil.get("/api/member/apply-member", params.get(), new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// A dialog still showing from an earlier request is kept rather than stacked with
				// a second one.
				if (dialog == null || !dialog.isShowing())
					dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait), context.getString(R.string.Loading));
			}

			@Override
			public void onFinish() {
				dialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
				// Each reply replaces the rows, so two overlapping fetches do not add up.
				list.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					ApplyBean bean = new ApplyBean();
					// Each row is parsed inside its own try, so a row with a missing or mistyped
					// field is skipped and the other rows are still added.
					try {
						JSONObject item = jsonArray.getJSONObject(i);
						bean.setId(item.getInt("id"));
						bean.setActivity_id(item.getInt("activity_id"));
						bean.setUser_id(item.getInt("user_id"));
						bean.setStatus(item.getInt("status"));
						bean.setTime(item.getLong("create_time"));
						bean.setHead(item.getString("header"));
						bean.setNickname(item.getString("nickname"));
						bean.setPhone(item.getString("phone"));
						bean.setSex(item.getInt("sex"));
						bean.setGrade(item.getInt("grade"));
						bean.setCredit(item.getInt("credit"));
						bean.setAuth(item.getInt("auth"));
						bean.setAge(item.getInt("age"));
						list.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The adapter is created once around this same list object; later fetches refill
				// the list and only notify the adapter.
				if (adapter == null) {
					adapter = new ConfirmAdapter(context, list, R.layout.item_confirm);
					mlist.setAdapter(adapter);
				} else
					adapter.notifyDataSetChanged();
			}
		});
	}

	// 选择年龄
	private void showAge() {
		// The popup is built on the first call and reused on later openings.
		if (popupAge == null) {
			int statusBarHeight = DensityUtils.getStatusBarHeight(context);
			float otherHeight = (getResources().getDimension(R.dimen.title_bar) * 2);
			// The height fills the screen below two title bars and the status bar, plus 2. For
			// example, a 1920 px screen, a 144 px title bar and a 72 px status bar give 1920 - 288
			// - 72 + 2 = 1562.
			int popupHeight = UserConfig.screenHeight - (int) otherHeight - statusBarHeight  + 2;
			View contentView = LayoutInflater.from(context).inflate(R.layout.pop_age, null);
			groupAge = (RadioGroup) contentView.findViewById(R.id.rg_age);
			popupAge = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, popupHeight, true);
			popupAge.setFocusable(true);
			popupAge.setOutsideTouchable(true);
			popupAge.setBackgroundDrawable(new BitmapDrawable());
			groupAge.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
					// Each choice sets both bounds and then fetches. The third choice sets maxAge
					// to 0, the same value the all button gives it.
					case R.id.rb_age1:
						minAge = 18;
						maxAge = 24;
						getDates();
						break;
					case R.id.rb_age2:
						minAge = 25;
						maxAge = 30;
						getDates();
						break;
					case R.id.rb_age3:
						minAge = 31;
						maxAge = 0;
						getDates();
						break;
					}
					// The popup closes on any checked change, including ids outside the three
					// handled cases.
					popupAge.dismiss();
				}
			});
		}
		popupAge.showAsDropDown(mrgtype);
	}

	private void notips() {
		// Two broadcasts carry the same doWhat value 7, one on the mimi.intent.main action and one
		// on mimi.intent.release, so receivers registered for either action get it.
		Intent msgBroadcast2 = new Intent();
		msgBroadcast2.putExtra("doWhat", 7);
		msgBroadcast2.setAction("mimi.intent.main");
		context.sendBroadcast(msgBroadcast2);
		Intent msgBroadcast3 = new Intent();
		msgBroadcast3.putExtra("doWhat", 7);
		msgBroadcast3.setAction("mimi.intent.release");
		context.sendBroadcast(msgBroadcast3);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// StatService.onResume here is paired with StatService.onPause in onPause.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
