/*
 * Shows the signed-in user's friends in a letter-indexed list, with any pending friend requests in
 * a header above it. onCreate finds the views, attaches the listeners and then calls getDatas,
 * which posts the user id and fills list with friends and listApply with requests from the
 * response. After each load, list is copied into listTemp as the unfiltered snapshot, and a new
 * FriendAdapter is built. On the first load that has requests, a header holding a
 * FriendApplyAdapter is also built. Search rebuilds list from listTemp, the letter bar jumps using
 * the adapter's alphaIndexer, tapping a friend opens ChatActivity, and pull-to-refresh clears both
 * lists and reloads.
 */
package wsdl.mimi.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.adapter.FriendAdapter;
import wsdl.mimi.adapter.FriendApplyAdapter;
import wsdl.mimi.bean.PhoneContact;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.MListView;
import wsdl.mimi.utils.SystemTool;
import wsdl.mimi.widgets.MyLetterListView;
import wsdl.mimi.widgets.XListView;

public class MessageFriendActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {
    /**
     * Holds this activity so the anonymous listeners and the response handler can build adapters,
     * dialogs and intents.
     */
    private Context context;
    private ImageView mback;
    private EditText msearch;
    private FriendAdapter adapter;
    private FriendApplyAdapter applyAdapter;
    private XListView mlist;
    private ProgressDialog dialog;
    private MyLetterListView letterListView;
    // 被索引的Map，主要用于滚动的时候显示当前的首字母
    private HashMap<String, Integer> alphaIndexer;
    private String[] sections;// 存放存在的汉语拼音首字母
    private View headerView;
    private MListView applyListView;

