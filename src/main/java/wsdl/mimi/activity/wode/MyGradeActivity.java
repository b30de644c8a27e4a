/*
 * Shows the user's level, credit badge, avatar and progress toward the next level from values held
 * in UserConfig, with a list of rank descriptions from "/api/config/grade" beneath them.
 * findViewByIds inflates the header and footer and adds them to the list before any adapter is
 * set, and initDatas must come after it because mgrade, mcredit and mheader live in that header.
 * The small marker image is placed under the progress bar at the fraction of the next-level score
 * already reached.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import wsdl.mimi.adapter.GradeAdapter;
import wsdl.mimi.bean.CreditBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.widgets.RoundImageView;

public class MyGradeActivity extends Activity implements View.OnClickListener{
    private ListView mlist;
    private GradeAdapter adapter;
    private View headerView,footerView;
    private ProgressDialog dialog;
    private ImageView mback,madown,mcredit;
    private TextView mgrade,mscore;
    private RoundImageView mheader;
    private ProgressBar mprogressBar;
    private List<CreditBean> list;
    private AsynImageLoader imageLoader;

    /**
     * Badges for credit values 1 to 15, indexed by credit - 1; any other value uses credit_0.
     */
    private int[] credit={R.mipmap.credit_2_1,R.mipmap.credit_2_2,R.mipmap.credit_2_3
            ,R.mipmap.credit_2_4,R.mipmap.credit_2_5,R.mipmap.credit_2_6,R.mipmap.credit_2_7
            ,R.mipmap.credit_2_8,R.mipmap.credit_2_9,R.mipmap.credit_2_10,R.mipmap.credit_2_11
            ,R.mipmap.credit_2_12,R.mipmap.credit_2_13,R.mipmap.credit_2_14,R.mipmap.credit_2_15};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_grade);
        imageLoader=new AsynImageLoader(MyGradeActivity.this);
        findViewByIds();
        initViews();
        initDatas();
        getDatas();
    }

    private void findViewByIds() {
        mback=(ImageView)findViewById(R.id.iv_back);
        mlist=(ListView)findViewById(R.id.lv_list);
        getHeaderView();
        // Header and footer are added here, before getDatas sets an adapter.
        mlist.addHeaderView(headerView);
        mlist.addFooterView(footerView);
        mprogressBar=(ProgressBar)findViewById(R.id.progressBar);
        madown=(ImageView)findViewById(R.id.iv_adown);
        mscore=(TextView)findViewById(R.id.tv_score);
    }

    private void initViews() {
        mback.setOnClickListener(this);
    }
    private void initDatas(){
        // Levels below 10 are shown as text; 10 and above show an empty label over a single
        // level-10 image.
        if(UserConfig.grade<10){
            mgrade.setText(String.valueOf(UserConfig.grade));
        }else{
            mgrade.setText("");
            mgrade.setBackgroundResource(R.mipmap.ico_lv10);
        }
        // e.g. credit 3 selects credit[2], credit_2_3, while 0 or 16 falls through to credit_0.
        if(UserConfig.credit>0&&UserConfig.credit<16){
            mcredit.setImageResource(credit[UserConfig.credit-1]);
        }else{
            mcredit.setImageResource(R.mipmap.credit_0);
        }
        // An empty portrait path shows the default avatar; otherwise the path is prefixed with the
        // server address and loaded asynchronously, with the default image as fallback.
        if("".equals(UserConfig.portrait_thumb)){
            mheader.setImageResource(R.mipmap.portrait);
        }else{
            imageLoader.showImageAsyn(mheader, HttpUtil.getServer()+UserConfig.portrait_thumb,R.mipmap.portrait);
        }
        int score=UserConfig.grade_score;
        int total=UserConfig.next_grade_score;
        float percent=0;
        // The bar's width is taken as the screen width minus 103dp of surrounding layout.
        int progressWidth=UserConfig.screenWidth-DensityUtils.dip2px(MyGradeActivity.this,103);
        // When next_grade_score is 0 or less, percent stays 0 and the marker sits at the start of
        // the bar.
        if(total>0){
            percent=score/(float)total;
        }
        mprogressBar.setMax(total);
        mprogressBar.setProgress(score);
        mscore.setText(Html.fromHtml("<font color='#fe5953'>"+score+"</font><font color='#898989'>/"+total+"</font>"));
        int markerWidth=DensityUtils.dip2px(MyGradeActivity.this,8);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(markerWidth,markerWidth);
        // The marker is centred on the reached point; e.g. a 700 px bar, score 30 of 120 and an
        // 8dp marker of 24 px give floor(175) - 12 = 163.
        lp.leftMargin=(int)Math.floor(progressWidth*percent)-markerWidth/2;
        lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.progressBar);
        lp.addRule(RelativeLayout.BELOW, R.id.progressBar);
        madown.setLayoutParams(lp);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private void getDatas() {
        HttpUtil.post("/api/config/grade", new HttpParams().get(), new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                // dialog is created in onStart, so this relies on onStart having run for this
                // request.
                dialog.dismiss();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    // A fresh list is built on each response; a malformed item throws, and the
                    // adapter is then not set for this load.
                    list=new ArrayList<>();
                    for(int i=0;i<response.length();i++){
                        CreditBean creditBean=new CreditBean();
                        JSONObject jsonObject=response.getJSONObject(i);
                        creditBean.setRank(jsonObject.getInt("rank"));
                        creditBean.setDesc(jsonObject.getString("desc"));
                        list.add(creditBean);
                    }
                    adapter=new GradeAdapter(MyGradeActivity.this,list,R.layout.item_grade);
                    mlist.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                dialog = ProgressDialog.show(MyGradeActivity.this, getString(R.string.PleaseWait),getString(R.string.Loading));
            }
        });

    }
    private void getHeaderView() {
        headerView = LayoutInflater.from(this).inflate(R.layout.header_item_grade, null);
        footerView = LayoutInflater.from(this).inflate(R.layout.footer_item_credit, null);
        mheader=(RoundImageView) headerView.findViewById(R.id.iv_header);
        mgrade=(TextView) headerView.findViewById(R.id.tv_grade);
        mcredit=(ImageView)headerView.findViewById(R.id.iv_credit);
    }
    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
