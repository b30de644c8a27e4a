/*
 * Shows the signed-in user's profile screen: portrait, nickname, grade, credit badge, brief text,
 * a block of label impressions, and entries that open other profile screens. Profile fields are
 * read from the static UserConfig values in initDatas when the view is created, and again whenever
 * a "mimi.intent.my" broadcast reaches the inner receiver. Labels come from CacheUtils when a
 * cached array exists; otherwise they come from a request to /api/member/my-label, and the
 * response is both rendered and cached. The receiver is registered in onCreate and unregistered in
 * onDestroy, so those two calls bracket its life.
 */
package wsdl.mimi.activity.fragment.wode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import wsdl.mimi.R;
import wsdl.mimi.activity.fragment.BaseFragment;
import wsdl.mimi.activity.wode.InformationActivity;
import wsdl.mimi.activity.wode.MyCreditActivity;
import wsdl.mimi.activity.wode.MyFriendActivity;
import wsdl.mimi.activity.wode.MyGradeActivity;
import wsdl.mimi.activity.wode.MyLabelActivity;
import wsdl.mimi.activity.wode.MyParticipateActivity;
import wsdl.mimi.activity.wode.MyPhotoActivity;
import wsdl.mimi.activity.wode.SettingsActivity;
import wsdl.mimi.adapter.ImpressionAdapter;
import wsdl.mimi.bean.ImpressionBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.simplecache.CacheUtils;
import wsdl.mimi.widgets.RoundImageView;

