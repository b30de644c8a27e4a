/*
 * Binds live-room message entries to list rows that show avatar, nickname, level, credit badge,
 * content and time. Entries with id 0 get a separate placeholder layout, built fresh each time and
 * carrying no tag. All other entries use a holder-based row, which is rebuilt when the recycled
 * view turns out to be such a placeholder. Avatars load asynchronously from the server, with a
 * default portrait when no thumbnail is set.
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
import wsdl.mimi.bean.LiveMessageBean;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.widgets.RoundImageView;

public class LiveMessageAdapter extends BaseAdapter {
	
	/**
	 * Credit badges for credits 1 to 15, looked up at index credit - 1.
	 */
	private int[] credit = {
			R.mipmap.credit_2_1, R.mipmap.credit_2_2, R.mipmap.credit_2_3,
			R.mipmap.credit_2_4, R.mipmap.credit_2_5, R.mipmap.credit_2_6,
			R.mipmap.credit_2_7, R.mipmap.credit_2_8, R.mipmap.credit_2_9,
			R.mipmap.credit_2_10, R.mipmap.credit_2_11, R.mipmap.credit_2_12,
			R.mipmap.credit_2_13, R.mipmap.credit_2_14, R.mipmap.credit_2_15
	};
	private List<LiveMessageBean> list;
	private Context context;
	private int resource;
	private AsynImageLoader asynImageLoader;

	public LiveMessageAdapter(Context context, List<LiveMessageBean> list, int resource) {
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
		// Holds whichever view is returned: the placeholder or the bound row.
		View view= null;
		final LiveMessageBean bean = list.get(position);
		ViewHolder holder = null;
		if(bean.getId() == 0){
			// The incoming convertView is ignored here, so the placeholder is inflated anew on
			// each call.
			view = LayoutInflater.from(context).inflate(R.layout.item_null, null);
		}else{
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(resource,
						null);
				holder.header = (RoundImageView) convertView.findViewById(R.id.iv_header);
				holder.nickname = (TextView) convertView.findViewById(R.id.tv_nikename);
				holder.grade = (TextView) convertView.findViewById(R.id.tv_grade);
				holder.credit = (ImageView) convertView.findViewById(R.id.iv_credit);
				holder.content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.time = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// recycled view may be the empty placeholder without a holder
				if(holder == null){
					holder = new ViewHolder();
					convertView = LayoutInflater.from(context).inflate(resource,
							null);
					holder.header = (RoundImageView) convertView.findViewById(R.id.iv_header);
					holder.nickname = (TextView) convertView.findViewById(R.id.tv_nikename);
					holder.grade = (TextView) convertView.findViewById(R.id.tv_grade);
					holder.credit = (ImageView) convertView.findViewById(R.id.iv_credit);
					holder.content = (TextView) convertView.findViewById(R.id.tv_content);
					holder.time = (TextView) convertView.findViewById(R.id.tv_time);
					convertView.setTag(holder);
				}
			}
			
			// Every field is set on each bind, so a recycled row keeps nothing from its previous
			// entry.
			holder.nickname.setText(bean.getNickname());
			// Levels under 10 are drawn as a number on the badge, while 10 and above show a
			// separate badge with no text.
			if(bean.getGrade() < 10){
				holder.grade.setText(String.valueOf(bean.getGrade()));
				holder.grade.setBackgroundResource(R.mipmap.ico_lv);
			}else{
				holder.grade.setText("");
				holder.grade.setBackgroundResource(R.mipmap.ico_lv10);
			}
			// Credits 1 to 15 pick their badge, so credit 3 takes credit[2]. A credit of 0, a
			// negative one or one above 15 gets credit_0.
			if(bean.getCredit() > 0 && bean.getCredit() < 16){
				holder.credit.setImageResource(credit[bean.getCredit() - 1]);
			}else{
				holder.credit.setImageResource(R.mipmap.credit_0);
			}
			holder.content.setText(bean.getContent());
			holder.time.setText(StringUtils.dateTime(bean.getCreate_time()));
			// An empty head thumbnail falls back to the portrait without any network load.
			if(StringUtils.isEmpty(bean.getHead_thumb())){
				holder.header.setImageResource(R.mipmap.portrait);
			}else{
				asynImageLoader.showImageAsyn(holder.header, HttpUtil.getServer() + bean.getHead_thumb(),R.mipmap.portrait);
			}
			view = convertView;
		}
		return view;
	}


	private class ViewHolder {
		public RoundImageView header;
		public TextView nickname;
		public TextView grade;
		public ImageView credit;
		public TextView content;
		public TextView time;
	}
}
