/*
 * Binds MessageBean items to rows of a swipe list built on BaseSwipeAdapter. The work is split
 * between generateView, which inflates a row and attaches its holder once, and fillValues, which
 * binds an item to that row. Each row's ZSwipeItem is dragged from the right edge to reveal a
 * delete button. Deleting removes the message from the database and from the shared list, closes
 * the swipe and sends a broadcast to the main screen.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.bean.MessageBean;
import wsdl.mimi.db.MessageDB;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.widgets.RoundImageView;
import wsdl.mimi.widgets.zlistview.BaseSwipeAdapter;
import wsdl.mimi.widgets.zlistview.DragEdge;
import wsdl.mimi.widgets.zlistview.ShowMode;
import wsdl.mimi.widgets.zlistview.ZSwipeItem;

/**
 * 用户界面列表
 */
public class NotifyAdapter extends BaseSwipeAdapter{
	
	private List<MessageBean> list;
	private Context context;
	private AsynImageLoader imageLoader;

	public NotifyAdapter(Context context,List<MessageBean> list) {
		this.context = context;
		this.list = list;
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
	public int getSwipeLayoutResourceId(int position) {
		// Must match the ZSwipeItem id that the holder looks up, so the swipe base class and the
		// holder address the same layout.
		return R.id.swipe_item;
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		// Inflating against the parent with attachToRoot false gives the row the parent's layout
		// params without adding it.
		View view =  LayoutInflater.from(context).inflate(R.layout.item_notify,
					parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
		return view;
	}

	@Override
	public void fillValues(final int position, View view) {
        // Relies on generateView having stored the holder in the tag.
        final ViewHolder holder = (ViewHolder) view.getTag();
		final MessageBean message = list.get(position);
		// Only an exact empty header string shows the default portrait; any other value is loaded
		// from the server address plus the header.
		if("".equals(message.getHeader())){
			holder.header.setImageResource(R.mipmap.portrait);
		}else{
			imageLoader.showImageAsyn(holder.header, HttpUtil.getServer()+ message.getHeader(),R.mipmap.portrait);
		}
		holder.title.setText(message.getTitle()); 
		holder.tip.setText(message.getContent());
		// The date is shown as month and day.
		holder.time.setText(StringUtils.dateTime(message.getCreate_time(),
				"MM-dd"));
		// Types 1 to 4 each set a label text, a background and a text color; any other type
		// changes none of them.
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
		// The unread badge shows 1 to 9 as a number, shows "9+" for 10 or more, and is hidden for
		// zero or less.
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

		// Re-attached on each fill so the click deletes the message now at this position. The
		// database row goes first, by id, then the list item, then the list refreshes and this
		// row's swipe closes.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageDB mdb = new MessageDB(context);
				mdb.kdelete(list.get(position).getId());
				list.remove(position);
				notifyDataSetChanged();
				holder.swipeItem.close();
				// The main screen recounts its unread badge.
				context.sendBroadcast(new Intent("mimi.intent.main").putExtra("doWhat", 6));
			}
		});
	}
	
	/**
	 * Built once per generated row, so the view lookups and the swipe setup happen only in
	 * generateView and not on each fill.
	 */
	private class ViewHolder{
		RoundImageView header;
		TextView title;
		TextView time;
		TextView tip;
		TextView status;
		TextView newCount;
		Button delete;
		ZSwipeItem swipeItem;

		ViewHolder(View convertView) {
            header = (RoundImageView) convertView.findViewById(R.id.iv_header);
            title = (TextView) convertView.findViewById(R.id.tv_title);
            tip = (TextView) convertView.findViewById(R.id.tv_tip);
            time = (TextView) convertView.findViewById(R.id.tv_time);
            status = (TextView) convertView.findViewById(R.id.tv_status);
            newCount = (TextView) convertView.findViewById(R.id.tv_new_count);
            delete = (Button) convertView.findViewById(R.id.bt_delete);
            swipeItem = (ZSwipeItem) convertView.findViewById(R.id.swipe_item);
            // Every row opens by dragging from the right edge, with the hidden layer shown in
            // PullOut mode.
            swipeItem.setShowMode(ShowMode.PullOut);
            swipeItem.setDragEdge(DragEdge.Right);
        }
	}
}
