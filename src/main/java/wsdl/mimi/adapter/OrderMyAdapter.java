/*
 * Binds the user's own activity orders to list rows and turns taps into navigation. getView fills
 * a cached ViewHolder with the title, a bracketed month-day time and a status label chosen from
 * the order's status code, and shows the evaluate button only for status 3 or 5. Tapping the row
 * box fetches the full activity by id, rebuilds it as a WeiGuanBean and opens ShowActivity with
 * it, while one progress dialog owned by the adapter covers the request. Tapping the evaluate
 * button opens MyEvaluationActivity with the order's fields in a Bundle, with no request.
 */
package wsdl.mimi.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.activity.weiguan.ShowActivity;
import wsdl.mimi.activity.wode.MyEvaluationActivity;
import wsdl.mimi.bean.OrderBean;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.StringUtils;

public class OrderMyAdapter extends BaseAdapter {

	private Context context;
	private List<OrderBean> list;
	private int resource;
	/**
	 * One loader per adapter, shared by every row for its header image.
	 */
	private AsynImageLoader imageLoader;
	/**
	 * Created by doShowing on the first request and reused for later ones; doDismiss only hides
	 * it.
	 */
	private ProgressDialog dialog;

	public OrderMyAdapter(Context context, List<OrderBean> list, int resource) {
		this.context = context;
		this.list = list;
		this.resource = resource;
		this.imageLoader = new AsynImageLoader(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// A null convertView means a fresh row: inflate the layout and cache its views in the tag
		// so recycled rows skip findViewById.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resource, null);
			vh.head = (ImageView) convertView.findViewById(R.id.iv_header);
			vh.title = (TextView) convertView.findViewById(R.id.tv_title);
			vh.status = (TextView) convertView.findViewById(R.id.tv_status);
			vh.time = (TextView) convertView.findViewById(R.id.tv_time);
			vh.evaluate = (Button) convertView.findViewById(R.id.bt_evaluate);
			vh.box = (RelativeLayout) convertView.findViewById(R.id.rl_box);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final OrderBean order = list.get(position);

		// Every row shows the portrait stored in UserConfig, not a per-order image; an empty thumb
		// path skips the load.
		if (!"".equals(UserConfig.portrait_thumb)) {
			imageLoader.showImageAsyn(vh.head, HttpUtil.getServer() + UserConfig.portrait_thumb, R.mipmap.portrait);
		}

		vh.title.setText(order.getTitle());
		vh.time.setText("[" + StringUtils.dateTime(order.getTime(), "MM-dd") + "]");
		// Reset what the switch changes, so a recycled row that showed an ended order doesn't keep
		// a disabled status or a visible button.
		vh.status.setEnabled(true);
		vh.evaluate.setText("去评价");
		vh.evaluate.setVisibility(View.GONE);
		// Codes 0 to 2 only set the label text, 3 and 5 are handled identically, and 4 disables
		// the status without showing a button; a code outside 0 to 5 matches no case.
		switch (order.getStatus()) {
		case 0:
			vh.status.setText("审核中");
			break;
		case 1:
			vh.status.setText("准备进行");
			break;
		case 2:
			vh.status.setText("进行中");
			break;
		case 3:
			vh.status.setText("已结束");
			vh.evaluate.setVisibility(View.VISIBLE);
			vh.status.setEnabled(false);
			// Part_evaluate_status 1 swaps both the status text and the button text; the button
			// opens MyEvaluationActivity in either case.
			if (order.getPart_evaluate_status() == 1) {
				vh.status.setText("已评价");
				vh.evaluate.setText("查看评价");
			} else {
				vh.evaluate.setText("去评价");
			}
			break;
		case 4:
			vh.status.setText("已取消");
			vh.status.setEnabled(false);
			break;
		case 5:
			vh.status.setText("已结束");
			vh.evaluate.setVisibility(View.VISIBLE);
			vh.status.setEnabled(false);
			if (order.getPart_evaluate_status() == 1) {
				vh.status.setText("已评价");
				vh.evaluate.setText("查看评价");
			} else {
				vh.evaluate.setText("去评价");
			}
			break;
		}
		// Listeners are set on every bind, replacing those from the row's previous position; order
		// is final so the closures capture this row's bean.
		vh.box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HttpParams params = new HttpParams();
				params.put("id", order.getId());
				// The request is asynchronous; onStart and onFinish bracket it with the shared
				// progress dialog, and loopj calls onFinish after success or failure.
				HttpUtil.get("/api/activity/show", params.get(), new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						doShowing();
					};

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

						// Any missing or mistyped key throws JSONException, which is only logged,
						// so no screen opens for a partial response.
						try {
							WeiGuanBean data = new WeiGuanBean();
							data.setId(response.getInt("id"));
							data.setParent_id(response.getInt("parent_id"));
							data.setTitle(response.getString("title"));
							data.setStart_time(response.getInt("start_time"));
							data.setEnd_time(response.getInt("end_time"));
							data.setDistrict(response.getString("district"));
							data.setAddress(response.getString("address"));
							data.setCost_aa(response.getInt("cost_aa"));
							data.setCost(response.getString("cost"));
							data.setStatus(response.getInt("status"));
							data.setLimit_number(response.getString("limit_number"));
							data.setLabel(response.getString("label"));
							data.setSeal(response.getInt("seal"));
							data.setMessage_count(response.getInt("message_count"));
							data.setMember_count(response.getInt("memberCount"));

							// Publisher fields come from a nested object; if it is absent the
							// handler also ends in the catch.
							JSONObject publisher = response.getJSONObject("publisher");
							data.setUser_id(publisher.getInt("user_id"));
							data.setNickname(publisher.getString("nickname"));
							data.setGrade(publisher.getInt("grade"));
							data.setCredit(publisher.getInt("credit"));
							data.setHead_thumb(publisher.getString("head_thumb"));
							// Distance runs from the coordinates stored in UserConfig to the
							// activity's own; distance() returns 0 when any coordinate is 0.
							data.setDistance(distance(UserConfig.latitude, UserConfig.longitude,
									response.getDouble("latitude"), response.getDouble("longitude")));
							data.setAge_start(response.getInt("age_start"));
							data.setAge_end(response.getInt("age_end"));
							data.setLimit_sex(response.getInt("limit_sex"));
							data.setContent(response.getString("content"));
							data.setPhoto_list(response.getString("photo_list"));
							data.setPhoto_thumbnail(response.getString("photo_thumbnail"));
							Intent intent = new Intent(context, ShowActivity.class);
							Bundle bundle = new Bundle();
							// ShowActivity receives the whole bean serialized under this key.
							bundle.putSerializable("mimi.weiguan.bean", data);
							intent.putExtras(bundle);
							context.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						doDismiss();
					};
				});
			}
		});
		vh.evaluate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyEvaluationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("activity_id", order.getId());
				bundle.putInt("user_id", order.getUser_id());
				bundle.putString("head", order.getHead());
				bundle.putString("nickname", order.getNickname());
				bundle.putInt("credit", order.getCredit());
				bundle.putInt("grade", order.getGrade());
				bundle.putInt("apply_id", order.getApply_id());
				// Scores and the impression list are added only when an impression list exists;
				// otherwise those keys are absent from the Bundle.
				if (order.getImpression() != null) {
					bundle.putInt("time_score", order.getTime_score());
					bundle.putInt("fun_score", order.getFun_score());
					bundle.putStringArrayList("impression", order.getImpression());
				}
				intent.putExtras(bundle);
				context.startActivity(intent);

			}
		});
		return convertView;
	}

	/**
	 * Creates the dialog on first use and reshows the same instance later; if it is already
	 * showing nothing happens, so repeated taps never stack a second dialog.
	 */
	private void doShowing() {
		if (dialog == null) {
			dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait),
					context.getString(R.string.Loading));
		} else if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * Dismisses only a dialog that exists and is showing, so an onFinish without a prior show does
	 * nothing.
	 */
	private void doDismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Any coordinate exactly 0 counts as missing and yields 0.00, so a user whose stored latitude
	 * is 0 gets distance 0 for every activity; otherwise the Baidu map SDK's DistanceUtil measures
	 * between the two LatLng points.
	 */
	private double distance(double lat_a, double lng_a, double lat_b, double lng_b) {
		if (lat_a == 0 || lng_a == 0 || lat_b == 0 || lng_b == 0) {
			return 0.00;
		}
		return DistanceUtil.getDistance(new LatLng(lat_a, lng_a), new LatLng(lat_b, lng_b));
	}

	/**
	 * Views looked up once per inflated row and kept as the convertView tag.
	 */
	class ViewHolder {
		public RelativeLayout box;
		public ImageView head;
		public TextView title;
		public TextView status;
		public TextView time;
		public Button evaluate;
	}
}
