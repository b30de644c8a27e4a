/*
 * Shows the signed-in user's messages in a pull-to-refresh list, reading them page by page from
 * the local MessageDB into one list that the NotifyAdapter is built on. A receiver registered in
 * onCreate and removed in onDestroy takes broadcasts with action mimi.intent.message and either
 * merges a new message into that list or marks one read. Tapping a row marks it read and opens a
 * screen chosen by its type: a notice, a live post fetched from the server first, a discussion, or
 * a chat. A floating ArcMenu sets the type filter and reloads from page one.
 */
package wsdl.mimi.activity.fragment.xiaoxi;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.arcmenu.ArcMenu;
import wsdl.mimi.R;
import wsdl.mimi.activity.ChatActivity;
import wsdl.mimi.activity.MessageFriendActivity;
import wsdl.mimi.activity.NotifyActivity;
import wsdl.mimi.activity.fragment.BaseFragment;
import wsdl.mimi.activity.weiguan.LiveMessageActivity;
import wsdl.mimi.activity.weiguan.ShowMessageActivity;
import wsdl.mimi.adapter.NotifyAdapter;
import wsdl.mimi.bean.LiveBean;
import wsdl.mimi.bean.MessageBean;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.db.MessageDB;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.SystemTool;
import wsdl.mimi.widgets.XListView;

/**
 * Acts as its own click, row-click and XListView refresh listener, so the list, the paging state
 * and the filter all live in the fields below.
 */
public class MessageFragment extends BaseFragment implements OnClickListener, OnItemClickListener, XListView.IXListViewListener {
    private View rootView;
    private XListView mlist;
    private ArcMenu arcMenu;
    /**
     * Rows shown in the list: getDatas appends to it, refresh clears it, and the receiver inserts
     * at index 0 or edits rows in place, each change followed by notifyDataSetChanged.
     */
    private List<MessageBean> list = new ArrayList<>();
    private NotifyAdapter adapter;
    private MessageDB mdb;
    private ProgressDialog dialog;
    private TextView msendMsg;
    private ReceiveBroadCast receiveBroadCast;
    private ImageView msorry;

