/*
 * Full-screen pager of photos whose relative paths arrive as a JSON array string in the
 * "photo_list" extra. Each page builds an ImageView and loads the server address plus the path
 * through the shared AsynImageLoader. The "position" extra picks the first page, and an "n/total"
 * label follows the current page through onPageSelected. Tapping any photo closes the screen, and
 * StatService is told of resume and pause.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import wsdl.mimi.R;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpUtil;

/**
 * 大图预览，左右滑动切换。extras: "position"第一张的下标，"photo_list"图片路径的JSON数组
 */
public class PreviewsPhotoActivity extends Activity implements ViewPager.OnPageChangeListener {

	private TextView mindex;
	private List<String> photos = new ArrayList<String>();
	private AsynImageLoader asynImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_previews_photo);
		asynImageLoader = new AsynImageLoader(this);
		mindex = (TextView) findViewById(R.id.tv_index);
		ViewPager mpager = (ViewPager) findViewById(R.id.vp_photo);

		Bundle bundle = getIntent().getExtras();
		try {
			// A malformed array is only logged, which leaves photos empty or partly filled, so the
			// pager shows fewer pages or none.
			JSONArray array = new JSONArray(bundle.getString("photo_list"));
			for (int i = 0; i < array.length(); i++) {
				photos.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mpager.setAdapter(new PhotoPagerAdapter());
		mpager.addOnPageChangeListener(this);
		// getInt returns 0 when "position" is absent, so the first photo is shown.
		int position = bundle.getInt("position");
		mpager.setCurrentItem(position);
		// Fills the label directly, because for page 0 the pager reports no page change and the
		// label would otherwise stay blank.
		onPageSelected(position);
	}

	@Override
	public void onPageSelected(int position) {
		// Shows a 1-based index; position 2 of 5 photos reads "3/5".
		mindex.setText((position + 1) + "/" + photos.size());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key object for each page is the ImageView itself, as returned by
			// instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(PreviewsPhotoActivity.this);
			// Paths are relative and are joined to HttpUtil.getServer() before loading.
			asynImageLoader.showImageAsyn(image, HttpUtil.getServer() + photos.get(position), R.mipmap.default_picture);
			// 点击图片关闭预览
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages scrolled out of range are removed, so only nearby views stay attached to the
			// pager.
			container.removeView((View) object);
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
