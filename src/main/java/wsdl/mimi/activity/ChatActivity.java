/*
 * Shows a one-to-one chat with the friend named in the launching intent's extras. The list is
 * filled from the local ChatDB a page at a time and grows as lines are sent or received.
 * Pull-to-refresh calls getDatas, which reads page pageIndex from the DB and places it above the
 * lines already shown. send posts the text to the server, and only when error_code is 1000 does it
 * store the line locally with kinsert and append it. A receiver registered in onCreate and
 * unregistered in onDestroy appends incoming lines for this conversation and broadcasts to other
 * screens to clear that message's status.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.adapter.ChatAdapter;
import wsdl.mimi.bean.ChatBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.db.ChatDB;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.utils.SystemTool;
import wsdl.mimi.widgets.XListView;

/**
 * 单聊
 */
public class ChatActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener{
	private TextView mtitle;
	private ImageView mback;
	private XListView mlist;
	private EditText mmsg;
	private Button msend;
	private Context context;
	private ProgressDialog dialog;
	/**
	 * friend_id stays 0 if no extras arrive; pageIndex is the next DB page to read, and a page
	 * shorter than pageSize means no older lines remain.
	 */
	private int friend_id=0,pageIndex=1,pageSize=50;
	/**
	 * content keeps the text from the latest send() so the success callback can build the stored
	 * line from it.
	 */
	private String nickname,header,content;
	private ReceiveBroadCast receiveBroadCast;
	private ChatDB cdb;
	/**
	 * list is the one instance handed to the adapter, so every change goes into it and is followed
	 * by notifyDataSetChanged.
	 */
	private List<ChatBean> list;
	private ChatAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		context=this;
		cdb=new ChatDB(context);
		receiveBroadCast=new ReceiveBroadCast();
		IntentFilter filterBroadCast=new IntentFilter();
		filterBroadCast.addAction("mimi.intent.chat");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
			// RECEIVER_NOT_EXPORTED (from API 33) takes only the chat lines this app's PushReceiver sends
			registerReceiver(receiveBroadCast, filterBroadCast, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(receiveBroadCast, filterBroadCast);
		}
		findViewByIds();
		initViews();
		// Runs after findViewByIds because initDatas writes the title into mtitle.
		initDatas();
	}
	private void findViewByIds() {
		mtitle=(TextView) findViewById(R.id.tv_title);
		mback=(ImageView) findViewById(R.id.iv_back);
		mlist=(XListView) findViewById(R.id.lv_list);
		mmsg=(EditText) findViewById(R.id.ed_message);
		msend=(Button) findViewById(R.id.bt_send);
	}
	
	private void initViews() {
		mback.setOnClickListener(this);
		msend.setOnClickListener(this);
		mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
		mlist.setPullRefreshEnable(true);
		mlist.setPullLoadEnable(false);
		mlist.setXListViewListener(this);
	}
	
	private void initDatas() {
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			// getInt yields 0 when the key is absent.
			friend_id=bundle.getInt("friend_id");
			nickname=bundle.getString("nickname");
			header=bundle.getString("header");
			mtitle.setText(nickname);
		}
		// list must exist before getDatas, which adds into it and builds the adapter around it.
		list=new ArrayList<ChatBean>();
		getDatas();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.bt_send:
			send();
			break;
		}
	}
	private void getDatas(){
		List<ChatBean> dblist=cdb.kquery(friend_id, pageIndex);
		// each page holds the lines before those shown, so it goes above them
		list.addAll(0, dblist);
		if(adapter==null){
			adapter=new ChatAdapter(context, list, R.layout.item_chat, header);
			mlist.setAdapter(adapter);
			mlist.setSelection(130);
		}else{
			adapter.notifyDataSetChanged();
		}
		// If 50 rows come back, pageIndex becomes 2. If 20 come back, pageIndex also advances and
		// load-more is turned off. If 0 come back, the "no more" toast shows and pageIndex is left
		// unchanged, so the next refresh asks for the same page again.
		if(dblist.size()>0){
			pageIndex++;
			if(dblist.size()<pageSize){
				mlist.setPullLoadEnable(false);//没有更多获取了
			}
		}else{
			mlist.setPullLoadEnable(false);
			ViewInject.toast(context, getString(R.string.xlistview_no_more));
		}
	}

	@Override
	public void onRefresh() {
		refresh();
		// getDatas reads the DB in the same call, so the refresh header can be stopped and
		// re-stamped right after it.
		onLoad();
	}
	@Override
	public void onLoadMore() {
	}
	private void refresh(){
		getDatas();
	}
	private void onLoad(){
		mlist.stopRefresh();
		mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
	}
	
	private void send(){
		content=mmsg.getText().toString();
		if(StringUtils.isEmpty(content)){
			ViewInject.toast(this, getString(R.string.say_something));
		}else{
			HttpParams params=new HttpParams();
			params.put("send_id", UserConfig.user_id);
			params.put("receive_id", friend_id);
			params.put("content", content);
			HttpUtil.post("/api/chat/save", params.get(), new JsonHttpResponseHandler(){
				@Override
				public void onStart() {
					// The dialog opened here is closed in onFinish once the request ends.
					dialog=ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						int error_code=response.getInt("error_code");
						final String message=response.getString("message");
						if(error_code==1000){//执行成功
							// create_time is in seconds, not milliseconds.
							long time=System.currentTimeMillis()/1000;
							ChatBean chat=new ChatBean();
							chat.setSend_id(UserConfig.user_id);
							chat.setReceive_id(friend_id);
							chat.setCreate_time(time);
							chat.setContent(content);
							// kinsert's return value becomes the bean's id, so the shown line
							// matches its stored row.
							chat.setId(cdb.kinsert(chat));
							list.add(chat);
							adapter.notifyDataSetChanged();
							mmsg.setText("");
							// Scrolls to the end so the new line is visible.
							mlist.setSelection(list.size());
						}else{
							ViewInject.longToast(context, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFinish() {
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}
			});
		}
	}
	
	
	/**
	 * 广播接收数据
	 */
	private class ReceiveBroadCast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			ChatBean chat=(ChatBean) intent.getSerializableExtra("chat");
			// Only lines sent by the open friend to the current user are shown; any other chat
			// broadcast is ignored here.
			if(chat.getSend_id()==friend_id && chat.getReceive_id()==UserConfig.user_id){//消息当前打开的聊天窗口
				list.add(chat);
				adapter.notifyDataSetChanged();
				mlist.setSelection(list.size());
				
				//删除信息状态
				int msgId=intent.getIntExtra("msgId", 0);
				Intent intentBroadcast=new Intent();
				intentBroadcast.putExtra("doWhat", 6);
				intentBroadcast.putExtra("msgId", msgId);
				intentBroadcast.setAction("mimi.intent.message");
				context.sendBroadcast(intentBroadcast);
				
				Intent counBroadcast=new Intent();
				counBroadcast.putExtra("doWhat", 6);
				counBroadcast.setAction("mimi.intent.main");
				context.sendBroadcast(counBroadcast);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiveBroadCast);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the page to the statistics service; onPause reports leaving it.
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
