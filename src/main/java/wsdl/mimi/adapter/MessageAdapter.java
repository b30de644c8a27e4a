/*
 * Binds MessageBean items to swipeable list rows with avatar, title, preview, date, type label and
 * unread badge. getView reuses the holder kept in the row tag and rebinds every field and both
 * listeners on each call, so they refer to the current position. Tapping a row hands the position
 * to the owning MessageFragment. The delete button removes the message from the database and from
 * the shared list, then refreshes the list.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.activity.fragment.xiaoxi.MessageFragment;
import wsdl.mimi.bean.MessageBean;
import wsdl.mimi.db.MessageDB;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.widgets.RoundImageView;
import wsdl.mimi.widgets.SwipeLayout;

/**
 * 用户界面列表
 */
public class MessageAdapter extends BaseAdapter{
	
	private List<MessageBean> list;
	private Context context;
	private int resource;
	private AsynImageLoader imageLoader;
	/**
	 * Receives row taps through rewriteItemClick.
	 */
	private MessageFragment messageFragment;

	public MessageAdapter(MessageFragment messageFragment,Context context,List<MessageBean> list,
			int resource) {
		this.context = context;
		this.messageFragment = messageFragment;
		this.list = list;
		this.resource = resource;
		imageLoader = new AsynImageLoader(context);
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
		if(convertView==null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resource, null);
			holder.header = (RoundImageView) convertView.findViewById(R.id.iv_header);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tip = (TextView) convertView.findViewById(R.id.tv_tip);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.newCount = (TextView) convertView.findViewById(R.id.tv_new_count);
			holder.delete = (Button) convertView.findViewById(R.id.bt_delete);
			holder.box = (SwipeLayout) convertView.findViewById(R.id.sl_box);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Both listeners are replaced on every bind because rows are recycled, and each captures
		// the position it was bound for.
		holder.box.setonClick(new SwipeLayout.ICoallBack() {  
	           @Override  
	            public void onClickItem() {     
	       			messageFragment.rewriteItemClick(position);
	            }  
	        });  
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is read from the list entry at this position before list.remove(position)
				// drops it by index. Removing from the list first would read the id of the next
				// message.
				MessageDB mdb = new MessageDB(context);
				mdb.kdelete(list.get(position).getId());
				list.remove(position);
				notifyDataSetChanged();
			}
		});
		MessageBean message = list.get(position);
		// Only an exact empty header string shows the default portrait; any other value is
		// appended to the server address and loaded.
		if("".equals(message.getHeader())){
			holder.header.setImageResource(R.mipmap.portrait);
		}else{
			imageLoader.showImageAsyn(holder.header, HttpUtil.getServer()+ message.getHeader(),R.mipmap.portrait);
		}
		holder.title.setText(message.getTitle()); 
		holder.tip.setText(message.getContent());
		// Dates show as month and day only.
		holder.time.setText(StringUtils.dateTime(message.getCreate_time(),
				"MM-dd"));
		// Types 1 to 4 each set a label text, a background and a text color; other types set none
		// of them.
		switch (message.getType()) {
		case 1:
			holder.status.setText("通知");
			holder.status.setBackgroundResource(R.drawable.status_bg);
			holder.status.setTextColor(0xFFFE5953);
			break;
		case 2:
			holder.status.setText("直播");
			holder.status.setBackgroundResource(R.drawable.status_bg_blue);
			holder.status.setTextColor(0xFF00A2FF);
			break;
		case 3:
			holder.status.setText("讨论");
			holder.status.setBackgroundResource(R.drawable.status_bg_green);
			holder.status.setTextColor(0xFF11B100);
			break;
		case 4:
			holder.status.setText("私聊");
			holder.status.setBackgroundResource(R.drawable.status_bg_orange);
			holder.status.setTextColor(0xFFFE9B00);
			break;
		}

		// The badge shows 1 to 9 as a number, shows "9+" for 10 or more, and is hidden for zero or
		// less.
		if (message.getNewCount() > 0) {
			holder.newCount.setVisibility(View.VISIBLE);
			if (message.getNewCount() < 10) {
				holder.newCount.setText(String.valueOf(message.getNewCount()));
			} else {
				holder.newCount.setText("9+");
			}
		} else {
			holder.newCount.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	class ViewHolder {
		RoundImageView header;
		TextView title;
		TextView time;
		TextView tip;
		TextView status;
		TextView newCount;
		Button delete;
		SwipeLayout box;
	}
}
