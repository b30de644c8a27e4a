/*
 * Binds a list of LiveBean items to recycled list rows that hold a picture and two counters.
 * getView reuses the ViewHolder stored in the row's tag. Items whose id is 0 get a fixed
 * placeholder image and hidden counters. All other items load their picture from the server
 * asynchronously and size its height from the width and height encoded in the picture name.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.bean.LiveBean;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.DensityUtils;

/**
 * 用户界面列表
 */
public class LiveAdapter extends BaseAdapter {
	
	private List<LiveBean> list;
	private Context context;
	private int resource;
	private AsynImageLoader asynImageLoader;

	public LiveAdapter(Context context, List<LiveBean> list, int resource) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resource, null);
			holder.picture = (ImageView) convertView
					.findViewById(R.id.iv_picture);
			holder.llbox = (LinearLayout) convertView.findViewById(R.id.ll_box);
			holder.good = (TextView) convertView.findViewById(R.id.tv_good);
			holder.count = (TextView) convertView.findViewById(R.id.tv_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final LiveBean bean = list.get(position);
		// Id 0 marks an empty entry. The counter box is hidden here and shown again in the else
		// branch, because the row may be recycled.
		if(bean.getId() == 0){
			holder.picture.setImageResource(R.mipmap.live_no);
			holder.llbox.setVisibility(View.GONE);
		}else{
			holder.llbox.setVisibility(View.VISIBLE);
			asynImageLoader.showImageAsyn(holder.picture,
					HttpUtil.getServer() + bean.getDefault_picture(),R.mipmap.default_picture);
			// The params are built from the current ones on each bind, so a recycled row never
			// keeps a height computed for another picture.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(holder.picture.getLayoutParams()));

			// picture name carries its width and height as the 2nd and 3rd "_" parts
			String[] nameParts = bean.getDefault_picture().split("_");
			if(nameParts.length == 4){
				int padding = DensityUtils.dip2px(context, 3);
				// The margins are raw pixels, while the padding is 3dp.
				params.setMargins(40, 0, 40, 0);
				holder.picture.setPadding(padding, padding, padding, padding);
				// Scales the picture to the screen width less 38dp and keeps the encoded aspect
				// ratio, so parts 1 and 2 must be integers and part 1 must be nonzero. Example:
				// for "p_600_400_x" on a 1080 pixel screen where 38dp is 114 pixels, (1080 - 114)
				// * 400 / 600 = 644.
				params.height = (DensityUtils.getScreenW(context) - DensityUtils.dip2px(context, 38))
						* Integer.valueOf(nameParts[2]) / Integer.valueOf(nameParts[1]);
			}else{
				// A name that does not split into exactly four parts gets a fixed height of 280
				// pixels.
				params.height = 280;
			}
			holder.picture.setLayoutParams(params);
			
			holder.good.setText(String.valueOf(bean.getGood_count()));
			holder.count.setText(String.valueOf(bean.getMessage_count()));
		}
		return convertView;
	}

	class ViewHolder {
		public ImageView picture;
		public LinearLayout llbox;
		public TextView good;
		public TextView count;
	}
}
