/*
 * Lists messages for an activity's discussion, in a caller-supplied layout. Each row shows avatar,
 * nickname, grade badge, credit icon, content and formatted time. Child views are cached in a
 * ViewHolder on the view tag, and every bind resets each field.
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
import wsdl.mimi.bean.WeiGuanMessageBean;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.widgets.RoundImageView;

/**
 * 活动讨论区留言列表
 */
public class WeiGuanMessageAdapter extends BaseAdapter {

	// 信誉等级图片，等级n用credit[n - 1]
	private int[] credit = {
			R.mipmap.credit_2_1, R.mipmap.credit_2_2, R.mipmap.credit_2_3,
			R.mipmap.credit_2_4, R.mipmap.credit_2_5, R.mipmap.credit_2_6,
			R.mipmap.credit_2_7, R.mipmap.credit_2_8, R.mipmap.credit_2_9,
			R.mipmap.credit_2_10, R.mipmap.credit_2_11, R.mipmap.credit_2_12,
			R.mipmap.credit_2_13, R.mipmap.credit_2_14, R.mipmap.credit_2_15
	};
	/**
	 * Message beans, read by position. getCount() requires it to be non-null.
	 */
	private List<WeiGuanMessageBean> list;
	private Context context;
	private int resource;
	private AsynImageLoader asynImageLoader;

	public WeiGuanMessageAdapter(Context context, List<WeiGuanMessageBean> list, int resource) {
		this.context = context;
		this.list = list;
		this.resource = resource;
		asynImageLoader = new AsynImageLoader(context);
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
	 * Builds or reuses the holder. It then fills every view, because recycled rows still hold the
	 * previous message.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resource, null);
			holder.header = (RoundImageView) convertView.findViewById(R.id.iv_header);
			holder.nickname = (TextView) convertView.findViewById(R.id.tv_nikename);
			holder.grade = (TextView) convertView.findViewById(R.id.tv_grade);
			holder.credit = (ImageView) convertView.findViewById(R.id.iv_credit);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		WeiGuanMessageBean bean = list.get(position);
		holder.nickname.setText(bean.getNickname());
		// 10级以下显示数字，10级及以上显示ico_lv10
		if (bean.getGrade() < 10) {
			holder.grade.setText(String.valueOf(bean.getGrade()));
			holder.grade.setBackgroundResource(R.mipmap.ico_lv);
		} else {
			holder.grade.setText("");
			holder.grade.setBackgroundResource(R.mipmap.ico_lv10);
		}
		// For example credit 5 maps to credit[4]. Values outside 1–15 show credit_0.
		if (bean.getCredit() > 0 && bean.getCredit() < 16) {
			holder.credit.setImageResource(credit[bean.getCredit() - 1]);
		} else {
			holder.credit.setImageResource(R.mipmap.credit_0);
		}
		holder.content.setText(bean.getContent());
		holder.time.setText(StringUtils.dateTime(bean.getCreate_time()));
		// The placeholder is set explicitly when there is no thumbnail, so a recycled row never
		// shows a stale avatar.
		if (StringUtils.isEmpty(bean.getHead_thumb())) {
			holder.header.setImageResource(R.mipmap.portrait);
		} else {
			asynImageLoader.showImageAsyn(holder.header, HttpUtil.getServer() + bean.getHead_thumb(), R.mipmap.portrait);
		}
		return convertView;
	}

	/**
	 * Per-row cache of the six views, created once per inflated layout.
	 */
	private class ViewHolder {
		public RoundImageView header;
		public TextView nickname;
		public TextView grade;
		public ImageView credit;
		public TextView content;
		public TextView time;
	}
}