    /**
     * Next page number to read from the database; it starts at 1 and only grows when a page
     * returns rows.
     */
    private int pageIndex = 1;
    /**
     * Only compared with a page's row count to tell whether more pages may follow; it is not
     * passed to the query.
     */
    private int pageSize = 50;
    /**
     * Row type filter: 0 shows every type, while 1 to 4 limit the query to that type and match the
     * cases in onItemClick.
     */
    private int type = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the receiver is registered, since a doWhat 6 broadcast writes through
        // mdb.
        mdb = new MessageDB(context);
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter filterBroadCast = new IntentFilter();
        filterBroadCast.addAction("mimi.intent.message");
        // RECEIVER_NOT_EXPORTED only exists from API 33 and keeps broadcasts from other apps out;
        // older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiveBroadCast, filterBroadCast, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiveBroadCast, filterBroadCast);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations, so the rows already loaded stay in
        // it.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_message, container, false);
        // A kept view may still be attached to the previous container and must be detached before
        // it is returned, since a view can have only one parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);
        // Lookups and listeners are redone on each call; when rootView is reused they point at the
        // same views.
        findViewByIds(rootView);
        initViews(rootView);
        // The kept rootView already holds the list and the filter menu once they are built, so
        // they are filled only for the first view.
        if (adapter == null)
            initDatas();
        return rootView;
    }

    private void findViewByIds(View view) {
        mlist = (XListView) view.findViewById(R.id.lv_list);
        arcMenu = (ArcMenu) view.findViewById(R.id.arc_menu);
        msendMsg = (TextView) view.findViewById(R.id.tv_send_msg);
        msorry = (ImageView) view.findViewById(R.id.iv_sorry);
    }

    private void initViews(View view) {
        mlist.setOnItemClickListener(this);
        msendMsg.setOnClickListener(this);
        mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
        mlist.setPullRefreshEnable(true);
        // Load-more starts enabled; getDatas turns it off once a page comes back short or empty.
        mlist.setPullLoadEnable(true);
        mlist.setXListViewListener(this);
    }

    private void initDatas() {
        // Loads page 1, which also creates the adapter, then builds the filter menu; onCreateView
        // only calls this while adapter is null, so it runs once per fragment.
        getDatas();
        initArcMenu(arcMenu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send_msg:
                context.startActivity(new Intent(context, MessageFriendActivity.class));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the list header
        int i = position - 1;
        // Positions outside the data, such as the header at 0, are ignored.
        if (i >= 0 && i < list.size()) {
            MessageBean bean = list.get(i);
            // The read state is cleared both in the database and in the row, so the row shows a
            // new count of 0 without a reload.
            mdb.kupdateStatus(bean.getId());
            list.get(i).setNewCount(0);
            adapter.notifyDataSetChanged();
            // Type picks the target: 1 passes the whole bean to NotifyActivity, 2 fetches the live
            // post first, 3 opens the discussion by activity id, 4 opens a chat with the sender;
            // other types are only marked read.
            switch (bean.getType()) {
                case 1:
                    Intent intent = new Intent(context, NotifyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("mimi.message", bean);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;

                case 2:
                    gotoLive(bean);
                    break;

                case 3:
                    gotoDiscuss(bean);
                    break;

                case 4:
                    intent = new Intent(context, ChatActivity.class);
                    bundle = new Bundle();
                    bundle.putInt("friend_id", bean.getSend_id());
                    bundle.putString("nickname", bean.getTitle());
                    bundle.putString("header", bean.getHeader());
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;

                default:
                    break;
            }

            // msg_status is not changed above, so this tests the status from before the click:
            // only a row that was unread (0) sends doWhat 6 to the mimi.intent.main receiver.
            if (bean.getMsg_status() == 0) {
                Intent intentBroadcast = new Intent();
                intentBroadcast.putExtra("doWhat", 6);
                intentBroadcast.setAction("mimi.intent.main");
                context.sendBroadcast(intentBroadcast);
            }

        }
    }

    /**
     * Same steps as onItemClick, but position is a data index with no header offset and no
     * broadcast is sent; for type 4 the chat name comes from the nickname instead of the title.
     */
    public void rewriteItemClick(int position) {
        if (position < list.size()) {
            MessageBean bean = list.get(position);
            mdb.kupdateStatus(bean.getId());
            list.get(position).setNewCount(0);
            adapter.notifyDataSetChanged();
            switch (bean.getType()) {
                case 1:
                    Intent intent = new Intent(context, NotifyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("mimi.message", bean);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;

                case 2:
                    gotoLive(bean);
                    break;

                case 3:
                    gotoDiscuss(bean);
                    break;

                case 4:
                    intent = new Intent(context, ChatActivity.class);
                    bundle = new Bundle();
                    bundle.putInt("friend_id", bean.getSend_id());
                    bundle.putString("nickname", bean.getNickname());
                    bundle.putString("header", bean.getHeader());
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Only the activity id is set; ShowMessageActivity receives an otherwise unset WeiGuanBean
     * under the key mimi.weiguan.bean.
     */
    private void gotoDiscuss(MessageBean bean) {
        WeiGuanBean wgbean = new WeiGuanBean();
        wgbean.setId(bean.getActivity_id());
        Intent intent = new Intent(context, ShowMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("mimi.weiguan.bean", wgbean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Fetches the live post for live_id from /api/activity/live-show with a progress dialog up
     * during the request, and opens LiveMessageActivity only if the reply parses.
     */
    private void gotoLive(MessageBean bean) {
        HttpParams params = new HttpParams();
        params.put("live_id", bean.getLive_id());
        HttpUtil.get("/api/activity/live-show", params.get(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                doShowing();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                // A missing key or wrong type throws JSONException, which is only printed, so the
                // tap then opens nothing; onFinish still closes the dialog.
                try {
                    LiveBean liveBean = new LiveBean();
                    liveBean.setId(jsonObject.getInt("id"));
                    liveBean.setActivity_id(jsonObject.getInt("activity_id"));
                    liveBean.setUser_id(jsonObject.getInt("user_id"));
                    liveBean.setContent(jsonObject.getString("content"));
                    liveBean.setPhoto_thumbnail(jsonObject.getString("photo_thumbnail"));
                    liveBean.setPhoto_list(jsonObject.getString("photo_list"));
                    liveBean.setShow_address(jsonObject.getInt("show_address"));
                    liveBean.setAddress(jsonObject.getString("address"));
                    liveBean.setCreate_time(jsonObject.getInt("create_time"));
                    liveBean.setGood_count(jsonObject.getInt("good_count"));
                    liveBean.setMessage_count(jsonObject.getInt("message_count"));

                    // photo_thumbnail holds a JSON array as a string; its first entry becomes the
                    // default picture, and an empty array throws and aborts the whole parse.
                    liveBean.setDefault_picture(new JSONArray(jsonObject.getString("photo_thumbnail")).getString(0));

                    // The publisher's fields come from the nested user object, not from the top
                    // level.
                    JSONObject publisher = jsonObject.getJSONObject("user");
                    liveBean.setPhone(publisher.getString("phone"));
                    liveBean.setNickname(publisher.getString("nickname"));
                    liveBean.setHead_thumb(publisher.getString("head_thumb"));
                    liveBean.setGrade(publisher.getInt("grade"));
                    liveBean.setCredit(publisher.getInt("credit"));

                    Intent intent = new Intent(context, LiveMessageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("mimi.live.bean", liveBean);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                doDismiss();
            }
        });
    }

    private void getDatas() {
        // The filter is built as a where clause: with user_id 7 and type 2 it reads "where
        // user_id=7 and type=2"; type 0 leaves only the user condition.
        String where = "where user_id=" + UserConfig.user_id;
        if (type > 0) where += " and type=" + type;
        List<MessageBean> dblist = mdb.kquery(where, pageIndex);
        list.addAll(dblist);
        // The first call creates the adapter on list and attaches it; later calls only notify it,
        // and onCreateView uses a null adapter to know the first load has not run.
        if (adapter == null) {
            adapter = new NotifyAdapter(context, list);
            mlist.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // A page with rows advances pageIndex, and fewer than 50 rows marks the last page.
        // Example: 50 rows at page 1 give pageIndex 2 with load-more on; 12 rows give pageIndex 2
        // with load-more off; 0 rows leave pageIndex as it is and turn load-more off.
        if (dblist.size() > 0) {
            pageIndex++;
            if (dblist.size() < pageSize) {
                mlist.setPullLoadEnable(false);
            }
        } else {
            mlist.setPullLoadEnable(false);
        }
    }

    private void doShowing() {
        // A new dialog is shown unless the last one is still showing.
        if (dialog == null || !dialog.isShowing())
            dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
    }

    private void doDismiss() {
        // The checks let this run when no dialog was ever shown or it is already closed.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }


    @Override
    public void onRefresh() {
        // The reload reads the database synchronously, so the spinner can be stopped right after
        // it.
        refresh();
        onLoad();
    }

    @Override
    public void onLoadMore() {
        // Reads the page at pageIndex, which getDatas already advanced after the last page that
        // had rows.
        getDatas();
        onLoad();
    }

    private void refresh() {
        // Load-more is turned back on before reading so that getDatas can switch it off again if
        // page 1 is already short.
        pageIndex = 1;
        list.clear();
        mlist.setPullLoadEnable(true);
        getDatas();
    }

    private void onLoad() {
        // Both indicators are stopped whichever gesture started the load, and the shown refresh
        // time is set to now.
        mlist.stopRefresh();
        mlist.stopLoadMore();
        mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
    }


    /**
     * Five items share the view_menu layout; each sets type to a number used in onItemClick (1 to
     * 4, or 0 for all) and reloads from page 1, dropping the rows of the previous filter.
     */
    private void initArcMenu(ArcMenu menu) {
        View menu1 = LayoutInflater.from(context).inflate(R.layout.view_menu, null);
        View menu2 = LayoutInflater.from(context).inflate(R.layout.view_menu, null);
        View menu3 = LayoutInflater.from(context).inflate(R.layout.view_menu, null);
        View menu4 = LayoutInflater.from(context).inflate(R.layout.view_menu, null);
        View menu5 = LayoutInflater.from(context).inflate(R.layout.view_menu, null);
        TextView name1 = (TextView) menu1.findViewById(R.id.tv_name);
        TextView name2 = (TextView) menu2.findViewById(R.id.tv_name);
        TextView name3 = (TextView) menu3.findViewById(R.id.tv_name);
        TextView name4 = (TextView) menu4.findViewById(R.id.tv_name);
        TextView name5 = (TextView) menu5.findViewById(R.id.tv_name);
        name1.setText("通知");
        menu.addItem(menu1, new OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 1;
                refresh();
            }
        });
        name2.setText("直播");
        menu.addItem(menu2, new OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 2;
                refresh();
            }
        });
        name3.setText("讨论");
        menu.addItem(menu3, new OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 3;
                refresh();
            }
        });
        name4.setText("私聊");
        menu.addItem(menu4, new OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 4;
                refresh();
            }
        });
        name5.setText("全部");
        menu.addItem(menu5, new OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 0;
                refresh();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver lives as long as the fragment
        // rather than its view, so it keeps changing list while the view is gone.
        context.unregisterReceiver(receiveBroadCast);
    }

    private class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // doWhat 5 merges a new message and 6 marks one read; 0, the default when the extra is
            // absent, and any other value do nothing.
            int doWhat = intent.getIntExtra("doWhat", 0);
            switch (doWhat) {
                case 5:
                    MessageBean msg = (MessageBean) intent.getSerializableExtra("message");
                    boolean has = false;
                    int position = 0;
                    int i;
                    // Each type matches an existing row of its own type by a different key: live_id
                    // for 2, activity_id for 3 and send_id for 4. Any other type, such as 1, never
                    // matches and always adds a new row.
                    if (msg.getType() == 2) {
                        for (i = 0; i < list.size(); i++) {
                            if (list.get(i).getType() == 2 && msg.getLive_id() == list.get(i).getLive_id()) {
                                position = i;
                                has = true;
                                break;
                            }
                        }
                    }
                    if (msg.getType() == 3) {
                        for (i = 0; i < list.size(); i++) {
                            if (list.get(i).getType() == 3 && msg.getActivity_id() == list.get(i).getActivity_id()) {
                                position = i;
                                has = true;
                                break;
                            }
                        }
                    }
                    if (msg.getType() == 4) {
                        for (i = 0; i < list.size(); i++) {
                            if (list.get(i).getType() == 4 && msg.getSend_id() == list.get(i).getSend_id()) {
                                position = i;
                                has = true;
                                break;
                            }
                        }
                    }
                    // The row gets the local receive time in seconds rather than a time carried in
                    // the message.
                    long time = System.currentTimeMillis() / 1000;
                    // A matched row is updated where it is and does not move to the top. It is
                    // unread again, as in the database, and its count goes up by one per broadcast.
                    if (has) {
                        list.get(position).setMsg_status(0);
                        list.get(position).setTitle(msg.getTitle());
                        list.get(position).setContent(msg.getContent());
                        list.get(position).setCreate_time(time);
                        list.get(position).setNewCount(list.get(position).getNewCount() + 1);
                    } else {
                        // A new row copies the message fields one by one, starts with a new count
                        // of 1 and is put at the top.
                        MessageBean data = new MessageBean();
                        data.setId(msg.getId());
                        data.setUser_id(msg.getUser_id());
                        data.setActivity_id(msg.getActivity_id());
                        data.setCreate_time(time);
                        data.setLive_id(msg.getLive_id());
                        data.setSend_id(msg.getSend_id());
                        data.setType(msg.getType());
                        data.setMsg_status(0);
                        data.setNewCount(1);
                        data.setHeader(msg.getHeader());
                        data.setTitle(msg.getTitle());
                        data.setContent(msg.getContent());
                        data.setTicker(msg.getTicker());
                        list.add(0, data);
                    }
                    adapter.notifyDataSetChanged();
                    break;

                case 6:
                    // msgId is 0 when the extra is absent. The database is updated whether or not
                    // a loaded row has that id; in the list only the first row with the id is
                    // marked read and its count cleared.
                    int msgId = intent.getIntExtra("msgId", 0);
                    mdb.kupdateStatus(msgId);
                    for (i = 0; i < list.size(); i++) {
                        if (msgId == list.get(i).getId()) {
                            list.get(i).setMsg_status(1);
                            list.get(i).setNewCount(0);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
            }
        }
    }
}
