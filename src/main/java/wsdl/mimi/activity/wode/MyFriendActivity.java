/*
 * Shows the user's friends and pending friend requests, loaded from "/api/friend/index" when the
 * screen is created and again on pull-to-refresh. getDatas fills list (friends) and listApply
 * (requests), copies list into listTemp, and builds a new FriendAdapter whose alphaIndexer and
 * sections drive the letter index bar. The request list is inflated as a header row the first time
 * any requests arrive, and is only notified on later loads. A search rebuilds list in place from
 * listTemp, and tapping a real friend opens ChatActivity. The first-open dialog is built once,
 * guarded by a stored preference flag.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import wsdl.mimi.activity.ChatActivity;
import wsdl.mimi.adapter.FriendAdapter;
import wsdl.mimi.adapter.FriendApplyAdapter;
import wsdl.mimi.bean.PhoneContact;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.MListView;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.utils.PreferenceHelper;
import wsdl.mimi.utils.SystemTool;
import wsdl.mimi.widgets.MyLetterListView;
import wsdl.mimi.widgets.XListView;

public class MyFriendActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener {
    private ImageView mback;
    private EditText msearch;
    private TextView mtoAddFriend;
    private XListView mlist;
    private MyLetterListView letterListView; // 字母索引控件

    private MListView applyListView;
    /**
     * Rows the friend adapter displays; search replaces its contents in place, and
     * FriendApplyAdapter is given this same instance.
     */
    private List<PhoneContact> list=new ArrayList<>();
    /**
     * Full friend list from the last load, used as the source for searches so that filtering never
     * loses rows.
     */
    private List<PhoneContact> listTemp=new ArrayList<>();
    /**
     * Pending requests, shared with applyAdapter, so clearing this list and notifying empties the
     * header list.
     */
    private List<PhoneContact> listApply=new ArrayList<>();
    private FriendAdapter adapter;
    private FriendApplyAdapter applyAdapter;
    private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
    private String[] sections;// 存放存在的汉语拼音首字母
    private ProgressDialog dialog;

    private AlertDialog dialogFirst;
    private LayoutInflater inflater;
    private View headerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_friend);
        inflater=LayoutInflater.from(this);
        // The default of true makes a missing preference count as a first open, and the flag is
        // written false right away, so the dialog is built only once.
        boolean isFirst= PreferenceHelper.readBoolean(this,"config","first_open_my_friend",true);
        if(isFirst){
            showFirstOpen();
            PreferenceHelper.write(this,"config","first_open_my_friend",false);
        }
        findViewByIds();
        initViews();
        getDatas();
    }

    private void showFirstOpen() {
        ViewInject inject=ViewInject.create();
        View dialogView=inflater.inflate(R.layout.dialog_my_friend, null);
        LinearLayout mllbox=(LinearLayout) dialogView.findViewById(R.id.ll_box);
        // The box is the screen width minus a 30dp margin on each side, 160dp high; e.g. a 1080 px
        // screen where 30dp is 90 px gives a 900 px wide box.
        mllbox.setLayoutParams(new LinearLayout.LayoutParams(UserConfig.screenWidth - DensityUtils.dip2px(this, 30) * 2, DensityUtils.dip2px(this, 160)));
        dialogFirst=inject.getDialogView(this, "", dialogView);
        Button mbtaddFriend=(Button) dialogView.findViewById(R.id.bt_phone_friend);
        mbtaddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFirst.dismiss();
                startActivity(new Intent(MyFriendActivity.this,AddFriendActivity.class));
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
    private void findViewByIds() {
        mback=(ImageView)findViewById(R.id.iv_back);
        mtoAddFriend=(TextView)findViewById(R.id.tv_to_add_friend);
        mlist=(XListView)findViewById(R.id.friend_list);
        letterListView=(MyLetterListView)findViewById(R.id.letterListView);
        msearch=(EditText)findViewById(R.id.et_search);
    }
    private void initViews() {
        mback.setOnClickListener(this);
        mtoAddFriend.setOnClickListener(this);
        mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
        mlist.setPullRefreshEnable(true);// 设置是否可以下拉刷新
        mlist.setPullLoadEnable(false); // 设置是否可以上拉刷新
        mlist.setXListViewListener(this);

        mlist.setOnItemClickListener(onItemClickListener);
        msearch.setOnEditorActionListener(searchListener);
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_to_add_friend:
                startActivity(new Intent(MyFriendActivity.this,AddFriendActivity.class));
                break;
        }
    }
    private TextView.OnEditorActionListener searchListener=new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String keyword=v.getText().toString();
            SystemTool.hideKeyBoard(MyFriendActivity.this);
            // Before the first load finishes listTemp is empty and searching does nothing; after a
            // load it holds at least the placeholder row.
            if(listTemp.size()>0){
                // Friends agreed to since the load were appended to list only.
                for(PhoneContact c:list) if(!listTemp.contains(c)) listTemp.add(c);
                list.clear();
                // An empty keyword matches every row, because indexOf("") is 0, so it restores all
                // real friends without the placeholder.
                for(int i=0;i<listTemp.size();i++){
                    // Matching is by substring of the nickname or the phone number, and is
                    // case-sensitive. The placeholder row (user_id 0) is never a result.
                    if(listTemp.get(i).getUser_id()>0&&(listTemp.get(i).getNickname().indexOf(keyword)>-1||listTemp.get(i).getPhoneNumber().indexOf(keyword)>-1))
                        list.add(listTemp.get(i));
                }
                // A new adapter is built because the letter positions depend on the filtered rows;
                // refreshing alphaIndexer and sections keeps the index bar in step with them.
                adapter=new FriendAdapter(MyFriendActivity.this,list);
                alphaIndexer = adapter.getAlphaIndexer();
                sections = adapter.getSections();
                mlist.setAdapter(adapter);
            }
            // Returning true consumes the editor action whatever actionId it carries.
            return true;
        }
    };
    @Override
    public void onRefresh() {
        // Both lists are emptied and the adapters notified so stale rows vanish while the reload
        // runs; getDatas refills list and then replaces listTemp on success.
        listApply.clear();
        list.clear();
        if(applyAdapter!=null) applyAdapter.notifyDataSetChanged();
        if(adapter!=null) adapter.notifyDataSetChanged();
        getDatas();
        // This runs straight after the request is sent, so the pull-to-refresh indicator stops at
        // once and the progress dialog covers the wait.
        onLoad();
    }

    @Override
    public void onLoadMore() {
        // Load-more is turned off in initViews, so this only resets the list's loading state.
        onLoad();
    }
    private void onLoad(){
        mlist.stopRefresh();
        mlist.stopLoadMore();
        mlist.setRefreshTime(SystemTool.getDataTime("yyyy-MM-dd HH:mm"));
    }

    private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int i;
            // 跳过列表头部
            if(headerView!=null){
                // One header row always precedes the friends, and headerView adds a second; e.g.
                // with requests shown, position 2 maps to list index 0.
                i=position-2;
            }else{
                i=position-1;
            }
            // Taps on header or footer rows fall outside the range and are ignored, and so are
            // taps on the "no friends" placeholder (user_id 0).
            if(i>=0&&i<list.size()&&list.get(i).getUser_id()>0){
                PhoneContact data=list.get(i);
                Intent intent=new Intent(MyFriendActivity.this,ChatActivity.class);
                Bundle bundle=new Bundle();
                bundle.putInt("friend_id",data.getUser_id());
                bundle.putString("nickname", data.getNickname());
                bundle.putString("header", data.getHead_thumb());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };
    private void getDatas() {
        HttpParams params = new HttpParams();
        params.put("user_id", UserConfig.user_id);
        HttpUtil.post("/api/friend/index", params.get(), new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                // dialog is created in onStart, so dismissing it here relies on onStart having run
                // first for this request.
                dialog.dismiss();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Both arrays, and every listed field of each item, are required; any missing
                    // value throws JSONException, and the rest of this load is then skipped.
                    JSONArray applys=response.getJSONArray("applys");
                    JSONArray friends=response.getJSONArray("friends");
                    for (int i=0;i<friends.length();i++){
                        PhoneContact contact=new PhoneContact();
                        JSONObject itemObject=friends.getJSONObject(i);
                        contact.setUser_id(itemObject.getInt("id"));
                        contact.setPhoneNumber(itemObject.getString("tel"));
                        contact.setNickname(itemObject.getString("nickname"));
                        contact.setHead_thumb(itemObject.getString("head_thumb"));
                        contact.setLetter(itemObject.getString("firstLetter"));
                        list.add(contact);
                    }
                    for (int i=0;i<applys.length();i++){
                        PhoneContact contact=new PhoneContact();
                        JSONObject itemObject=applys.getJSONObject(i);
                        contact.setUser_id(itemObject.getInt("id"));
                        contact.setPhoneNumber(itemObject.getString("tel"));
                        contact.setNickname(itemObject.getString("nickname"));
                        contact.setHead_thumb(itemObject.getString("head_thumb"));
                        contact.setLetter(itemObject.getString("firstLetter"));
                        listApply.add(contact);
                    }
                    // With no friends a single placeholder row with user_id 0 is added; search and
                    // item taps both skip it.
                    if(list.size()==0){
                        PhoneContact contact=new PhoneContact();
                        contact.setUser_id(0);
                        list.add(contact);
                    }
                    // The snapshot is taken after the placeholder is added, so a load with no
                    // friends leaves listTemp non-empty.
                    listTemp.clear();
                    listTemp.addAll(list);
                    adapter=new FriendAdapter(MyFriendActivity.this,list);
                    // With no requests the header is left as it was; onRefresh has already emptied
                    // and notified it.
                    if(listApply.size()>0){
                        if(applyAdapter==null){
                            headerView= LayoutInflater.from(MyFriendActivity.this).inflate(R.layout.header_item_friend,null);
                            applyListView=(MListView) headerView.findViewById(R.id.apply_list);
                            // The request adapter keeps references to list and to the friend
                            // adapter built on this first load.
                            applyAdapter=new FriendApplyAdapter(MyFriendActivity.this,listApply,list,adapter);
                            applyListView.setAdapter(applyAdapter);
                            mlist.addHeaderView(headerView);
                        }else{
                            applyAdapter.notifyDataSetChanged();
                        }
                    }

                    alphaIndexer = adapter.getAlphaIndexer();
                    sections = adapter.getSections();
                    mlist.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                dialog = ProgressDialog.show(MyFriendActivity.this, getString(R.string.PleaseWait),getString(R.string.Loading));
            }
        });
    }
    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(final String s) {
            // alphaIndexer is null until the first load or search has finished, and letters with
            // no entry in the current list have no index; both are ignored. The positions count
            // from the first friend, after the list's header rows.
            if (alphaIndexer != null && alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                mlist.setSelection(position + mlist.getHeaderViewsCount());
            }
        }
    }
}
