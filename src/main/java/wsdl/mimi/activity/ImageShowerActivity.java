/*
 * Shows one image full screen, loaded asynchronously from the "url" extra, with a default picture
 * until it arrives. Tapping the image closes the screen. onResume and onPause report the page to
 * StatService.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tencent.stat.StatService;

import wsdl.mimi.R;
import wsdl.mimi.http.AsynImageLoader;

/**
 * 全屏显示一张图片，extra "url"为完整地址，点击关闭
 */
public class ImageShowerActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_shower);
		ImageView mimage = (ImageView) findViewById(R.id.iv_image);
		mimage.setOnClickListener(this);
		// The url is used as given, unlike the photo preview screen, which prefixes the server
		// address.
		new AsynImageLoader(this).showImageAsyn(mimage, getIntent().getStringExtra("url"), R.mipmap.default_picture);
	}

	@Override
	public void onClick(View v) {
		finish();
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
