/*
 * Shows the signed-in user's credit page. It is a ListView whose header holds the avatar, a grade
 * number or badge, a credit icon and a progress bar with a marker, and whose rows are credit ranks
 * fetched from the server. onCreate fixes the order: views are found and the header and footer
 * inflated, the header is filled from static UserConfig values, then the rank list is fetched
 * asynchronously. mheader, mgrade and mcredit live inside the inflated header view, so initDatas
 * only works after findViewByIds has run.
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
import wsdl.mimi.adapter.CreditAdapter;
import wsdl.mimi.bean.CreditBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.widgets.RoundImageView;

public class MyCreditActivity extends Activity implements View.OnClickListener {

    // 公共
    private AsynImageLoader imageLoader;
    private ProgressDialog dialog;

    // 自适应
    private RoundImageView mheader;
    private TextView mgrade;
    private ImageView mcredit;

    private ImageView mback;
    private ListView mlist; // 列表
    private List<CreditBean> list; // 数据
    private CreditAdapter adapter;
    private View headerView;
    private View footerView;

    private ProgressBar mprogressBar;
    private ImageView madown;
    private TextView mscore;

    /**
     * Icons for credit levels 1 through 15; level n uses index n - 1, so a credit of 3 shows
     * credit_2_3, and any value outside 1..15 falls back to credit_0 in initDatas.
     */
    private int[] credit = new int[]{
            R.mipmap.credit_2_1,
            R.mipmap.credit_2_2,
            R.mipmap.credit_2_3,
            R.mipmap.credit_2_4,
            R.mipmap.credit_2_5,
            R.mipmap.credit_2_6,
            R.mipmap.credit_2_7,
            R.mipmap.credit_2_8,
            R.mipmap.credit_2_9,
            R.mipmap.credit_2_10,
            R.mipmap.credit_2_11,
            R.mipmap.credit_2_12,
            R.mipmap.credit_2_13,
            R.mipmap.credit_2_14,
            R.mipmap.credit_2_15
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_credit);
        imageLoader = new AsynImageLoader(MyCreditActivity.this);
        findViewByIds();
        initViews();
        initDatas();
        getDatas();
    }

    /**
     * 获取控件
     */
    private void findViewByIds() {
        mback = (ImageView) findViewById(R.id.iv_back);
        mlist = (ListView) findViewById(R.id.lv_list);
        // Must run before addHeaderView and addFooterView because it is what creates headerView
        // and footerView; both are added before any adapter is set.
        getHeaderView();
        mlist.addHeaderView(headerView);
        mlist.addFooterView(footerView);
        mprogressBar = (ProgressBar) findViewById(R.id.progressBar);
        madown = (ImageView) findViewById(R.id.iv_adown);
        mscore = (TextView) findViewById(R.id.tv_score);
    }

    /**
     * 控件初始化相关方法和事件
     */
    private void initViews() {
        mback.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initDatas() {
        // 等级和信用图标自适应
        if (UserConfig.grade < 10) {
            mgrade.setText(String.valueOf(UserConfig.grade));
        } else {
            mgrade.setText("");
            mgrade.setBackgroundResource(R.mipmap.ico_lv10);
        }
        if (UserConfig.credit > 0 && UserConfig.credit < 16) {
            mcredit.setImageResource(credit[UserConfig.credit - 1]);
        } else {
            mcredit.setImageResource(R.mipmap.credit_0);
        }
        // 头像
        if ("".equals(UserConfig.portrait_thumb)) {
            mheader.setImageResource(R.mipmap.portrait);
        } else {
            imageLoader.showImageAsyn(mheader, HttpUtil.getServer() + UserConfig.portrait_thumb,
                    R.mipmap.portrait);
        }
        int score = UserConfig.credit_score;
        int total = UserConfig.next_score;
        float percent = 0.0f;
        int dip_left = 40 + 63;
        // Estimated on-screen width of the progress bar in pixels: the screen width minus 103 dp
        // converted for the device density, used only to place the marker below the bar.
        int mprogresswidth = UserConfig.screenWidth - DensityUtils.dip2px(
                MyCreditActivity.this, dip_left);
        // A total of zero or less leaves percent at 0, so there is no division by zero and the
        // marker sits at the bar's left edge.
        if (total > 0) {
            percent = score / (float) total;
        }
        mprogressBar.setMax(total);
        mprogressBar.setProgress(score);
        // Renders the score and "/total" in two colours, e.g. score 30 and total 120 give
        // "30/120".
        mscore.setText(Html.fromHtml("<font color='#fe5953'>" + score + "</font><font color='#898989'>/" + total + "</font>"));
        int markerWidth = DensityUtils.dip2px(MyCreditActivity.this, 8);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(markerWidth, markerWidth);
        // Centres the marker on the progress point: with a 600 px bar, score 30 of 120 (percent
        // 0.25) and an 8 dp marker of 16 px at density 2, the left margin is floor(150) - 8 = 142
        // px.
        lp.leftMargin = (int) Math.floor(mprogresswidth * percent) - markerWidth / 2;
        lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.progressBar);
        lp.addRule(RelativeLayout.BELOW, R.id.progressBar);
        madown.setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * 获取数据
     */
    private void getDatas() {
        HttpParams params = new HttpParams();
        // 访问接口
        HttpUtil.post("/api/config/credit", params.get(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = ProgressDialog.show(MyCreditActivity.this,
                        MyCreditActivity.this.getString(R.string.PleaseWait),
                        MyCreditActivity.this.getString(R.string.Loading));
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Each array element must carry an int "rank" and a string "desc"; if any element
                // fails to parse, the exception skips the adapter setup, so the list shows only
                // its header and footer.
                try {
                    list = new ArrayList<CreditBean>();
                    for (int i = 0; i < response.length(); i++) {
                        CreditBean creditBean = new CreditBean();
                        JSONObject item = response.getJSONObject(i);
                        creditBean.setRank(item.getInt("rank"));
                        creditBean.setDesc(item.getString("desc"));
                        list.add(creditBean);
                    }
                    // 加载adapter
                    adapter = new CreditAdapter(MyCreditActivity.this, list, R.layout.item_credit);
                    mlist.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 列表头
     */
    private void getHeaderView() {
        headerView = LayoutInflater.from(MyCreditActivity.this).inflate(R.layout.header_item_credit,
                null);
        footerView = LayoutInflater.from(MyCreditActivity.this).inflate(R.layout.footer_item_credit,
                null);
        mheader = (RoundImageView) headerView.findViewById(R.id.iv_header);
        mgrade = (TextView) headerView.findViewById(R.id.tv_grade);
        mcredit = (ImageView) headerView.findViewById(R.id.iv_credit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with StatService.onPause in onPause, so the two calls bracket the time this page
        // is in the foreground.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
