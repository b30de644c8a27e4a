/*
 * Shows a friend's album as a grid, paging locally through an album list passed as a JSON string
 * in the intent. getAllDatas parses every entry into alllist once. getDatas then copies the slice
 * for pageIndex, 30 items per page, into list, which the adapter shows. onLoadMore advances
 * pageIndex and appends the next slice. Tapping a cell opens ImageShowerActivity with the server
 * base joined to that item's big path.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.adapter.AlbumsAdapter;
import wsdl.mimi.bean.AlbumsBean;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.widgets.XGridView;

/**
 * 相册列表
 */
public class HomePhotoActivity extends Activity implements View.OnClickListener,
		XGridView.IXListViewListener, AdapterView.OnItemClickListener {
	private AlbumsAdapter adapter;
	/**
	 * list holds only the pages shown so far; alllist holds every parsed entry.
	 */
	private List<AlbumsBean> list = new ArrayList<AlbumsBean>();
	private List<AlbumsBean> alllist = new ArrayList<AlbumsBean>();
	private Context context;
	private ImageView mback;
	private XGridView mlist;
	private ProgressDialog dialog;
	private TextView mtitle;
	private int pageIndex = 1, pageSize = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_photo);
		context = this;
		findViewByIds();
		initViews();
		getAllDatas();
	}

	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		mlist = (XGridView) findViewById(R.id.gv_list);
		mtitle = (TextView) findViewById(R.id.tv_title);
	}

	private void initViews() {
		mback.setOnClickListener(this);
		mlist.setPullLoadEnable(true);
		// Only load-more paging is used; pull-to-refresh stays off.
		mlist.setPullRefreshEnable(false);
		mlist.setXListViewListener(this);
		mlist.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String url = HttpUtil.getServer() + list.get(position).getBig();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		Intent intent = new Intent(context, ImageShowerActivity.class);
		intent.putExtras(bundle);
		this.startActivity(intent);
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		pageIndex++;
		getDatas();
		mlist.stopLoadMore();
	}

	private void getDatas() {
		// With 70 entries, page 1 copies 0–29, page 2 copies 30–59, and page 3 (90 > 70) copies
		// 60–69 and turns load-more off. With exactly 60 entries, page 3 copies nothing and then
		// turns it off.
		if (pageIndex * pageSize <= alllist.size()) {
			for (int i = (pageIndex - 1) * pageSize; i < pageIndex * pageSize; i++) {
				// Each shown item is a new bean holding the same big and small paths.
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
			}
			mlist.setPullLoadEnable(false);
		}
		if (adapter == null) {
			adapter = new AlbumsAdapter(context, list, R.layout.item_albums);
			mlist.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void getAllDatas() {
		Bundle bundle = getIntent().getExtras();
		// Without extras nothing is parsed and the grid stays empty.
		if (bundle != null) {
			String nickname = bundle.getString("nickname");
			mtitle.setText(nickname + "的相册");
			try {
				JSONArray albums = new JSONArray(bundle.getString("albums"));
				for (int i = 0; i < albums.length(); i++) {
					JSONObject item = albums.getJSONObject(i);
					AlbumsBean bean = new AlbumsBean();
					// The small path is read from the key "samll".
					bean.setSmall(item.getString("samll"));
					bean.setBig(item.getString("big"));
					alllist.add(bean);
				}
				getDatas();
			} catch (JSONException e) {
				e.printStackTrace();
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
