/*
 * Shows the participants of one activity together with any evaluation each has, and fetches them
 * from the server again every time the screen resumes. onCreate reads the activity id from the
 * launching intent, and because it runs before onResume, getDates always has the id. Each fetch
 * asks for status 1 and clears the shared list. It then parses each returned row into an ApplyBean
 * and hands the list to an adapter that is created once and notified afterwards.
 */
package wsdl.mimi.activity.woyao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.adapter.EvaluationAdapter;
import wsdl.mimi.bean.ApplyBean;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;

/**
 * 评价
 */
public class EvaluationActivity extends Activity implements View.OnClickListener {
	private Context context;
	private ListView mlist;
	private List<ApplyBean> list;
	private EvaluationAdapter adapter;
	private ProgressDialog dialog;
	private int activity_id;

	private ImageView mback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluation);
		context = this;
		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		mlist = (ListView) findViewById(R.id.lv_list);
	}

	private void initViews() {
		mback.setOnClickListener(this);
	}

	private void initDatas() {
		activity_id = getIntent().getExtras().getInt("activity_id");
		list = new ArrayList<ApplyBean>();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Fetching here rather than in onCreate refreshes the list each time the screen comes back
		// to the foreground.
		getDates();
	}

	// 获取数据
	private void getDates() {
		// Clearing before the request empties the visible list while the fetch runs.
		list.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		HttpParams params = new HttpParams();
		params.put("activity_id", activity_id);
		params.put("status", 1);
		HttpUtil.get("/api/member/participants", params.get(), new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// A new dialog is shown for each request, and the dismiss in onFinish closes the
				// one most recently stored in the field.
				dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait), context.getString(R.string.Loading));
			}

			@Override
			public void onFinish() {
				dialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
				for (int i = 0; i < jsonArray.length(); i++) {
					ApplyBean bean = new ApplyBean();
					// Each row has its own try, so a row with a bad field, including a malformed
					// evaluate object, is dropped without stopping the rest.
					try {
						JSONObject item = jsonArray.getJSONObject(i);
						bean.setId(item.getInt("id"));
						bean.setActivity_id(item.getInt("activity_id"));
						bean.setUser_id(item.getInt("user_id"));
						bean.setStatus(item.getInt("status"));
						bean.setTime(item.getLong("create_time"));
						bean.setHead(item.getString("header"));
						bean.setNickname(item.getString("nickname"));
						bean.setPhone(item.getString("phone"));
						bean.setSex(item.getInt("sex"));
						bean.setGrade(item.getInt("grade"));
						bean.setCredit(item.getInt("credit"));
						bean.setAuth(item.getInt("auth"));
						bean.setAge(item.getInt("age"));
						// evaluate is first read as a string. An empty string means no evaluation
						// and leaves the score and impression fields unset. Anything else is
						// parsed as an object holding two integer scores and an array of
						// impression strings.
						String evaluate = item.getString("evaluate");
						if (!"".equals(evaluate)) {
							JSONObject evaluateObject = item.getJSONObject("evaluate");
							bean.setTime_score(evaluateObject.getInt("time_score"));
							bean.setFun_score(evaluateObject.getInt("fun_score"));
							JSONArray impressionArray = evaluateObject.getJSONArray("impression");
							ArrayList<String> impressions = new ArrayList<String>();
							for (int k = 0; k < impressionArray.length(); k++) {
								impressions.add(impressionArray.getString(k));
							}
							bean.setImpression(impressions);
						}
						list.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The adapter wraps this same list, so later fetches only need to notify it.
				if (adapter == null) {
					adapter = new EvaluationAdapter(context, list, R.layout.item_evaluation);
					mlist.setAdapter(adapter);
				} else
					adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
