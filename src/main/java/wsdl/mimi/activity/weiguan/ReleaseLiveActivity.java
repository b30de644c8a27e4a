/*
 * Screen for posting a live update on an event: text plus photos picked from the gallery, with an
 * optional address. The WeiGuanBean in the "mimi.weiguan.bean" extra supplies the event id. Each
 * picked image is copied into the cache directory, shrunk by BitmapUtils.scal, kept in photos and
 * shown as a thumbnail in mphotoBox. release checks that something was entered and posts a
 * multipart form to "/api/activity/live-create". On error_code 1000 it builds a LiveBean from the
 * reply, returns it with result code 20 and finishes.
 */
package wsdl.mimi.activity.weiguan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.bean.LiveBean;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.BitmapUtils;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.utils.StringUtils;

/**
 * 发布现场动态：文字和照片，可选显示位置。成功后返回结果20，extra "mimi.live.bean"为新动态
 */
public class ReleaseLiveActivity extends Activity implements View.OnClickListener {

	private Context context;
	private ImageView mback;
	private EditText mcontent;
	private LinearLayout mphotoBox;
	private Button maddPhoto;
	private CheckBox mshowAddress;
	private Button mrelease;
	private ProgressDialog dialog;

	private WeiGuanBean bean;
	// 选中照片缩小后的文件
	private List<String> photos = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_live);
		context = this;
		// The extras and the bean must be present, because release later reads bean.getId().
		bean = (WeiGuanBean) getIntent().getExtras().getSerializable("mimi.weiguan.bean");

		mback = (ImageView) findViewById(R.id.iv_back);
		mcontent = (EditText) findViewById(R.id.ed_content);
		mphotoBox = (LinearLayout) findViewById(R.id.ll_photo_box);
		maddPhoto = (Button) findViewById(R.id.bt_add_photo);
		mshowAddress = (CheckBox) findViewById(R.id.cb_address);
		mrelease = (Button) findViewById(R.id.bt_release);
		mback.setOnClickListener(this);
		maddPhoto.setOnClickListener(this);
		mrelease.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		// Request code 1 ties this pick to the check in onActivityResult.
		case R.id.bt_add_photo:// 从相册选照片
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, 1);
			break;
		case R.id.bt_release:
			release();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a missing content URI is ignored.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				// The timestamped name keeps each copy separate in the cache directory.
				File file = new File(getCacheDir(), "live_" + System.currentTimeMillis() + ".jpg");
				InputStream in = getContentResolver().openInputStream(data.getData());
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int n;
				// Copies the picked content in 8KB chunks; read returns -1 at the end of the
				// stream, which ends the loop.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				in.close();
				out.close();
				// 缩小压缩后的副本用来显示和上传
				String path = BitmapUtils.scal(file.getAbsolutePath()).getAbsolutePath();
				// photos holds the path of the shrunk copy, and that copy is what release uploads.
				photos.add(path);
				ImageView image = new ImageView(context);
				// Thumbnails are 70dp square with a 4dp gap on the right.
				int size = DensityUtils.dip2px(context, 70);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
				params.rightMargin = DensityUtils.dip2px(context, 4);
				image.setLayoutParams(params);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setImageBitmap(BitmapFactory.decodeFile(path));
				// Inserts before the box's last existing child, so that child always stays at the
				// end.
				mphotoBox.addView(image, mphotoBox.getChildCount() - 1);
			} catch (IOException e) {
				// Any read or copy failure shows only a toast, and nothing is added to photos.
				ViewInject.toast(context, getString(R.string.live_photo_failure));
			}
		}
	}

	private void release() {
		String content = mcontent.getText().toString();
		// 文字和照片至少有一样
		if (StringUtils.isEmpty(content) && photos.size() == 0) {
			ViewInject.toast(context, getString(R.string.say_something));
			return;
		}
		// show_address is sent as 1 or 0, and address is sent empty when the box is unchecked.
		HttpParams params = new HttpParams();
		params.put("user_id", UserConfig.user_id);
		params.put("activity_id", bean.getId());
		params.put("content", content);
		params.put("show_address", mshowAddress.isChecked() ? 1 : 0);
		params.put("address", mshowAddress.isChecked() ? UserConfig.address : "");
		try {
			for (int i = 0; i < photos.size(); i++) {
				// Files are sent under indexed keys file[0], file[1], … in the order they were
				// picked.
				params.put("file[" + i + "]", new File(photos.get(i)));
			}
		} catch (IOException e) {
			// A file that cannot be attached stops the post with a toast.
			ViewInject.toast(context, getString(R.string.live_photo_failure));
			return;
		}
		HttpUtil.post("/api/activity/live-create", params.get(), new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// The dialog is created here and closed in onFinish, which runs after both success
				// and failure.
				dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// 1000 is the success code; any other code shows the server's message instead.
					if (response.getInt("error_code") == 1000) {
						LiveBean liveBean = new LiveBean();
						liveBean.setId(response.getInt("id"));
						liveBean.setActivity_id(response.getInt("activity_id"));
						liveBean.setUser_id(response.getInt("user_id"));
						liveBean.setContent(response.getString("content"));
						liveBean.setPhoto_thumbnail(response.getString("photo_thumbnail"));
						liveBean.setPhoto_list(response.getString("photo_list"));
						liveBean.setShow_address(response.getInt("show_address"));
						liveBean.setAddress(response.getString("address"));
						liveBean.setCreate_time(response.getLong("create_time"));
						liveBean.setGood_count(response.getInt("good_count"));
						liveBean.setMessage_count(response.getInt("message_count"));
						// The default picture is the first entry of the thumbnail JSON array. An
						// empty array throws JSONException, and the result is then dropped with
						// only a log entry.
						liveBean.setDefault_picture(new JSONArray(response.getString("photo_thumbnail")).getString(0));
						JSONObject publisher = response.getJSONObject("user");
						liveBean.setPhone(publisher.getString("phone"));
						liveBean.setNickname(publisher.getString("nickname"));
						liveBean.setHead_thumb(publisher.getString("head_thumb"));
						liveBean.setGrade(publisher.getInt("grade"));
						liveBean.setCredit(publisher.getInt("credit"));

						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("mimi.live.bean", liveBean);
						intent.putExtras(bundle);
						// Result code 20 with the new LiveBean tells the caller that a post was
						// made.
						setResult(20, intent);
						finish();
					} else {
						ViewInject.longToast(context, response.getString("message"));
					}
				} catch (JSONException e) {
					// A reply missing any expected field is only logged; the screen stays open
					// with no message.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				ViewInject.toast(context, getString(R.string.NetworkFailure));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				ViewInject.toast(context, getString(R.string.NetworkFailure));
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
