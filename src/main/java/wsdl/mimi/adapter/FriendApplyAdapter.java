package wsdl.mimi.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.bean.PhoneContact;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.AsynImageLoader;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.widgets.RoundImageView;

/**
 * Adapter for pending friend requests, where each row offers agree and refuse. An agreed contact
 * moves from list into listParent, which backs adapterParent.
 */
public class FriendApplyAdapter extends BaseAdapter {

    private List<PhoneContact> list;
    private List<PhoneContact> listParent;
    private AsynImageLoader asynImageLoader;
    private Context context;
    private LayoutInflater inflater;
    private FriendAdapter adapterParent;

    /**
     * Both lists are stored as references, so removals and additions here change the caller's
     * lists too.
     */
    public FriendApplyAdapter(Context context, List<PhoneContact> list, List<PhoneContact> listParent, FriendAdapter adapterParent) {
        super();
        asynImageLoader = new AsynImageLoader(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.listParent = listParent;
        this.adapterParent = adapterParent;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_friend_header, null);
            holder = new ViewHolder();
            holder.header = (RoundImageView) convertView.findViewById(R.id.iv_header);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.agree = (Button) convertView.findViewById(R.id.bt_agree);
            holder.refuse = (Button) convertView.findViewById(R.id.bt_refuse);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final PhoneContact contact = list.get(position);
        // An empty thumb path keeps the default portrait. Otherwise the path is appended to the
        // fixed host and loaded asynchronously.
        if ("".equals(contact.getHead_thumb())) {
            holder.header.setImageResource(R.mipmap.portrait);
        } else {
            // The placeholder is set first so a recycled row does not show the previous contact's
            // image while the download runs.
            holder.header.setImageResource(R.mipmap.portrait);
            asynImageLoader.showImageAsyn(holder.header, HttpUtil.getServer() + contact.getHead_thumb(), R.mipmap.portrait);
        }
        holder.name.setText(contact.getNickname());
        // Listeners are reassigned on every bind because rows are recycled. Each listener captures
        // this bind's contact.
        holder.agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agree(contact.getUser_id(), contact);
            }
        });
        holder.refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuse(contact.getUser_id(), contact);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        private RoundImageView header;
        private TextView name;
        private Button agree;
        private Button refuse;
    }

    /**
     * Nothing is sent while UserConfig.user_id is 0.
     */
    private void agree(final int friend_id, final PhoneContact contact) {
        if (UserConfig.user_id != 0) {
            HttpParams params = new HttpParams();
            params.put("user_id", UserConfig.user_id);
            params.put("friend_id", friend_id);
            HttpUtil.post("/api/friend/agree", params.get(), new JsonHttpResponseHandler() {
                private ProgressDialog dialog;

                public void onStart() {
                    // Each request keeps its own dialog in a field so its onFinish dismisses it.
                    // onFinish runs after both success and failure.
                    dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait),
                            context.getString(R.string.Loading));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int error_code = response.getInt("error_code");
                        String message = response.getString("message");
                        // 1000 is the only code treated as success. Any other code just shows the
                        // server's message.
                        if (error_code == 1000) {

                            ViewInject.toast(context, message);

                            // The contact itself is moved, not the row at its bind position: an
                            // earlier answer may have removed a row above it since. Both adapters
                            // are notified because both lists changed.
                            // The "no friends" placeholder (user_id 0) goes once a friend is there.
                            if (listParent.size() > 0 && listParent.get(0).getUser_id() == 0) listParent.remove(0);
                            listParent.add(contact);
                            list.remove(contact);
                            notifyDataSetChanged();
                            adapterParent.notifyDataSetChanged();
                        } else {

                            ViewInject.toast(context, message);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

                public void onFinish() {
                    dialog.dismiss();

                }
            });
        }
    }

    /**
     * This sends the same request shape as agree. A refused contact is only dropped from list, and
     * listParent is untouched.
     */
    private void refuse(final int friend_id, final PhoneContact contact) {
        if (UserConfig.user_id != 0) {
            HttpParams params = new HttpParams();
            params.put("user_id", UserConfig.user_id);
            params.put("friend_id", friend_id);
            HttpUtil.post("/api/friend/refuse", params.get(), new JsonHttpResponseHandler() {
                private ProgressDialog dialog;

                public void onStart() {
                    dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait),
                            context.getString(R.string.Loading));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int error_code = response.getInt("error_code");
                        String message = response.getString("message");
                        if (error_code == 1000) {

                            ViewInject.toast(context, message);

                            list.remove(contact);
                            notifyDataSetChanged();

                        } else {

                            ViewInject.toast(context, message);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

                public void onFinish() {
                    dialog.dismiss();

                }
            });
        }
    }


}