public class MyFragment extends BaseFragment implements View.OnClickListener{
	private ImageView msetting,meditInfo,mcredit;
	private RoundImageView mheader;
	private TextView musername,mgrade,mbrief;
	private RelativeLayout mmylabel,mmyfriend,mmycredit,mmygrade,mphoto,mactivity;
	private LinearLayout mimpressionBox;
	private LinearLayout mscrBox;
	private ReceiveBroadCast receiveBroadCast;
	private View rootView;
	private ProgressBar mprblabel;
	/**
	 * Badge images indexed by credit minus one; initDatas reads this array only for credit 1 to
	 * 15, matching its 15 entries, so credit 15 uses index 14.
	 */
	private int[] credit={R.mipmap.credit_3_1,R.mipmap.credit_3_2,R.mipmap.credit_3_3,R.mipmap.credit_3_4,R.mipmap.credit_3_5,
			R.mipmap.credit_3_6,R.mipmap.credit_3_7,R.mipmap.credit_3_8,R.mipmap.credit_3_9,R.mipmap.credit_3_10,R.mipmap.credit_3_11,
			R.mipmap.credit_3_12,R.mipmap.credit_3_13,R.mipmap.credit_3_14,R.mipmap.credit_3_15};
	private AsynImageLoader imageLoader;
	/**
	 * setAdapter appends parsed label beans here and passes the same list to ImpressionAdapter.
	 */
	private ArrayList<ImpressionBean> impressions=new ArrayList<ImpressionBean>();
	private CacheUtils mcache;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver must be registered on the same context it is unregistered from in
		// onDestroy, and it only hears the "mimi.intent.my" action.
		receiveBroadCast=new ReceiveBroadCast();
        IntentFilter filterBroadCast = new IntentFilter();
        filterBroadCast.addAction("mimi.intent.my");
        context.registerReceiver(receiveBroadCast, filterBroadCast);
        mcache=new CacheUtils(context);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept across onCreateView calls, so a later call reuses the same widget tree
		// instead of inflating a new one.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_my, container, false);
		}
		// A reused rootView can still be attached to the container it had before; detaching it
		// avoids the IllegalStateException a ViewGroup throws when adding a child that already has
		// a parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		imageLoader=new AsynImageLoader(context);
		// findViewByIds must run first because initViews and initDatas dereference the fields it
		// assigns.
		findViewByIds(rootView);
		initViews(rootView);
		initDatas();
		getLabel();
		return rootView;
	}
	private void findViewByIds(View view) {
		mheader=(RoundImageView)view.findViewById(R.id.iv_header);
		musername=(TextView)view.findViewById(R.id.tv_username);
		mgrade=(TextView)view.findViewById(R.id.tv_grade);
		mcredit=(ImageView)view.findViewById(R.id.iv_credit);
		mbrief=(TextView)view.findViewById(R.id.tv_brief);
		msetting=(ImageView)view.findViewById(R.id.iv_setting);
		meditInfo=(ImageView)view.findViewById(R.id.iv_edit_info);
		mmylabel=(RelativeLayout)view.findViewById(R.id.rl_my_label);
		mmyfriend=(RelativeLayout)view.findViewById(R.id.rl_my_friend);
		mmycredit=(RelativeLayout)view.findViewById(R.id.rl_my_credit);
		mmygrade=(RelativeLayout)view.findViewById(R.id.rl_my_grade);
		mphoto=(RelativeLayout)view.findViewById(R.id.rl_photo);
		mactivity=(RelativeLayout)view.findViewById(R.id.rl_activity);
		mimpressionBox=(LinearLayout)view.findViewById(R.id.ll_impression_box);
		mscrBox=(LinearLayout)view.findViewById(R.id.ll_box);
		mprblabel=(ProgressBar)view.findViewById(R.id.prb_my_label);
	}
	private void initViews(View view) {
		mheader.setOnClickListener(this);
		msetting.setOnClickListener(this);
		meditInfo.setOnClickListener(this);
		mheader.setOnClickListener(this);
		mmylabel.setOnClickListener(this);
		mmyfriend.setOnClickListener(this);
		mmycredit.setOnClickListener(this);
		mmygrade.setOnClickListener(this);
		mphoto.setOnClickListener(this);
		mactivity.setOnClickListener(this);
	}
	//初始化参数
	private void initDatas() {
		// An empty portrait_thumb means there is no portrait path, so no load starts and the
		// header keeps its layout image; otherwise the relative path is joined to the server
		// prefix.
		if(!"".equals(UserConfig.portrait_thumb)){
			imageLoader.showImageAsyn(mheader, HttpUtil.getServer()+UserConfig.portrait_thumb, R.mipmap.portrait);
		}
		musername.setText(UserConfig.nickname);
		// Grades below 10 show as text; 10 and above clear the text and use the lv10 background
		// instead, so grade 12 looks the same as grade 10.
		if(UserConfig.grade<10){
			mgrade.setText(String.valueOf(UserConfig.grade));
		}else{
			mgrade.setText("");
			mgrade.setBackgroundResource(R.mipmap.ico_lv10);
		}
		// Only credit 1 to 15 selects a badge, for example credit 3 picks credit[2]; zero, a
		// negative value or 16 and above hide the badge with GONE, so it takes no space.
		if(UserConfig.credit>0&&UserConfig.credit<16){
			mcredit.setImageResource(credit[UserConfig.credit-1]);
			mcredit.setVisibility(View.VISIBLE);
		}else{
			mcredit.setVisibility(View.GONE);
		}
		mbrief.setText(UserConfig.brief);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_header:
			startActivity(new Intent(context, InformationActivity.class));
			break;
		case R.id.iv_setting:
			// Request code 21 is passed, but onActivityResult switches only on the result code.
			startActivityForResult(new Intent(context, SettingsActivity.class), 21);
			break;
		case R.id.iv_edit_info:
			startActivity(new Intent(context, InformationActivity.class));
			break;
		case R.id.rl_my_label:
			showMyLabel();
			break;
		case R.id.rl_my_friend:
			showMyFriend();
			break;
		case R.id.rl_my_credit:
			showMyCredit();
			break;
		case R.id.rl_my_grade:
			showMyGrade();
			break;
		case R.id.rl_photo:
			showPhoto();
			break;
		case R.id.rl_activity:
			showActivity();
			break;
		default:
			break;
		}
	}
	private void showMyLabel() {
		startActivity(new Intent(context, MyLabelActivity.class));
	}
	private void showMyFriend() {
		startActivity(new Intent(context, MyFriendActivity.class));
	}
	private void showMyCredit() {
		startActivity(new Intent(context, MyCreditActivity.class));
	}
	private void showMyGrade() {
		startActivity(new Intent(context, MyGradeActivity.class));
	}
	private void showPhoto() {
		startActivity(new Intent(context, MyPhotoActivity.class));
	}
	private void showActivity() {
		startActivity(new Intent(context, MyParticipateActivity.class));
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 23 is handled: it is forwarded as a "mimi.intent.main" broadcast with
		// doWhat 1 for whatever receiver listens for that action.
		switch (resultCode) {
		case 23:
			Intent intentBroadcast=new Intent();
			intentBroadcast.putExtra("doWhat", 1);
			intentBroadcast.setAction("mimi.intent.main");
	        context.sendBroadcast(intentBroadcast);
			break;
		default:
			break;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(receiveBroadCast);
	}
	//动态广播接收器
    private class ReceiveBroadCast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing doWhat extra reads as 0 and falls to the default branch, changing nothing.
			int doWhat=intent.getIntExtra("doWhat", 0);
			switch (doWhat) {
			//更新头像
			case 2:
				if(!"".equals(UserConfig.portrait_thumb)){
					imageLoader.showImageAsyn(mheader, HttpUtil.getServer()+UserConfig.portrait_thumb, R.mipmap.portrait);
				}
				break;
			//更新基本信息
			case 3:
				musername.setText(UserConfig.nickname);
				mbrief.setText(UserConfig.brief);
				break;
			//更新头像、基本信息、等级和信用
			case 4:
				initDatas();
				break;
			default:
				break;
			}
		
		}
    	
    }
    //获取标签
  	private void getLabel(){
  		// A cached array always wins, so no request is made while a cache entry exists.
  		if(mcache.getCacheMyLabel()!=null){
  			setAdapter(mcache.getCacheMyLabel());
  		}else{
  			HttpParams params=new HttpParams();
      		params.put("user_id", UserConfig.user_id);
      		HttpUtil.get("/api/member/my-label", params.get(), new JsonHttpResponseHandler(){

      			// Only the JSONArray success callback is overridden, and it renders before
      			// caching. Other outcomes run no code here, so the progress bar stays visible.
      			@Override
      			public void onSuccess(int statusCode, Header[] headers,
      					JSONArray response) {
      				setAdapter(response);
      				mcache.cacheMyLabel(response);
      			}
          		
          	});
  		}
  	}
  	//设置标签布局
  	private void setAdapter(JSONArray jsonArray){
  		try {
  			// Every element needs an int "quantity" and a string "label". A missing key throws,
  			// which leaves the beans parsed so far in impressions and keeps the progress bar visible.
  			for(int i=0;i<jsonArray.length();i++){
  	  			ImpressionBean bean=new ImpressionBean();
  	  			bean.setQuantity(jsonArray.getJSONObject(i).getInt("quantity"));
  	  			bean.setLabel(jsonArray.getJSONObject(i).getString("label"));
  	  			impressions.add(bean);
  	  		}
  	  		// The progress bar is hidden only after every element has been parsed.
  	  		mprblabel.setVisibility(View.GONE);
  	  		ImpressionAdapter adapter=new ImpressionAdapter(context, impressions, mimpressionBox);
  	  		// CreateView must run before getCreateHeight is read below, because the height comes
  	  		// from the views it builds into mimpressionBox.
  	  		adapter.CreateView();
  	  		// A zero size with UNSPECIFIED lets mscrBox measure its natural content height with no
  	  		// parent limit. That height plus the adapter's created height is written into the
  	  		// box's existing LayoutParams object.
  	  		int mswidth=View.MeasureSpec.makeMeasureSpec(0,
  					View.MeasureSpec.UNSPECIFIED);
  	  		int msheight=View.MeasureSpec.makeMeasureSpec(0,
  					View.MeasureSpec.UNSPECIFIED);
  	  		mscrBox.measure(mswidth, msheight);
  			ViewGroup.LayoutParams params=mscrBox.getLayoutParams();
  			params.height=mscrBox.getMeasuredHeight()+adapter.getCreateHeight();
  		} catch (JSONException e) {
  			e.printStackTrace();
  		}
  	}
}
