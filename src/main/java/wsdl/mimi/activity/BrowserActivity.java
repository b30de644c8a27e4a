/*
 * Shows a title and loads a web page in a WebView with JavaScript enabled; both values come from
 * the starting intent's extras. The back arrow closes the screen, while the system back key first
 * steps back through the WebView's own history.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import wsdl.mimi.R;

/**
 * 网页浏览，Bundle传入"title"（标题）和"URL"（地址）
 */
public class BrowserActivity extends Activity implements View.OnClickListener {

	private ImageView mback;
	private TextView mtitle;
	private WebView mwebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);

		mback = (ImageView) findViewById(R.id.iv_back);
		mtitle = (TextView) findViewById(R.id.tv_title);
		mwebView = (WebView) findViewById(R.id.webview);

		mback.setOnClickListener(this);
		Bundle bundle = getIntent().getExtras();
		// The extras bundle is read without a null check, so the caller must always supply it.
		mtitle.setText(bundle.getString("title"));
		// 页面内的链接仍在本页打开
		mwebView.setWebViewClient(new WebViewClient());
		mwebView.getSettings().setJavaScriptEnabled(true);
		mwebView.loadUrl(bundle.getString("URL"));
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back walks page history first and leaves the activity only when there is no earlier
		// page.
		if (mwebView.canGoBack()) {
			mwebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
