/*
 * Lets the user rate another participant of an activity. A header shows that person's avatar,
 * nickname, grade and credit from the Intent extras, two rating bars score time and fun, and
 * impression labels appear as checkboxes wrapped into rows no wider than the screen. implist holds
 * every label shown and labelList the checked ones; showLabel rebuilds all checkboxes from implist
 * and re-checks those in labelList, and checkbox changes feed back into labelList through
 * onCheckedChanged. If the extras already carry an "impression" list the page is read-only;
 * otherwise the label choices are fetched from the server, and send posts the ratings with the
 * chosen labels.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
import wsdl.mimi.bean.ImpressionBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.widgets.RoundImageView;

public class MyEvaluationActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    // 公共
    private Context context;
    private AsynImageLoader imageLoader;
    private ProgressDialog dialog;

    /**
     * Set when the extras contain an earlier evaluation; it keeps every checkbox checked and
     * blocks changes in onCheckedChanged.
     */
    private boolean isEvaluated = false;

    private ImageView mback;

    /**
     * Labels currently checked, at most three; send submits them as label[0], label[1] and so on.
     */
    private ArrayList<String> labelList;
    private LinearLayout mbox; // 印象标签容器
    private EditText mcontent; // 自定义标签
    private Button madd;
    private RatingBar mbartime; // 时间
    private RatingBar mbarfun; // 好玩
    private Button msend; // 提交
    /**
     * Every label shown as a checkbox: the server's choices, or the earlier evaluation's labels in
     * read-only mode, plus any custom labels added through add.
     */
    private List<ImpressionBean> implist;

    private RoundImageView mhead; // 头像

    private TextView mnickname; // 昵称

    private TextView mgrade; // 等级
    private ImageView mcredit; // 信用

    /**
     * Ids from the extras, passed unchanged to the submit request; user_id here is the rated
     * person and is sent as publisher_id, while the signed-in user comes from UserConfig.
     */
    private int activity_id;
    private int user_id;
    private int apply_id;

    /**
     * Credit levels 1..15 map to index n - 1; other values use credit_0.
     */
    private int[] creditIco = new int[]{
            R.mipmap.credit_1,
            R.mipmap.credit_2,
            R.mipmap.credit_3,
            R.mipmap.credit_4,
            R.mipmap.credit_5,
            R.mipmap.credit_6,
            R.mipmap.credit_7,
            R.mipmap.credit_8,
            R.mipmap.credit_9,
            R.mipmap.credit_10,
            R.mipmap.credit_11,
            R.mipmap.credit_12,
            R.mipmap.credit_13,
            R.mipmap.credit_14,
            R.mipmap.credit_15
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_evaluation);
        context = MyEvaluationActivity.this;
        imageLoader = new AsynImageLoader(context);
        findViewByIds();
        initViews();
        initDatas();
    }

    /**
     * 获取控件
     */
    private void findViewByIds() {
        mback = (ImageView) findViewById(R.id.iv_back);
        mbox = (LinearLayout) findViewById(R.id.ll_box);
        mcontent = (EditText) findViewById(R.id.et_impression);
        madd = (Button) findViewById(R.id.bt_add);
        msend = (Button) findViewById(R.id.bt_send);
        mbartime = (RatingBar) findViewById(R.id.bar_credit_time);
        mbarfun = (RatingBar) findViewById(R.id.bar_credit_fun);
        mhead = (RoundImageView) findViewById(R.id.iv_header);
        mnickname = (TextView) findViewById(R.id.tv_username);
        mgrade = (TextView) findViewById(R.id.tv_grade);
        mcredit = (ImageView) findViewById(R.id.iv_credit);
    }

    /**
     * 控件初始化
     */
    private void initViews() {
        mback.setOnClickListener(this);
        madd.setOnClickListener(this);
        msend.setOnClickListener(this);
        implist = new ArrayList<ImpressionBean>();
        labelList = new ArrayList<String>();
    }

    /**
     * 初始化相关数据
     */
    private void initDatas() {
        Bundle bundle = getIntent().getExtras();
        activity_id = bundle.getInt("activity_id");
        user_id = bundle.getInt("user_id");
        apply_id = bundle.getInt("apply_id");

        String head = bundle.getString("head");
        String nickname = bundle.getString("nickname");
        int credit = bundle.getInt("credit");
        int grade = bundle.getInt("grade");
        // 头像
        if (!"".equals(head)) {
            imageLoader.showImageAsyn(mhead, HttpUtil.getServer() + head, R.mipmap.portrait);
        }
        // 昵称
        mnickname.setText(nickname);
        // 等级
        if (grade < 10) {
            mgrade.setText(String.valueOf(grade));
        } else {
            mgrade.setText("");
            mgrade.setBackgroundResource(R.mipmap.ico_lv10);
        }
        if (credit > 0 && credit < 16) {
            mcredit.setImageResource(creditIco[credit - 1]);
        } else {
            mcredit.setImageResource(R.mipmap.credit_0);
        }

        // A non-null "impression" list marks an evaluation already made. The add row is hidden and
        // the send button disabled and relabelled. The stored scores go onto rating bars made
        // indicator-only, and the stored labels become both the shown and the checked set.
        if (bundle.getStringArrayList("impression") != null) {
            isEvaluated = true;
            int time_score = bundle.getInt("time_score");
            int fun_score = bundle.getInt("fun_score");
            labelList = bundle.getStringArrayList("impression");
            findViewById(R.id.rl_add_box).setVisibility(View.GONE);
            msend.setEnabled(false);
            msend.setText(getString(R.string.over_evaluate));
            mbartime.setRating(time_score);
            mbarfun.setRating(fun_score);
            mbartime.setIsIndicator(true);
            mbarfun.setIsIndicator(true);
            for (int i = 0; i < labelList.size(); i++) {
                ImpressionBean bean = new ImpressionBean();
                bean.setLabel(labelList.get(i));
                implist.add(bean);
            }
            showLabel();
        } else {
            initImpression();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_send:
                send();
                break;
            case R.id.bt_add:
                add();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // In read-only mode any uncheck is immediately undone by re-checking the box.
        if (isEvaluated) {
            buttonView.setChecked(true);
        } else {
            if (isChecked) {
                // With three labels already chosen, a fourth is refused and its box unchecked;
                // that unchecking re-enters this method with isChecked false, and the remove then
                // finds no matching label to take out.
                if (labelList.size() > 2) {
                    ViewInject.toast(context, getString(R.string.max_impression));
                    buttonView.setChecked(false);
                } else {
                    labelList.add(buttonView.getText().toString());
                }
            } else {
                // Removes by the box's label text, the same key showLabel uses to restore the
                // checked state.
                labelList.remove(buttonView.getText().toString());
            }
        }
    }

    /**
     * 添加印象标签
     */
    private void add() {
        boolean hasExist = false;
        String content = mcontent.getText().toString();
        // Blank input is ignored silently, and text that exactly matches any shown label is
        // refused with a toast. A new label is appended to implist and rendered by a full rebuild
        // without being selected; the input field keeps its text.
        if (!StringUtils.isEmpty(content)) {
            for (int i = 0; i < implist.size(); i++) {
                if (content.equals(implist.get(i).getLabel())) {
                    hasExist = true;
                    break;
                }
            }
            if (hasExist) {
                ViewInject.toast(context, getString(R.string.exist_impression));
                return;
            } else {
                ImpressionBean bean = new ImpressionBean();
                bean.setLabel(content);
                implist.add(bean);
                showLabel();
            }
        }
    }

    /**
     * 获取印象标签
     */
    private void initImpression() {
        HttpParams params = new HttpParams();
        // Each element must supply an int "id" and a string "label"; on a parse failure the labels
        // read so far are kept and showLabel still runs with them. No progress dialog is shown for
        // this request.
        HttpUtil.get("/api/config/impression", params.get(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject item = response.getJSONObject(i);
                        ImpressionBean bean = new ImpressionBean();
                        bean.setId(item.getInt("id"));
                        bean.setLabel(item.getString("label"));
                        implist.add(bean);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showLabel();
            }
        });
    }

    /**
     * 印象标签布局
     */
    private void showLabel() {
        // Rebuilds all rows from scratch, so every existing checkbox and its listener are
        // discarded on each call.
        mbox.removeAllViews();
        if (implist.size() > 0) {
            int munit = DensityUtils.dip2px(this, 5);
            // UNSPECIFIED specs let each freshly inflated checkbox report its natural width before
            // any layout pass.
            int mswidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int msheight = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            // Usable row width is the screen width minus 40 dp (eight 5 dp units); each box also
            // counts its 10 dp right margin against it.
            int totalWidth = UserConfig.screenWidth - munit * 8;
            LinearLayout box = new LinearLayout(this);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            box.setLayoutParams(param);
            box.setOrientation(LinearLayout.HORIZONTAL);
            mbox.addView(box);
            int sumWidth = 0;
            // Rows are filled greedily, but overflow is detected one step late. A box is appended
            // while the running width is still within the limit; the next iteration finds the sum
            // over the limit and moves the previous box to a new row together with the current
            // one. Example with a 1000 px limit and boxes of 400 px including margin: boxes 0, 1
            // and 2 go into row one (sum 1200), then box 3 sees 1200 and starts row two holding
            // boxes 2 and 3 (sum 800).
            for (int i = 0; i < implist.size(); i++) {
                if (sumWidth <= totalWidth) {
                    CheckBox chk = (CheckBox) LayoutInflater.from(context).inflate(
                            R.layout.view_impression, null);
                    chk.setText(implist.get(i).getLabel());
                    for (int j = 0; j < labelList.size(); j++) {
                        if (implist.get(i).getLabel().equals(labelList.get(j))) {
                            // The checked state is set before the listener is attached, so
                            // restoring a selection does not add it to labelList again.
                            chk.setChecked(true);
                            break;
                        }
                    }
                    chk.setOnCheckedChangeListener(this);
                    box.addView(chk);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) chk.getLayoutParams();
                    lp.setMargins(0, 0, munit * 2, munit);
                    chk.setLayoutParams(lp);
                    chk.measure(mswidth, msheight);
                    sumWidth += chk.getMeasuredWidth() + munit * 2;
                    // 最后一个标签超出宽度时移到新的一行
                    if (i == implist.size() - 1 && sumWidth > totalWidth) {
                        box.removeViewAt(box.getChildCount() - 1);
                        box = new LinearLayout(this);
                        box.setLayoutParams(param);
                        box.setOrientation(LinearLayout.HORIZONTAL);
                        mbox.addView(box);
                        CheckBox chk_first = (CheckBox) LayoutInflater.from(MyEvaluationActivity.this)
                                .inflate(R.layout.view_impression, null);
                        chk_first.setText(implist.get(i).getLabel());
                        for (int j = 0; j < labelList.size(); j++) {
                            if (implist.get(i).getLabel().equals(labelList.get(j))) {
                                chk_first.setChecked(true);
                                break;
                            }
                        }
                        chk_first.setOnCheckedChangeListener(this);
                        box.addView(chk_first);
                        LinearLayout.LayoutParams lp_first = (LinearLayout.LayoutParams) chk_first.getLayoutParams();
                        lp_first.setMargins(0, 0, 0, munit);
                        chk_first.setLayoutParams(lp_first);
                    }
                } else {
                    // 上一个标签超出宽度，换行后重新放入
                    box.removeViewAt(box.getChildCount() - 1);
                    // The box appended in the previous iteration was just taken off the full row;
                    // the new row starts from zero width and gets a fresh checkbox for that
                    // previous label, followed by the current one.
                    sumWidth = 0;
                    box = new LinearLayout(this);
                    box.setLayoutParams(param);
                    box.setOrientation(LinearLayout.HORIZONTAL);
                    mbox.addView(box);
                    CheckBox chk_first = (CheckBox) LayoutInflater.from(MyEvaluationActivity.this)
                            .inflate(R.layout.view_impression, null);
                    chk_first.setText(implist.get(i - 1).getLabel());
                    for (int j = 0; j < labelList.size(); j++) {
                        if (implist.get(i - 1).getLabel().equals(labelList.get(j))) {
                            chk_first.setChecked(true);
                            break;
                        }
                    }
                    chk_first.setOnCheckedChangeListener(this);
                    box.addView(chk_first);
                    LinearLayout.LayoutParams lp_first = (LinearLayout.LayoutParams) chk_first.getLayoutParams();
                    lp_first.setMargins(0, 0, munit * 2, munit);
                    chk_first.setLayoutParams(lp_first);
                    chk_first.measure(mswidth, msheight);
                    sumWidth += chk_first.getMeasuredWidth() + munit * 2;
                    CheckBox chk = (CheckBox) LayoutInflater.from(MyEvaluationActivity.this)
                            .inflate(R.layout.view_impression, null);
                    for (int j = 0; j < labelList.size(); j++) {
                        if (implist.get(i).getLabel().equals(labelList.get(j))) {
                            chk.setChecked(true);
                            break;
                        }
                    }
                    chk.setOnCheckedChangeListener(this);
                    chk.setText(implist.get(i).getLabel());
                    box.addView(chk);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) chk.getLayoutParams();
                    lp.setMargins(0, 0, munit * 2, munit);
                    chk.setLayoutParams(lp);
                    chk.measure(mswidth, msheight);
                    sumWidth += chk.getMeasuredWidth() + munit * 2;
                    // 最后一个标签超出宽度时移到新的一行
                    if (i == implist.size() - 1 && sumWidth > totalWidth) {
                        box.removeViewAt(box.getChildCount() - 1);
                        box = new LinearLayout(this);
                        box.setLayoutParams(param);
                        box.setOrientation(LinearLayout.HORIZONTAL);
                        mbox.addView(box);
                        box.addView(chk);
                    }
                }
            }
        }
    }

    /**
     * 提交
     */
    private void send() {
        // At least one label is required; the ratings are sent as floats, and each chosen label
        // becomes a separate indexed parameter.
        if (labelList.size() == 0) {
            ViewInject.toast(context, getString(R.string.select_impression));
        } else {
            float time_score = mbartime.getRating();
            float fun_score = mbarfun.getRating();
            HttpParams params = new HttpParams();
            params.put("user_id", UserConfig.user_id);
            params.put("publisher_id", user_id);
            params.put("apply_id", apply_id);
            params.put("activity_id", activity_id);
            params.put("time_score", time_score);
            params.put("fun_score", fun_score);
            for (int i = 0; i < labelList.size(); i++) {
                params.put("label[" + i + "]", labelList.get(i));
            }
            // 访问接口
            HttpUtil.post("/api/member/my-impression", params.get(), new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    dialog = ProgressDialog.show(MyEvaluationActivity.this.context,
                            context.getString(R.string.PleaseWait),
                            context.getString(R.string.Loading));
                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int error_code = response.getInt("error_code");
                        String message = response.getString("message");
                        // An error_code of 1000 is treated as success: its message is toasted and
                        // the page closes. Any other code shows the message as a long toast and
                        // keeps the page open.
                        if (error_code == 1000) {
                            ViewInject.toast(context, message);
                            finish();
                        } else {
                            ViewInject.longToast(context, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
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
