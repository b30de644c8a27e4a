/*
 * Lists cities grouped by the sort letter from getNameSort(). index() builds two lookups from the
 * list: the first position of each letter, and the letter at every position. It runs in the
 * constructor and again before every redraw, so the lookups stay in step with the list as long as
 * callers call notifyDataSetChanged() after changing it. getView() shows a letter header wherever
 * a row's letter differs from the row above. That only groups correctly when the list is sorted by
 * letter.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.bean.CityModel;

/**
 * 城市列表,按拼音首字母分组,每组第一项显示字母
 */
public class CityAdapter extends BaseAdapter {

	private Context context;
	private List<CityModel> list;
	/** 字母对应的第一个位置 */
	private HashMap<String, Integer> alphaIndexer;
	/** 每个位置的字母 */
	private String[] sections;

	public CityAdapter(Context context, List<CityModel> list) {
		this.context = context;
		this.list = list;
		index();
	}

	/** 列表内容变化后重建字母索引 */
	@Override
	public void notifyDataSetChanged() {
		// The index is rebuilt before the base class notifies observers, so views redrawn by that
		// notification see the fresh lookups.
		index();
		super.notifyDataSetChanged();
	}

	/**
	 * Both lookups are replaced rather than updated. For letters [A, A, B] this gives alphaIndexer
	 * {A:0, B:2} and sections [A, A, B].
	 */
	private void index() {
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			String alpha = list.get(i).getNameSort();
			// Only the first position of each letter is kept, so a later run of the same letter
			// does not overwrite it.
			if (!alphaIndexer.containsKey(alpha)) {
				alphaIndexer.put(alpha, i);
			}
			sections[i] = alpha;
		}
	}

	/**
	 * Returns the current map. It is a new object after each rebuild, so callers should not hold
	 * on to an old reference.
	 */
	public HashMap<String, Integer> getAlphaIndexer() {
		return alphaIndexer;
	}

	public String[] getSections() {
		return sections;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_city, null);
		}
		TextView alpha = (TextView) convertView.findViewById(R.id.tv_alpha);
		TextView name = (TextView) convertView.findViewById(R.id.tv_city_name);
		String current = list.get(position).getNameSort();
		// 与上一项首字母不同时显示字母
		if (position == 0 || !current.equals(list.get(position - 1).getNameSort())) {
			alpha.setText(current);
			alpha.setVisibility(View.VISIBLE);
		} else {
			alpha.setVisibility(View.GONE);
		}
		name.setText(list.get(position).getCityName());
		return convertView;
	}
}
