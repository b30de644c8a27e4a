/*
 * Shows one activity entry passed in as a serialized WeiGuanBean. onCreate inflates a header
 * holding its details, places it above a ListView of live posts and fills it from the bean. Each
 * onResume posts to the live-list endpoint, and the reply sets the apply and post buttons, the
 * discussion count, an impression grid and the rows of the shared list. Screens started for a
 * result send back new or deleted posts, which onActivityResult applies to the same list and
 * counter. Sign-up, discussion, posting, detail and sharing to WeChat or QQ go through onClick,
 * and the ones needing a user send a user_id of 0 to the login screen first.
 */
package wsdl.mimi.activity.weiguan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.activity.LoginActivity;
import wsdl.mimi.adapter.ImpressionGridAdapter;
import wsdl.mimi.adapter.LiveAdapter;
import wsdl.mimi.bean.ImpressionBean;
import wsdl.mimi.bean.LiveBean;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.utils.SystemTool;

/**
 * Handles clicks itself and taps on list rows; both handlers read the bean and the counters set by
 * initDatas and live().
 */
public class ShowActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageView mback;
	private TextView mtitle;
	private TextView mapply;
	private TextView mmsgCount;
	private TextView mwgtitle;
	private TextView mstartTime;
	private TextView mendTime;
	private TextView maddress;
	private TextView mcost;
	private TextView mmember;
	private TextView mnikename;
	private TextView mgrade;
	private ImageView mcredit;
	private TextView mdistance;
	private ImageView mheader;
	private RelativeLayout mdetailBox;
	private Button mbtapply;
	private TextView mliveCount;
	private GridView mgvimpression;
	private ImageView mshare;

	/**
	 * Set from the intent extras in initDatas and read by the click handlers, live() and the share
	 * code; stays null when no extras came.
	 */
	private WeiGuanBean bean = null;
	private Context context;
	private ProgressDialog dialog;
	private AsynImageLoader asynImageLoader;
	private View header;// 头部View
	private ListView mlist;
	private LiveAdapter liveAdapter;
	/**
	 * Fifteen badge images for credit levels 1 to 15, indexed by credit minus one: credit 1 picks
	 * credit_2_1 and credit 15 picks credit_2_15, while initDatas shows credit_0 outside that
	 * range.
	 */
	private int[] credit = { R.mipmap.credit_2_1, R.mipmap.credit_2_2, R.mipmap.credit_2_3, R.mipmap.credit_2_4, R.mipmap.credit_2_5, R.mipmap.credit_2_6, R.mipmap.credit_2_7, R.mipmap.credit_2_8, R.mipmap.credit_2_9, R.mipmap.credit_2_10, R.mipmap.credit_2_11,
			R.mipmap.credit_2_12, R.mipmap.credit_2_13, R.mipmap.credit_2_14, R.mipmap.credit_2_15 };
	/**
	 * Rows behind LiveAdapter; live() and onActivityResult change this list in place and then call
	 * notifyDataSetChanged so the ListView redraws.
	 */
	private List<LiveBean> list = new ArrayList<LiveBean>();
	/**
	 * Flags and counts from the last live-list reply; live_count is also moved by onActivityResult
	 * and gates onItemClick.
	 */
	private int can_apply = 0;
	private int can_live = 0;
	private int message_count = 0;
	private int live_count = 0;
	private int apply_status = 0;
	private List<ImpressionBean> impressions = new ArrayList<ImpressionBean>();

	// ----------------------------微信分享---------------------------------------
	private PopupWindow popupShare;
	private RelativeLayout shareTimeline;// 朋友圈
	private RelativeLayout shareSession;// 好友
	private RelativeLayout shareQQ;// QQ

	/**
	 * Created on first QQ share tap and reused; onActivityResult forwards results to the QQ SDK
	 * only once both this and qqListener exist.
	 */
	private Tencent mTencent;
	private IWXAPI wxapi;
	private QQListener qqListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show);
		context = this;
		// getHeader runs inside findViewByIds, so the header widgets exist before initViews sets
		// listeners on mdetailBox and mheader and before initDatas fills them; reordering these
		// three calls would reach null fields.
		findViewByIds();
		initViews();
		initDatas();
	}

	/**
	 * findViewById
	 */
	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		mtitle = (TextView) findViewById(R.id.tv_title);
		mapply = (TextView) findViewById(R.id.tv_apply);
		mmsgCount = (TextView) findViewById(R.id.tv_message_count);
		getHeader();// 获取头部
		mlist = (ListView) findViewById(R.id.lv_live);
		mshare = (ImageView) findViewById(R.id.iv_share);
	}

	/**
	 * initViews
	 */
	private void initViews() {
		asynImageLoader = new AsynImageLoader(context);
		mback.setOnClickListener(this);
		mdetailBox.setOnClickListener(this);
		mapply.setOnClickListener(this);
		mmsgCount.setOnClickListener(this);
		// Row taps include the header row at position 0, which onItemClick accounts for.
		mlist.setOnItemClickListener(this);
		mheader.setOnClickListener(this);
		mshare.setOnClickListener(this);
	}

	/**
	 * initDatas
	 */
	private void initDatas() {
		// Without extras the header is never attached, no adapter is set and bean stays null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			// The header is added before setAdapter, which ListView on older platform versions
			// requires.
			mlist.addHeaderView(header);

			// A single empty LiveBean with id 0 gives the list one row before live() returns. It
			// is cleared only when the server sends at least one live item, or when the first one
			// is posted from here. live_count stays 0 meanwhile, so onItemClick ignores taps on it.
			LiveBean liveBean = new LiveBean();
			liveBean.setId(0);
			list.add(liveBean);

			liveAdapter = new LiveAdapter(context, list, R.layout.item_live);
			mlist.setAdapter(liveAdapter);

			// The same bean is passed on under this key to the detail, discussion and posting
			// screens.
			bean = (WeiGuanBean) bundle.getSerializable("mimi.weiguan.bean");
			mtitle.setText(String.format(getString(R.string.detail_format), bean.getLabel()));
			mwgtitle.setText(bean.getTitle());
			mstartTime.setText(StringUtils.dateTime(bean.getStart_time()));
			mendTime.setText(StringUtils.dateTime(bean.getEnd_time()));
			maddress.setText(bean.getDistrict() + bean.getAddress());
			// cost_aa selects the cost text: 0 shows the per-person price, so a cost of 50 gives
			// "50元/人", 2 and 3 show fixed labels, and 1 or any other value leaves the layout's
			// text.
			if (bean.getCost_aa() == 1) {
			}
			if (bean.getCost_aa() == 2) {
				mcost.setText("AB");
			}
			if (bean.getCost_aa() == 3) {
				mcost.setText("面议");
			}
			if (bean.getCost_aa() == 0) {
				mcost.setText(bean.getCost() + "元/人");
			}
			mmember.setText(String.valueOf(bean.getMember_count()));
			// A distance of zero or less is shown as unknown.
			if (bean.getDistance() > 0d) {
				mdistance.setText(StringUtils.friendlyDistance(bean.getDistance()));
			} else {
				mdistance.setText(getString(R.string.unknown));
			}
			// The thumbnail path is relative, so the server base is prefixed; the portrait image
			// shows while loading and when there is no path.
			if (StringUtils.isEmpty(bean.getHead_thumb())) {
				mheader.setImageResource(R.mipmap.portrait);
			} else {
				asynImageLoader.showImageAsyn(mheader, HttpUtil.getServer() + bean.getHead_thumb(), R.mipmap.portrait);
			}
			mnikename.setText(bean.getNickname());
			mgrade.setText(String.valueOf(bean.getGrade()));
			if (bean.getCredit() > 0 && bean.getCredit() < 16) {
				mcredit.setImageResource(credit[bean.getCredit() - 1]);
			} else {
				mcredit.setImageResource(R.mipmap.credit_0);
			}
			// The current minute, turned into the value compared below with start_time and
			// end_time.
			long time = StringUtils.time(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
			// Sign-up is disabled once status exceeds 1 or the start or end time has passed; for
			// example status 1 with a start time before now disables it.
			if (bean.getStatus() > 1 || bean.getEnd_time() < time || bean.getStart_time() < time) {
				mapply.setEnabled(false);
			}
			// Label precedence: status above 2 means over, then status 2 or a passed start means
			// started; otherwise the layout's text stays.
			if (bean.getStatus() > 2) {
				mapply.setText(getString(R.string.activity_over));
			} else if (bean.getStatus() == 2 || bean.getStart_time() < time) {
				mapply.setText(getString(R.string.activity_start));
			}
			// Initial count from the bean; live() replaces it with the server's message_count.
			mmsgCount.setText(String.format(getString(R.string.taolun_format), bean.getMessage_count()));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Runs on every resume, including the return from the posting, live message and login
		// screens, so flags and rows refresh each time.
		live();
	}

	@Override
	public void onClick(View v) {
		// The bt_apply case is reached only after live() has set this listener on that button,
		// which happens when can_live is 1.
		switch (v.getId()) {
		case R.id.iv_back:// 关闭
			finish();
			break;
		case R.id.iv_header:// 访问个人页面
			UserConfig.openHome(context, bean.getUser_id());
			break;
		case R.id.iv_share:// 分享
			showShare();
			break;
		case R.id.tv_apply:// 报名
			apply();
			break;
		case R.id.tv_message_count:// 讨论
			showMessage();
			break;
		case R.id.rl_detail_box:// 查看详情
			showDetail();
			break;
		case R.id.bt_apply:// 发布动态
			releaseLive();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position 0 is the header view
		if (live_count > 0 && position > 0) {
			// Shift by one for the header: a tap at position 3 opens list index 2, and that index
			// is sent on so a delete result can name the row.
			position = position - 1;
			LiveBean data = list.get(position);
			Intent intent = new Intent(context, LiveMessageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			bundle.putSerializable("mimi.live.bean", data);
			intent.putExtras(bundle);
			// Request code 24; the answer is handled by its resultCode in onActivityResult.
			startActivityForResult(intent, 24);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the QQ SDK first so a pending QQ share can report back to qqListener.
		if (mTencent != null && qqListener != null) {
			Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
		}
		// Dispatch is on resultCode, not requestCode: 20 carries a new LiveBean and 25 the list
		// index of a removed one; both read data's extras, so those screens must return an intent.
		switch (resultCode) {
		case 20:
			LiveBean liveBean = (LiveBean) data.getExtras().getSerializable("mimi.live.bean");
			// The new item goes to the top, and the counter is taken from the list size. The
			// empty placeholder row goes when the first item arrives.
			if (live_count == 0) {
				list.clear();
			}
			list.add(0, liveBean);
			liveAdapter.notifyDataSetChanged();
			live_count = list.size();
			mliveCount.setText("(" + live_count + ")");
			break;
		case 25:
			// The index is the one onItemClick sent, already corrected for the header; the counter
			// then drops by one, e.g. from 4 rows to 3.
			int position = data.getExtras().getInt("position");
			list.remove(position);
			liveAdapter.notifyDataSetChanged();
			live_count--;
			mliveCount.setText("(" + live_count + ")");
			break;
		default:
			break;
		}
	}

	/**
	 * Sends a friend request from the signed-in user to the entry's publisher; error code 1000
	 * gives a short toast of the server message, any other code a long one.
	 */
	private void friendApply() {
		if (UserConfig.user_id == 0) {
			Intent intent = new Intent(context, LoginActivity.class);
			startActivityForResult(intent, 0);
		} else {
			HttpParams params = new HttpParams();
			params.put("user_id", UserConfig.user_id);
			params.put("friend_id", bean.getUser_id());
			// onStart assigns the shared dialog field and onFinish dismisses it; apply() uses the
			// same field.
			HttpUtil.post("/api/friend/apply", params.get(), new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						int error_code = response.getInt("error_code");
						String message = response.getString("message");
						if (error_code == 1000) {
							ViewInject.toast(context, message);
						} else {
							ViewInject.longToast(context, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Both onFailure overloads cover failed requests and replies not parsed as a JSON
				// object, showing the same network error toast.
				public void onFailure(int statusCode, Header[] headers, String responseString, java.lang.Throwable throwable) {
					ViewInject.toast(context, getString(R.string.NetworkFailure));
				}

				public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
					ViewInject.toast(context, getString(R.string.NetworkFailure));
				}

				@Override
				public void onFinish() {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Signs the user up for this entry, sending the stored latitude and longitude; whatever
	 * error_code comes back, the server message is shown as a long toast.
	 */
	private void apply() {
		if (UserConfig.user_id == 0) {
			Intent intent = new Intent(context, LoginActivity.class);
			startActivityForResult(intent, 0);
		} else {
			HttpParams params = new HttpParams();
			params.put("user_id", UserConfig.user_id);
			params.put("activity_id", bean.getId());
			params.put("latitude", UserConfig.latitude);
			params.put("longitude", UserConfig.longitude);
			HttpUtil.post("/api/activity/apply", params.get(), new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						int error_code = response.getInt("error_code");
						String message = response.getString("message");
						if (error_code == 1000) {
							ViewInject.longToast(context, message);
						} else {
							ViewInject.longToast(context, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				public void onFailure(int statusCode, Header[] headers, String responseString, java.lang.Throwable throwable) {
					ViewInject.toast(context, getString(R.string.NetworkFailure));
				}

				public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
					ViewInject.toast(context, getString(R.string.NetworkFailure));
				}

				@Override
				public void onFinish() {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Loads this entry's state and posts. The reply must hold can_apply, can_live, message_count,
	 * apply_status, impression and list; a missing key throws JSONException and stops the rest of
	 * the update.
	 */
	private void live() {
		HttpParams params = new HttpParams();
		params.put("user_id", UserConfig.user_id);
		params.put("activity_id", bean.getId());
		HttpUtil.post("/api/activity/live-list", params.get(), new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					can_apply = response.getInt("can_apply");
					can_live = response.getInt("can_live");
					message_count = response.getInt("message_count");
					apply_status = response.getInt("apply_status");
					mmsgCount.setText(String.format(getString(R.string.taolun_format), message_count));
					// The post button gets its click listener only here, so it stays inert until a
					// reply with can_live 1, and a later 0 does not remove it.
					if (can_live == 1) {
						mbtapply.setOnClickListener(ShowActivity.this);
						mbtapply.setClickable(true);
						mbtapply.setBackgroundResource(R.drawable.main_bt);
					}
					// Clickability follows can_apply on each reply, after initDatas may have
					// disabled the button by date or status.
					if (can_apply == 1) {
						ShowActivity.this.mapply.setClickable(true);
						ShowActivity.this.mapply.setBackgroundResource(R.drawable.normal_bt2);
					} else {
						ShowActivity.this.mapply.setClickable(false);
						ShowActivity.this.mapply.setBackgroundResource(R.color.bt_cancel);
					}
					// apply_status 1 replaces the label with the applied text; other values leave
					// whatever initDatas set.
					if (apply_status == 1) {
						ShowActivity.this.mapply.setText(getString(R.string.activity_applyed));
					}
					JSONArray impressionArray = response.getJSONArray("impression");
					impressions.clear();
					// Ids are the array index, so the first impression has id 0.
					for (int i = 0; i < impressionArray.length(); i++) {
						ImpressionBean impressionBean = new ImpressionBean();
						impressionBean.setId(i);
						impressionBean.setLabel(impressionArray.getJSONObject(i).getString("label"));
						impressionBean.setQuantity(impressionArray.getJSONObject(i).getInt("quantity"));
						impressions.add(impressionBean);
					}
					// With at least one impression, an extra 更多 entry with quantity 0 is appended
					// and a new grid adapter is built; an empty array leaves the grid's adapter as
					// it was.
					if (impressions.size() > 0) {
						ImpressionBean impressionBean = new ImpressionBean();
						impressionBean.setId(3);
						impressionBean.setQuantity(0);
						impressionBean.setLabel("更多");
						impressions.add(impressionBean);
						mgvimpression.setSelector(new ColorDrawable(Color.TRANSPARENT));// 取消GridView中Item选中时默认的背景色
						ImpressionGridAdapter impressionAdapter = new ImpressionGridAdapter(context, impressions, bean.getUser_id());
						mgvimpression.setAdapter(impressionAdapter);
					}
					// Read with getString and reparsed, which works whether the field is a JSON
					// array or a string holding one; photo_thumbnail is handled the same way
					// below.
					JSONArray jsonArray = new JSONArray(response.getString("list"));
					// Only a non-empty list replaces the rows and sets live_count, so 3 returned
					// items give live_count 3 and three rows; an empty one keeps the current rows,
					// placeholder included, and the old count.
					if (jsonArray.length() > 0) {
						live_count = jsonArray.length();
						mliveCount.setText("(" + live_count + ")");
						list.clear();
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						LiveBean liveBean = new LiveBean();
						liveBean.setId(jsonObject.getInt("id"));
						liveBean.setActivity_id(jsonObject.getInt("activity_id"));
						liveBean.setUser_id(jsonObject.getInt("user_id"));
						liveBean.setContent(jsonObject.getString("content"));
						liveBean.setPhoto_thumbnail(jsonObject.getString("photo_thumbnail"));
						liveBean.setPhoto_list(jsonObject.getString("photo_list"));
						liveBean.setShow_address(jsonObject.getInt("show_address"));
						liveBean.setAddress(jsonObject.getString("address"));
						liveBean.setCreate_time(jsonObject.getInt("create_time"));
						liveBean.setGood_count(jsonObject.getInt("good_count"));
						liveBean.setMessage_count(jsonObject.getInt("message_count"));
						// The first thumbnail path becomes the default picture; an empty
						// photo_thumbnail array throws here, ending the loop with the rows added
						// so far.
						liveBean.setDefault_picture(new JSONArray(jsonObject.getString("photo_thumbnail")).getString(0));

						// Publisher fields come from a nested user object.
						JSONObject publisher = jsonObject.getJSONObject("user");
						liveBean.setPhone(publisher.getString("phone"));
						liveBean.setNickname(publisher.getString("nickname"));
						liveBean.setHead_thumb(publisher.getString("head_thumb"));
						liveBean.setGrade(publisher.getInt("grade"));
						liveBean.setCredit(publisher.getInt("credit"));
						list.add(liveBean);
					}
					if (jsonArray.length() > 0) {
						liveAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The rows may already have been cleared or partly refilled.
					liveAdapter.notifyDataSetChanged();
				}
			}

			// No dialog is shown for this request, so a failed refresh only toasts and leaves the
			// screen as it was.
			public void onFailure(int statusCode, Header[] headers, String responseString, java.lang.Throwable throwable) {
				ViewInject.toast(context, getString(R.string.NetworkFailure));
			}

			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, org.json.JSONObject errorResponse) {
				ViewInject.toast(context, getString(R.string.NetworkFailure));
			}
		});
	}

	/**
	 * Inflates the list header without a parent; initDatas attaches it with addHeaderView, and
	 * these fields point into it rather than into the activity layout.
	 */
	private void getHeader() {
		header = LayoutInflater.from(context).inflate(R.layout.header_weiguan_show, null);
		mwgtitle = (TextView) header.findViewById(R.id.tv_wg_title);
		mstartTime = (TextView) header.findViewById(R.id.tv_time);
		mendTime = (TextView) header.findViewById(R.id.tv_time_off);
		maddress = (TextView) header.findViewById(R.id.tv_address);
		mcost = (TextView) header.findViewById(R.id.tv_cost);
		mmember = (TextView) header.findViewById(R.id.tv_member);
		mnikename = (TextView) header.findViewById(R.id.tv_nikename);
		mgrade = (TextView) header.findViewById(R.id.tv_grade);
		mcredit = (ImageView) header.findViewById(R.id.iv_credit);
		mdistance = (TextView) header.findViewById(R.id.tv_distance);
		mheader = (ImageView) header.findViewById(R.id.iv_header);
		mdetailBox = (RelativeLayout) header.findViewById(R.id.rl_detail_box);
		mbtapply = (Button) header.findViewById(R.id.bt_apply);
		mliveCount = (TextView) header.findViewById(R.id.tv_ktv_live);
		mgvimpression = (GridView) header.findViewById(R.id.gv_impression);
	}

	/**
	 * Opens the detail screen with the same bean; unlike the discussion and posting screens it
	 * needs no login.
	 */
	private void showDetail() {
		if (bean != null) {
			Intent intent = new Intent(context, ShowDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("mimi.weiguan.bean", bean);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private void showMessage() {
		if (UserConfig.user_id == 0) {
			Intent intent = new Intent(context, LoginActivity.class);
			startActivityForResult(intent, 0);
		} else if (bean != null) {
			Intent intent = new Intent(context, ShowMessageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("mimi.weiguan.bean", bean);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Opens the posting screen with request code 19; a returned resultCode 20 with the new
	 * LiveBean is put at the top of the list by onActivityResult.
	 */
	private void releaseLive() {
		if (UserConfig.user_id == 0) {
			Intent intent = new Intent(context, LoginActivity.class);
			startActivityForResult(intent, 0);
		} else if (bean != null) {
			Intent intent = new Intent(context, ReleaseLiveActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("mimi.weiguan.bean", bean);
			intent.putExtras(bundle);
			startActivityForResult(intent, 19);
		}
	}

	// ------------------------------------------------分享------------------------------------------
	private void showShare() {
		// The popup and its click listeners are built once and reused; 92 by 96 dp are converted
		// to pixels for the current screen density.
		if (popupShare == null) {
			int popupHeight = DensityUtils.dip2px(context, 96);
			int popupWidth = DensityUtils.dip2px(context, 92);
			View contentView = LayoutInflater.from(context).inflate(R.layout.pop_share, null);
			shareTimeline = (RelativeLayout) contentView.findViewById(R.id.rl_timeline);
			shareSession = (RelativeLayout) contentView.findViewById(R.id.rl_session);
			shareQQ = (RelativeLayout) contentView.findViewById(R.id.rl_qq);

			ShareWXClick shareClick = new ShareWXClick();
			shareTimeline.setOnClickListener(shareClick);
			shareSession.setOnClickListener(shareClick);

			shareQQ.setOnClickListener(new ShareQQClick());

			popupShare = new PopupWindow(contentView, popupWidth, popupHeight, true);
			popupShare.setFocusable(true);
			popupShare.setOutsideTouchable(true);
			// A background drawable is set because on older platform versions PopupWindow closes
			// on outside touch or back only when it has one.
			popupShare.setBackgroundDrawable(new BitmapDrawable());
		}
		// Anchored below the share icon.
		popupShare.showAsDropDown(mshare);
	}

	private class ShareQQClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			popupShare.dismiss();
			if (mTencent == null) {
				// Created lazily from the application context and kept for later shares and for
				// onActivityResult.
				mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
			}
			final Bundle bundle = new Bundle();
			// The same share page URL as the WeChat path, built from the server base, the entry id
			// and the title as given.
			String targetUrl = HttpUtil.getServer() + "/m/share?id=" + bean.getId() + "&title=" + bean.getTitle();
			String imageUrl = HttpUtil.getServer() + "/images/sys_dp.png";
			// The server's default image is used unless photo_thumbnail holds a JSON array whose
			// first entry can be read; a parse failure keeps the default.
			if (!"".equals(bean.getPhoto_thumbnail())) {
				try {
					JSONArray facePath = new JSONArray(bean.getPhoto_thumbnail());
					imageUrl = HttpUtil.getServer() + facePath.getString(0);
				} catch (JSONException e) {
				}
			}
			bundle.putInt("req_type", 1);
			bundle.putString("targetUrl", targetUrl);// 跳转链接
			bundle.putString("title", bean.getTitle());// 标题
			bundle.putString("imageUrl", imageUrl);
			bundle.putString("summary", bean.getContent());// 简介
			bundle.putString("appName", getString(R.string.app_name));// 应用名称
			bundle.putString("source", getString(R.string.app_name) + "YOUR_QQ_APP_ID");

			if (qqListener == null)
				qqListener = new QQListener();
			mTencent.shareToQQ(ShowActivity.this, bundle, qqListener);
		}
	}

	private class QQListener implements IUiListener {
		@Override
		public void onComplete(Object o) {
			// A null result is reported as a failed share; any other result is accepted without a
			// message.
			if (null == o) {
				ViewInject.toast(context, "QQ分享失败,返回为空");
			}
		}

		@Override
		public void onError(UiError uiError) {
			ViewInject.toast(context, uiError.errorMessage);
		}

		@Override
		public void onCancel() {
		}
	}

	private class ShareWXClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			popupShare.dismiss();
			// A bundled image is decoded fresh on each tap, because bmpToByteArray is told to
			// recycle it after conversion.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.sysdp);
			byte[] byteArray = bmpToByteArray(bitmap, true);
			// Both rows share this listener, and the tapped row's id picks the scene.
			if (v.getId() == R.id.rl_timeline) {
				sendShareTimeline(byteArray);
			}
			if (v.getId() == R.id.rl_session) {
				sendSceneSession(byteArray);
			}
		}
	}

	/**
	 * Builds a webpage message with the given thumbnail and hands it to the WeChat API for the
	 * chosen scene; the API object is created once on first use.
	 */
	private void sendShare(byte[] thumbData, int scene) {
		if (wxapi == null) {
			wxapi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = HttpUtil.getServer() + "/m/share?id=" + bean.getId() + "&title=" + bean.getTitle();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = bean.getTitle();
		msg.description = bean.getContent();
		msg.thumbData = thumbData; // 设置缩略图
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is "webpage" followed by the current milliseconds, so consecutive
		// shares usually get different ids.
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = scene;
		wxapi.sendReq(req);
	}

	private void sendSceneSession(byte[] thumbData) {
		sendShare(thumbData, SendMessageToWX.Req.WXSceneSession);
	}

	private void sendShareTimeline(byte[] thumbData) {
		sendShare(thumbData, SendMessageToWX.Req.WXSceneTimeline);
	}

	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Encodes the bitmap as PNG, where the quality of 100 has no effect since PNG is lossless;
	 * with needRecycle true the bitmap is recycled right after compress, so callers must not draw
	 * it afterwards.
	 */
	private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 纪录app运行状态
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with StatService.onResume in onResume so the statistics service sees each visible
		// period of this screen.
		StatService.onPause(this);
	}
}
