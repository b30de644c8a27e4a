/*
 * Renders WeiGuanBean items as rows showing the title, the formatted start time, the district
 * joined to the address, and a label. The label's background depends on the item's status and
 * parent_id. Rows are recycled, with a ViewHolder kept in each view's tag so lookups happen only
 * once.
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
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.utils.StringUtils;

/**
 * 首页列表适配器
 *
 *
 */
public class ActivityHomeAdapter extends BaseAdapter{

	private Context context;
	private List<WeiGuanBean> list;
	private int resource;
	/**
	 * Indexed by parent_id minus one, so only parent ids 1 to 5 pick one of these images; any
	 * other id falls back to label_0.
	 */
	private int[] labelBg = new int[]{R.mipmap.label_1, R.mipmap.label_2, R.mipmap.label_3, R.mipmap.label_4, R.mipmap.label_5};

	public ActivityHomeAdapter(Context context, List<WeiGuanBean> list, int resource) {
		this.context = context;
		this.list = list;
		this.resource = resource;
	}

	@Override
	public int getCount() {
		// The list must be non-null, since size() is called without the null check that
		// CatalogAdapter uses.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are found only when a new row is inflated; a recycled row reuses the holder stored
		// in its tag.
		if(null == convertView){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resource,null);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.address = (TextView) convertView.findViewById(R.id.tv_address);
			holder.label = (TextView) convertView.findViewById(R.id.tv_label);
			holder.seal = (ImageView)convertView.findViewById(R.id.iv_seal);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		WeiGuanBean bean = list.get(position);
		holder.title.setText(bean.getTitle());
		holder.time.setText(StringUtils.dateTime(bean.getStart_time()));
		holder.address.setText(bean.getDistrict() + bean.getAddress());
		holder.label.setText(bean.getLabel());

		// A status of 3 or above greys the title with 0x80 alpha, shows the seal and forces the
		// plain label_0 background whatever the parent_id is. Each branch sets the color, the seal
		// visibility and the background, so a recycled row keeps nothing from its previous item.
		if(bean.getStatus() >= 3){
			holder.title.setTextColor(0x80565656);
			holder.seal.setVisibility(View.VISIBLE);
			holder.label.setBackgroundResource(R.mipmap.label_0);
		}else{
			holder.title.setTextColor(0xFF1D1D1D);
			holder.seal.setVisibility(View.GONE);
			// For example, parent_id 2 gives label_2, while 0 or 6 gives label_0.
			if(bean.getParent_id() > 0 && bean.getParent_id() <6) {
				holder.label.setBackgroundResource(labelBg[bean.getParent_id() - 1]);
			}else{
				holder.label.setBackgroundResource(R.mipmap.label_0);
			}
		}

		return convertView;
	}

	class ViewHolder{
		ImageView seal;
		TextView title;
		TextView time;
		TextView address;
		TextView label;
	}
}
