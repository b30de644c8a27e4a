/*
 * Lists phone contacts grouped by letter, with a letter header on the first contact of each run
 * and a button to send a friend request. The constructor scans the list once to record where each
 * run of equal letters starts and exposes this through getAlphaIndexer and getSections; both
 * reflect the list as it was when the adapter was built. getView decides per row whether to draw
 * the header and which button state to show from isFriend and isApply. A tap on add posts the
 * request, and on success the contact is marked as applied and the list refreshes.
 */
package wsdl.mimi.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.bean.PhoneContact;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.widgets.RoundImageView;

public class PhoneContactAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private AsynImageLoader asynImageLoader;
	private List<PhoneContact> list;
	private Context context;
	private ProgressDialog dialog;

	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;

	public PhoneContactAdapter(Context context, List<PhoneContact> list) {
		asynImageLoader = new AsynImageLoader(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;

		alphaIndexer = new HashMap<String, Integer>();
		// Sized to the whole list, so only indices where a run starts hold a letter and the rest
		// stay null. Example: letters A, A, B give sections [A, null, B] and alphaIndexer {A=0,
		// B=2}.
		this.sections = new String[list.size()];

		for (int i = 0; i < list.size(); i++) {
			String currentStr = list.get(i).getLetter();
			// The first item is compared with a single space, so it starts a section unless its
			// letter is itself a space. If a letter reappears after a different one, its later
			// start overwrites the earlier index in alphaIndexer.
			String preStr = (i - 1) >= 0 ? list.get(i - 1).getLetter() : " ";
			if (!preStr.equals(currentStr)) {
				alphaIndexer.put(currentStr, i);
				sections[i] = currentStr;
			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_phone_contact, null);
			vh = new ViewHolder();
			vh.letterBox = (LinearLayout) convertView.findViewById(R.id.ll_letter_box);
			vh.letter = (TextView) convertView.findViewById(R.id.tv_letter);
			vh.header = (RoundImageView) convertView.findViewById(R.id.iv_header);
			vh.name = (TextView) convertView.findViewById(R.id.tv_name);
			vh.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			vh.addFriend = (Button) convertView.findViewById(R.id.bt_add_friend);
			vh.addFriended = (Button) convertView.findViewById(R.id.bt_add_ed);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final PhoneContact contact = list.get(position);

		String currentStr = contact.getLetter();
		String preStr = (position - 1) >= 0 ? list.get(position - 1).getLetter() : " ";

		// Same comparison as in the constructor, so headers appear at the positions that sections
		// records.
		if (!preStr.equals(currentStr)) {
			vh.letterBox.setVisibility(View.VISIBLE);
			vh.letter.setText(currentStr);
		} else {
			vh.letterBox.setVisibility(View.GONE);
		}

		// Both branches set the placeholder first, so a recycled row doesn't show the previous
		// contact's picture while the new one loads.
		if ("".equals(contact.getHead_thumb())) {
			vh.header.setImageResource(R.mipmap.portrait);
		} else {
			vh.header.setImageResource(R.mipmap.portrait);
			asynImageLoader.showImageAsyn(vh.header, HttpUtil.getServer() + contact.getHead_thumb(), R.mipmap.portrait);
		}
		vh.name.setText(contact.getDisplayName());
		vh.nickname.setText(context.getString(R.string.app_name) + "：" + contact.getNickname());
		// Friend status takes precedence over a pending application; only a contact that is
		// neither gets a clickable add button.
		if (contact.getIsFriend() == 1) {
			vh.addFriended.setText(context.getString(R.string.added));
			vh.addFriended.setVisibility(View.VISIBLE);
			vh.addFriend.setVisibility(View.GONE);
		} else {
			if (contact.getIsApply() == 1) {
				vh.addFriended.setText(context.getString(R.string.applyed));
				vh.addFriended.setVisibility(View.VISIBLE);
				vh.addFriend.setVisibility(View.GONE);
			} else {
				vh.addFriend.setVisibility(View.VISIBLE);
				vh.addFriended.setVisibility(View.GONE);
				// position and contact are final for this bind, and the listener is replaced each
				// time the row shows another contact who is not yet added.
				vh.addFriend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						friendApply(contact.getUser_id(), position);
					}
				});
			}
		}

		return convertView;
	}

	private class ViewHolder {
		private LinearLayout letterBox;
		private TextView letter;
		private RoundImageView header;
		private TextView name;
		private TextView nickname;
		private Button addFriend;
		private Button addFriended;
	}

	public HashMap<String, Integer> getAlphaIndexer() {
		return alphaIndexer;
	}

	public String[] getSections() {
		return sections;
	}

	/**
	 * 申请好友
	 * 
	 * @param userid
	 */
	private void friendApply(int userid, final int position) {
		// When UserConfig.user_id is 0 nothing happens: no dialog and no request.
		if (UserConfig.user_id != 0) {
			HttpParams params = new HttpParams();
			params.put("user_id", UserConfig.user_id);
			params.put("friend_id", userid);

			HttpUtil.post("/api/friend/apply", params.get(), new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					// A new dialog is created for each request and stored in the field that
					// onFinish dismisses.
					dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait),
							context.getString(R.string.Loading));
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						int error_code = response.getInt("error_code");
						String message = response.getString("message");
						// The server message is toasted either way; only error_code 1000 sets the
						// contact's isApply to 1, and notifyDataSetChanged rebinds so the row
						// switches to the applied label.
						if (error_code == 1000) {
							ViewInject.longToast(context, message);
							list.get(position).setIsApply(1);
							notifyDataSetChanged();
						} else {
							ViewInject.longToast(context, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFinish() {
					dialog.dismiss();
				}
			});
		}
	}
}
