/*
 * Lets the user pick one parent catalog from a grid and type a custom label name, then returns
 * both to the calling screen as an activity result. The catalogs load once in onCreate into
 * mdatas, with the first one pre-checked. The grid adapter shows mdatas, and save later reads it.
 * Save returns result code 7 with parent_id and custom_name, cancel returns code 8 with no extras,
 * and the back arrow just finishes.
 */
package wsdl.mimi.activity.woyao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.adapter.CatalogGridAdapter;
import wsdl.mimi.bean.CatalogBean;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.StringUtils;

public class CustomLabelActivity extends Activity implements View.OnClickListener {
	private GridView mlist;
	private CatalogGridAdapter madapter;
	private List<CatalogBean> mdatas = new ArrayList<CatalogBean>();
	private Button msave, mcancel;
	private ProgressDialog dialog;
	private EditText mname;
	private ImageView mback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_label);
		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mlist = (GridView) findViewById(R.id.gv_list);
		msave = (Button) findViewById(R.id.bt_save);
		mcancel = (Button) findViewById(R.id.bt_cancel);
		mname = (EditText) findViewById(R.id.et_name);
		mback = (ImageView) findViewById(R.id.iv_back);
	}

	private void initViews() {
		msave.setOnClickListener(this);
		mcancel.setOnClickListener(this);
		mback.setOnClickListener(this);
	}

	private void initDatas() {
		HttpParams params = new HttpParams();
		HttpUtil.post("/api/catalog/parent", params.get(), new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// The dialog opened here is closed in onFinish, which runs after success or after
				// either failure handler.
				dialog = ProgressDialog.show(CustomLabelActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				// The whole loop shares one try, so a bad item stops parsing at that point. Items
				// already added stay in mdatas, but the adapter is not created.
				try {
					for (int i = 0; i < response.length(); i++) {
						JSONObject item = response.getJSONObject(i);
						CatalogBean catalog = new CatalogBean();
						catalog.setId(item.getInt("id"));
						catalog.setName(item.getString("name"));
						// Pre-checking index 0 gives save a selection by default.
						if (i == 0)
							catalog.setCheck(true);
						else
							catalog.setCheck(false);
						mdatas.add(catalog);
					}
					madapter = new CatalogGridAdapter(CustomLabelActivity.this, mdatas);
					mlist.setAdapter(madapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Both failure overloads show the same toast, whether the error body arrived as
				// text or as a JSON array.
				ViewInject.toast(CustomLabelActivity.this, getString(R.string.NetworkFailure));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				ViewInject.toast(CustomLabelActivity.this, getString(R.string.NetworkFailure));
			}

			@Override
			public void onFinish() {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// Back finishes without calling setResult, so the caller receives the default
			// RESULT_CANCELED.
			finish();
			break;
		case R.id.bt_save:
			save();
			break;
		case R.id.bt_cancel:
			cancel();
			break;
		}
	}

	// 取消
	private void cancel() {
		Intent intent = new Intent(this, SelectLabelActivity.class);
		setResult(8, intent);
		finish();
	}

	// 保存
	private void save() {
		int id = 0;
		// If several items are checked, the last one in list order wins, because each match
		// overwrites id.
		for (int i = 0; i < mdatas.size(); i++) {
			if (mdatas.get(i).isCheck())
				id = mdatas.get(i).getId();
		}
		// An id of 0 counts as no selection, so a catalog whose id is 0 cannot be saved.
		if (id == 0)
			ViewInject.toast(this, getString(R.string.qxzbqlm));
		else {
			String customName = mname.getText().toString();
			// The name is checked only after a catalog is found, so with neither set only the
			// catalog toast appears.
			if (StringUtils.isEmpty(customName))
				ViewInject.toast(this, getString(R.string.qsrbqmc));
			else {
				Intent intent = new Intent(this, SelectLabelActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("parent_id", id);
				bundle.putString("custom_name", customName);
				intent.putExtras(bundle);
				setResult(7, intent);
				finish();
			}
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
