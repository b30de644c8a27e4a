package wsdl.mimi.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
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
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.widgets.RoundImageView;

/**
 * Search results grouped by getLetter(). A row shows the letter header only when its letter
 * differs from the previous row's, so the list is expected to arrive ordered by letter.
 */
public class FriendSearchtAdapter extends BaseAdapter {

    private List<PhoneContact> list;
    private HashMap<String, Integer> alphaIndexer;
    private String[] sections;
    private AsynImageLoader asynImageLoader;
    private Context context;
    private LayoutInflater inflater;
    private AlertDialog dialogConfirm;
    private ProgressDialog dialog;

    public FriendSearchtAdapter(Context context, List<PhoneContact> list) {
        super();
        asynImageLoader = new AsynImageLoader(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        // Maps each letter to the first position where it appears. sections has one slot per row,
        // and only slots that start a new letter are filled; the rest stay null. For example,
        // letters A, A, B give {A=0, B=2} and [A, null, B].
        alphaIndexer = new HashMap<String, Integer>();
        // Both indexes are built only here, and list.remove in friendApply does not rebuild them.
        sections = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String currentStr = list.get(i).getLetter();
            // " " stands in before row 0, so the first row always starts a section unless its own
            // letter is " ".
            String preStr = (i - 1) >= 0 ? list.get(i - 1).getLetter() : " ";
            if (!preStr.equals(currentStr)) {
                alphaIndexer.put(currentStr, i);
                sections[i] = currentStr;
            }
        }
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
            convertView = inflater.inflate(R.layout.item_friend_search, null);
            holder = new ViewHolder();
            holder.letterBox = (LinearLayout) convertView.findViewById(R.id.ll_letter_box);
            holder.letter = (TextView) convertView.findViewById(R.id.tv_letter);
            holder.header = (RoundImageView) convertView.findViewById(R.id.iv_header);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.addFriend = (Button) convertView.findViewById(R.id.bt_add_friend);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final PhoneContact contact = list.get(position);
        String currentStr = contact.getLetter();
        // This repeats the constructor's comparison on every bind so a recycled row's header
        // visibility is always reset.
        String preStr = (position - 1) >= 0 ? list.get(position - 1).getLetter() : " ";
        if (!preStr.equals(currentStr)) {
            holder.letterBox.setVisibility(View.VISIBLE);
            holder.letter.setText(currentStr);
        } else {
            holder.letterBox.setVisibility(View.GONE);
        }
        if ("".equals(contact.getHead_thumb())) {
            holder.header.setImageResource(R.mipmap.portrait);
        } else {
            // The placeholder is set before loading so a recycled row does not keep the previous
            // contact's image.
            holder.header.setImageResource(R.mipmap.portrait);
            asynImageLoader.showImageAsyn(holder.header, HttpUtil.getServer() + contact.getHead_thumb(), R.mipmap.portrait);
        }
        holder.name.setText(contact.getNickname());
        holder.addFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendApply(contact.getUser_id(), position);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        private LinearLayout letterBox;
        private TextView letter;
        private RoundImageView header;
        private TextView name;
        private Button addFriend;
    }

    public HashMap<String, Integer> getAlphaIndexer() {
        return alphaIndexer;
    }

    public String[] getSections() {
        return sections;
    }

    /**
     * Only shows a confirmation dialog. The apply request is sent from its confirm button, and
     * nothing happens while UserConfig.user_id is 0.
     */
    private void friendApply(final int friend_id, final int position) {
        if (UserConfig.user_id != 0) {

            ViewInject inject = ViewInject.create();
            View dialogView = inflater.inflate(R.layout.dialog_confirm_friend, null);

            LinearLayout mllbox = (LinearLayout) dialogView.findViewById(R.id.ll_box);
            // The box is the screen width minus 30dp per side, and 128dp high. For example, on a
            // 1080px screen where 30dp is 90px, it is 900px wide.
            mllbox.setLayoutParams(new LinearLayout.LayoutParams(
                    UserConfig.screenWidth - (DensityUtils.dip2px(context, 30) * 2),
                    DensityUtils.dip2px(context, 128)));

            dialogConfirm = inject.getDialogView(context, "", dialogView);
            TextView mtip = (TextView) dialogView.findViewById(R.id.tv_tip);
            // The nickname is read when the dialog opens, using the position captured at bind
            // time.
            mtip.setText(String.format(context.getString(R.string.confirm_friend), list.get(position).getNickname()));
            Button mbtAddFriend = (Button) dialogView.findViewById(R.id.bt_save);
            Button mbtCancel = (Button) dialogView.findViewById(R.id.bt_cancel);
            mbtAddFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm dialog closes before the request starts, and the progress dialog
                    // from onStart then covers the wait.
                    dialogConfirm.dismiss();
                    HttpParams params = new HttpParams();
                    params.put("user_id", UserConfig.user_id);
                    params.put("friend_id", friend_id);
                    HttpUtil.post("/api/friend/apply", params.get(), new JsonHttpResponseHandler() {
                        public void onStart() {
                            dialog = ProgressDialog.show(context, context.getString(R.string.PleaseWait),
                                    context.getString(R.string.Loading));
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                int error_code = response.getInt("error_code");
                                String message = response.getString("message");
                                // On 1000 the contact leaves the results. Otherwise only the
                                // server's message is shown.
                                if (error_code == 1000) {

                                    ViewInject.longToast(context, message);

                                    list.remove(position);
                                    notifyDataSetChanged();
                                } else {

                                    ViewInject.longToast(context, message);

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
            });
            mbtCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogConfirm.dismiss();
                }
            });
        }

    }
}
