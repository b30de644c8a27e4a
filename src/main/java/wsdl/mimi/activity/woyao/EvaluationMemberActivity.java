/*
 * Shows a fellow member's avatar, nickname, grade and credit badge, and lets the user score them
 * on two rating bars and tick up to three impression labels before posting the evaluation. The
 * launch extras choose the mode: when they carry an "impression" list the screen becomes
 * read-only, replaying earlier scores and labels; otherwise candidate labels are fetched from the
 * server. implist holds every label drawn as a checkbox, while labelList holds the ticked ones and
 * is shared by showLabel, onCheckedChanged and send. Every change to implist is followed by
 * showLabel, which rebuilds the wrapped rows of checkboxes from scratch.
 */
package wsdl.mimi.activity.woyao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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

public class EvaluationMemberActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private Context context;
	private ImageView mback, mcredit;
	private EditText mcontent;
	private Button msend, madd;
	private RoundImageView mhead;
	private TextView mnickname, mgrade;
	private RatingBar mbartime, mbarfun;
	private LinearLayout mbox;
	private ProgressDialog dialog;
	private AsynImageLoader imageLoader;
	/**
	 * Every label shown on screen, whether fetched from the server, replayed from the extras or
	 * typed by the user; showLabel draws one checkbox per entry in this order.
	 */
	private List<ImpressionBean> implist;
	/**
	 * Ticked label texts, at most three; checkboxes are pre-checked when their text appears here,
	 * and send posts exactly these entries.
	 */
	private ArrayList<String> labelList;
	/**
	 * True in read-only mode, where onCheckedChanged forces every checkbox to stay checked.
	 */
	private boolean isevl = false;
	private int activity_id, user_id;
	/**
	 * Badges for credit values 1 to 15, indexed by credit minus one; any other value uses credit_0
	 * instead.
	 */
	private int[] creditIco = new int[] { R.mipmap.credit_1, R.mipmap.credit_2, R.mipmap.credit_3,
			R.mipmap.credit_4, R.mipmap.credit_5, R.mipmap.credit_6, R.mipmap.credit_7, R.mipmap.credit_8, R.mipmap.credit_9, R.mipmap.credit_10,
			R.mipmap.credit_11, R.mipmap.credit_12, R.mipmap.credit_13, R.mipmap.credit_14, R.mipmap.credit_15 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluation_member);
		context = this;
		imageLoader = new AsynImageLoader(context);
		findViewByIds();
		initViews();
		// Must run after findViewByIds and initViews, since it fills those views and the two lists
		// initViews creates.
		initDatas();
	}
	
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

	private void initViews() {
		mback.setOnClickListener(this);
		madd.setOnClickListener(this);
		msend.setOnClickListener(this);
		implist = new ArrayList<ImpressionBean>();
		labelList = new ArrayList<String>();
	}
	
	private void initDatas() {
		Bundle bundle = this.getIntent().getExtras();
		activity_id = bundle.getInt("activity_id");
		user_id = bundle.getInt("user_id");
		String head = bundle.getString("head");
		String nickname = bundle.getString("nickname");
		int credit = bundle.getInt("credit");
		int grade = bundle.getInt("grade");
		// An empty path skips loading so the layout's default avatar stays; otherwise the path is
		// appended to the server address and portrait is shown until the image arrives.
		if(!"".equals(head)) {
			imageLoader.showImageAsyn(mhead, HttpUtil.getServer() + head, R.mipmap.portrait);
		}
		mnickname.setText(nickname);
		// Grades below 10 are printed as a number; 10 and above clear the text and show the
		// level-ten badge instead.
		if(grade < 10) {
			mgrade.setText(String.valueOf(grade));
		}else {
			mgrade.setText("");
			mgrade.setBackgroundResource(R.mipmap.ico_lv10);
		}
		// For example credit 15 picks creditIco[14], while 0 or 16 fall through to credit_0.
		if(credit > 0 && credit < 16) {
			mcredit.setImageResource(creditIco[credit - 1]);
		}else {
			mcredit.setImageResource(R.mipmap.credit_0);
		}
		// A present impression list marks a finished evaluation: every label is shown ticked
		// because labelList and implist hold the same texts, and the add box and send button are
		// disabled.
		if(bundle.getStringArrayList("impression") != null) {
			isevl = true;
			int time_score = bundle.getInt("time_score");
			int fun_score = bundle.getInt("fun_score");
			labelList = bundle.getStringArrayList("impression");
			this.findViewById(R.id.rl_add_box).setVisibility(View.GONE);
			msend.setEnabled(false);
			msend.setText(this.getString(R.string.over_evaluate));
			mbartime.setRating(time_score);
			mbarfun.setRating(fun_score);
			mbartime.setIsIndicator(true);
			mbarfun.setIsIndicator(true);
			// Replayed labels carry only their text, no id.
			for(int i=0;i<labelList.size();i++) {
				ImpressionBean bean = new ImpressionBean();
				bean.setLabel(labelList.get(i));
				implist.add(bean);
			}
			showLabel();
		}else {
			initImpression();
		}
	} 

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// 返回
		case R.id.iv_back:
			this.finish();
			break;
		// 提交评价
		case R.id.bt_send:
			send();
			break;
		// 添加印象
		case R.id.bt_add:
			add();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// In read-only mode an untick is undone at once, so the earlier selection cannot change.
		if(isevl) {
			buttonView.setChecked(true);
		}else {
			if(isChecked) {
				// With three labels already held a fourth tick is refused and the box is unticked
				// again.
				if(labelList.size() > 2) {
					ViewInject.toast(context, getString(R.string.max_impression));
					buttonView.setChecked(false);
				}else {
					labelList.add(buttonView.getText().toString());
				}
			}else {
				// Drops the first entry with this text, matching the add above.
				labelList.remove(buttonView.getText().toString());
			}
		}
	}
	
	/**
	 * 添加一条印象
	 */
	private void add() {
		// Empty input is ignored, and text equal to any label already shown, fetched or typed,
		// gives a toast instead of a duplicate. A new label is only displayed, not ticked, so it
		// counts toward the three only once the user checks it.
		boolean hasExist = false;
		String content = mcontent.getText().toString();
		if(!StringUtils.isEmpty(content)) {
			for(int i=0;i<implist.size();i++) {
				if(content.equals(implist.get(i).getLabel())) {
					hasExist = true;
					break;
				}
			}
			if(hasExist) {
				ViewInject.toast(context, getString(R.string.exist_impression));
			}else {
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
		// Each returned object's id and label are copied into implist; a JSONException stops the
		// loop at the bad item, keeping those parsed before it, and showLabel still runs.
		HttpUtil.get("/api/config/impression", new HttpParams().get(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				try {
					for(int i=0;i<response.length();i++) {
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
	 * 显示印象标签
	 */
	private void showLabel() {
		// Everything is rebuilt, so checked states come from labelList rather than from old views.
		mbox.removeAllViews();
		if(implist.size() > 0) {
			// munit is 5dp in pixels; every checkbox gets a right margin of two units and a bottom
			// margin of one.
			int munit = DensityUtils.dip2px(context, 5);
			int mswidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int msheight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			// Usable row width is the screen width less eight units, that is 40dp.
			int totalWidth = UserConfig.screenWidth - munit * 8;
			LinearLayout box = new LinearLayout(context);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			box.setLayoutParams(param);
			box.setOrientation(LinearLayout.HORIZONTAL);
			mbox.addView(box);
			int sumWidth = 0;
			for(int i=0;i<implist.size();i++) {
				// The overflow test runs before placing item i, so it learns one step late that
				// item i-1 went past the edge; the else branch then moves i-1 to a new row ahead
				// of i. With totalWidth 1000 and widths including margin of 400, 400, 300, 200,
				// item 2 brings the sum to 1100, so at item 3 item 2 moves down and the new row
				// sums 300 then 500.
				if(sumWidth <= totalWidth) {
					CheckBox chk = (CheckBox) LayoutInflater.from(context).inflate(R.layout.view_impression, null);
					chk.setText(implist.get(i).getLabel());
					for(int n=0;n<labelList.size();n++) {
						if(implist.get(i).getLabel().equals(labelList.get(n))) {
							chk.setChecked(true);
							break;
						}
					}
					// The listener is attached after pre-checking, so restoring a ticked state
					// does not add its text to labelList a second time.
					chk.setOnCheckedChangeListener(this);
					box.addView(chk);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) chk.getLayoutParams();
					lp.setMargins(0, 0, munit * 2, munit);
					chk.setLayoutParams(lp);
					// Unspecified specs give the checkbox's natural width, independent of the row
					// it sits in.
					chk.measure(mswidth, msheight);
					sumWidth += chk.getMeasuredWidth() + munit * 2;
					// The last item has no later step to catch its overflow, so it is checked
					// here; with widths 400, 400, 300 and totalWidth 1000 the sum reaches 1100 and
					// item 2 moves to its own row, without a right margin.
					if(i == implist.size() - 1) {
						if(sumWidth > totalWidth) {
							box.removeViewAt(box.getChildCount() - 1);
							box = new LinearLayout(context);
							box.setLayoutParams(param);
							box.setOrientation(LinearLayout.HORIZONTAL);
							mbox.addView(box);
							CheckBox chk_first = (CheckBox) LayoutInflater.from(context).inflate(R.layout.view_impression, null);
							chk_first.setText(implist.get(i).getLabel());
							for(int n=0;n<labelList.size();n++) {
								if(implist.get(i).getLabel().equals(labelList.get(n))) {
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
					}
				}else {
					// 上一行放不下，把上一个标签移到新行
					box.removeViewAt(box.getChildCount() - 1);
					// The new row's width count restarts from the moved label.
					sumWidth = 0;
					box = new LinearLayout(context);
					box.setLayoutParams(param);
					box.setOrientation(LinearLayout.HORIZONTAL);
					mbox.addView(box);
					CheckBox chk_first = (CheckBox) LayoutInflater.from(context).inflate(R.layout.view_impression, null);
					chk_first.setText(implist.get(i-1).getLabel());
					for(int n=0;n<labelList.size();n++) {
						if(implist.get(i-1).getLabel().equals(labelList.get(n))) {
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
					// Item i is inflated here with the same checked-state lookup and margins as
					// the moved item above.
					CheckBox chk = (CheckBox) LayoutInflater.from(context).inflate(R.layout.view_impression, null);
					for(int n=0;n<labelList.size();n++) {
						if(implist.get(i).getLabel().equals(labelList.get(n))) {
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
					if(i == implist.size() - 1 && sumWidth > totalWidth) {
						box.removeViewAt(box.getChildCount() - 1);
						box = new LinearLayout(context);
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
	 * 提交评价
	 */
	private void send() {
		// At least one ticked label is required before anything is sent.
		if(labelList.size() == 0) {
			ViewInject.toast(context, getString(R.string.select_impression));
		}else {
			float time_score = mbartime.getRating();
			float fun_score = mbarfun.getRating();
			HttpParams params = new HttpParams();
			params.put("user_id", user_id);
			// publisher_id is the signed-in user from UserConfig, user_id the member being rated.
			params.put("publisher_id", UserConfig.user_id);
			params.put("activity_id", activity_id);
			params.put("time_score", time_score);
			params.put("fun_score", fun_score);
			// Labels go as indexed keys label[0], label[1], label[2] in tick order.
			for(int i=0;i<labelList.size();i++) {
				params.put("label[" + i + "]", labelList.get(i));
			}
			Log.i("参数", params.get().toString());
			HttpUtil.post("/api/member/impression", params.get(), new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					// The dialog lives in a field so onFinish can dismiss the same instance.
					dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait), context.getString(R.string.Loading));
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
						// error_code 1000 shows the server message briefly and closes the screen;
						// any other code shows it as a long toast and keeps the screen open for
						// another try.
						if(error_code == 1000) {
							ViewInject.toast(context, message);
							finish();
						}else {
							ViewInject.longToast(context, message);
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the statistics service records the time this screen is visible.
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
