/*
 * Adapter base for rows holding a ZSwipeItem: getView creates rows through generateView, binds
 * them through fillValues, and closes a recycled row's swipe item first.
 */
package wsdl.mimi.widgets.zlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 行内含ZSwipeItem的适配器：generateView创建行，fillValues填充数据；复用的行先收起
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

	public abstract int getSwipeLayoutResourceId(int position);

	public abstract View generateView(int position, ViewGroup parent);

	public abstract void fillValues(int position, View convertView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = generateView(position, parent);
		} else {
			// A recycled row may still be open from its old position, and closing it at once keeps
			// the new data from showing swiped.
			ZSwipeItem swipeItem = (ZSwipeItem) v.findViewById(getSwipeLayoutResourceId(position));
			if (swipeItem != null) {
				swipeItem.closeNow();
			}
		}
		fillValues(position, v);
		return v;
	}
}
