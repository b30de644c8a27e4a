/*
 * Lists the confirmed participants of an activity, in a caller-supplied layout. Each row shows
 * avatar, nickname, age with a sex icon, grade badge, credit icon and phone number. Child views
 * are cached in a ViewHolder on the view tag. Each bind rewrites every field, so recycled rows
 * show only the current bean.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.bean.ApplyBean;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.widgets.RoundImageView;

/**
 * 活动的参加者（已确认的伙伴）
 */
public class ParticipantAdapter extends BaseAdapter {

	private Context context;
	private List<ApplyBean> list;
	private int resource;
	private AsynImageLoader imageLoader;

	/**
	 * Credit n, from 1 to 15, uses credit[n - 1]. For example credit 7 uses credit_2_7.
	 */
	private int[] credit = new int[]{
			R.mipmap.credit_2_1,R.mipmap.credit_2_2,R.mipmap.credit_2_3,R.mipmap.credit_2_4,
			R.mipmap.credit_2_5,R.mipmap.credit_2_6,R.mipmap.credit_2_7,R.mipmap.credit_2_8,
			R.mipmap.credit_2_9,R.mipmap.credit_2_10,R.mipmap.credit_2_11,R.mipmap.credit_2_12,
			R.mipmap.credit_2_13,R.mipmap.credit_2_14,R.mipmap.credit_2_15};

	public ParticipantAdapter(Context context, List<ApplyBean> list, int resource) {
		this.context = context;
		this.list = list;
		this.resource = resource;
		imageLoader = new AsynImageLoader(context);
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

	/**
	 * Builds or reuses the holder, then fills every view from the bean at this position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(null == convertView){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resource,null);
			holder.header = (RoundImageView) convertView.findViewById(R.id.iv_header);
			holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.age = (TextView) convertView.findViewById(R.id.tv_age);
			holder.grade = (TextView) convertView.findViewById(R.id.tv_grade);
			holder.credit = (ImageView) convertView.findViewById(R.id.iv_credit);
			holder.phone = (TextView) convertView.findViewById(R.id.tv_phone);
			// The tag lets the else branch recover the holder from a recycled view.
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		ApplyBean bean = list.get(position);
		// Only an exactly empty head uses the placeholder. Other values are joined to the server
		// address and loaded asynchronously, with the placeholder as the fallback.
		if("".equals(bean.getHead())){
			holder.header.setImageResource(R.mipmap.portrait);
		}else{
			imageLoader.showImageAsyn(holder.header,HttpUtil.getServer() + bean.getHead(),R.mipmap.portrait);
		}
		holder.nickname.setText(bean.getNickname());
		holder.age.setText(String.valueOf(bean.getAge()));
		// Sex 1 shows the male icon and 2 the female icon. Anything else passes 0, which removes
		// the icon.
		holder.age.setCompoundDrawablesWithIntrinsicBounds(bean.getSex() == 1 ? R.mipmap.sex_man_whi : bean.getSex() == 2 ? R.mipmap.sex_woman_whi : 0, 0, 0, 0);
		// Below 10 shows the number on ico_lv. Grade 10 and above shows only ico_lv10.
		if(bean.getGrade() < 10) {
			holder.grade.setText(String.valueOf(bean.getGrade()));
			holder.grade.setBackgroundResource(R.mipmap.ico_lv);
		}else{
			holder.grade.setText("");
			holder.grade.setBackgroundResource(R.mipmap.ico_lv10);
		}
		// Bounds match the 15-entry array. For example 0 or 16 shows credit_0 instead of indexing
		// out of range.
		if(bean.getCredit() > 0 && bean.getCredit() < 16) {
			holder.credit.setImageResource(credit[bean.getCredit()-1]);
		}else{
			holder.credit.setImageResource(R.mipmap.credit_0);
		}
		// The phone is shown as it comes from the bean.
		holder.phone.setText(bean.getPhone());
		return convertView;
	}

	/**
	 * One instance per inflated row, holding the six child views.
	 */
	class ViewHolder{
		RoundImageView header;
		TextView nickname;
		TextView age;
		TextView grade;
		ImageView credit;
		TextView phone;
	}
}
