/*
 * Draws the same expandable catalog rows as CatalogAdapter, but a click on the header box toggles
 * only that bean's check flag. Any number of entries can therefore be open at once. Each row's
 * children are shown in a grid backed by CatalogMyGridAdapter, and flags are written straight into
 * the shared bean list.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.bean.CatalogBean;

/**
 * 
 * 通用目录控制器
 */
public class CatalogMyAdapter extends BaseAdapter {

	private List<CatalogBean> datas;
	private int resource;
	private Context context;

	public CatalogMyAdapter(List<CatalogBean> datas, Context context, int resource) {
		super();
		this.datas = datas;
		this.resource = resource;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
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
		ViewHolder holder = null;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resource, null);
			holder.ico = (ImageView) convertView.findViewById(R.id.iv_ico);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.arrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
			holder.box = (RelativeLayout) convertView.findViewById(R.id.rl_box);
			holder.grid = (GridView) convertView.findViewById(R.id.gv_list);
			holder.childBox = (LinearLayout) convertView.findViewById(R.id.ll_child);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final CatalogBean data = datas.get(position);
		holder.ico.setImageResource(data.getLogo());
		holder.name.setText(data.getName());
		holder.name.setTextColor(data.getColor());
		// A new grid adapter is built over the bean's child list on every bind.
		holder.grid.setAdapter(new CatalogMyGridAdapter(context,data.getChilds()));
		// The arrow and child box are set in both branches, because a recycled row may come from a
		// bean in the other state.
		if (data.isCheck()) {
			holder.arrow.setImageResource(R.mipmap.arrow_bottom);
			holder.childBox.setVisibility(View.VISIBLE);
		} else {
			holder.arrow.setImageResource(R.mipmap.arrow_right);
			holder.childBox.setVisibility(View.GONE);
		}

		// Rebound on every bind so the listener toggles this position's bean.
		holder.box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles only this entry: a checked bean becomes unchecked and collapses, while
				// the other rows keep their state.
				if(data.isCheck()){
					data.setCheck(false);
				}else{
					data.setCheck(true);
				}
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	public final class ViewHolder{
		public ImageView ico;
		public TextView name;
		public ImageView arrow;
		public RelativeLayout box;
		public GridView grid;
		public LinearLayout childBox;
	}
}
