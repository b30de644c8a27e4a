/*
 * Pager over the photos in the static Bimp.tempSelectBitmap, opened at the index in the "ID"
 * extra, with an "n/total" label. Delete removes the current photo from that shared list, lowers
 * Bimp.max and rebuilds the pager. When no photos remain, it closes the screen.
 */
package wsdl.mimi.activity.woyao;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import wsdl.mimi.R;
import wsdl.mimi.adapter.ViewPagerAdapter;
import wsdl.mimi.utils.photo.Bimp;

/**
 * 查看已选图片，可删除当前一张
 *
 */
public class GalleryActivity extends Activity implements View.OnClickListener {
	private ImageView mback;
	private TextView mcount;
	private Button mdel;
	private ViewPager mpager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		mback = (ImageView) findViewById(R.id.iv_back);
		mcount = (TextView) findViewById(R.id.tv_count);
		mdel = (Button) findViewById(R.id.bt_del);
		mpager = (ViewPager) findViewById(R.id.vp_gallery);
		mback.setOnClickListener(this);
		mdel.setOnClickListener(this);
		mpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showCount(position);
			}
		});
		// A missing "ID" extra opens the first photo.
		showPhotos(getIntent().getIntExtra("ID", 0));
	}

	private void showPhotos(int position) {
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
			ImageView image = new ImageView(this);
			image.setImageBitmap(Bimp.tempSelectBitmap.get(i).getBitmap());
			views.add(image);
		}
		// A new adapter with freshly built views is set each time, so the pages match the list
		// after a delete.
		mpager.setAdapter(new ViewPagerAdapter(views));
		mpager.setCurrentItem(position);
		showCount(position);
	}

	private void showCount(int position) {
		mcount.setText((position + 1) + "/" + Bimp.tempSelectBitmap.size());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_del:
			int position = mpager.getCurrentItem();
			Bimp.tempSelectBitmap.remove(position);
			// 发布页的九宫格已加载的张数跟着减少
			Bimp.max--;
			if (Bimp.tempSelectBitmap.isEmpty()) {
				finish();
			} else {
				// Stays on the same index, which now holds the next photo, or steps back when the
				// last one was removed; deleting index 2 of 3 shows index 1 of the remaining 2.
				showPhotos(Math.min(position, Bimp.tempSelectBitmap.size() - 1));
			}
			break;
		}
	}
}
