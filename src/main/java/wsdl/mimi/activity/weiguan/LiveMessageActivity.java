/*
 * Shows one live post in detail with its comments: the author, text, address and photo grid fill a
 * header view that sits above a list of comments fetched from the server. The post arrives as a
 * serialized bean in the launching intent's extras, and every later server call uses that bean's
 * id. Sending a comment, liking and deleting each post a request and treat an error_code of 1000
 * as success, and a delete hands the post's list position back to the caller. All four requests
 * share one progress dialog field, which each onStart replaces and each onFinish dismisses.
 */
package wsdl.mimi.activity.weiguan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import wsdl.mimi.activity.LoginActivity;
import wsdl.mimi.activity.PreviewsPhotoActivity;
import wsdl.mimi.adapter.LiveMessageAdapter;
import wsdl.mimi.adapter.PhotoGridAdapter;
import wsdl.mimi.bean.LiveBean;
import wsdl.mimi.bean.LiveMessageBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.MGridView;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.widgets.RoundImageView;

public class LiveMessageActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Kept so the anonymous HTTP handlers can show dialogs and toasts against this activity.
	 */
	private Context context;
	private LinearLayout maddressBox;
	private ListView mlist;
	private ImageView mback, mcredit, mdelete;
	private RoundImageView mheader;
	private TextView mnikename, mgrade, mpublishTime, mcontent, maddress, mcount, mgood;
	private EditText mmessage;
	private MGridView mgvlist;
	/**
	 * Reassigned in every request's onStart, so only the most recently shown dialog is reachable
	 * from any onFinish.
	 */
	private ProgressDialog dialog;
	private Button msend;
	/**
	 * Inflated by getHeader and attached to the list in initDatas; the post's views are looked up
	 * inside it, not in the activity layout.
	 */
	private View header;

	private AsynImageLoader asynImageLoader;
	/**
	 * Index of this post on the launching screen, read from the "position" extra and returned
	 * unchanged after a delete.
	 */
	private int livePosition = 0;
	private LiveBean liveBean;
	// 信誉等级图片
	private int[] credit = { R.mipmap.credit_2_1, R.mipmap.credit_2_2, R.mipmap.credit_2_3, R.mipmap.credit_2_4,
			R.mipmap.credit_2_5, R.mipmap.credit_2_6, R.mipmap.credit_2_7, R.mipmap.credit_2_8, R.mipmap.credit_2_9,
			R.mipmap.credit_2_10, R.mipmap.credit_2_11, R.mipmap.credit_2_12, R.mipmap.credit_2_13,
			R.mipmap.credit_2_14, R.mipmap.credit_2_15 };
	/**
	 * Backs the comment adapter; it starts with a single bean whose id is 0, which is dropped once
	 * real comments load or the first comment is sent.
	 */
	private List<LiveMessageBean> list = new ArrayList<LiveMessageBean>();
	private LiveMessageAdapter mAdapter;
	/**
	 * Held in a field so the send success callback builds the new comment from the text that was
	 * actually posted.
	 */
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_message);
		context = this;

		// Order matters: initViews sets listeners on header views that findViewByIds creates
		// through getHeader, and initDatas then fills them.
		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		// Creates the header and its child views before any listener is attached to them.
		getHeader();
		mlist = (ListView) findViewById(R.id.lv_live);
		mmessage = (EditText) findViewById(R.id.ed_message);
		msend = (Button) findViewById(R.id.bt_send);
	}

	private void initViews() {
		asynImageLoader = new AsynImageLoader(this);
		mback.setOnClickListener(this);
		mdelete.setOnClickListener(this);
		mgvlist.setOnItemClickListener(this);
		msend.setOnClickListener(this);
		mgood.setOnClickListener(this);
	}

	private void initDatas() {
		Bundle bundle = getIntent().getExtras();
		// With no extras the header is never attached and no comments are requested.
		if (bundle != null) {
			// The header is added before setAdapter, which ListView requires on Android versions
			// before 4.4.
			mlist.addHeaderView(header);
			// Placeholder entry with id 0; send checks for this id to know whether to clear the
			// list first.
			LiveMessageBean messageBean = new LiveMessageBean();
			messageBean.setId(0);
			list.add(messageBean);
			mAdapter = new LiveMessageAdapter(this, list, R.layout.item_live_message);
			mlist.setAdapter(mAdapter);
			livePosition = bundle.getInt("position");
			liveBean = (LiveBean) bundle.getSerializable("mimi.live.bean");
			// Portrait paths are relative, so the server base from HttpUtil is prefixed, with
			// R.mipmap.portrait passed alongside.
			if (!StringUtils.isEmpty(liveBean.getHead_thumb())) {
				asynImageLoader.showImageAsyn(mheader, HttpUtil.getServer() + liveBean.getHead_thumb(), R.mipmap.portrait);
			}
			mnikename.setText(liveBean.getNickname());
			mgrade.setText(String.valueOf(liveBean.getGrade()));
			// Credit 1 to 15 maps to credit[credit - 1], e.g. credit 3 gives index 2, credit_2_3;
			// 0, negatives and 16 or more fall back to credit_0.
			if (liveBean.getCredit() > 0 && liveBean.getCredit() < 16) {
				mcredit.setImageResource(credit[liveBean.getCredit() - 1]);
			} else {
				mcredit.setImageResource(R.mipmap.credit_0);
			}
			mpublishTime.setText(StringUtils.dateTime(liveBean.getCreate_time()));
			// The delete icon is only made visible for the signed-in user's own post; it is never
			// hidden here.
			if (UserConfig.user_id == liveBean.getUser_id()) {
				mdelete.setVisibility(View.VISIBLE);
			}
			mcontent.setText(liveBean.getContent());
			// The address row is shown only when show_address is 1.
			if (liveBean.getShow_address() == 1) {
				maddressBox.setVisibility(View.VISIBLE);
				maddress.setText(liveBean.getAddress());
			}

			mgood.setText(String.valueOf(liveBean.getGood_count()));
			mcount.setText(String.valueOf(liveBean.getMessage_count()));
			List<String> thumbnails = new ArrayList<String>();
			try {
				// photo_thumbnail is a JSON array string; if it fails to parse, the grid gets no
				// adapter but comments are still requested after the catch.
				JSONArray array = new JSONArray(liveBean.getPhoto_thumbnail());
				for (int i = 0; i < array.length(); i++) {
					thumbnails.add(array.getString(i));
				}

				PhotoGridAdapter photoAdapter = new PhotoGridAdapter(this, thumbnails, R.layout.item_grid_photo);
				mgvlist.setAdapter(photoAdapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			getDatas();
		}
	}

	private void getDatas() {
		HttpParams params = new HttpParams();
		// Comments are fetched by the post's id only; no user id is sent.
		params.put("live_id", liveBean.getId());
		HttpUtil.post("/api/activity/live-message-list", params.get(), new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				dialog = ProgressDialog.show(LiveMessageActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				JSONObject item;
				try {
					// The list, placeholder included, is cleared only when the server returns at
					// least one comment, so an empty array leaves the placeholder showing.
					if (response.length() > 0) {
						list.clear();
					}
					for (int i = 0; i < response.length(); i++) {
						item = response.getJSONObject(i);
						LiveMessageBean data = new LiveMessageBean();
						data.setId(item.getInt("id"));
						data.setUser_id(item.getInt("user_id"));
						data.setLive_id(item.getInt("live_id"));
						data.setContent(item.getString("content"));
						data.setCreate_time(item.getInt("create_time"));
						// Publisher details come from the nested "user" object of each comment.
						JSONObject publisher = item.getJSONObject("user");
						data.setPhone(publisher.getString("phone"));
						data.setNickname(publisher.getString("nickname"));
						data.setHead_thumb(publisher.getString("head_thumb"));
						data.setGrade(publisher.getInt("grade"));
						data.setCredit(publisher.getInt("credit"));
						list.add(data);
					}
					if (response.length() > 0) {
						mAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The three overloads cover a plain-text, a JSON array and a JSON object error body,
			// and all show the same network toast.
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
				// Dismisses whatever dialog the shared field holds at this point.
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_send:
			send();
			break;
		// iv_header lives in the header view; its listener is set in getHeader.
		case R.id.iv_header:
			openHome();
			break;
		case R.id.iv_delete:
			deleteLive();
			break;
		case R.id.tv_good:
			good();
			break;
		default:
			break;
		}
	}

	private void openHome() {
		// Opens the profile of the post's author, not of the current user.
		UserConfig.openHome(context, liveBean.getUser_id());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is the tapped thumbnail's index, passed on with the full photo list string
		// rather than the thumbnails.
		Intent intent = new Intent(this, PreviewsPhotoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		bundle.putString("photo_list", liveBean.getPhoto_list());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void deleteLive() {
		HttpParams params = new HttpParams();
		// Both the current user's id and the post id are sent.
		params.put("user_id", UserConfig.user_id);
		params.put("live_id", liveBean.getId());
		HttpUtil.post("/api/activity/live-delete", params.get(), new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int error_code;
				String message;
				try {
					error_code = response.getInt("error_code");
					message = response.getString("message");
					// 1000 is the success code shared by every request here.
					if (error_code == 1000) {
						// This intent only carries data back: the caller receives result code 25
						// and the "position" extra, and ShowActivity is not started.
						Intent intent = new Intent(context, ShowActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("position", livePosition);
						intent.putExtras(bundle);
						setResult(25, intent);
						finish();
					} else {
						// On any other code the server's own message is shown.
						ViewInject.longToast(context, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});
	}

	private void good() {
		HttpParams params = new HttpParams();
		params.put("user_id", UserConfig.user_id);
		params.put("live_id", liveBean.getId());
		HttpUtil.post("/api/activity/live-good", params.get(), new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int error_code;
				String message;
				try {
					error_code = response.getInt("error_code");
					message = response.getString("message");
					if (error_code == 1000) {
						// The label shows the count passed in plus one; liveBean itself is not
						// updated.
						mgood.setText(String.valueOf(liveBean.getGood_count() + 1));
					} else {
						ViewInject.longToast(context, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});
	}

	private void send() {
		// A user_id of 0 opens the login screen with request code 0 and sends nothing.
		if (UserConfig.user_id == 0) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 0);
		} else {
			content = mmessage.getText().toString();
			// Empty input only shows a prompt; no request is made.
			if (StringUtils.isEmpty(content)) {
				ViewInject.toast(this, getString(R.string.say_something));
			} else {
				HttpParams params = new HttpParams();
				params.put("user_id", UserConfig.user_id);
				params.put("live_id", liveBean.getId());
				params.put("content", content);
				HttpUtil.post("/api/activity/live-message", params.get(), new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						int error_code;
						String message;
						try {
							error_code = response.getInt("error_code");
							message = response.getString("message");
							if (error_code == 1000) {
								ViewInject.longToast(context, message);
								LiveMessageBean messageBean = new LiveMessageBean();
								messageBean.setId(response.getInt("id"));
								messageBean.setLive_id(liveBean.getId());
								messageBean.setUser_id(UserConfig.user_id);
								messageBean.setContent(content);
								// The new comment is built locally, with the current time and the
								// signed-in user's profile from UserConfig, instead of refetching
								// the list.
								messageBean.setCreate_time(StringUtils.time());
								messageBean.setPhone(UserConfig.phone);
								messageBean.setNickname(UserConfig.nickname);
								messageBean.setHead_thumb(UserConfig.portrait_thumb);
								messageBean.setGrade(UserConfig.grade);
								messageBean.setCredit(UserConfig.credit);
								// If the only entry is the id-0 placeholder it is removed, so a
								// first comment leaves the list with exactly one item.
								if (list.get(0).getId() == 0) {
									list.clear();
								}
								// Inserted at index 0 so the newest comment appears first.
								list.add(0, messageBean);
								mAdapter.notifyDataSetChanged();
								// The count shown is the list size, e.g. three fetched comments
								// plus one sent gives 4.
								mcount.setText(String.valueOf(list.size()));
								// Cleared only after success, so a failed send keeps the typed
								// text.
								mmessage.setText("");
							} else {
								ViewInject.longToast(context, message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						ViewInject.toast(context, getString(R.string.NetworkFailure));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						ViewInject.toast(context, getString(R.string.NetworkFailure));
					}

					@Override
					public void onFinish() {
						if (dialog.isShowing())
							dialog.dismiss();
					}
				});
			}
		}
	}

	private void getHeader() {
		// Inflated with no parent because ListView takes ownership when the header is added.
		header = LayoutInflater.from(this).inflate(R.layout.header_live_detail, null);
		mnikename = (TextView) header.findViewById(R.id.tv_nikename);
		mgrade = (TextView) header.findViewById(R.id.tv_grade);
		mcredit = (ImageView) header.findViewById(R.id.iv_credit);
		mpublishTime = (TextView) header.findViewById(R.id.tv_publish_time);
		mheader = (RoundImageView) header.findViewById(R.id.iv_header);
		mdelete = (ImageView) header.findViewById(R.id.iv_delete);
		mcontent = (TextView) header.findViewById(R.id.tv_content);
		maddressBox = (LinearLayout) header.findViewById(R.id.ll_address);
		maddress = (TextView) header.findViewById(R.id.tv_address);
		mgood = (TextView) header.findViewById(R.id.tv_good);
		mcount = (TextView) header.findViewById(R.id.tv_count);
		mgvlist = (MGridView) header.findViewById(R.id.gv_list);
		mheader.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// StatService is told when the page resumes and pauses; these two calls must stay paired.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
