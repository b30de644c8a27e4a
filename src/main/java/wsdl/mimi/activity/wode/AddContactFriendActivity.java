/*
 * Reads every phone number from the device address book, uploads the name and number pairs to the
 * server's phone-contact endpoint, and lists the records the server sends back. onCreate wires the
 * views and then calls initDatas, which runs readContact first so that phoneContacts is filled
 * before anything is uploaded. The server reply fills listContacts, and a copy is kept in
 * phoneContactsTemp; the keyboard search filters that copy back into listContacts. Each time the
 * list is rebuilt, a new PhoneContactAdapter is created and alphaIndexer is taken from it, so
 * touching a letter on the side bar scrolls to that letter's first row.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import wsdl.mimi.adapter.PhoneContactAdapter;
import wsdl.mimi.bean.PhoneContact;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.SystemTool;
import wsdl.mimi.widgets.MyLetterListView;

/**
 * 添加通讯录好友
 * 
 **/

public class AddContactFriendActivity extends Activity implements View.OnClickListener {

	private ImageView mback;
	private EditText msearchName;
	private ListView mlist;
	private MyLetterListView mlistLetter;
	/**
	 * Holds one entry per phone number read from the device, so a contact with two numbers gives
	 * two entries; only the name and the number are set.
	 */
	private List<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();

	/**
	 * Full server result kept as the unfiltered source for searches, while listContacts is what
	 * the adapter shows and is cleared and refilled on each search.
	 */
	private List<PhoneContact> phoneContactsTemp = new ArrayList<PhoneContact>();
	private List<PhoneContact> listContacts = new ArrayList<PhoneContact>();

	/**
	 * Maps a letter to a list position, copied from the current adapter; it stays null until the
	 * first server reply, which is why the letter listener checks it.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;
	private ProgressDialog dialog;
	private PhoneContactAdapter contactAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact_friend);
		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mback = (ImageView) this.findViewById(R.id.iv_back);
		msearchName = (EditText) this.findViewById(R.id.et_search);
		mlist = (ListView) this.findViewById(R.id.friend_list);
		mlistLetter = (MyLetterListView) this.findViewById(R.id.letterListView);
		mlistLetter
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
	}

	private void initViews() {
		mback.setOnClickListener(this);
		// 键盘的搜索按钮
		msearchName.setOnEditorActionListener(searchListener);
	}

	private void initDatas() {
		// 通讯录文件读取
		readContact();
		// 通讯录同步
		if (phoneContacts.size() > 0) {
			JSONArray contacts = new JSONArray();
			for (int i = 0; i < phoneContacts.size(); i++) {
				try {
					// Each entry becomes {"name": ..., "tel": ...}, and the whole array is sent as
					// one JSON string in the "contacts" parameter.
					contacts.put(new JSONObject().put("name",
							phoneContacts.get(i).getDisplayName()).put("tel",
							phoneContacts.get(i).getPhoneNumber()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			HttpParams params = new HttpParams();
			params.put("user_id", UserConfig.user_id);
			params.put("contacts", contacts.toString());

			HttpUtil.post("/api/friend/phone-contact", params.get(),
					new JsonHttpResponseHandler() {
						// 开始
						@Override
						public void onStart() {
							dialog = ProgressDialog.show(
									AddContactFriendActivity.this,
									getString(R.string.PleaseWait),
									getString(R.string.Loading));
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONArray response) {
							// getInt and getString throw JSONException if a field is missing; the
							// catch then stops the loop, so rows parsed earlier stay in
							// listContacts but no adapter is built.
							try {
								for (int i = 0; i < response.length(); i++) {
									JSONObject job = response.getJSONObject(i);

									PhoneContact pc = new PhoneContact();
									pc.setUser_id(job.getInt("id"));
									pc.setDisplayName(job.getString("name"));
									pc.setPhoneNumber(job.getString("tel"));
									pc.setNickname(job.getString("nickname"));
									pc.setHead_thumb(job.getString("head_thumb"));
									pc.setIsFriend(job.getInt("isFriend"));
									pc.setLetter(job.getString("firstLetter"));
									pc.setIsApply(job.getInt("isApply"));
									listContacts.add(pc);
								}
								// Copied after the loop so that the search source holds exactly
								// the server result.
								phoneContactsTemp.addAll(listContacts);
								// 通讯录的同步
								contactAdapter = new PhoneContactAdapter(
										AddContactFriendActivity.this,
										listContacts);
								alphaIndexer = contactAdapter.getAlphaIndexer();
								sections = contactAdapter.getSections();
								mlist.setAdapter(contactAdapter);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// 完成
						@Override
						public void onFinish() {
							// dialog is assigned in onStart, which runs before onFinish for this
							// request.
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						};
					});
		}
	}

	// 键盘输入法的搜索按钮
	private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// 获取关键字
			String keyword = v.getText().toString();
			// 输入法消失
			SystemTool.hideKeyBoard(AddContactFriendActivity.this);
			// 搜索
			if (phoneContactsTemp.size() > 0) {
				listContacts.clear();
				for (int i = 0; i < phoneContactsTemp.size(); i++) {
					// 判断是否相等
					if (phoneContactsTemp.get(i).getDisplayName()
							.indexOf(keyword) > -1
							|| phoneContactsTemp.get(i).getNickname()
									.indexOf(keyword) > -1
							|| phoneContactsTemp.get(i).getPhoneNumber()
									.indexOf(keyword) > -1) {
						listContacts.add(phoneContactsTemp.get(i));
					}
				}

				contactAdapter = new PhoneContactAdapter(
						AddContactFriendActivity.this, listContacts);
				alphaIndexer = contactAdapter.getAlphaIndexer();
				sections = contactAdapter.getSections();
				mlist.setAdapter(contactAdapter);
			}
			// Returning true consumes the action whatever actionId is, so any editor action
			// triggers a search.
			return true;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	// 读取通讯录
	private void readContact() {
		// 查询
		Cursor cursor = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		// Column indexes default to 0 and are looked up only when the cursor has rows; with no
		// rows, the loop below never runs.
		int idFieldColumnIndex = 0;
		int nameFieldColumnIndex = 0;
		// 获取Id
		if (cursor.getCount() > 0) {
			idFieldColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		}
		while (cursor.moveToNext()) {
			// Id值
			String contactId = cursor.getString(idFieldColumnIndex);
			// 姓名
			String displayName = cursor.getString(nameFieldColumnIndex);
			// A null name becomes an empty string, and double quotes are removed from names.
			displayName = displayName == null ? "" : displayName.replace("\"", "");
			// 搜索此人的电话号码
			Cursor phones = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "="
							+ contactId, null, null);
			int phoneFieldColumnIndex = 0;
			if (phones.getCount() > 0) {
				phoneFieldColumnIndex = phones
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			}
			while (phones.moveToNext()) {
				// 电话号码
				String phoneNumber = phones.getString(phoneFieldColumnIndex);
				// Spaces are stripped, so "123 456" is uploaded as "123456".
				phoneNumber = phoneNumber.replace(" ", "");
				PhoneContact pc = new PhoneContact();
				pc.setDisplayName(displayName);
				pc.setPhoneNumber(phoneNumber);

				phoneContacts.add(pc);
			}
			// Each inner cursor is closed before the next contact is read.
			phones.close();
		}
		// 关闭
		cursor.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the page resume to the StatService statistics library; paired with the call in
		// onPause.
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
			// Letters that are not in the map are ignored, for example a letter that no row starts
			// with.
			if (alphaIndexer != null && alphaIndexer.get(s) != null) {

				int position = alphaIndexer.get(s);
				mlist.setSelection(position);

			}
		}
	}
}
