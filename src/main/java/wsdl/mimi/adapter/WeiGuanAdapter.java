/*
 * Renders activity beans as list rows showing the publisher's nickname, grade badge, credit icon
 * and avatar, plus title, start time, place, member limit, distance and label. Lookup tables map
 * credit 1 to 15 and parent id 1 to 5 onto images and colors, with a shared fallback for values
 * outside those ranges. An activity with status 3 is drawn greyed whatever its category. Tapping
 * the left box opens the publisher's home through UserConfig.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.StringUtils;

public class WeiGuanAdapter extends BaseAdapter {

	private List<WeiGuanBean> datas;
	private Context context;
	private AsynImageLoader asynImageLoader;
	private int resource;

	/**
	 * Indexed by credit minus 1, so credit 1 uses credit_1 and credit 15 uses the last entry;
	 * getView keeps the index within 1 to 15.
	 */
	private int[] credit = new int[] { R.mipmap.credit_1, R.mipmap.credit_2, R.mipmap.credit_3, R.mipmap.credit_4,
			R.mipmap.credit_5, R.mipmap.credit_6, R.mipmap.credit_7, R.mipmap.credit_8, R.mipmap.credit_9,
			R.mipmap.credit_10, R.mipmap.credit_11, R.mipmap.credit_12, R.mipmap.credit_13, R.mipmap.credit_14,
			R.mipmap.credit_15 };

	/**
	 * labelBg and labelColor are parallel arrays: index parent_id minus 1 picks both the label
	 * background and the color shared by the label text and colorpad.
	 */
	private int[] labelBg = new int[] { R.drawable.zzz_item_tag1bg, R.drawable.zzz_item_tag2bg,
			R.drawable.zzz_item_tag3bg, R.drawable.zzz_item_tag4bg, R.drawable.zzz_item_tag5bg };

	private int[] labelColor = new int[] { R.color.tag1, R.color.tag2, R.color.tag3, R.color.tag4, R.color.tag5 };

	public WeiGuanAdapter(List<WeiGuanBean> datas, Context context, int resource) {
		this.datas = datas;
		this.resource = resource;
		this.context = context;
		asynImageLoader = new AsynImageLoader(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks for no rows.
		return datas == null ? 0 : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resource, null);
			holder.header = (ImageView) convertView.findViewById(R.id.iv_header);
			holder.nickname = (TextView) convertView.findViewById(R.id.tv_username);
			holder.grade = (TextView) convertView.findViewById(R.id.tv_grade);
			holder.credit = (ImageView) convertView.findViewById(R.id.iv_credit);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.address = (TextView) convertView.findViewById(R.id.tv_address);
			holder.member = (TextView) convertView.findViewById(R.id.tv_member);
			holder.distance = (TextView) convertView.findViewById(R.id.tv_distance);
			holder.seal = (ImageView) convertView.findViewById(R.id.iv_seal);
			holder.label = (TextView) convertView.findViewById(R.id.tv_label);
			holder.leftBox = (RelativeLayout) convertView.findViewById(R.id.rl_left);
			holder.colorpad = (TextView) convertView.findViewById(R.id.tv_colorpad);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		WeiGuanBean data = datas.get(position);

		holder.nickname.setText(data.getNickname());
		// Grades below 10 print the number on the normal badge; 10 or more show only the ico_lv10
		// background with no text.
		if (data.getGrade() < 10) {
			holder.grade.setText(String.valueOf(data.getGrade()));
			holder.grade.setBackgroundResource(R.mipmap.ico_lv);
		} else {
			holder.grade.setText("");
			holder.grade.setBackgroundResource(R.mipmap.ico_lv10);
		}

		// Credit 7 shows credit[6], which is credit_7; 0, negatives and 16 or more fall back to
		// credit_0.
		if (data.getCredit() > 0 && data.getCredit() < 16) {
			holder.credit.setImageResource(credit[data.getCredit() - 1]);
		} else {
			holder.credit.setImageResource(R.mipmap.credit_0);
		}

		holder.title.setText(data.getTitle());
		holder.time.setText(StringUtils.dateTime(data.getStart_time()));
		holder.address.setText(data.getDistrict() + data.getAddress());
		holder.member.setText(data.getLimit_number());
		// A distance of 0 or less, including one left at 0 when a coordinate was missing, shows
		// the unknown string.
		if (data.getDistance() > 0) {
			holder.distance.setText(StringUtils.friendlyDistance(data.getDistance()));
		} else {
			holder.distance.setText(context.getString(R.string.unknown));
		}

		if (StringUtils.isEmpty(data.getHead_thumb())) {
			holder.header.setImageResource(R.mipmap.portrait);
		} else {
			asynImageLoader.showImageAsyn(holder.header, HttpUtil.getServer() + data.getHead_thumb(),
					R.mipmap.portrait);
		}

		// The seal shows only for seal 2 while status is 0 or 1.
		if (data.getSeal() == 2 && (data.getStatus() == 0 || data.getStatus() == 1)) {
			holder.seal.setVisibility(View.VISIBLE);
		} else {
			holder.seal.setVisibility(View.GONE);
		}

		holder.label.setText(data.getLabel());
		// Status 3 overrides category colors: the title becomes 0x80565656, a grey at half alpha,
		// and the label and colorpad use the main_tip fallback.
		if (data.getStatus() == 3) {
			holder.title.setTextColor(0x80565656);
			holder.label.setTextColor(context.getResources().getColor(R.color.main_tip));
			holder.label.setBackgroundResource(R.drawable.zzz_item_tag0bg);
			holder.colorpad.setBackgroundResource(R.color.main_tip);
		} else {
			// Each branch sets the title color, so a recycled row that showed an ended activity
			// doesn't stay grey.
			holder.title.setTextColor(0xff1D1D1D);
			// Parent id 3, for example, selects labelColor[2] and labelBg[2]; ids outside 1 to 5
			// get the same fallback as status 3.
			if (data.getParent_id() > 0 && data.getParent_id() < 6) {
				holder.label.setTextColor(context.getResources().getColor(labelColor[data.getParent_id() - 1]));
				holder.label.setBackgroundResource(labelBg[data.getParent_id() - 1]);
				holder.colorpad.setBackgroundResource(labelColor[data.getParent_id() - 1]);
			} else {
				holder.label.setTextColor(context.getResources().getColor(R.color.main_tip));
				holder.label.setBackgroundResource(R.drawable.zzz_item_tag0bg);
				holder.colorpad.setBackgroundResource(R.color.main_tip);
			}
		}

		// A new listener per bind carries this row's position; the bean at that position is read
		// when the click happens.
		holder.leftBox.setOnClickListener(new MemberOnClick(position));

		return convertView;
	}

	public final class ViewHolder {
		public ImageView header;
		public TextView nickname;
		public TextView grade;
		public ImageView credit;
		public TextView title;
		public TextView time;
		public TextView address;
		public TextView member;
		public TextView distance;
		public ImageView seal;
		public TextView label;
		public RelativeLayout leftBox;
		private TextView colorpad;
	}

	/**
	 * Opens the home of the user who owns the row at the position given at construction.
	 */
	class MemberOnClick implements View.OnClickListener {

		private int position;

		public MemberOnClick(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			WeiGuanBean data = datas.get(position);
			UserConfig.openHome(context, data.getUser_id());
		}
	}
}
