/*
 * Shows one notification handed over by the launching intent. onCreate binds the views and makes
 * the back arrow close the screen. initDatas then copies the MessageBean stored under mimi.message
 * into the picture, title, content and date views. Only the picture is loaded from the network,
 * and a launch with no extras leaves the layout unchanged.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.stat.StatService;

import wsdl.mimi.R;
import wsdl.mimi.bean.MessageBean;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.widgets.RoundImageView;

public class NotifyActivity extends Activity implements View.OnClickListener {
	
	private ImageView mback;
	private RoundImageView mhead;
	private TextView mtitle,mtip,mtime,mcontent;
	private LinearLayout mbox;
	
	private AsynImageLoader imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify);
		
		imageLoader = new AsynImageLoader(NotifyActivity.this);

		findViewByIds();
		initViews();
		initDatas();
	}

 	private void findViewByIds() {
 		mback = (ImageView)findViewById(R.id.iv_back);
 		mhead = (RoundImageView)findViewById(R.id.iv_header);
 		mtitle = (TextView)findViewById(R.id.tv_title);
 		mtip = (TextView)findViewById(R.id.tv_tip);
 		mtime = (TextView)findViewById(R.id.tv_time);
 		mcontent = (TextView)findViewById(R.id.tv_content);
 		mbox = (LinearLayout)findViewById(R.id.ll_box);
 	}
 	
 	private void  initViews() {
 		mback.setOnClickListener(this);
	}
 	
 	private void initDatas(){
 		Bundle bundle = getIntent().getExtras();
 		if(bundle != null){
 		// The extras must carry a MessageBean under the key mimi.message.
 		MessageBean message = (MessageBean) bundle.getSerializable("mimi.message");
 			//头像
			if(!"".equals(message.getHeader())){
				imageLoader.showImageAsyn(mhead, HttpUtil.getServer()+message.getHeader(), R.mipmap.portrait);
			}
 			mtitle.setText(message.getTitle());
 			mcontent.setText(message.getContent());
 			// Only the month and day are shown, in MM-dd form.
 			mtime.setText(StringUtils.dateTime(message.getCreate_time(), "MM-dd"));
 		}
 	}
 	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// StatService is notified on each resume and on each matching pause.
    	StatService.onResume(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	StatService.onPause(this);
    }
 	
}
