/*
 * Loads and lists the members of one activity, taking the activity id from the launch extras,
 * asking the server for members with status 1 and binding them to a ListView through
 * ParticipantAdapter. onCreate calls initDatas before getDates because the request needs
 * activity_id and fills the list created there.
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
import wsdl.mimi.adapter.ParticipantAdapter;
import wsdl.mimi.bean.ApplyBean;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;

public class ParticipantActivity extends Activity implements View.OnClickListener {

	private Context context;
	private ListView mlist;
	private ImageView mback;
	private ProgressDialog dialog;
	private List<ApplyBean> list;
	private ParticipantAdapter adapter;
	
	private int activity_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_participant);
		context = this;
		findViewByIds();
		initViews();
		initDatas();
		// The request runs once per creation; the list is not reloaded on resume.
		getDates();
	}
	
	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		mlist = (ListView) findViewById(R.id.lv_list);
	}

	private void initViews() {
		mback.setOnClickListener(this);
	}
	
	private void initDatas() {
		Bundle bundle = this.getIntent().getExtras();
		activity_id = bundle.getInt("activity_id");
		list = new ArrayList<ApplyBean>();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取数据
	 */
	private void getDates() { 
		// Cleared first so a repeated call does not append a second copy of the members.
		list.clear(); 
		HttpParams params = new HttpParams(); 
		params.put("activity_id", activity_id);
		// Only members with status 1 are requested.
		params.put("status", 1);
		HttpUtil.get("/api/member/apply-member", params.get(), new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// Shown for the request's duration and dismissed in onFinish, which the handler
				// runs after success or failure.
				dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait), context.getString(R.string.Loading));
			}
			@Override
			public void onFinish() {
				dialog.dismiss();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
				// Each item is parsed on its own, so one missing or mistyped field drops only that
				// member while the rest still load.
				for(int i=0;i<jsonArray.length();i++) {
					ApplyBean bean = new ApplyBean();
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
						list.add(bean);
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The first response creates the adapter over list; later ones only call
				// notifyDataSetChanged on it.
				if(adapter == null) {
					adapter = new ParticipantAdapter(context, list, R.layout.item_participant);
					mlist.setAdapter(adapter);
				}else {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause for the statistics service's page tracking.
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
