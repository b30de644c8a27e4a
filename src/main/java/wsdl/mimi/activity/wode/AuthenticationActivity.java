/*
 * Shows the user's real-name verification state from the server and lets them submit a photo, a
 * phone number and a real name. initDatas restores the last photo file name from preferences and
 * requests auth-status. The returned status decides the form: 0 and 1 lock the fields, hide the
 * upload row and show a status text; 2 shows the server's reason and relabels the submit button;
 * -1 leaves the form open. Tapping the upload row has the camera app write a new photo into
 * FileUtils.SDPATH, and the file name is saved to preferences when the camera returns OK. send()
 * checks the fields and posts the scaled photo with them, closing the screen when error_code is
 * 1000.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.BitmapUtils;
import wsdl.mimi.utils.PreferenceHelper;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.utils.photo.FileUtils;

/**
 *	实名认证
 *
 **/

public class AuthenticationActivity extends Activity implements View.OnClickListener{
	
	private ImageView mback;
	private ImageView mpath;
	private EditText mrealname;
	private EditText mphone;
	private RelativeLayout mrluploadAuth;
	private Button msend;
	private TextView mreason;
	
	private String fileName;
	private ProgressDialog dialog;
	private Context context;
	private AsynImageLoader imageLoader;
	
	//*******认证*********
	private int authStatus = -1;
	private String authReason = "";
	private String authPath = "";
	private String authRealname = "";
	private String authTelephone = "";
	
	/**
	 * Request code that onActivityResult matches to recognise the camera result.
	 */
	private final int TAKE_PICTURE = 0x0001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication);
		context = this;
		imageLoader = new AsynImageLoader(context);
		findViewByIds();
		initViews();
		initDatas();
	}

	private void findViewByIds() {
		mback = (ImageView) this.findViewById(R.id.iv_back);
		mpath = (ImageView) this.findViewById(R.id.iv_path);
		mrealname = (EditText) this.findViewById(R.id.et_realname);
		mphone = (EditText) this.findViewById(R.id.et_phone);
		mrluploadAuth = (RelativeLayout) this.findViewById(R.id.rl_upload_auth);
		msend = (Button) this.findViewById(R.id.bt_send);
		mreason = (TextView) this.findViewById(R.id.tv_reason);
	}

	private void initViews() {
		mback.setOnClickListener(this);
		mrluploadAuth.setOnClickListener(this);
		msend.setOnClickListener(this);
	}

	private void initDatas() {
		// Written in onActivityResult, so a photo taken on an earlier visit can still be submitted
		// after the screen is reopened.
		String tempath = PreferenceHelper.readString(AuthenticationActivity.this, "config", "auth_picture_path");
		if(tempath != null){
			fileName = tempath;
		}
		
		HttpParams params = new HttpParams();
		params.put("user_id", UserConfig.user_id);
		
		HttpUtil.post("/api/member/auth-status", 
				params.get(), 
				new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				dialog = ProgressDialog.show(context,
						getString(R.string.PleaseWait),
						getString(R.string.Loading));
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					authStatus = response.getInt("status");
					response.getString("message");
					// The reason is read only for status 2.
					if(authStatus == 2){
						authReason = response.getString("reason");
					}
					// Any status other than -1 must carry path, realname and telephone; a missing
					// field throws and skips every UI update below.
					if(authStatus != -1){
						authPath = response.getString("path");
						authRealname = response.getString("realname");
						authTelephone = response.getString("telephone");
					}
					
					if(authStatus == 0){
						msend.setEnabled(false);
						mrluploadAuth.setVisibility(View.GONE);
						// The image URL is the server base plus the returned relative path; the
						// default picture shows until it loads.
						imageLoader.showImageAsyn(mpath, HttpUtil.getServer() + authPath, R.mipmap.default_picture);
						mrealname.setText(authRealname);
						mphone.setText(authTelephone);
						mrealname.setEnabled(false);
						mphone.setEnabled(false);
						mreason.setText(getString(R.string.pending));
					}
					if(authStatus == 1){
						msend.setEnabled(false);
						mrluploadAuth.setVisibility(View.GONE);
						imageLoader.showImageAsyn(mpath, HttpUtil.getServer() + authPath, R.mipmap.default_picture);
						mrealname.setText(authRealname);
						mphone.setText(authTelephone);
						mrealname.setEnabled(false);
						mphone.setEnabled(false);
						mreason.setText(getString(R.string.pass_auth));
					}
					// Status 2 keeps the fields editable and the send button enabled, so the user
					// can correct and resubmit.
					if(authStatus == 2){
						imageLoader.showImageAsyn(mpath, HttpUtil.getServer() + authPath, R.mipmap.default_picture);
						mrealname.setText(authRealname);
						mphone.setText(authTelephone);
						mreason.setText(authReason);
						msend.setText(getString(R.string.sesubmit));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFinish() {
				// dialog was set in onStart of this request.
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.rl_upload_auth:
			// The name is the current millisecond count plus ".jpg", which gives each capture its
			// own file.
			fileName = String.valueOf(System.currentTimeMillis()) + ".jpg"; 
	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        // EXTRA_OUTPUT makes the camera write the full image to this file, so the result
	        // intent's data is not used.
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtils.SDPATH + fileName)));
	        startActivityForResult(intent, TAKE_PICTURE);
			break;
		case R.id.bt_send:
			send();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data); 
		if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK) { 
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at about one fifth of the width and height to save memory; the decoder may
			// round this down to a power of two, for example 4.
			options.inSampleSize = 5;
			Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.SDPATH + fileName, options);
			mpath.setImageBitmap(bitmap);
			
			// Saved only when the camera returns RESULT_OK.
			PreferenceHelper.write(AuthenticationActivity.this, "config", "auth_picture_path", fileName);
		}
	}
	
	private void send(){
		String telephone = mphone.getText().toString();
		String realname = mrealname.getText().toString();
		
		// The phone number is checked before the name, so only one toast appears at a time.
		if(StringUtils.isEmpty(telephone)){
			ViewInject.toast(context, getString(R.string.enter_auth_phone));
		}else if(StringUtils.isEmpty(realname)){
			ViewInject.toast(context, getString(R.string.enter_realname));
		}else{
			HttpParams params = new HttpParams();
			params.put("user_id", UserConfig.user_id);
			params.put("telephone", telephone);
			params.put("realname", realname);
			// Any exception thrown in this block, including one from scaling the photo, shows the
			// compression failure toast.
			try {
				params.put("file", BitmapUtils.scal(FileUtils.SDPATH + fileName));
				
				HttpUtil.post("/api/member/auth", 
						params.get(), 
						new JsonHttpResponseHandler(){
					@Override
					public void onStart() {
						dialog = ProgressDialog.show(context,
								getString(R.string.PleaseWait),
								getString(R.string.Loading));
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int error_code = response.getInt("error_code");
							String message = response.getString("message");
							// 1000 means accepted: the server message is shown and the screen
							// closes. Any other code shows the message and leaves the form open
							// for another try.
							if(error_code == 1000){
								ViewInject.toast(context, message);
								AuthenticationActivity.this.finish();
							}else{
								ViewInject.toast(context, message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFinish() {
						dialog.dismiss();
					}
				});
			} catch (Exception e) {
				ViewInject.toast(context, getString(R.string.image_compression_failure));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the page resume to StatService; paired with onPause.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
