/*
 * Displays one item passed in the launching Intent as a serialized WeiGuanBean under the key
 * "mimi.weiguan.bean". onCreate first finds the views and inflates a separate header layout that
 * holds all the text fields. It then attaches that header above a photo ListView and fills both
 * from the bean. The photo rows come from the bean's thumbnail JSON array. Tapping a photo row
 * opens PreviewsPhotoActivity with that row's index and the bean's full photo list string, and
 * onResume/onPause report to StatService.
 */
package wsdl.mimi.activity.weiguan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import wsdl.mimi.R;
import wsdl.mimi.activity.PreviewsPhotoActivity;
import wsdl.mimi.adapter.PhotoAdapter;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.utils.StringUtils;

/**
 * 围观消息详情
 */
public class ShowDetailActivity extends Activity implements View.OnClickListener {

    /**
     * 控件
     */
    private ImageView mback;
    /**
     * Inflated in getHeader and added to mlist as a header view, so the TextViews below are looked
     * up on this view rather than on the activity layout.
     */
    private View header;
    private TextView mtitle;
    private TextView mstartTime;
    private TextView mendTime;
    private TextView mmemberLimit;
    private TextView msex;
    private TextView mage;
    private TextView mcost;
    private TextView mdistance;
    private TextView maddress;
    private ListView mlist;

    /**
     * 数据
     */
    private WeiGuanBean bean = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_detail);

        // The order matters: the views must exist before initViews attaches listeners and the
        // header, and before initDatas writes into the header's fields.
        findViewByIds();
        initViews();
        initDatas();
    }

    private void findViewByIds() {
        mback = (ImageView) findViewById(R.id.iv_back);
        getHeader();
        mlist = (ListView) findViewById(R.id.lv_photo);
    }

    private void initViews() {
        mback.setOnClickListener(this);

        // The header is added here, before initDatas sets the adapter, and it takes list position
        // 0, so photo rows start at position 1.
        mlist.addHeaderView(header);
        mlist.setOnItemClickListener(itemClickListener);
    }

    private void initDatas() {
        Bundle bundle = this.getIntent().getExtras();
        // Without extras nothing is filled in, no adapter is set, and bean stays null.
        if (bundle != null) {
            bean = (WeiGuanBean) bundle.getSerializable("mimi.weiguan.bean");
            mtitle.setText(bean.getContent());

            mstartTime.setText(StringUtils.dateTime(bean.getStart_time()));
            mendTime.setText(StringUtils.dateTime(bean.getEnd_time()));
            mmemberLimit.setText(bean.getLimit_number());
            // limit_sex 0 shows the buxiang string, 1 shows the man string, and any other value
            // shows the woman string.
            if (bean.getLimit_sex() == 0) {
                msex.setText(getString(R.string.buxiang));
            } else {
                if (bean.getLimit_sex() == 1) {
                    msex.setText(getString(R.string.sex_man));
                } else {
                    msex.setText(getString(R.string.sex_woman));
                }
            }

            showAge(bean.getAge_start(), bean.getAge_end());
            // cost_aa selects the cost text: 0 shows the per-person price (cost 50 gives "50元/人"),
            // 2 shows "AB" and 3 shows "面议". Any other value leaves mcost with its layout text.
            if (bean.getCost_aa() == 1) {

            }
            if (bean.getCost_aa() == 2) {
                mcost.setText("AB");
            }
            if (bean.getCost_aa() == 3) {
                mcost.setText("面议");
            }
            if (bean.getCost_aa() == 0) {
                mcost.setText(bean.getCost() + "元/人");
            }
            // A distance of zero or less is shown as unknown rather than formatted.
            if (bean.getDistance() > 0) {
                mdistance.setText(StringUtils.friendlyDistance(bean.getDistance()));
            } else {
                mdistance.setText(getString(R.string.unknown));
            }
            // District and address are joined with no separator.
            maddress.setText(bean.getDistrict() + bean.getAddress());

            List<String> list = new ArrayList<String>();
            // photo_thumbnail is parsed as a JSON array of strings, one list row each, so
            // ["a.jpg","b.jpg"] gives two rows. On a parse error, only the entries added before
            // the error are kept.
            if (!StringUtils.isEmpty(bean.getPhoto_thumbnail())) {
                try {
                    JSONArray photos = new JSONArray(bean.getPhoto_thumbnail());
                    for (int i = 0; i < photos.length(); i++) {
                        list.add(photos.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // When there are no thumbnails, a single "no_picture" entry keeps one row under the
            // header.
            if (list.size() == 0) {
                list.add("no_picture");
            }
            PhotoAdapter adapter = new PhotoAdapter(ShowDetailActivity.this, list, R.layout.item_photo);
            mlist.setAdapter(adapter);
        }
    }

    @Override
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
     * Handles taps on list rows, where the header sits at position 0.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the header and is ignored. Tapping the second photo row (position 2)
            // gives index 1. Nothing opens when photo_list is empty.
            if (position > 0) {
                int index = position - 1;
                if (!StringUtils.isEmpty(bean.getPhoto_list())) {
                    Intent intent = new Intent(ShowDetailActivity.this, PreviewsPhotoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", index);
                    bundle.putString("photo_list", bean.getPhoto_list());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Only these exact start/end pairs change the text; any other pair leaves mage unchanged.
     */
    private void showAge(int age_start, int age_end) {
        if (age_start == 0 && age_end == 0) {
            mage.setText(getString(R.string.buxiang));
        } else if (age_start == 18 && age_end == 24) {
            mage.setText(getString(R.string.age_limit_1));
        } else if (age_start == 24 && age_end == 30) {
            mage.setText(getString(R.string.age_limit_2));
        } else if (age_start == 30 && age_end == 0) {
            mage.setText(getString(R.string.age_limit_3));
        }
    }

    private void getHeader() {
        // Inflated with no parent because ListView.addHeaderView attaches it later.
        header = LayoutInflater.from(ShowDetailActivity.this).inflate(R.layout.header_weiguan_detail, null);
        mtitle = (TextView) header.findViewById(R.id.tv_detail_title);
        mstartTime = (TextView) header.findViewById(R.id.tv_start_time);
        mendTime = (TextView) header.findViewById(R.id.tv_end_time);
        mmemberLimit = (TextView) header.findViewById(R.id.tv_member_limit);
        msex = (TextView) header.findViewById(R.id.tv_sex);
        mage = (TextView) header.findViewById(R.id.tv_age);
        mcost = (TextView) header.findViewById(R.id.iv_cost);
        mdistance = (TextView) header.findViewById(R.id.tv_distance);
        maddress = (TextView) header.findViewById(R.id.tv_address);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // StatService.onResume here is paired with StatService.onPause in onPause.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
