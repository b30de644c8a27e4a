/*
 * Lets the user pick one child label under a top-level catalog entry, or hand off to a
 * custom-label screen, and returns the choice to the calling screen. onCreate binds the views and
 * registers clicks, then posts to "/api/catalog/index". The JSON array reply becomes CatalogBean
 * parents with child lists in mdatas, and CatalogAdapter renders these beans and changes them in
 * place as the user expands and checks items. save() later reads the check flags back out of
 * mdatas and returns them with result code 5; a result code 7 from the custom screen is answered
 * the same way.
 */
package wsdl.mimi.activity.woyao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import wsdl.mimi.activity.MainActivity;
import wsdl.mimi.adapter.CatalogAdapter;
import wsdl.mimi.bean.CatalogBean;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;

/**
 * 选择标签
 *
 *
 */
public class SelectLabelActivity extends Activity implements View.OnClickListener{

	private ListView mlist;
	/**
	 * Passed to CatalogAdapter by reference, so the check flags the adapter writes on these beans
	 * are the ones save() reads, with no copying back.
	 */
	private List<CatalogBean> mdatas = new ArrayList<>();
	private CatalogAdapter madapter = null;
	private Button msave;
	private ImageView mback;
	private TextView mcustom;
	private ProgressDialog dialog;
	/**
	 * Both arrays are indexed by catalog id minus one, so only ids 1 to 5 get an icon and color;
	 * for example, id 3 maps to cata_3 and 0xFFFF8A00.
	 */
	private int[] icos;
	private int[] colors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_label);
		// Views must be bound before initViews attaches listeners to them, and the request started
		// in initDatas finishes asynchronously, so the list fills later in onSuccess.
		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mlist = (ListView) findViewById(R.id.lv_catalog);
		msave = (Button) findViewById(R.id.bt_save);
		mcustom = (TextView) findViewById(R.id.tv_custom_label);
		mback = (ImageView) findViewById(R.id.iv_back);
	}

	private void initViews() {
		msave.setOnClickListener(this);
		mcustom.setOnClickListener(this);
		mback.setOnClickListener(this);
	}

	private void initDatas() {
		icos = new int[]{R.mipmap.cata_1,R.mipmap.cata_2,R.mipmap.cata_3,
				R.mipmap.cata_4,R.mipmap.cata_5};
		colors = new int[]{0xFFFE5953,0xFF25B5FF,0xFFFF8A00,0xFF2BBE13,0xFFE2BA00};
		HttpUtil.post("/api/catalog/index",new HttpParams().get(),new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// The dialog stays up for the whole request and is dismissed in onFinish, which
				// runs after either the success or the failure callback.
				dialog = ProgressDialog.show(SelectLabelActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				try {
					for(int i = 0 ;i < response.length();i++){
						JSONObject item = response.getJSONObject(i);
						CatalogBean catalog = new CatalogBean();
						catalog.setId(item.getInt("id"));
						// Parents with id 6 or above keep the bean's default logo and color.
						if(item.getInt("id") < 6) {
							catalog.setLogo(icos[catalog.getId()-1]);
							catalog.setColor(colors[catalog.getId()-1]);
						}
						catalog.setName(item.getString("name"));
						// The first parent starts checked, so its children are expanded on first
						// display; a click in the adapter moves the check to another parent.
						if(i == 0){
							catalog.setCheck(true);
						}else{
							catalog.setCheck(false);
						}
						JSONArray array = item.getJSONArray("childs");
						List<CatalogBean> listChilds = new ArrayList<CatalogBean>();
						for(int j = 0 ;j < array.length();j++){
							JSONObject json = array.getJSONObject(j);
							CatalogBean child = new CatalogBean();
							child.setId(json.getInt("id"));
							child.setName(json.getString("name"));
							// The child's color comes from its own parent_id field, not from the
							// enclosing bean, and uses the same id minus one index.
							if(json.getInt("parent_id")<6) {
								child.setColor(colors[json.getInt("parent_id") - 1]);
							}
							// Children all start unchecked, so save() reports no choice until one
							// is checked.
							child.setCheck(false);
							listChilds.add(child);
						}
						catalog.setChilds(listChilds);
						mdatas.add(catalog);
					}
					// The adapter is created only after every parent has been parsed. If parsing
					// throws part way, no adapter is set and the parsed entries stay only in
					// mdatas.
					madapter = new CatalogAdapter(mdatas,SelectLabelActivity.this,R.layout.item_catalog);
					mlist.setAdapter(madapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// One failure overload receives a plain-text body and the other a JSON array body;
				// both show the same toast.
				ViewInject.toast(SelectLabelActivity.this,getString(R.string.NetworkFailure));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				ViewInject.toast(SelectLabelActivity.this,getString(R.string.NetworkFailure));
			}

			@Override
			public void onFinish() {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.iv_back:
				finish();
				break;
			case R.id.bt_save:
				save();
				break;
			case R.id.tv_custom_label:
				custom();
				break;
			default:
				break;
		}
	}

	private void custom() {
		Intent intent = new Intent(this,CustomLabelActivity.class);
		// Request code 6. onActivityResult switches only on the result code, so this value is
		// never checked.
		startActivityForResult(intent,6);
	}

	/**
	 * Visits every checked parent and every checked child beneath it, and the last match wins. For
	 * example, if parent 2 is checked and its children 11 and 14 are both checked, the result is
	 * id 14 with parent_id 2. A checked parent with no checked child still sets parent_id, but id
	 * stays 0.
	 */
	private void save() {
		int id = 0;
		String name = "";
		int parent_id = 0;
		for(int i = 0;i < mdatas.size();i++){
			if(mdatas.get(i).isCheck()){
				parent_id = mdatas.get(i).getId();
				for(int j = 0;j < mdatas.get(i).getChilds().size();j++){
					if(mdatas.get(i).getChilds().get(j).isCheck()){
						id = mdatas.get(i).getChilds().get(j).getId();
						name = mdatas.get(i).getChilds().get(j).getName();
					}
				}
			}
		}
		// id 0 means nothing was chosen, so a child whose id is 0 is rejected too.
		if(id == 0){
			ViewInject.toast(SelectLabelActivity.this, getString(R.string.qxzbq));
		}else{
			Intent intent = new Intent(SelectLabelActivity.this, MainActivity.class);   //你要转向的Activity
			Bundle bundle = new Bundle();
			bundle.putInt("id", id);
			bundle.putInt("parent_id",parent_id);
			bundle.putString("name", name);
			intent.putExtras(bundle);
			// Replies with result code 5 and the id, parent_id and name extras, then closes.
			SelectLabelActivity.this.setResult(5, intent);
			SelectLabelActivity.this.finish();//此处一定要调用finish()方法
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 7 comes from the custom-label screen. The reply still uses code 5, but with
		// id 0 and an empty name, plus the returned parent_id and custom_name, so id 0 marks a
		// custom label.
		switch(resultCode){
			case 7:
				Bundle b = data.getExtras();
				Intent intent = new Intent(SelectLabelActivity.this, MainActivity.class);   //你要转向的Activity
				Bundle bundle = new Bundle();
				bundle.putInt("id", 0);
				bundle.putString("name", "");
				bundle.putInt("parent_id",b.getInt("parent_id"));
				bundle.putString("custom_name",b.getString("custom_name"));
				intent.putExtras(bundle);
				SelectLabelActivity.this.setResult(5, intent);
				SelectLabelActivity.this.finish();//此处一定要调用finish()方法
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The StatService resume and pause calls bracket the time this screen is in the foreground
		// for the statistics library.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
