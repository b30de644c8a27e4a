/*
 * List adapter that shows the name and address of each Baidu map PoiInfo in the given list, using
 * the row layout passed in. The list is held by reference, so changes to it appear after
 * notifyDataSetChanged.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

import wsdl.mimi.R;

/**
 * 地址选择：地点名称和地址，按列表顺序显示
 */
public class AddressPoiAdapter extends BaseAdapter {

	private Context context;
	private List<PoiInfo> datas;
	private int resource;

	public AddressPoiAdapter(Context context, List<PoiInfo> datas, int resource) {
		this.context = context;
		this.datas = datas;
		this.resource = resource;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
		return null == datas ? 0 : datas.size();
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
		if (null == convertView) {
			// The row layout must contain tv_name and tv_address. Passing the parent with false
			// applies the row's XML size without attaching it.
			convertView = LayoutInflater.from(context).inflate(resource, parent, false);
		}
		PoiInfo data = datas.get(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(data.name);
		((TextView) convertView.findViewById(R.id.tv_address)).setText(data.address);
		return convertView;
	}
}
