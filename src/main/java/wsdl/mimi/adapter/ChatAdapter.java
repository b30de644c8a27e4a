/*
 * Renders chat messages using one layout that holds two message boxes. For each message, one box
 * is shown and the other hidden, depending on whether the sender id equals UserConfig.user_id. The
 * current user's own messages use the portrait thumbnail path from UserConfig, and everyone else's
 * use the friendheader path passed in. Both paths are loaded through a single AsynImageLoader from
 * the server address plus the path, with the bundled portrait as the default.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.bean.ChatBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.widgets.RoundImageView;

/**
 * 聊天
 *
 *
 */
public class ChatAdapter extends BaseAdapter {

	private Context context;
	private List<ChatBean> list;
	private int resource;
    /**
     * Created once in the constructor and shared by every row.
     */
    private AsynImageLoader imageLoader;
	private String friendheader;
	
	public ChatAdapter(Context context, List<ChatBean> list, int resource,String friendheader) {
		this.context = context;
		this.list = list;
		this.resource = resource;
		this.friendheader = friendheader;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(null == convertView){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resource,null);
            holder.sendBox = (LinearLayout)convertView.findViewById(R.id.send_box);
			holder.receiveBox = (LinearLayout)convertView.findViewById(R.id.receive_box);
			holder.senderHead = (RoundImageView)convertView.findViewById(R.id.iv_sender);
			holder.receiverHead = (RoundImageView)convertView.findViewById(R.id.iv_receive);
			holder.senderContent = (TextView)convertView.findViewById(R.id.tv_send_content);
			holder.receiverContent = (TextView)convertView.findViewById(R.id.tv_receive_content);
			convertView.setTag(holder);
			
			// Set only when a row is inflated, because the cap depends on the screen width and not
			// on the message. For example, if 65dp comes to 195 px on a 1080 px wide screen, both
			// bubbles are capped at 885 px.
			int maxWidth = UserConfig.screenWidth - DensityUtils.dip2px(context,65.0F);
			holder.senderContent.setMaxWidth(maxWidth);
			holder.receiverContent.setMaxWidth(maxWidth);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		ChatBean bean = list.get(position);
		// A matching sender id means the current user wrote the message; its text goes into the
		// receiveBox side.
		if(UserConfig.user_id == bean.getSend_id()){
			// Both boxes are given a visibility every time, since a recycled row may last have
			// shown the other side.
			holder.receiveBox.setVisibility(View.VISIBLE);
			holder.sendBox.setVisibility(View.GONE);
			// An empty thumbnail path shows the bundled portrait directly instead of requesting a
			// URL.
			if("".equals(UserConfig.portrait_thumb)){
				holder.receiverHead.setImageResource(R.mipmap.portrait);
			}else{
				imageLoader.showImageAsyn(holder.receiverHead,HttpUtil.getServer() + UserConfig.portrait_thumb, R.mipmap.portrait);
			}
			holder.receiverContent.setText(bean.getContent());
		}else{
			holder.receiveBox.setVisibility(View.GONE);
			holder.sendBox.setVisibility(View.VISIBLE);
			// The same empty-path rule applies to the other party's header path given to the
			// constructor.
			if("".equals(friendheader)){
				holder.senderHead.setImageResource(R.mipmap.portrait);
			}else{
				imageLoader.showImageAsyn(holder.senderHead,HttpUtil.getServer() + friendheader, R.mipmap.portrait);
			}
			holder.senderContent.setText(bean.getContent());
		}
		return convertView;
	}

	class ViewHolder{
		RoundImageView senderHead;
		RoundImageView receiverHead;
		TextView senderContent;
		TextView receiverContent;
		LinearLayout receiveBox;
        LinearLayout sendBox;
		
	}
}
