/*
 * Lists credit levels, each with its icon and description, in a caller-supplied layout that must
 * contain iv_rank and tv_desc. Rows reuse a ViewHolder stored on the view tag.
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
import wsdl.mimi.bean.CreditBean;

/**
 * 信用等级说明：信用图标和说明
 */
public class CreditAdapter extends BaseAdapter {

	private Context context;
	private List<CreditBean> list;
	private int resource;

	/**
	 * Indexed by rank minus one; other ranks show credit_0.
	 */
	private int[] credit = new int[]{
			R.mipmap.credit_2_1,R.mipmap.credit_2_2,R.mipmap.credit_2_3,R.mipmap.credit_2_4,
			R.mipmap.credit_2_5,R.mipmap.credit_2_6,R.mipmap.credit_2_7,R.mipmap.credit_2_8,
			R.mipmap.credit_2_9,R.mipmap.credit_2_10,R.mipmap.credit_2_11,R.mipmap.credit_2_12,
			R.mipmap.credit_2_13,R.mipmap.credit_2_14,R.mipmap.credit_2_15};

	public CreditAdapter(Context context, List<CreditBean> list, int resource) {
		this.context = context;
		this.list = list;
		this.resource = resource;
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
	 * The icon is chosen from the rank. The description is copied as is.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(null == convertView){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resource,null);
			holder.rank = (ImageView) convertView.findViewById(R.id.iv_rank);
			holder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		CreditBean data = list.get(position);
		// Only ranks 1–15 index the array. For example rank 1 gives credit[0] and rank 16 falls
		// back to credit_0, so an out-of-range rank never throws.
		if(data.getRank() > 0 && data.getRank() < 16){
			holder.rank.setImageResource(credit[data.getRank() - 1]);
		}else{
			holder.rank.setImageResource(R.mipmap.credit_0);
		}
		holder.desc.setText(data.getDesc());
		return convertView;
	}

	/**
	 * Caches the row's two views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private ImageView rank;
		private TextView desc;
	}
}
