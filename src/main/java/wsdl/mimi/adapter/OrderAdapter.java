/*
 * Binds a list of order records to list rows and turns each row's buttons into actions on the
 * server and into screens. getView inflates a row once, caches its child views in a ViewHolder
 * tag, and redraws everything from the current OrderBean on each call. It shows only the buttons
 * that fit the order's status code. The row and button listeners either start another activity
 * with the order id, or call the server and then open a screen or change the order's status in
 * place. The doShowing/doDismiss pair and the cancel/over requests all share one progress dialog
 * field.
 */
package wsdl.mimi.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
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
import wsdl.mimi.activity.MainActivity;
import wsdl.mimi.activity.weiguan.ShowActivity;
import wsdl.mimi.activity.woyao.ConfirmActivity;
import wsdl.mimi.activity.woyao.EvaluationActivity;
import wsdl.mimi.activity.woyao.ParticipantActivity;
import wsdl.mimi.bean.OrderBean;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.StringUtils;

/**
 * A ListView adapter whose rows and actions are driven by each order's status code (0 to 5); the
 * list it was given is changed in place when a cancel or finish request succeeds.
 */
public class OrderAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, read string resources, show dialogs and toasts, and start every
     * activity the rows open.
     */
    private Context                context;        /* 当前页面句柄 */
    /**
     * Held by reference, not copied, so the status changes made by cancel() and over() are visible
     * to whoever owns the list.
     */
    private List<OrderBean>        list;           /* 订单数据 */
    /**
     * The one progress dialog shared by the detail and republish requests (through
     * doShowing/doDismiss) and by cancel() and over(), which replace it directly.
     */
    private ProgressDialog         dialog;         /* 等待对话框 */
    private FragmentManager        manager;        /* 碎片管理器 */
    /**
     * Null unless the five-argument constructor was used; the republish flow only hands its result
     * on when this is set.
     */
    private FragmentActivity       activity;       /* 活动页面 */
    private AsynImageLoader        imageLoader;    /* 异步图片加载 */
    private int                    resource;       /* 视图布局 */

    /**
     * With this constructor activity stays null, so tapping republish still fetches the activity
     * but does nothing with the result.
     */
    public OrderAdapter(Context context, List<OrderBean> list, int resource, FragmentManager manager) {
        this.context = context;
        this.list = list;
        this.resource = resource;
        this.manager = manager;
        this.imageLoader = new AsynImageLoader(context);
    }

    /**
     * The activity passed here must be a MainActivity, because the republish handler casts it to
     * one to call openRelease.
     */
    public OrderAdapter(Context context, List<OrderBean> list, int resource, FragmentManager manager, FragmentActivity activity) {
        this.context = context;
        this.list = list;
        this.resource = resource;
        this.manager = manager;
        this.activity = activity;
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
        // The row position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated and its child views are looked up only the first time; recycled
        // rows get the cached holder back from the view tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(resource, null);
            holder.head = (ImageView) convertView.findViewById(R.id.iv_header);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.partner = (TextView) convertView.findViewById(R.id.tv_goto_partner);
            holder.confirm = (Button) convertView.findViewById(R.id.bt_confirm);
            holder.cancel = (Button) convertView.findViewById(R.id.bt_cancel);
            holder.over = (Button) convertView.findViewById(R.id.bt_over);
            holder.evaluate = (Button) convertView.findViewById(R.id.bt_evaluate);
            holder.republish = (Button) convertView.findViewById(R.id.bt_republish);
            holder.box = (RelativeLayout) convertView.findViewById(R.id.rl_box);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 获取详情数据
        final OrderBean order = list.get(position);

        // 异步加载图片
        if (!"".equals(UserConfig.portrait_thumb)) {
            // The image comes from UserConfig.portrait_thumb, not from the order, so every row
            // shows the same portrait; nothing is loaded when that path is empty.
            imageLoader.showImageAsyn(holder.head, HttpUtil.getServer() + UserConfig.portrait_thumb, R.mipmap.portrait);
        }

        // 设置数据
        holder.title.setText(order.getTitle());
        holder.time.setText(StringUtils.dateTime(order.getTime(), "yyyy-MM-dd"));
        // The participant count is wrapped in a grey font tag and run through Html.fromHtml, so
        // only the number is coloured inside the formatted sentence.
        holder.partner.setText(Html.fromHtml(String.format(context.getString(R.string.participant_format), "<font color='#787878'>" + order.getPart_num() + "</font>")));
        // Rows are recycled, so the label is re-enabled and all five buttons are hidden first;
        // without this, a row could keep the buttons or disabled label of the order it showed
        // before.
        holder.status.setEnabled(true);
        holder.confirm.setVisibility(View.GONE);
        holder.cancel.setVisibility(View.GONE);
        holder.over.setVisibility(View.GONE);
        holder.evaluate.setVisibility(View.GONE);
        holder.republish.setVisibility(View.GONE);
        // Status codes map to visible actions. 0 shows the confirm count with confirm and cancel;
        // 1 shows cancel; 2 shows finish; 3 shows evaluate and republish; 4 shows republish; 5
        // shows republish. Only 3 and 4 disable the status label.
        switch (order.getStatus()) {
            case 0:
                holder.status.setText(String.format(context.getString(R.string.confirm_status_format), order.getConfirm_num()));
                holder.confirm.setVisibility(View.VISIBLE);
                holder.cancel.setVisibility(View.VISIBLE);
                break;
            case 1:
                holder.status.setText("准备进行");
                holder.cancel.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.status.setText("进行中");
                holder.over.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.status.setText("已结束");
                holder.evaluate.setVisibility(View.VISIBLE);
                holder.republish.setVisibility(View.VISIBLE);
                holder.status.setEnabled(false);
                break;
            case 4:
                holder.status.setText("已取消");
                holder.republish.setVisibility(View.VISIBLE);
                holder.status.setEnabled(false);
                break;
            case 5:
                holder.status.setText("已评价");
                holder.republish.setVisibility(View.VISIBLE);
                break;
        }

        // 打开详情
        holder.box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row body fetches the full activity by the order id and opens the
                // detail screen; the progress dialog covers the request from onStart to onFinish.
                HttpParams params = new HttpParams();
                params.put("id", order.getId());
                HttpUtil.get("/api/activity/show", params.get(), new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject item) {
                        try {

                            // Any missing key in the response throws JSONException and skips the
                            // navigation, but the dialog is still dismissed because onFinish runs
                            // anyway.
                            WeiGuanBean data = new WeiGuanBean();
                            data.setId(item.getInt("id"));
                            data.setParent_id(item.getInt("parent_id"));
                            data.setTitle(item.getString("title"));
                            data.setStart_time(item.getInt("start_time"));
                            data.setEnd_time(item.getInt("end_time"));
                            data.setDistrict(item.getString("district"));
                            data.setAddress(item.getString("address"));
                            data.setCost_aa(item.getInt("cost_aa"));
                            data.setCost(item.getString("cost"));
                            data.setStatus(item.getInt("status"));
                            data.setLimit_number(item.getString("limit_number"));
                            data.setLabel(item.getString("label"));
                            data.setSeal(item.getInt("seal"));
                            data.setMessage_count(item.getInt("message_count"));
                            data.setMember_count(item.getInt("memberCount"));
                            JSONObject publisher = item.getJSONObject("publisher");
                            data.setUser_id(publisher.getInt("user_id"));
                            data.setNickname(publisher.getString("nickname"));
                            data.setGrade(publisher.getInt("grade"));
                            data.setCredit(publisher.getInt("credit"));
                            data.setHead_thumb(publisher.getString("head_thumb"));
                            // Distance is computed from the user's stored position and the
                            // activity's coordinates instead of storing the raw coordinates; it is
                            // 0 when any of the four values is exactly zero.
                            data.setDistance(distance(UserConfig.latitude, UserConfig.longitude, item.getDouble("latitude"), item.getDouble("longitude")));
                            data.setAge_start(item.getInt("age_start"));
                            data.setAge_end(item.getInt("age_end"));
                            data.setLimit_sex(item.getInt("limit_sex"));
                            data.setContent(item.getString("content"));
                            data.setPhoto_list(item.getString("photo_list"));
                            data.setPhoto_thumbnail(item.getString("photo_thumbnail"));

                            Intent intent = new Intent(context, ShowActivity.class);
                            Bundle bundle = new Bundle();
                            // The bean is passed as a Serializable extra under the key
                            // "mimi.weiguan.bean", which ShowActivity has to read back with the
                            // same key.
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
                    }

                    @Override
                    public void onStart() {
                        doShowing();
                    }

                });
            }
        });

        // 确认伙伴
        holder.confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm, evaluate and participants all open their screen with only the order id,
                // under the extra key "activity_id".
                Intent intent = new Intent(context, ConfirmActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("activity_id", order.getId());
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        // 评价
        holder.evaluate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EvaluationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("activity_id", order.getId());
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        // 查看伙伴
        holder.partner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ParticipantActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("activity_id", order.getId());
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        // 取消活动
        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling takes two steps: a confirmation dialog first, then cancel() runs only
                // from that dialog's positive click, with the position captured when the row was
                // bound.
                final ViewInject viewInject = ViewInject.create();
                viewInject.showConfirmDialog(context, context.getString(R.string.cancel_activity_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel(order.getId(), position);
                        dialog.dismiss();
                    }
                });
            }
        });

        // 结束活动
        holder.over.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ViewInject viewInject = ViewInject.create();
                viewInject.showConfirmDialog(context, context.getString(R.string.over_activity_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the position captured at bind time, so it targets the list entry
                        // this row showed when it was drawn.
                        over(order.getId(), position);
                        dialog.dismiss();
                    }
                });
            }
        });

        // 重新发起
        holder.republish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpParams params = new HttpParams();
                params.put("id", order.getId());
                // Republish calls the same detail endpoint as the row tap but builds a fuller bean
                // for the release form.
                HttpUtil.get("/api/activity/show", params.get(), new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject item) {
                        try {

                            // Unlike the detail bean, this one also copies province, city,
                            // catalog_id, limit_number_is, hide_friend and the raw latitude and
                            // longitude, and leaves distance unset.
                            WeiGuanBean data = new WeiGuanBean();
                            data.setId(item.getInt("id"));
                            data.setParent_id(item.getInt("parent_id"));
                            data.setTitle(item.getString("title"));
                            data.setStart_time(item.getInt("start_time"));
                            data.setEnd_time(item.getInt("end_time"));
                            data.setProvince(item.getString("province"));
                            data.setCity(item.getString("city"));
                            data.setDistrict(item.getString("district"));
                            data.setAddress(item.getString("address"));
                            data.setCost_aa(item.getInt("cost_aa"));
                            data.setCost(item.getString("cost"));
                            data.setStatus(item.getInt("status"));
                            data.setCatalog_id(item.getInt("catalog_id"));
                            data.setLimit_number_is(item.getInt("limit_number_is"));
                            data.setLimit_number(item.getString("limit_number"));
                            data.setLabel(item.getString("label"));
                            data.setSeal(item.getInt("seal"));
                            data.setMessage_count(item.getInt("message_count"));
                            data.setMember_count(item.getInt("memberCount"));
                            JSONObject publisher = item.getJSONObject("publisher");
                            data.setUser_id(publisher.getInt("user_id"));
                            data.setNickname(publisher.getString("nickname"));
                            data.setGrade(publisher.getInt("grade"));
                            data.setCredit(publisher.getInt("credit"));
                            data.setHead_thumb(publisher.getString("head_thumb"));
                            data.setLatitude(item.getDouble("latitude"));
                            data.setLongitude(item.getDouble("longitude"));
                            data.setAge_start(item.getInt("age_start"));
                            data.setAge_end(item.getInt("age_end"));
                            data.setLimit_sex(item.getInt("limit_sex"));
                            data.setContent(item.getString("content"));
                            data.setPhoto_list(item.getString("photo_list"));
                            data.setPhoto_thumbnail(item.getString("photo_thumbnail"));
                            data.setHide_friend(item.getInt("hide_friend"));

                            // The bean is handed on only when an activity was supplied to the
                            // constructor; otherwise the fetched data is dropped.
                            if (null != activity) {
                                ((MainActivity) activity).openRelease(data);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        doDismiss();
                    }

                    @Override
                    public void onStart() {
                        doShowing();
                    }

                });
            }
        });

        return convertView;
    }

    // 提示对话框
    private void doShowing() {
        // A new dialog is shown unless one is already showing.
        if (null == dialog || !dialog.isShowing()) {
            // Reuses the shared field, so overlapping detail or republish requests show one
            // dialog; the first onFinish to run closes it for all of them.
            dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait), context.getString(R.string.Loading));
        }
    }

    // 关闭对话框
    private void doDismiss() {
        // Dismissing is skipped when no dialog was ever created or it is already closed, so
        // repeated onFinish calls are harmless.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // 计算距离
    private double distance(double self_lat, double self_lng, double lat, double lng) {
        // Zero in any coordinate is taken to mean the position is unknown. For example, self (0,
        // 116.4) against (39.9, 116.4) returns 0 without calling DistanceUtil, while four non-zero
        // values get the map library's distance.
        if (self_lat != 0 && self_lng != 0 && lat != 0 && lng != 0) {
            return DistanceUtil.getDistance(new LatLng(self_lat, self_lng), new LatLng(lat, lng));
        } else {
            return 0;
        }
    }

    // 取消活动
    private void cancel(int id, final int position) {
        // Sends the current user's id and the activity id as a POST; the server's JSON reply
        // decides whether the local row changes.
        HttpParams params = new HttpParams();
        params.put("user_id", UserConfig.user_id);
        params.put("activity_id", id);
        HttpUtil.post("/api/member/cancel-activity", params.get(), new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // Unlike doShowing, this always opens a new dialog and stores it in the shared
                // field, replacing whatever dialog was there.
                dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait), context.getString(R.string.Loading));
            }

            @Override
            public void onFinish() {
                // Closes whichever dialog the shared field holds when the request finishes.
                dialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int error_code = response.getInt("error_code");
                    String message = response.getString("message");
                    // Only error_code 1000 counts as success; any other code leaves the list
                    // unchanged and shows the server's message as a long toast.
                    if (error_code == 1000) {
                        // Setting status 4 and then calling notifyDataSetChanged redraws the row
                        // through getView as cancelled, with only the republish button left
                        // visible.
                        list.get(position).setStatus(4);
                        ViewInject.toast(context, message);
                        notifyDataSetChanged();
                    } else {
                        ViewInject.longToast(context, message);
                    }
                } catch (JSONException e) {
                    // A reply missing error_code or message is only logged, so the row keeps its
                    // old status and the user sees no message.
                    e.printStackTrace();
                }
            }

        });
    }

    // 结束活动
    private void over(int id, final int position) {
        // Same request and reply handling as cancel(), but against the finish endpoint and with a
        // different status on success.
        HttpParams params = new HttpParams();
        params.put("user_id", UserConfig.user_id);
        params.put("activity_id", id);
        HttpUtil.post("/api/member/over-activity", params.get(), new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait), context.getString(R.string.Loading));
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int error_code = response.getInt("error_code");
                    String message = response.getString("message");
                    if (error_code == 1000) {
                        // On success the order becomes status 3, so the redrawn row shows the
                        // evaluate and republish buttons and a disabled status label.
                        list.get(position).setStatus(3);
                        ViewInject.toast(context, message);
                        notifyDataSetChanged();
                    } else {
                        ViewInject.longToast(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById; the fields
     * are reassigned only when a row is first inflated.
     */
    class ViewHolder {
        public ImageView head;
        public TextView  title;
        public TextView  status;
        public TextView  time;
        public TextView  partner;

        public Button cancel;
        public Button over;
        public Button confirm;
        public Button evaluate;
        public Button republish;

        public RelativeLayout box;
    }

}
