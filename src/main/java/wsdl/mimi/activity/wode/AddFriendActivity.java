/*
 * Searches users on the server by the keyword typed into the search box and lists the results,
 * with an entry row that opens AddContactFriendActivity. The result box starts hidden. The first
 * search shows it and hides the contact entry row, and nothing on this screen restores them. Each
 * server reply replaces list and builds a new FriendSearchtAdapter, whose letter index drives the
 * side letter bar.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.adapter.FriendSearchtAdapter;
import wsdl.mimi.bean.PhoneContact;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.SystemTool;
import wsdl.mimi.widgets.MyLetterListView;

/**
 * 添加好友
 * 
 **/

public class AddFriendActivity extends Activity implements View.OnClickListener {

	/**
	 * Current search results; cleared at the start of each successful reply, so results never pile
	 * up across searches.
	 */
	private List<PhoneContact> list = new ArrayList<PhoneContact>();

	private ImageView mback;
	private EditText msearchName;
	private ListView mlist;
	private MyLetterListView mlistLetter;
	private RelativeLayout mrlcontact;
	private RelativeLayout mrlbox;

	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;
	private ProgressDialog dialog;
	private FriendSearchtAdapter searchtAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);
		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mback = (ImageView) this.findViewById(R.id.iv_back);
		msearchName = (EditText) this.findViewById(R.id.et_search);
		mlist = (ListView) this.findViewById(R.id.friend_list);
		mrlcontact = (RelativeLayout) this.findViewById(R.id.rl_add_contact);
		mrlbox = (RelativeLayout) this.findViewById(R.id.rl_layout_box);
		mlistLetter = (MyLetterListView) this.findViewById(R.id.letterListView);
		mlistLetter
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
	}

	private void initViews() {
		mback.setOnClickListener(this);
		mrlcontact.setOnClickListener(this);
		// 键盘的搜索按钮
		msearchName.setOnEditorActionListener(searchListener);
		// Stays hidden until the first search.
		mrlbox.setVisibility(View.GONE);
	}

	private void initDatas() {
	}

	// 键盘输入法的搜索按钮
	private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// 获取关键字
			String keyword = v.getText().toString();
			// 输入法消失
			SystemTool.hideKeyBoard(AddFriendActivity.this);
			// 搜索
			mrlbox.setVisibility(View.VISIBLE);
			mrlcontact.setVisibility(View.GONE);

			HttpParams params = new HttpParams();
			params.put("user_id", UserConfig.user_id);
			// The keyword is sent exactly as typed, including an empty string; there is no local
			// check.
			params.put("keyword", keyword);

			HttpUtil.post("/api/friend/search", params.get(),
					new JsonHttpResponseHandler() {
						// 开始
						@Override
						public void onStart() {
							dialog = ProgressDialog.show(AddFriendActivity.this,
									getString(R.string.PleaseWait),
									getString(R.string.Loading));
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONArray response) {
							try {
								// On JSONException the loop stops and the adapter is not rebuilt,
								// so list keeps only the rows parsed before the failure.
								list.clear();
								for (int i = 0; i < response.length(); i++) {
									JSONObject job = response.getJSONObject(i);

									PhoneContact pc = new PhoneContact();
									pc.setUser_id(job.getInt("id"));
									pc.setPhoneNumber(job.getString("tel"));
									pc.setNickname(job.getString("nickname"));
									pc.setHead_thumb(job.getString("head_thumb"));
									// Unlike the contacts screen, this reply is not read for a
									// display name, isFriend or isApply.
									pc.setLetter(job.getString("firstLetter"));
									list.add(pc);
								}
								// 搜索结果列表
								searchtAdapter = new FriendSearchtAdapter(
										AddFriendActivity.this, list);
								alphaIndexer = searchtAdapter.getAlphaIndexer();
								sections = searchtAdapter.getSections();
								mlist.setAdapter(searchtAdapter);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// 完成
						@Override
						public void onFinish() {
							// dialog is assigned in onStart of this same request.
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						};
					});
			// Any editor action counts as a search, because actionId is never checked.
			return true;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.rl_add_contact:
			// Opens the address book matching screen.
			startActivity(new Intent(AddFriendActivity.this,
					AddContactFriendActivity.class));
			break;

		default:
			break;
		}
	}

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

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// A touched letter with no entry in the map does nothing.
			if (alphaIndexer != null && alphaIndexer.get(s) != null) {

				int position = alphaIndexer.get(s);
				mlist.setSelection(position);

			}
		}
	}
}
