/*
 * Picker over the images in the device's MediaStore, newest first, shown in a grid where taps
 * toggle a selection. The static Bimp.tempSelectBitmap holds photos already chosen, and together
 * with mselected the total may reach at most 9. The ok button shows the combined count. Only that
 * button appends the selection to tempSelectBitmap; back discards it.
 */
package wsdl.mimi.activity.woyao;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.photo.Bimp;
import wsdl.mimi.utils.photo.ImageItem;

/**
 * 相册：从手机图片中选择，连同已选的最多9张，完成后加入Bimp.tempSelectBitmap
 *
 */
public class AlbumActivity extends Activity implements View.OnClickListener {
	private ImageView mback;
	private Button mok;
	private GridView mgrid;
	private List<ImageItem> mdatas = new ArrayList<ImageItem>();
	private List<ImageItem> mselected = new ArrayList<ImageItem>();
	private AlbumAdapter madapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		mok = (Button) findViewById(R.id.bt_ok);
		mgrid = (GridView) findViewById(R.id.gv_album);
	}

	private void initViews() {
		mback.setOnClickListener(this);
		mok.setOnClickListener(this);
		mgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = mdatas.get(position);
				// Tapping a selected item always deselects it, even when the limit has been
				// reached.
				if (mselected.contains(item)) {
					mselected.remove(item);
				} else if (Bimp.tempSelectBitmap.size() + mselected.size() >= 9) {
					ViewInject.toast(AlbumActivity.this, getString(R.string.album_max));
				} else {
					mselected.add(item);
				}
				showCount();
				madapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 手机里的图片，新的在前
	 */
	private void initDatas() {
		// Reads only the file path column, sorted by DATE_ADDED in descending order.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves the grid empty.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ImageItem item = new ImageItem();
				item.setImagePath(cursor.getString(0));
				// The same path serves as both the image and the thumbnail.
				item.setThumbnailPath(cursor.getString(0));
				mdatas.add(item);
			}
			cursor.close();
		}
		madapter = new AlbumAdapter();
		mgrid.setAdapter(madapter);
		showCount();
	}

	private void showCount() {
		// album_ok is a format string that takes the combined count.
		mok.setText(getString(R.string.album_ok, Bimp.tempSelectBitmap.size() + mselected.size()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_ok:
			Bimp.tempSelectBitmap.addAll(mselected);
			finish();
			break;
		}
	}

	private class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mdatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mdatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled cells are reused, so both the image and the check mark are set on every
				// call to keep a reused cell from showing another item's state.
				convertView = getLayoutInflater().inflate(R.layout.item_album, parent, false);
			}
			ImageItem item = mdatas.get(position);
			((ImageView) convertView.findViewById(R.id.iv_image)).setImageBitmap(item.getBitmap());
			convertView.findViewById(R.id.iv_check).setVisibility(
					mselected.contains(item) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
