/*
 * Renders a grid of catalog tags in which one tag is selected at a time. Each cell is the inflated
 * layout used directly as a TextView, coloured from its bean's color and check flag. A click
 * passes the cell's bean to choose() and then redraws the whole grid, so every cell picks up the
 * new check flags. Subclasses change the selection rule by overriding choose().
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.bean.CatalogBean;

/**
 * 标签网格：单选，点击的标签选中，其余取消
 */
public class CatalogGridAdapter extends BaseAdapter {

	/**
	 * Kept protected so subclasses can reach it. It may be null, in which case getCount() reports
	 * 0.
	 */
	protected List<CatalogBean> datas;
	private Context context;

	public CatalogGridAdapter(Context context, List<CatalogBean> datas) {
		super();
		this.datas = datas;
		this.context = context;
	}

	@Override
	public int getCount() {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_catalog_my_grid, null);
		}
		// The root of item_catalog_my_grid must itself be a TextView, or this cast fails.
		TextView name = (TextView) convertView;
		final CatalogBean data = datas.get(position);
		name.setText(data.getName());
		// 没有颜色的标签（如父目录）用灰色
		int color = data.getColor() == 0 ? 0xFF898989 : data.getColor();
		if (data.isCheck()) {
			name.setBackgroundColor(color);
			name.setTextColor(Color.WHITE);
		} else {
			name.setBackgroundColor(0xFFF2F2F2);
			name.setTextColor(color);
		}
		// The listener is replaced on every bind, so a recycled cell always acts on the bean it
		// currently shows.
		name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(data);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	/**
	 * Beans are compared by identity, so only the exact instance clicked is checked. A distinct
	 * bean with equal content is cleared.
	 */
	protected void choose(CatalogBean data) {
		for (CatalogBean item : datas) {
			item.setCheck(item == data);
		}
	}
}