    /**
     * Rows shown by the friend adapter; onSuccess appends to it and search replaces its contents
     * with the matches.
     */
    private List<PhoneContact> list = new ArrayList<PhoneContact>();
    /**
     * Unfiltered copy taken after each load; searches filter from it so a second search does not
     * only narrow the first one's results.
     */
    private List<PhoneContact> listTemp = new ArrayList<PhoneContact>();
    /**
     * Pending requests shown in the header list; the same list object is kept for every load, so
     * later loads only need a notify.
     */
    private List<PhoneContact> listApply = new ArrayList<PhoneContact>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_friend);
        context=this;
        
        // Views must be found before initViews attaches listeners, and both must be done before
        // getDatas, whose handler sets the list's adapter.
        findViewByIds();
        initViews();

        getDatas();

    }

    private void findViewByIds() {
        mback = (ImageView) findViewById(R.id.iv_back);
        mlist = (XListView) findViewById(R.id.friend_list);
        letterListView = (MyLetterListView) findViewById(R.id.letterListView);
        msearch = (EditText) findViewById(R.id.et_search);
    }

    private void initViews() {
        mback.setOnClickListener(this);
        mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
        mlist.setPullRefreshEnable(true);
        // The request sends no paging values and takes every friend at once, so only
        // pull-to-refresh is turned on.
        mlist.setPullLoadEnable(false);
        mlist.setXListViewListener(this);
        mlist.setOnItemClickListener(onItemClickListener);
        msearch.setOnEditorActionListener(searchListener);
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());

    }

    /**
     * Only the back arrow is registered here; any other id falls through to the default case.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * 搜索
     */
    private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String keyword = v.getText().toString();
            SystemTool.hideKeyBoard(MessageFriendActivity.this);
            // An empty listTemp means no load has finished, and then the search does nothing;
            // after a load with no friends it holds the placeholder row.
            if (listTemp.size() > 0) {
                // Friends agreed to since the load were appended to list only.
                for (PhoneContact c : list) if (!listTemp.contains(c)) listTemp.add(c);
                list.clear();
                for (int i = 0; i < listTemp.size(); i++) {
                    // A user id of 0 marks the no-friends placeholder, so a search never shows it;
                    // an empty keyword matches every real friend because indexOf of "" returns 0,
                    // which brings back the full list.
                    if (listTemp.get(i).getUser_id() > 0) {
                        // Plain case-sensitive substring match on nickname or phone number, so the
                        // keyword "an" matches the nickname "Dan" but not "DAN".
                        if (listTemp.get(i).getNickname().indexOf(keyword) > -1
                                || listTemp.get(i).getPhoneNumber().indexOf(keyword) > -1) {
                            list.add(listTemp.get(i));
                        }
                    }
                }
                // A new adapter is built rather than notifying the old one, so the letter index
                // and sections are worked out again for the filtered rows.
                adapter = new FriendAdapter(context, list);
                alphaIndexer = adapter.getAlphaIndexer();
                sections = adapter.getSections();
                mlist.setAdapter(adapter);
            }
            return true;
        }
    };

    /**
     * ListView的点击
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // One leading row of the list is always subtracted, and a second one once the apply
            // header is attached. For example, position 3 with the header attached maps to list index
            // 1.
            int index;
            if (headerView != null) {
                index = position - 2;
            } else {
                index = position - 1;
            }
            // header rows give a negative index
            if (index >= 0 && index < list.size()) {
                PhoneContact user = list.get(index);
                // The placeholder row with id 0 opens nothing.
                if (user.getUser_id() > 0) {
                    Intent intent = new Intent(context, ChatActivity.class);
                    Bundle mBundle = new Bundle();
                    // Passes the friend's id, nickname and avatar thumbnail to the chat screen.
                    mBundle.putInt("friend_id", user.getUser_id());
                    mBundle.putString("nickname", user.getNickname());
                    mBundle.putString("header", user.getHead_thumb());
                    intent.putExtras(mBundle);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * 滚动到某一项
     */
    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(final String s) {
            // alphaIndexer is null until the first load or search has finished, and letters with
            // no friends have no entry. Its positions count from the first friend, after the
            // list's header rows.
            if (alphaIndexer != null && alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                mlist.setSelection(position + mlist.getHeaderViewsCount());
            }
        }

    }

    /**
     * 刷新重加载
     */
    @Override
    public void onRefresh() {
        // Both lists are cleared because onSuccess appends to them. Without this, each refresh
        // would duplicate every entry. The adapters already set are told at once.
        listApply.clear();
        list.clear();
        if (applyAdapter != null) {
            applyAdapter.notifyDataSetChanged();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // getDatas returns before the response arrives, so onLoad stops the refresh indicator at
        // once and does not wait for the new data.
        getDatas();
        onLoad();

    }

    @Override
    public void onLoadMore() {
        onLoad();
    }

    private void onLoad() {
        // Stops both the header and footer indicators and stamps the time shown at the next pull.
        mlist.stopRefresh();
        mlist.stopLoadMore();
        mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
    }

    /**
     * 获取数据
     */
    private void getDatas() {
        HttpParams params = new HttpParams();
        // Scopes the friend list to the user id kept in UserConfig.
        params.put("user_id", UserConfig.user_id);
        HttpUtil.post("/api/friend/index", params.get(), new JsonHttpResponseHandler() {
            public void onStart() {
                // The dialog made here is dismissed in onFinish, so each request shows and closes
                // its own dialog.
                dialog = ProgressDialog.show(context, getString(R.string.PleaseWait), getString(R.string.Loading));
            }

            public void onFinish() {
                dialog.dismiss();
            }

            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // If either key is missing, the exception is thrown before any row is added,
                    // the adapter is left unchanged and the error is only printed.
                    JSONArray applys = response.getJSONArray("applys");
                    JSONArray friends = response.getJSONArray("friends");

                    for (int i = 0; i < friends.length(); i++) {
                        PhoneContact pc = new PhoneContact();
                        JSONObject temp = friends.getJSONObject(i);
                        // Every entry must have id, tel, nickname, head_thumb and firstLetter; a
                        // missing one ends the parse with the earlier entries already appended.
                        pc.setUser_id(temp.getInt("id"));
                        pc.setPhoneNumber(temp.getString("tel"));
                        pc.setNickname(temp.getString("nickname"));
                        pc.setHead_thumb(temp.getString("head_thumb"));
                        pc.setLetter(temp.getString("firstLetter"));
                        list.add(pc);
                    }
                    for (int i = 0; i < applys.length(); i++) {
                        PhoneContact pc = new PhoneContact();
                        JSONObject temp = applys.getJSONObject(i);
                        pc.setUser_id(temp.getInt("id"));
                        pc.setPhoneNumber(temp.getString("tel"));
                        pc.setNickname(temp.getString("nickname"));
                        pc.setHead_thumb(temp.getString("head_thumb"));
                        pc.setLetter(temp.getString("firstLetter"));
                        listApply.add(pc);
                    }

                    // A single placeholder with id 0 gives the adapter a row to show when there
                    // are no friends; the click and search handlers both skip it.
                    if (list.size() == 0) {// 没有朋友
                        PhoneContact pc = new PhoneContact();
                        pc.setUser_id(0);
                        list.add(pc);
                    }

                    // Refreshed after every load so that later searches filter the newest data.
                    listTemp.clear();
                    listTemp.addAll(list);
                    adapter = new FriendAdapter(context, list);
                    if (listApply.size() > 0) {
                        // The header and request adapter are made only once; later loads reuse
                        // them, and a notify is enough because listApply stays the same object.
                        if (applyAdapter == null) {
                            headerView = LayoutInflater.from(context).inflate(R.layout.header_item_friend, null);
                            applyListView = (MListView) headerView.findViewById(R.id.apply_list);
                            // The request adapter is given list and the friend adapter as well as
                            // the requests, so it can change the friend rows.
                            applyAdapter = new FriendApplyAdapter(context, listApply, list, adapter);
                            applyListView.setAdapter(applyAdapter);
                            // Once headerView is set, the click handler subtracts an extra row for
                            // the header; it is added before setAdapter below.
                            mlist.addHeaderView(headerView);
                        } else {
                            applyAdapter.notifyDataSetChanged();
                        }
                    }

                    // The letter bar listener reads these to map a touched letter to a row.
                    alphaIndexer = adapter.getAlphaIndexer();
                    sections = adapter.getSections();//获取存在的字母
                    mlist.setAdapter(adapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the page's resume to StatService; the matching pause report is made in onPause.
        StatService.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

}
