/*
 * Shows a plain list of city name strings in the caller-supplied row layout.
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

/**
 * 热门城市
 */
public class CityTopAdapter extends BaseAdapter {

	private Context context;
	private List<String> list;
	/**
	 * Must contain a TextView with id tv_name.
	 */
	private int resource;

	public CityTopAdapter(Context context, List<String> list, int resource) {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only a new view is inflated. A recycled row just gets new text.
			convertView = LayoutInflater.from(context).inflate(resource, null);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(list.get(position));
		return convertView;
	}
}
