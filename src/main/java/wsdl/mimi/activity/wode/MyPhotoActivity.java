/*
 * Shows the user's album as a grid. getAllDatas fetches the whole list from /api/member/albums
 * once, in onCreate, and then reveals it thirty photos at a time. It stores every entry in alllist
 * and calls getDatas for the first page. Each load-more increments pageIndex and calls getDatas
 * again, which copies the next slice into list, the data the adapter shows. Tapping a photo opens
 * ImageShowerActivity with the server address prefixed to the large image path.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
import wsdl.mimi.activity.ImageShowerActivity;
import wsdl.mimi.adapter.AlbumsAdapter;
import wsdl.mimi.bean.AlbumsBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.widgets.XGridView;

/**
 * 我的相册
 * 
 */
public class MyPhotoActivity extends Activity implements View.OnClickListener,
		XGridView.IXListViewListener, AdapterView.OnItemClickListener {

	private Context context; // 当前环境
	private XGridView mlist; // gridview
	private ImageView mback, msorry;

	private ProgressDialog dialog; // 等待提示层
	private AlbumsAdapter adapter; // 适配器

	private List<AlbumsBean> list = new ArrayList<AlbumsBean>(); // 显示列表
	/**
	 * alllist holds every photo from the server; list holds only the slices shown so far, as new
	 * bean copies.
	 */
	private List<AlbumsBean> alllist = new ArrayList<AlbumsBean>(); // 存储所有数据
	private int pageIndex = 1;
	private int pageSize = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_photo);
		context = this;
		findViewByIds();
		initViews();

		getAllDatas();
	}

	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		mlist = (XGridView) findViewById(R.id.gv_list);
		msorry = (ImageView) findViewById(R.id.iv_sorry);
	}

	private void initViews() {
		mback.setOnClickListener(this);

		mlist.setPullLoadEnable(true);
		mlist.setPullRefreshEnable(false);
		mlist.setXListViewListener(this);
		mlist.setOnItemClickListener(this);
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes list, which matches the grid because the adapter is built on it.
		String url = HttpUtil.getServer() + list.get(position).getBig();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		Intent intent = new Intent(context, ImageShowerActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Advanced before getDatas, which reads pageIndex as the page to append.
		pageIndex++;
		getDatas();
		mlist.stopLoadMore();
	}

	private void getDatas() {
		// With pageSize 30 and 75 photos, page 1 copies indices 0-29 and page 2 copies 30-59. Page
		// 3 fails the check, copies 60-74 and disables load-more. With exactly 60 photos, page 2
		// passes the check, so load-more stays on until a third pull adds nothing and disables it.
		if (pageIndex * pageSize <= alllist.size()) {
			for (int i = (pageIndex - 1) * pageSize; i < pageIndex * pageSize; i++) {
				AlbumsBean bean = new AlbumsBean();
				bean.setBig(alllist.get(i).getBig());
				bean.setSmall(alllist.get(i).getSmall());
				list.add(bean);
			}
		} else {
			for (int i = (pageIndex - 1) * pageSize; i < alllist.size(); i++) {
				AlbumsBean bean = new AlbumsBean();
				bean.setBig(alllist.get(i).getBig());
				bean.setSmall(alllist.get(i).getSmall());
				list.add(bean);
				Log.i("i", String.valueOf(i));
			}
			mlist.setPullLoadEnable(false);
		}

		if (adapter == null) {
			adapter = new AlbumsAdapter(context, list, R.layout.item_albums);
			mlist.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// An empty album hides the grid and shows the msorry image instead.
		if (list.size() > 0) {
			mlist.setVisibility(View.VISIBLE);
			msorry.setVisibility(View.GONE);
		} else {
			mlist.setVisibility(View.GONE);
			msorry.setVisibility(View.VISIBLE);
		}

	}

	// 获取完整列表
	private void getAllDatas() {
		HttpParams params = new HttpParams();
		params.put("user_id", UserConfig.user_id);
		HttpUtil.get("/api/member/albums", params.get(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						try {
							for (int i = 0; i < response.length(); i++) {
								JSONObject item = response.getJSONObject(i);
								AlbumsBean bean = new AlbumsBean();
								bean.setSmall(item.getString("samll"));
								bean.setBig(item.getString("big"));
								alllist.add(bean);
							}
							// Runs once the whole list is stored, while pageIndex is still 1.
							getDatas();

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onStart() {
						dialog = ProgressDialog.show(context,
								getString(R.string.PleaseWait),
								getString(R.string.Loading));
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
