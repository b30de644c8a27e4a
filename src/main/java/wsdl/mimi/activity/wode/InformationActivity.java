/*
 * Profile editor that fills its fields from the static UserConfig, lets the user take a new head
 * photo with the camera, and posts the edited profile to "/api/member/update". On success it
 * writes the new values back into UserConfig, saves them with writePreference, broadcasts
 * "mimi.intent.my" with a doWhat code describing what changed, and finishes. Birthday is shown as
 * yyyy-MM-dd and sent as seconds since the epoch.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;
import cz.msebera.android.httpclient.Header;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import org.json.JSONException;
import org.json.JSONObject;
import wsdl.mimi.R;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.BitmapUtils;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.utils.photo.FileUtils;
import wsdl.mimi.widgets.RoundImageView;

/**
 *	编辑资料
 *
 **/

public class InformationActivity extends Activity implements View.OnClickListener{

	private ImageView mback;
	private RoundImageView mheader;
	private EditText mnickname, mbirthday, mprovince, mcity, mdistrict, maddress, mbrief;
	private RadioButton mman, mwoman;
	private Button msave;

	private String fileName; // 新头像，未拍照时为null
	/**
	 * Holds the name chosen when the camera starts. It becomes fileName only if the capture
	 * returns OK, so a cancelled shot leaves any earlier photo in place.
	 */
	private String pendingName;
	private ProgressDialog dialog;
	private Context context;
	private AsynImageLoader imageLoader;
	/**
	 * Day-precision pattern; dates are formatted and parsed in the device's default time zone.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Request code that pairs the camera intent with onActivityResult.
	 */
	private final int TAKE_PICTURE = 0x0001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		context = this;
		imageLoader = new AsynImageLoader(context);
		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mback = (ImageView) findViewById(R.id.iv_back);
		mheader = (RoundImageView) findViewById(R.id.iv_header);
		mnickname = (EditText) findViewById(R.id.et_nickname);
		mman = (RadioButton) findViewById(R.id.rb_man);
		mwoman = (RadioButton) findViewById(R.id.rb_woman);
		mbirthday = (EditText) findViewById(R.id.et_birthday);
		mprovince = (EditText) findViewById(R.id.et_province);
		mcity = (EditText) findViewById(R.id.et_city);
		mdistrict = (EditText) findViewById(R.id.et_district);
		maddress = (EditText) findViewById(R.id.et_address);
		mbrief = (EditText) findViewById(R.id.et_brief);
		msave = (Button) findViewById(R.id.bt_save);
	}

	private void initViews() {
		mback.setOnClickListener(this);
		mheader.setOnClickListener(this);
		msave.setOnClickListener(this);
	}

	// 当前资料来自UserConfig
	private void initDatas() {
		// Without a saved thumbnail, the layout's own image stays in place.
		if (!StringUtils.isEmpty(UserConfig.portrait_thumb)) {
			imageLoader.showImageAsyn(mheader, HttpUtil.getServer() + UserConfig.portrait_thumb, R.mipmap.portrait);
		}
		mnickname.setText(UserConfig.nickname);
		// sex: 1 男, 2 女, 0 未填
		mman.setChecked(UserConfig.sex == 1);
		mwoman.setChecked(UserConfig.sex == 2);
		if (UserConfig.birthday > 0) {
			// UserConfig.birthday is in seconds, so it is turned into milliseconds for formatting;
			// 946684800 gives 2000-01-01 in a UTC zone.
			mbirthday.setText(format.format(UserConfig.birthday * 1000));
		}
		mprovince.setText(UserConfig.myprovince);
		mcity.setText(UserConfig.mycity);
		mdistrict.setText(UserConfig.mydistrict);
		maddress.setText(UserConfig.myaddress);
		mbrief.setText(UserConfig.brief);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_header:
			// A fresh timestamp name for each shot avoids overwriting an earlier capture.
			pendingName = String.valueOf(System.currentTimeMillis()) + ".jpg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full photo to FileUtils.SDPATH plus that name, so the result
			// intent's data is not needed.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtils.SDPATH + pendingName)));
			startActivityForResult(intent, TAKE_PICTURE);
			break;
		case R.id.bt_save:
			save();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
			fileName = pendingName;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 5 decodes a smaller preview. The decoder rounds the value down to a
			// power of two, so here it samples every fourth pixel in each direction.
			options.inSampleSize = 5;
			Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.SDPATH + fileName, options);
			mheader.setImageBitmap(bitmap);
		}
	}

	private void save() {
		final String nickname = mnickname.getText().toString();
		final String brief = mbrief.getText().toString();
		final String province = mprovince.getText().toString();
		final String city = mcity.getText().toString();
		final String district = mdistrict.getText().toString();
		final String address = maddress.getText().toString();
		// Sex code is 1 or 2, or 0 when neither button is checked.
		final int sex = mman.isChecked() ? 1 : (mwoman.isChecked() ? 2 : 0);
		long birthday = 0;
		// The nickname is the only required field.
		if (StringUtils.isEmpty(nickname)) {
			ViewInject.toast(context, getString(R.string.me_enter_nickname));
			return;
		}
		if (!StringUtils.isEmpty(mbirthday.getText().toString())) {
			try {
				// An empty birthday stays 0. Otherwise the text is parsed in the local zone and
				// cut to whole seconds; unparseable text stops the save with a toast.
				birthday = format.parse(mbirthday.getText().toString()).getTime() / 1000;
			} catch (ParseException e) {
				ViewInject.toast(context, getString(R.string.me_birthday));
				return;
			}
		}
		// A final copy so the callback can store it.
		final long birthdayTime = birthday;
		HttpParams params = new HttpParams();
		params.put("user_id", UserConfig.user_id);
		params.put("nickname", nickname);
		params.put("sex", sex);
		params.put("birthday", String.valueOf(birthday));
		params.put("province", province);
		params.put("city", city);
		params.put("county", district);
		params.put("address", address);
		params.put("brief", brief);
		if (fileName != null) {
			try {
				// The photo is shrunk by BitmapUtils.scal before upload, and any failure there
				// stops the save.
				params.put("file", BitmapUtils.scal(FileUtils.SDPATH + fileName));
			} catch (Exception e) {
				ViewInject.toast(context, getString(R.string.image_compression_failure));
				return;
			}
		}
		HttpUtil.post("/api/member/update", params.get(), new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int error_code = response.getInt("error_code");
					String message = response.getString("message");
					if (error_code == 1000) {
						// 2 头像, 3 基本信息, 4 头像和基本信息 (MyFragment)
						boolean infoChanged = !nickname.equals(UserConfig.nickname) || !brief.equals(UserConfig.brief);
						// A new photo with a changed nickname gives 4, a new photo alone gives 2,
						// and no photo gives 3 whether or not the text changed.
						int doWhat = fileName == null ? 3 : (infoChanged ? 4 : 2);
						// The head fields are read from every success reply, even when no new
						// photo was sent.
						UserConfig.portrait = response.getString("head");
						UserConfig.portrait_thumb = response.getString("head_thumb");
						UserConfig.nickname = nickname;
						UserConfig.sex = sex;
						UserConfig.birthday = birthdayTime;
						UserConfig.myprovince = province;
						UserConfig.mycity = city;
						UserConfig.mydistrict = district;
						UserConfig.myaddress = address;
						UserConfig.brief = brief;
						// Persists only after all fields are set, so the saved copy is complete.
						UserConfig.writePreference(context);

						Intent intentBroadcast = new Intent();
						intentBroadcast.putExtra("doWhat", doWhat);
						intentBroadcast.setAction("mimi.intent.my");
						// Listeners for "mimi.intent.my" use doWhat to decide whether to refresh
						// the head image, the text, or both.
						sendBroadcast(intentBroadcast);
						ViewInject.toast(context, message);
						finish();
					} else {
						ViewInject.longToast(context, message);
					}
				} catch (JSONException e) {
					// A success reply missing head or head_thumb ends up here and is only logged;
					// the screen stays open.
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				// Closes the dialog opened in onStart, whatever the outcome.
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
