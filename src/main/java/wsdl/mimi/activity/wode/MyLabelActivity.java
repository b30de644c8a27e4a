/*
 * Shows the user's tags as catalogs, each holding child tags, and posts the checked child ids back
 * to the server. onCreate looks up the views, wires the click listener, then calls initDatas.
 * initDatas reads the catalog JSON from CacheUtils or, when nothing is cached, posts to
 * /api/catalog/member and caches the reply. setAdapter turns that JSON into CatalogBean rows in
 * mdatas, checking each child whose id appears in the "my" array. save walks the same mdatas, and
 * a successful save clears the cache so the next visit refetches.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import wsdl.mimi.adapter.CatalogMyAdapter;
import wsdl.mimi.bean.CatalogBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.simplecache.CacheUtils;
import wsdl.mimi.ui.ViewInject;

/**
 * 我的标签
 *
 */
public class MyLabelActivity extends Activity implements View.OnClickListener {

	private ListView mlist;
	private Button msave;
	private ImageView mback;

	/**
	 * Filled once by setAdapter, handed to CatalogMyAdapter and read back by save, so save reads
	 * the check flags held by these same bean objects.
	 */
	private List<CatalogBean> mdatas = new ArrayList<CatalogBean>(); // 适配器数据源
	private CatalogMyAdapter madapter = null; // 适配器
	/**
	 * Indexed by catalog id minus one, so it covers ids 1 to 5; the same index picks from colors.
	 */
	private int[] icos; // 项目默认图片
	private int[] colors; // 项目默认颜色
	private ProgressDialog dialog;
	private CacheUtils mcache; // 缓存数据类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_label);

		mcache = new CacheUtils(MyLabelActivity.this);

		findViewByIds();
		initViews();
		initDatas();

	}

	private void findViewByIds() {
		mlist = (ListView) findViewById(R.id.lv_catalog);
		msave = (Button) findViewById(R.id.bt_save);
		mback = (ImageView) findViewById(R.id.iv_back);
	}

	private void initViews() {
		msave.setOnClickListener(this);
		mback.setOnClickListener(this);
	}

	private void initDatas() {
		icos = new int[] { R.mipmap.cata_1, R.mipmap.cata_2, R.mipmap.cata_3,
				R.mipmap.cata_4, R.mipmap.cata_5, };
		colors = new int[] { 0xFFFE5953, 0xFF25B5FF, 0xFFFF8A00, 0xFF2BBE13,
				0xFFE2BA00, };
		// A cached reply skips both the request and the progress dialog.
		JSONObject jsonObject = mcache.getCacheCatalogMy();
		if (jsonObject == null) {
			HttpParams params = new HttpParams();
			params.put("user_id", UserConfig.user_id);
			HttpUtil.post("/api/catalog/member", params.get(),
					new JsonHttpResponseHandler() {
						@Override
						public void onStart() {
							dialog = ProgressDialog.show(MyLabelActivity.this,
									getString(R.string.PleaseWait),
									getString(R.string.Loading));
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							setAdapter(response);
							// Cached only after the rows are built; the raw response is stored,
							// and setAdapter reads it again on the next visit.
							mcache.cacheCatalog(response);
						}

						@Override
						public void onFinish() {
							dialog.dismiss();
						}
					});
		} else {
			setAdapter(jsonObject);
		}
	}

	/**
	 * Expects a "catalog" array of top-level items, each with "id", "name" and a "childs" array,
	 * plus a "my" array of the child ids already chosen. Rows are appended to mdatas, not swapped
	 * in.
	 */
	private void setAdapter(JSONObject jsonObject) {
		try {
			JSONArray catalogList = jsonObject.getJSONArray("catalog");
			JSONArray myList = jsonObject.getJSONArray("my");
			for (int i = 0; i < catalogList.length(); i++) {
				JSONObject item = catalogList.getJSONObject(i);
				CatalogBean catalog = new CatalogBean();
				catalog.setId(item.getInt("id"));
				// Only ids below 6 get a default icon and color; for id 3 the lookups are icos[2]
				// and colors[2]. Other ids set neither.
				if (item.getInt("id") < 6) {
					catalog.setLogo(icos[catalog.getId() - 1]);
					catalog.setColor(colors[catalog.getId() - 1]);
				}

				catalog.setName(item.getString("name"));
				// The first catalog starts checked and all the others start unchecked.
				if (i == 0) {
					catalog.setCheck(true);
				} else {
					catalog.setCheck(false);
				}

				JSONArray array = item.getJSONArray("childs");

				List<CatalogBean> listChilds = new ArrayList<CatalogBean>();
				for (int j = 0; j < array.length(); j++) {
					JSONObject json = array.getJSONObject(j);
					CatalogBean child = new CatalogBean();
					child.setId(json.getInt("id"));
					child.setName(json.getString("name"));
					// A child takes its color from its parent_id, using the same id-minus-one rule
					// as the catalog.
					if (json.getInt("parent_id") < 6) {
						child.setColor(colors[json.getInt("parent_id") - 1]);
					}
					child.setCheck(false);
					// Linear search of "my"; a match checks the child and ends the scan, so
					// duplicate ids in "my" change nothing.
					for (int k = 0; k < myList.length(); k++) {
						if (myList.getInt(k) == json.getInt("id")) {
							child.setCheck(true);
							break;
						}
					}
					listChilds.add(child);
				}
				catalog.setChilds(listChilds);

				mdatas.add(catalog);
			}
			madapter = new CatalogMyAdapter(mdatas, MyLabelActivity.this,
					R.layout.item_catalog);
			mlist.setAdapter(madapter);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_save:
			save();
			break;
		}
	}

	/**
	 * Joins the ids of every checked child across all catalogs with commas; the catalogs' own
	 * check flags are ignored. With children 4 and 9 checked, "4,9," becomes "4,9"; with none
	 * checked, ids stays empty and is still posted.
	 */
	private void save() {
		String ids = "";
		for (int i = 0; i < mdatas.size(); i++) {
			for (int j = 0; j < mdatas.get(i).getChilds().size(); j++) {
				if (mdatas.get(i).getChilds().get(j).isCheck()) {
					ids += mdatas.get(i).getChilds().get(j).getId() + ",";
				}
			}
		}
		if (!("".equals(ids))) {
			ids = ids.substring(0, ids.length() - 1);
		}
		HttpParams params = new HttpParams();
		params.put("user_id", UserConfig.user_id);
		params.put("ids", ids);
		HttpUtil.post("/api/member/label", params.get(),
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						dialog = ProgressDialog.show(MyLabelActivity.this,
								getString(R.string.PleaseWait),
								getString(R.string.Loading));
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int error_code = response.getInt("error_code");
							String message = response.getString("message");
							// On error_code 1000 the server message is shown, the cached catalog
							// JSON is dropped so initDatas refetches next time, and the screen
							// closes. Any other code only shows the message.
							if (error_code == 1000) {
								ViewInject.toast(MyLabelActivity.this, message);
								mcache.removeCatalogMy();
								finish();
							} else {
								ViewInject.toast(MyLabelActivity.this, message);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						dialog.dismiss();
					}

				});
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
