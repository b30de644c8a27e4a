/*
 * Lists second-level catalog entries and highlights each entry whose check flag is set. The
 * adapter only reads that flag; the selection is set by whoever owns the list.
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
import wsdl.mimi.bean.CatalogBean;

/**
 * 二级分类,选中的一项高亮显示
 */
public class CatalogSubAdapter extends BaseAdapter {

	private Context context;
	private List<CatalogBean> list;

	public CatalogSubAdapter(Context context, List<CatalogBean> list) {
		this.context = context;
		this.list = list;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_catalog_sub, null);
		}
		// The layout must contain tv_name. The text comes from the bean's name.
		TextView name = (TextView) convertView.findViewById(R.id.tv_name);
		CatalogBean data = list.get(position);
		name.setText(data.getName());
		// Both branches set the text colour and the background, so a recycled row never keeps the
		// look of a previously checked row.
		if (data.isCheck()) {
			name.setTextColor(context.getResources().getColor(R.color.white));
			name.setBackgroundResource(R.color.main);
		} else {
			name.setTextColor(context.getResources().getColor(R.color.tip2));
			name.setBackgroundResource(R.drawable.zzz_catalog_sub_bg);
		}
		return convertView;
	}
}
