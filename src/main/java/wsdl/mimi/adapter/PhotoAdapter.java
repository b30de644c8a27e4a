/*
 * Shows a list of image paths in a caller-supplied layout that must contain iv_photo. Each path is
 * joined to the server address and loaded asynchronously. The marker string "no_picture" shows the
 * local default image instead.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;

/**
 * 图片列表，"no_picture"表示没有图片
 */
public class PhotoAdapter extends BaseAdapter {

	private List<String> list;
	private Context context;
	/**
	 * Layout id inflated for each new row. It must contain iv_photo.
	 */
	private int resource;
	private AsynImageLoader asynImageLoader;

	public PhotoAdapter(Context context, List<String> list, int resource) {
		this.context = context;
		this.list = list;
		this.resource = resource;
		asynImageLoader = new AsynImageLoader(context);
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
			convertView = LayoutInflater.from(context).inflate(resource, null);
		}
		// The view is looked up on every bind, since no holder is kept.
		ImageView photo = (ImageView) convertView.findViewById(R.id.iv_photo);
		String path = list.get(position);
		// The marker is matched exactly and is never sent to the server.
		if ("no_picture".equals(path)) {
			photo.setImageResource(R.mipmap.default_picture);
		} else {
			// The default image doubles as the fallback while loading or on failure.
			asynImageLoader.showImageAsyn(photo, HttpUtil.getServer() + path, R.mipmap.default_picture);
		}
		return convertView;
	}
}
