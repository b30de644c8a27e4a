/*
 * Shows another member's home page. onCreate binds views and click handlers, then getDatas reads
 * user_id from the launching intent and requests /api/member/home with it. initDatas turns the
 * JSON reply into the profile header and into label, album, impression, activity and
 * joined-activity sections, and sizes each section's side column and divider from the height its
 * content needs. The fields user_id, nickname, header and albums are filled during this load and
 * read later by onClick when opening the chat, photo, others or join screens, so nickname is still
 * null and header still empty if those are tapped before the reply arrives.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.adapter.ActivityHomeAdapter;
import wsdl.mimi.adapter.AlbumsAdapter;
import wsdl.mimi.adapter.ImpressionAdapter;
import wsdl.mimi.adapter.LabelAdapter;
import wsdl.mimi.bean.AlbumsBean;
import wsdl.mimi.bean.CatalogBean;
import wsdl.mimi.bean.ImpressionBean;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.MGridView;
import wsdl.mimi.ui.MListView;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.widgets.RoundImageView;

public class MyHomeActivity extends Activity implements View.OnClickListener {
	
	private ImageView mback;
	private RoundImageView mhead;
	private TextView mnickname,mgrade,mbrief,mage;
	private ImageView mcredit;
	/**
	 * Fifteen credit images; a credit value c from 1 to 15 picks credit[c - 1], so credit 1 uses
	 * the first entry and 15 the last.
	 */
	private int[] credit = new int[]{R.mipmap.credit_3_1,R.mipmap.credit_3_2,R.mipmap.credit_3_3,R.mipmap.credit_3_4,
			R.mipmap.credit_3_5,R.mipmap.credit_3_6,R.mipmap.credit_3_7,R.mipmap.credit_3_8,R.mipmap.credit_3_9,
			R.mipmap.credit_3_10,R.mipmap.credit_3_11,R.mipmap.credit_3_12,R.mipmap.credit_3_13,R.mipmap.credit_3_14,
			R.mipmap.credit_3_15};
	private ImageView mbacktop;
	private ScrollView msvBox;
	
	private ImageView msex;
	private TextView mregion;
	private Button msendMsg;
	
	private LinearLayout mlabelBox;
	private LinearLayout mlabelLeft;
	
	private LinearLayout malbumsLeft;
	private MGridView mgvlist;
	
	private LinearLayout mimpressionLeft;
	private LinearLayout mimpressionBox;
	
	private MListView malist;
	private MListView malistJoin;
	
	private AsynImageLoader imageLoader;
	private Context context;
	private ProgressDialog dialog;
	private View mvlabel;
	private View mvalbums;
	private View mvimpression;
	private TextView morePhoto;
	private TextView moreActivity;
	private TextView moreJoin;
	
	private JSONArray albums;
	private int user_id;
	private String nickname;
	
	/**
	 * Both specs are UNSPECIFIED with size 0, so measure() with them lets a view report its full
	 * wanted size with no limit from the parent.
	 */
	private int mswidth = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
    private int msheight = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
    /**
     * Relative head_thumb path as sent by the server, passed on to the chat screen; it stays empty
     * when the reply has no picture.
     */
    private String header = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_home);
		
		context = MyHomeActivity.this;
		imageLoader = new AsynImageLoader(context);
		
		// Views must be found before initViews attaches listeners and before getDatas, whose reply
		// writes into them.
		findViewByIds();
		initViews();
		getDatas();
	}

 	private void findViewByIds() {
 		mback = (ImageView)findViewById(R.id.iv_back);
 		mhead = (RoundImageView)findViewById(R.id.iv_header);
 		mnickname = (TextView)findViewById(R.id.tv_username);
 		mgrade = (TextView)findViewById(R.id.tv_grade);
 		mbrief = (TextView)findViewById(R.id.tv_brief);
 		mcredit = (ImageView)findViewById(R.id.iv_credit);
 		mbacktop = (ImageView)findViewById(R.id.iv_back_top);
 		msvBox = (ScrollView)findViewById(R.id.sv_box);
 		msex = (ImageView)findViewById(R.id.iv_sex);
 		mregion = (TextView)findViewById(R.id.tv_region);
 		msendMsg = (Button)findViewById(R.id.bt_send_message);
 		mlabelBox = (LinearLayout)findViewById(R.id.ll_label_box);
 		mlabelLeft = (LinearLayout)findViewById(R.id.ll_label_left);//标签
 		malbumsLeft = (LinearLayout)findViewById(R.id.ll_albums_left);
 		mimpressionBox = (LinearLayout)findViewById(R.id.ll_impression_box);
 		mimpressionLeft = (LinearLayout)findViewById(R.id.ll_impression_left);
 		mgvlist = (MGridView)findViewById(R.id.gv_list);
 		malist = (MListView)findViewById(R.id.mlv_list);
 		malistJoin = (MListView)findViewById(R.id.mlv_list_join);
 		mvlabel = findViewById(R.id.v_label);
 		mvalbums = findViewById(R.id.v_albums);
 		mvimpression = findViewById(R.id.v_impression);
 		morePhoto = (TextView)findViewById(R.id.tv_more_photo);
 		moreActivity = (TextView)findViewById(R.id.tv_more_activity);
 		moreJoin = (TextView)findViewById(R.id.tv_more_join);
 		mage = (TextView)findViewById(R.id.tv_age);
	}
 	
 	private void  initViews() {
 		mback.setOnClickListener(this);
 		mbacktop.setOnClickListener(this);
 		msendMsg.setOnClickListener(this);
 		morePhoto.setOnClickListener(this);
 		moreActivity.setOnClickListener(this);
 		moreJoin.setOnClickListener(this);
	}
 	
 	/**
 	 * Fills the page from the reply in a fixed order: baseInfo, labels, albums, impression,
 	 * activity, then join. Every key is read with a throwing getter, so a missing or mistyped key
 	 * ends parsing at that point; sections already filled stay, later ones keep their layout
 	 * state.
 	 */
 	private void initDatas(JSONObject result){
	try {
		JSONObject baseInfo = result.getJSONObject("baseInfo");
		// The image URL is HttpUtil.getServer() plus this path; an empty path keeps the layout's
		// default picture.
		if(!"".equals(baseInfo.getString("head_thumb"))){
			header = baseInfo.getString("head_thumb");
				imageLoader.showImageAsyn(mhead, HttpUtil.getServer()+baseInfo.getString("head_thumb"), R.mipmap.portrait);
		}
		nickname = baseInfo.getString("nickname");
		mnickname.setText(nickname);
		// Grades 0 to 9 show as text; 10 or more clears the text and shows one badge image
		// instead, so grade 12 looks the same as grade 10.
		if(baseInfo.getInt("grade") < 10 ){
			mgrade.setText(String.valueOf(baseInfo.getInt("grade")));
		}else{
			mgrade.setText("");
			mgrade.setBackgroundResource(R.mipmap.ico_lv10);
		}
		// Only 1 to 15 have an image; 0, negatives and 16 or more hide the credit view instead of
		// indexing outside the array.
		if(baseInfo.getInt("credit") > 0 && baseInfo.getInt("credit") < 16){
			mcredit.setImageResource(credit[baseInfo.getInt("credit") - 1]);
		}else{
			mcredit.setVisibility(View.GONE);
		}
		mbrief.setText(baseInfo.getString("brief"));
		// Sex 1 picks the male icon and any other positive value the female one; 0 or below leaves
		// the icon from the layout.
		if(baseInfo.getInt("sex") > 0){
			if(baseInfo.getInt("sex") == 1){
				msex.setImageResource(R.mipmap.sex_man_whi);
			}else{
				msex.setImageResource(R.mipmap.sex_woman_whi);
			}
		}
		if(baseInfo.getInt("age") > 0){
			mage.setText(String.valueOf(baseInfo.getInt("age")));
		}
		mregion.setText(baseInfo.getString("province")+" "+baseInfo.getString("city"));
		// The message button shows only for a logged-in user (id above 0) looking at someone else;
		// user_id is already set by getDatas before the request starts.
		if(UserConfig.user_id > 0 && UserConfig.user_id != user_id){
			msendMsg.setVisibility(View.VISIBLE);
		}
		//标签
		JSONArray labels = result.getJSONArray("labels");
		List<CatalogBean> labelList = new ArrayList<CatalogBean>();
 		for (int i = 0; i < labels.length(); i++) {
 			CatalogBean catalog = new CatalogBean();
 			catalog.setParent_id(labels.getJSONObject(i).getInt("parent_id"));
 			catalog.setName(labels.getJSONObject(i).getString("name"));
			labelList.add(catalog);
		}
 		// LabelAdapter builds the label rows into mlabelBox and reports their total height, which
 		// then sizes the side column (40dp more) and the divider (18dp more).
 		LabelAdapter labelAdapter = new LabelAdapter(context, labelList,mlabelBox);
		labelAdapter.CreateView();
		final int mlabelBoxHeight = labelAdapter.getCreateHeight();
		mlabelLeft.measure(mswidth, msheight);
 		ViewGroup.LayoutParams paramsLabelLeft = mlabelLeft.getLayoutParams();
 		// For example, label rows 120px tall on a 2x-density screen give the column about 80 + 120
 		// = 200px and the divider about 36 + 120 = 156px.
 		paramsLabelLeft.height = DensityUtils.dip2px(context, 40)+mlabelBoxHeight;
 		mvlabel.measure(mswidth, msheight);
 		ViewGroup.LayoutParams paramsLabel = mvlabel.getLayoutParams();
 		paramsLabel.height = DensityUtils.dip2px(context, 18)+mlabelBoxHeight;
		//相册
 		albums = result.getJSONArray("albums");
		List<AlbumsBean> albumList = new ArrayList<AlbumsBean>();
 		for (int i = 0; i < albums.length(); i++) {
 			AlbumsBean albumsBean = new AlbumsBean();
 			// The thumbnail is read from the key spelled samll.
 			albumsBean.setSmall(albums.getJSONObject(i).getString("samll"));
			albumList.add(albumsBean);
			// The break comes after adding, so at most six thumbnails (indexes 0 to 5) are shown;
			// a reply with ten albums shows six, while the full array stays in albums for
			// showPhoto.
			if( i >= 5){
				break;
			}
		}
 		AlbumsAdapter albumsAdapter = new AlbumsAdapter(context, albumList,R.layout.item_albums);
		mgvlist.setAdapter(albumsAdapter);
		// The grid is measured with the unbounded specs after its adapter is set, so its height
		// covers all rows; that height plus 66dp sizes the album column and plus 44dp its divider.
		mgvlist.measure(mswidth, msheight);
		int grHeight = mgvlist.getMeasuredHeight();
 		malbumsLeft.measure(mswidth, msheight);
 		ViewGroup.LayoutParams paramsAlbumsLeft = malbumsLeft.getLayoutParams();
 		paramsAlbumsLeft.height = DensityUtils.dip2px(context, 66)+grHeight;
 		mvalbums.measure(mswidth, msheight);
 		ViewGroup.LayoutParams paramsAlbums = mvalbums.getLayoutParams();
 		paramsAlbums.height = DensityUtils.dip2px(context, 44)+grHeight;
 		
 		//印象
 		JSONArray impressions = result.getJSONArray("impression");
 		ArrayList<ImpressionBean> impressionList = new ArrayList<ImpressionBean>();
 		for (int i = 0; i < impressions.length(); i++) {
 			ImpressionBean impressionBean = new ImpressionBean();
 			impressionBean.setLabel(impressions.getJSONObject(i).getString("label"));
 			impressionBean.setQuantity(impressions.getJSONObject(i).getInt("quantity"));
			impressionList.add(impressionBean);
		}
 		// showMore and otherWidth are set before CreateView so the rows are built with them; the
 		// resulting height plus 50dp sizes the column and plus 28dp the divider.
 		ImpressionAdapter impressionAdapter = new ImpressionAdapter(context, impressionList, mimpressionBox);
 		impressionAdapter.showMore = false;
 		impressionAdapter.otherWidth = DensityUtils.dip2px(context, 53);
		impressionAdapter.CreateView();
		final int impressionHeight = impressionAdapter.getCreateHeight();
		mimpressionLeft.measure(mswidth, msheight);
		ViewGroup.LayoutParams paramsImpressionLeft = mimpressionLeft.getLayoutParams();
		paramsImpressionLeft.height = DensityUtils.dip2px(context, 50)+impressionHeight;
		mvimpression.measure(mswidth, msheight);
		ViewGroup.LayoutParams paramsImpression = mvimpression.getLayoutParams();
		paramsImpression.height = DensityUtils.dip2px(context, 28)+impressionHeight;
		
 		//活动
 		JSONArray activitys = result.getJSONArray("activity");
 		List<WeiGuanBean> weiGuanBeanList = new ArrayList<WeiGuanBean>();
 		// Each own activity takes its id from id and its start time from time.
 		for (int i = 0; i < activitys.length(); i++) {
 			WeiGuanBean weiGuanBean = new WeiGuanBean();
 			weiGuanBean.setId(activitys.getJSONObject(i).getInt("id"));
 			weiGuanBean.setTitle(activitys.getJSONObject(i).getString("title"));
 			weiGuanBean.setParent_id(activitys.getJSONObject(i).getInt("parent_id"));
 			weiGuanBean.setLabel(activitys.getJSONObject(i).getString("label"));
 			weiGuanBean.setStatus(activitys.getJSONObject(i).getInt("status"));
 			weiGuanBean.setDistrict(activitys.getJSONObject(i).getString("district"));
 			weiGuanBean.setAddress(activitys.getJSONObject(i).getString("address"));
 			weiGuanBean.setStart_time(activitys.getJSONObject(i).getLong("time"));
			weiGuanBeanList.add(weiGuanBean);
		}
 		ActivityHomeAdapter activityAdapter = new ActivityHomeAdapter(context, weiGuanBeanList,R.layout.item_home_activity);
 		malist.setAdapter(activityAdapter);
 		JSONArray joins = result.getJSONArray("join");
 		List<WeiGuanBean> joinBeanList = new ArrayList<WeiGuanBean>();
 		for (int i = 0; i < joins.length(); i++) {
 			WeiGuanBean weiGuanBean = new WeiGuanBean();
 			// Joined entries take their id from activity_id, unlike the own-activity list, which
 			// reads id.
 			weiGuanBean.setId(joins.getJSONObject(i).getInt("activity_id"));
 			weiGuanBean.setTitle(joins.getJSONObject(i).getString("title"));
 			weiGuanBean.setParent_id(joins.getJSONObject(i).getInt("parent_id"));
 			weiGuanBean.setLabel(joins.getJSONObject(i).getString("label"));
 			weiGuanBean.setStatus(joins.getJSONObject(i).getInt("status"));
 			weiGuanBean.setDistrict(joins.getJSONObject(i).getString("district"));
 			weiGuanBean.setAddress(joins.getJSONObject(i).getString("address"));
 			weiGuanBean.setStart_time(joins.getJSONObject(i).getLong("time"));
 			joinBeanList.add(weiGuanBean);
		}
 		ActivityHomeAdapter activityAdapterJoin = new ActivityHomeAdapter(context, joinBeanList,R.layout.item_home_activity);
 		malistJoin.setAdapter(activityAdapterJoin);
		 
	} catch (JSONException e) {
		e.printStackTrace();
	}
	}
 	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_send_message:
			// The chat screen gets the viewed user's id, nickname and relative picture path.
			Intent intent = new Intent(context,ChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("friend_id", user_id);
			bundle.putString("nickname", nickname);
			bundle.putString("header", header);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.tv_more_photo:
			showPhoto();
			break;
		case R.id.tv_more_activity:
			showOthers();
			break;
		case R.id.tv_more_join:
			showJoin();
			break;
		case R.id.iv_back_top:
			backTop();
			break;

		default:
			break;
		}
	}
	
	private void getDatas(){
		// user_id must be set here, before the request, because initDatas compares it with
		// UserConfig.user_id and later clicks pass it on.
		user_id = getIntent().getExtras().getInt("user_id");
		HttpParams mparams = new HttpParams();
		mparams.put("user_id", user_id);
		HttpUtil.get("/api/member/home", mparams.get(), new JsonHttpResponseHandler(){

			// Only a reply parsed as a JSON object reaches initDatas; failures and other reply
			// shapes leave the page as laid out.
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
				initDatas(result);
			}

			@Override
			public void onFinish() {
				// dialog is assigned in onStart, which the handler runs before onFinish, so it is
				// set by the time it is dismissed here.
				dialog.dismiss();
			}

			@Override
			public void onStart() {
				dialog = ProgressDialog.show(context,getString(R.string.PleaseWait),getString(R.string.Loading));
			}
			
		});
	}
	
	private void backTop(){
		// Scrolls the whole ScrollView back to its top.
		msvBox.fullScroll(ScrollView.FOCUS_UP);//返回顶部
	}
	
	private void showPhoto(){
		// no album to show until the home data has loaded
		if(albums == null){
			return;
		}
		Intent intent = new Intent(context,HomePhotoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("nickname", nickname);
		// The whole albums array, not only the six thumbnails shown, is passed on as a JSON
		// string.
		bundle.putString("albums", albums.toString());
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void showOthers(){
		// Opens the full activity list for the same user_id and nickname.
		Intent intent = new Intent(context,OthersActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("nickname", nickname);
		bundle.putInt("user_id",user_id);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void showJoin(){
		// Opens the joined-activity list for the same user_id and nickname.
		Intent intent = new Intent(context,JoinActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("nickname", nickname);
		bundle.putInt("user_id",user_id);
		intent.putExtras(bundle);
		startActivity(intent);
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
