/*
 * Lists user grades with their descriptions, in a caller-supplied layout that must contain tv_rank
 * and tv_desc. It reuses CreditBean, reading its rank as the grade. Rows reuse a ViewHolder stored
 * on the view tag.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.bean.CreditBean;

/**
 * 等级说明：等级和说明
 */
public class GradeAdapter extends BaseAdapter {

	private Context context;
	private List<CreditBean> list;
	private int resource;

	public GradeAdapter(Context context, List<CreditBean> list, int resource) {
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
	 * Text and background are both set in each branch, so a recycled badge never mixes the two
	 * styles.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(null == convertView){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resource,null);
			holder.rank = (TextView) convertView.findViewById(R.id.tv_rank);
			holder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// For example rank 9 shows "9" on ico_lv, while rank 12 shows no text on ico_lv10.
		CreditBean data = list.get(position);
		// 等级10及以上显示图标
		if(data.getRank() < 10){
			holder.rank.setText(String.valueOf(data.getRank()));
			holder.rank.setBackgroundResource(R.mipmap.ico_lv);
		}else{
			holder.rank.setText("");
			holder.rank.setBackgroundResource(R.mipmap.ico_lv10);
		}
		holder.desc.setText(data.getDesc());
		return convertView;
	}

	/**
	 * Caches the two views per inflated row.
	 */
	private class ViewHolder {
		private TextView rank;
		private TextView desc;
	}
}
