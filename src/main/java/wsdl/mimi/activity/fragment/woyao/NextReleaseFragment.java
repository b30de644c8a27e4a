/*
 * Builds the form for publishing an activity and sends it to the server. Before the view exists,
 * onCreate sets the location fields from UserConfig, or from a WeiGuanBean passed in the
 * arguments, which also prefills the form. The view is then built in a fixed order: findViewByIds,
 * then initViews, then initDatas. The sex, age and fee checkbox groups write their choices into
 * int fields, and the photo grid reads the shared static Bimp.tempSelectBitmap list, which the
 * camera result adds to. save checks the input and posts everything with the images to
 * /api/activity/create. On success it clears the shared photo list and, after two seconds, opens
 * ShowActivity with a bean built from the local form values.
 */
package wsdl.mimi.activity.fragment.woyao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.activity.fragment.BaseFragment;
import wsdl.mimi.activity.weiguan.ShowActivity;
import wsdl.mimi.activity.wode.BindPhoneActivity;
import wsdl.mimi.activity.woyao.AlbumActivity;
import wsdl.mimi.activity.woyao.GalleryActivity;
import wsdl.mimi.activity.woyao.SelectAddress2Activity;
import wsdl.mimi.adapter.ViewPagerAdapter;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.simplecache.CacheUtils;
import wsdl.mimi.ui.DateTimePickDialog;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.BitmapUtils;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.utils.StringUtils;
import wsdl.mimi.utils.SystemTool;
import wsdl.mimi.utils.photo.Bimp;
import wsdl.mimi.utils.photo.ImageItem;
import wsdl.mimi.utils.photo.Res;

/**
 * One onClick and one onCheckedChanged serve every registered view, because each switches on the
 * view id.
 */
public class NextReleaseFragment extends BaseFragment implements OnClickListener, OnCheckedChangeListener {

    /**
     * ll_actionitem holds the tab labels and ra_actitemline holds their underline views.
     * changescolor pairs them by child index, so the two rows must list their children in the same
     * order.
     */
    private LinearLayout ll_actionitem, ra_actitemline;
    private ViewPager viewpager;
    /**
     * rl_address and mrladdress are looked up with the same id, R.id.rl_address, so they refer to
     * the same view.
     */
    private RelativeLayout rl_address;

    //基础
    private EditText mtitle;
    private TextView mstartTime;
    private TextView mendTime;
    private RelativeLayout mrltime;
    private RelativeLayout mrlendtime;
    private RelativeLayout mrladdress;
    private TextView maddress;
    private Button msave;
    private TextView mtvmodify;
    //性别
    private CheckBox msex1;
    private CheckBox msex2;
    private CheckBox msex3;
    //年龄
    private CheckBox age1;
    private CheckBox age2;
    private CheckBox age3;
    //费用
    private CheckBox fee1;
    private CheckBox fee2;
    private CheckBox fee3;
    private EditText mcusfee;
    //描述
    private EditText mcontent;
    /**
     * The photo grid on the fourth pager page. Its tiles come from the shared Bimp list through
     * GridAdapter.
     */
    private GridView noScrollgridview;
    /**
     * The bottom popup offering camera, album and cancel. It is built in initDatas and shown when
     * the trailing add tile of the grid is tapped.
     */
    private PopupWindow pop = null;
    private LinearLayout ll_popup;
    private AlertDialog successDialog;
    private ProgressDialog dialog;

    private ViewPagerAdapter adapter;
    /**
     * These layout params are kept so that viewPagerHeight can change the pager height for each
     * page and reapply them.
     */
    private LayoutParams viewpagerParams;

    /**
     * Set only when the arguments carry a bean. It then supplies the location in onCreate and the
     * prefilled values in initDatas.
     */
    private WeiGuanBean wgBean;

    /**
     * Keeps 1 when no arguments arrive. When a bundle is present it is overwritten by whatever
     * that bundle holds.
     */
    private int parentid = 1;
    private String catalogName = "", custom_name = "";
    private int limit_sex = 0;//0不限，1男，2女
    private int limit_number_is = 0; //0不限 ,1 限制
    private int number = 0;
    /**
     * Both age fields at 0 means no age box is checked, and 30 with 0 is how the third age box is
     * encoded. cost_aa starts at 1, the value of the first fee box. A cost_aa of 0 selects the
     * custom fee path in save.
     */
    private int catalogid, age_start = 0, age_end = 0, cost_aa = 1, refuse;

    /**
     * The custom fee text. save reads it and sends it as cost whatever cost_aa is.
     */
    private String free_custom = "";
    private String[] bigs = null;
    private String[] smalls = null;
    /**
     * The initial values for the two date-time pickers. They use a different pattern from the
     * yyyy-MM-dd text shown in the time views.
     */
    private String initStartDateTime;
    private String initEndDateTime;
    private View rootView;
    private LayoutInflater inflater;

    /**
     * The four page views in pager order. Index 3 is the description page, which viewPagerHeight
     * sizes from the photo count.
     */
    private ArrayList<View> list = new ArrayList<View>();

    /**
     * These start from UserConfig, may be replaced by the bean in onCreate, and are replaced again
     * by the address picker result in onActivityResult.
     */
    private String province, city, district, address;
    private double longitude, latitude;
    private CacheUtils mcache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Res.init(context);
        // The placeholder bitmap is held in a static field, so it outlives this fragment instance.
        bimap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_addpic_unfocused);
        mcache = new CacheUtils(context);

        // These defaults apply when no bean is passed. save rejects an empty address later.
        province = UserConfig.province;
        city = UserConfig.city;
        district = UserConfig.district;
        address = UserConfig.address;
        longitude = UserConfig.longitude;
        latitude = UserConfig.latitude;

        Bundle bundle = getArguments();
        // When a bundle is present but a key is missing, Bundle gives 0 for the int getters and
        // null for the string getters.
        if (null != bundle) {
            catalogid = bundle.getInt("catalog.id");
            parentid = bundle.getInt("parent.id");
            catalogName = bundle.getString("catalog.name");
            refuse = bundle.getInt("refuse.val");
            custom_name = bundle.getString("catalog.custom_name");

            // A passed bean replaces the user's own location, so an edited activity keeps its
            // original place until the address picker returns a new one.
            wgBean = (WeiGuanBean) bundle.getSerializable("mimi.weiguan.bean");
            if (wgBean != null) {
                province = wgBean.getProvince();
                city = wgBean.getCity();
                district = wgBean.getDistrict();
                address = wgBean.getAddress();
                longitude = wgBean.getLongitude();
                latitude = wgBean.getLatitude();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is kept across view recreation, so widget state and the pager pages
        // survive while the fragment stays alive.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.zzz_fragment_selectedwoyao, container, false);
        }
        /*缓存的rootView需要判断是否已经被加过parent,
        如果有parent需要从parent删除，
        要不然会发生这个rootview已经有parent的错误*/
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // The inflater is stored because initViews, initDatas and the success callback in save
        // inflate views with it later.
        this.inflater = inflater;

        // Runs on every call, but a kept root view gives back the same widgets, so the fields
        // point at the same views again.
        findViewByIds(rootView);
        // A kept root view still holds its pages and entries, so it is set up only once.
        if (adapter == null) {
            initViews(rootView);
            initDatas();
        }

        return rootView;
    }

    /**
     * Binds only the views in the root layout. The widgets inside the four pager pages are bound
     * in initViews.
     */
    private void findViewByIds(View rootView) {

        ll_actionitem = (LinearLayout) rootView.findViewById(R.id.ll_actionitem);
        ra_actitemline = (LinearLayout) rootView.findViewById(R.id.ra_actitemline);
        rl_address = (RelativeLayout) rootView.findViewById(R.id.rl_address);
        viewpager = (ViewPager) rootView.findViewById(R.id.viewpager);

        //基础
        mtitle = (EditText) rootView.findViewById(R.id.et_acttitle);
        mstartTime = (TextView) rootView.findViewById(R.id.et_start_time);
        mendTime = (TextView) rootView.findViewById(R.id.et_end_time);
        mrltime = (RelativeLayout) rootView.findViewById(R.id.rl_time);
        mrlendtime = (RelativeLayout) rootView.findViewById(R.id.rl_end_time);
        mrladdress = (RelativeLayout) rootView.findViewById(R.id.rl_address);
        maddress = (TextView) rootView.findViewById(R.id.tv_end_address_txt);

        msave = (Button) rootView.findViewById(R.id.bt_save);
        mtvmodify = (TextView) rootView.findViewById(R.id.tv_modify);
    }

    private void initViews(View rootView) {

        // rl_address and mrladdress are the same view, so the second call just sets the same
        // listener again.
        mrltime.setOnClickListener(this);
        mrlendtime.setOnClickListener(this);
        rl_address.setOnClickListener(this);
        mrladdress.setOnClickListener(this);

        msave.setOnClickListener(this);
        mtvmodify.setOnClickListener(this);

        // These must be captured here, before any page change or handler message calls
        // viewPagerHeight.
        viewpagerParams = viewpager.getLayoutParams();

        // The pages are inflated without a parent. They join the screen only as ViewPagerAdapter
        // pages.
        View view1 = this.inflater.inflate(R.layout.zzz_item_page1, null);
        View view2 = this.inflater.inflate(R.layout.zzz_item_page2, null);
        View view3 = this.inflater.inflate(R.layout.zzz_item_page3, null);
        View view4 = this.inflater.inflate(R.layout.zzz_item_page4, null);

        // msex1 is the woman box and maps to limit_sex 2. msex2 is the man box and maps to 1. The
        // mapping is done in onCheckedChanged.
        msex1 = (CheckBox) view1.findViewById(R.id.cb_woman);
        msex2 = (CheckBox) view1.findViewById(R.id.cb_man);
        msex3 = (CheckBox) view1.findViewById(R.id.cb_nolimit);
        msex1.setOnCheckedChangeListener(this);
        msex2.setOnCheckedChangeListener(this);
        msex3.setOnCheckedChangeListener(this);

        age1 = (CheckBox) view2.findViewById(R.id.cb_age1);
        age2 = (CheckBox) view2.findViewById(R.id.cb_age2);
        age3 = (CheckBox) view2.findViewById(R.id.cb_age3);
        age1.setOnCheckedChangeListener(this);
        age2.setOnCheckedChangeListener(this);
        age3.setOnCheckedChangeListener(this);

        fee1 = (CheckBox) view3.findViewById(R.id.cb_pri1);
        fee2 = (CheckBox) view3.findViewById(R.id.cb_pri2);
        fee3 = (CheckBox) view3.findViewById(R.id.cb_pri3);
        mcusfee = (EditText) view3.findViewById(R.id.et_pri4);
        fee1.setOnCheckedChangeListener(this);
        fee2.setOnCheckedChangeListener(this);
        fee3.setOnCheckedChangeListener(this);
        // Any change to the custom fee text switches the form to a custom fee. This includes the
        // setText call that prefills from a bean.
        mcusfee.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // cost_aa is set to 0 first. Unchecking a checked fee box then calls
                // onCheckedChanged, whose unchecked branch also writes 0, so the result stays 0.
                cost_aa = 0;
                fee1.setChecked(false);
                fee2.setChecked(false);
                fee3.setChecked(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mcontent = (EditText) view4.findViewById(R.id.et_content);
        noScrollgridview = (GridView) view4.findViewById(R.id.noScrollgridview);

        // The order of these adds fixes the page indexes 0 to 3. The tab clicks in onClick and the
        // page-3 case in viewPagerHeight rely on that order.
        list.add(view1);
        list.add(view2);
        list.add(view3);
        list.add(view4);

        adapter = new ViewPagerAdapter(list);
        viewpager.setAdapter(adapter);

        // Every child of the tab row gets this listener. onClick maps the ids tv_actitem1 to
        // tv_actitem4 onto pages 0 to 3.
        for (int i = 0; i < ll_actionitem.getChildCount(); i++) {
            ll_actionitem.getChildAt(i).setOnClickListener(this);
        }

        // This runs before the listener below is added, so the first page does not go through
        // changescolor here. Its height is set when the grid handler first calls viewPagerHeight.
        viewpager.setCurrentItem(0);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page change recolors the tabs and resizes the pager. The pages differ in
                // height.
                changescolor(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initDatas() {

        //初始化起止时间
        initStartDateTime = SystemTool.getDataTime("yyyy年MM月dd日 HH:mm");
        // The pickers get their starting strings here. Both time text views start with the same
        // value, and save later parses whatever text they hold.
        initEndDateTime = SystemTool.getDataTime("yyyy年MM月dd日 HH:mm", 1);
        mstartTime.setText(SystemTool.getDataTime("yyyy-MM-dd HH:mm", 1));
        mendTime.setText(SystemTool.getDataTime("yyyy-MM-dd HH:mm", 1));

        // Shows the address chosen in onCreate, either the user's own or the bean's.
        maddress.setText(address);

        pop = new PopupWindow(context);
        View view = this.inflater.inflate(R.layout.item_popupwindows, null);
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        pop.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        pop.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so the outside-touch and focus settings can dismiss the
        // popup.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);


        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
        Button btCamera = (Button) view
                .findViewById(R.id.item_popupwindows_camera);
        Button btAlbum = (Button) view
                .findViewById(R.id.item_popupwindows_Photo);
        Button btCancel = (Button) view
                .findViewById(R.id.item_popupwindows_cancel);
        // A tap on the popup's root area dismisses it the same way cancel does.
        parent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
        btCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // photo starts the camera for a result, and the popup is closed right after.
                photo();
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
        btAlbum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grid is refreshed from the Bimp list in onResume when the user comes back
                // from the album.
                Intent intent = new Intent(context,
                        AlbumActivity.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.activity_translate_in, R.anim.activity_translate_out);
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
        btCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
        // A transparent selector hides the default highlight on grid tiles.
        noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapterPhoto = new GridAdapter(context);
        // update starts the loading thread. Its handler messages refresh the grid and the pager
        // height.
        adapterPhoto.update();
        noScrollgridview.setAdapter(adapterPhoto);
        noScrollgridview.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position,
                                    long id) {
                // A position equal to the list size is the trailing add tile. For example, with 2
                // photos tiles 0 and 1 open GalleryActivity at that index, and tile 2 opens the
                // popup. With 9 photos getCount returns 9, so no tile has index 9 and the popup
                // cannot be reached from the grid.
                if (position == Bimp.tempSelectBitmap.size()) {
                    ll_popup.startAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.activity_translate_in));
                    pop.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
                } else {
                    Intent intent = new Intent(context,
                            GalleryActivity.class);
                    intent.putExtra("position", "1");
                    intent.putExtra("ID", position);
                    startActivity(intent);
                }
            }
        });

        //有 微官 围观传过来的值，直接给控件赋值
        if (wgBean != null) {
            mtitle.setText(wgBean.getTitle());
            mstartTime.setText(StringUtils.dateTime(wgBean.getStart_time()));
            mendTime.setText(StringUtils.dateTime(wgBean.getEnd_time()));
            // setChecked calls onCheckedChanged, which writes the same value to limit_sex again. A
            // limit_sex of 0 leaves all three sex boxes unchecked.
            limit_sex = wgBean.getLimit_sex();
            if (limit_sex == 1) {
                msex2.setChecked(true);
            } else if (limit_sex == 2) {
                msex1.setChecked(true);
            }

            // A pair that matches no box still keeps its values, and save sends them.
            age_start = wgBean.getAge_start();
            age_end = wgBean.getAge_end();
            if (age_start == 18 && age_end == 24) {
                age1.setChecked(true);
            } else if (age_start == 24 && age_end == 30) {
                age2.setChecked(true);
            } else if (age_start == 30 && age_end == 0) {
                age3.setChecked(true);
            }

            // If cost_aa is not 1, 2 or 3, the fee text is prefilled. That triggers the text
            // watcher, which sets cost_aa to 0. For example, a bean with cost_aa 0 and cost "50"
            // ends with cost_aa 0 and "50" in the field.
            cost_aa = wgBean.getCost_aa();
            if (cost_aa == 1) {
                fee1.setChecked(true);
            } else if (cost_aa == 2) {
                fee2.setChecked(true);
            } else if (cost_aa == 3) {
                fee3.setChecked(true);
            } else {
                mcusfee.setText(wgBean.getCost());
            }

            mcontent.setText(wgBean.getContent());
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.bt_save:
                save();
                break;

            case R.id.tv_modify:
                // manager is inherited from BaseFragment. Popping the back stack returns to the
                // previous fragment.
                manager.popBackStack();
                break;

            case R.id.rl_time:
                showStartTime();
                break;

            case R.id.rl_end_time:
                showEndTime();
                break;

            // Clicks on both address fields arrive here, because they share this id.
            case R.id.rl_address:
                selectAddress();
                break;

            case R.id.tv_actitem1:
                viewpager.setCurrentItem(0);
                break;
            case R.id.tv_actitem2:
                viewpager.setCurrentItem(1);
                break;
            case R.id.tv_actitem3:
                viewpager.setCurrentItem(2);
                break;
            case R.id.tv_actitem4:
                viewpager.setCurrentItem(3);
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in a fixed order: bound phone, title, both times present, address, times not
     * in the past, then custom fee. The first failure shows a toast and sends no request.
     */
    private void save() {
        // When UserConfig.phone holds no number, the user is sent to bind a phone instead of
        // publishing.
        if ("".equals(UserConfig.phone)) {
            ViewInject.toast(context, getString(R.string.no_phone_tip));
            startActivity(new Intent(context, BindPhoneActivity.class));
        } else {
            final String title = mtitle.getText().toString();
            if (StringUtils.isEmpty(title)) {
                ViewInject.toast(context, getString(R.string.fabuhint));
            } else {
                // The parsed values are compared below with seconds from System.currentTimeMillis,
                // so the comparison treats them as epoch seconds.
                final long start_time = StringUtils.time(mstartTime.getText().toString());
                final long end_time = StringUtils.time(mendTime.getText().toString());

                // A zero from StringUtils.time is treated as a missing time.
                if (start_time == 0 || end_time == 0) {
                    ViewInject.toast(context, getString(R.string.qxzsj));
                } else if (StringUtils.isEmpty(address)) {
                    ViewInject.toast(context, getString(R.string.qxzdizhi));
                } else {
                    final String content = mcontent.getText().toString();

                    long ctime = System.currentTimeMillis() / 1000;
                    // The check rejects either time if it is earlier than now. For example, a
                    // start of 10:00 entered at 10:05 is refused. The order of start and end is
                    // not compared here.
                    if (start_time < ctime || end_time < ctime) {
                        ViewInject.toast(context, getString(R.string.release_time_tip));
                    } else {

                        free_custom = mcusfee.getText().toString();
                        // cost_aa is 0 when no fee box is checked or the custom text was edited.
                        // In that case the text must not be empty. For example, unchecking the
                        // only checked fee box with an empty field gives this prompt.
                        if (StringUtils.isEmpty(free_custom) && cost_aa == 0) {
                            ViewInject.toast(context, "请输入自定义费用");
                        } else {

                            // Save stays disabled until onFinish, so a second tap cannot post the
                            // form twice while a request is running.
                            msave.setClickable(false);

                            HttpParams params = new HttpParams();
                            params.put("user_id", UserConfig.user_id);
                            params.put("title", title);
                            params.put("catalog_id", catalogid);
                            params.put("parent_id", parentid);
                            params.put("custom_catalog_name", custom_name);
                            params.put("start_time", start_time);
                            params.put("end_time", end_time);
                            params.put("province", province);
                            params.put("city", city);
                            params.put("district", district);
                            params.put("address", address);
                            params.put("limit_sex", limit_sex);
                            params.put("limit_number_is", limit_number_is);
                            params.put("limit_number", number);
                            params.put("age_start", age_start);
                            params.put("age_end", age_end);
                            params.put("cost_aa", cost_aa);
                            params.put("cost", free_custom);
                            params.put("content", content);

                            String[] paths = new String[Bimp.tempSelectBitmap.size()];
                            // file keys are numbered consecutively over the images that have a path
                            int m = 0;
                            for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
                                paths[i] = Bimp.tempSelectBitmap.get(i).getImagePath();
                                if (paths[i] != null) {
                                    try {
                                        // When scaling throws, that image is skipped without using
                                        // a key number. For example, images A (scales), B (null
                                        // path) and C (scales) are sent as file[0] and file[1].
                                        params.put("file[" + m + "]", BitmapUtils.scal(paths[i]));
                                        m++;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // refuse comes from the arguments and is sent as hide_friend.
                            params.put("hide_friend", refuse);
                            // latitude and longitude are the activity's location. The _o pair is
                            // taken from UserConfig, which can differ from the chosen place.
                            params.put("latitude", latitude);
                            params.put("longitude", longitude);
                            params.put("latitude_o", UserConfig.latitude);
                            params.put("longitude_o", UserConfig.longitude);

                            HttpUtil.post("/api/activity/create", params.get(), new JsonHttpResponseHandler() {

                                @Override
                                public void onStart() {
                                    // The dialog opened here is closed in onFinish, which also
                                    // runs after a failure.
                                    dialog = ProgressDialog.show(context,
                                            getString(R.string.PleaseWait), getString(R.string.Loading));
                                }


                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    try {
                                        final int error_code = response.getInt("error_code");
                                        final String message = response.getString("message");

                                        // Only an error_code of 1000 counts as success. Any other
                                        // code shows the server's message.
                                        if (error_code == 1000) {
                                            final int activity_id = response.getInt("activity_id");
                                            final String photo_list = response.getString("photo_list");
                                            final String photo_thumbnail = response.getString("photo_thumbnail");
                                            // Only the title field is cleared. The other form
                                            // values stay as they were.
                                            mtitle.setText("");

                                            View successView = inflater.inflate(R.layout.dialog_release_success, null);
                                            ViewInject inject = ViewInject.create();
                                            successDialog = inject.getDialogView(context, "", successView);

                                            // Clearing the shared list and Bimp.max makes the next
                                            // form and the loading thread start from zero photos.
                                            // The grid shows this at the next onResume.
                                            Bimp.tempSelectBitmap.clear();
                                            Bimp.max = 0;

                                            // Two seconds later the dialog is dismissed and
                                            // ShowActivity opens with a bean. The bean is built
                                            // from the local form values and the ids and photo
                                            // fields in the response.
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    successDialog.dismiss();
                                                    // A fragment left within the two seconds opens nothing.
                                                    if (!isAdded()) {
                                                        return;
                                                    }

                                                    Intent intent = new Intent(context, ShowActivity.class);
                                                    Bundle bundle = new Bundle();

                                                    WeiGuanBean bean = new WeiGuanBean();
                                                    bean.setId(activity_id);
                                                    bean.setStart_time(start_time);
                                                    bean.setEnd_time(end_time);
                                                    bean.setParent_id(parentid);
                                                    bean.setStatus(0);
                                                    bean.setLatitude(latitude);
                                                    bean.setLongitude(longitude);
                                                    bean.setSeal(3);
                                                    bean.setMessage_count(0L);
                                                    bean.setMember_count(0L);
                                                    bean.setDistance(0.1);
                                                    bean.setGrade(UserConfig.grade);
                                                    bean.setCredit(UserConfig.credit);
                                                    bean.setUser_id(UserConfig.user_id);
                                                    bean.setNickname(UserConfig.nickname);
                                                    bean.setHead_thumb(UserConfig.portrait_thumb);
                                                    bean.setTitle(title);
                                                    bean.setDistrict(district);
                                                    bean.setAddress(address);
                                                    // The limit label is either the number or the "no
                                                    // limit" string. The form itself never changes
                                                    // limit_number_is from 0.
                                                    if (limit_number_is == 1) {
                                                        bean.setLimit_number(String.valueOf(number));
                                                    } else {
                                                        bean.setLimit_number(getString(R.string.buxiang));
                                                    }
                                                    // The label is the catalog name unless a custom
                                                    // catalog name was passed. In that case it is the
                                                    // "other" string.
                                                    if (StringUtils.isEmpty(custom_name)) {
                                                        bean.setLabel(catalogName);
                                                    } else {
                                                        bean.setLabel(getString(R.string.other));
                                                    }
                                                    bean.setCost_aa(cost_aa);
                                                    bean.setCost(free_custom);
                                                    bean.setAge_start(age_start);
                                                    bean.setAge_end(age_end);
                                                    bean.setLimit_sex(limit_sex);
                                                    bean.setContent(content);

                                                    bean.setPhoto_list(photo_list);
                                                    bean.setPhoto_thumbnail(photo_thumbnail);

                                                    bundle.putSerializable("mimi.weiguan.bean", bean);
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                }
                                            }, 2000L);
                                        } else {
                                            ViewInject.longToast(context, message);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // This overload handles a non-JSON error body and the next one
                                // handles a JSON error body. Both show the same network failure
                                // toast.
                                @Override
                                public void onFailure(int statusCode,
                                                      Header[] headers, String responseString,
                                                      Throwable throwable) {
                                    ViewInject.toast(context,
                                            getString(R.string.NetworkFailure));
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers,
                                                      Throwable throwable,
                                                      JSONObject errorResponse) {
                                    ViewInject.toast(context,
                                            getString(R.string.NetworkFailure));
                                }

                                @Override
                                public void onFinish() {
                                    // Runs after success and after failure, so it pairs with
                                    // onStart and the setClickable(false) in save.
                                    dialog.dismiss();
                                    msave.setClickable(true);
                                }
                            });
                        }
                    }
                }
            }

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Each group of three acts like a radio group that also allows none to be checked. For
        // example, checking man while woman is checked makes msex1.setChecked(false) call back
        // into the cb_woman case, which sets limit_sex to 0. After that returns, limit_sex = 1
        // runs. The assignment must come after the siblings are unchecked, or their reset would
        // overwrite it.
        switch (buttonView.getId()) {

            case R.id.cb_woman:
                if (isChecked) {
                    msex2.setChecked(false);
                    msex3.setChecked(false);

                    limit_sex = 2;
                } else {
                    limit_sex = 0;
                }
                break;

            case R.id.cb_man:
                if (isChecked) {
                    msex1.setChecked(false);
                    msex3.setChecked(false);

                    limit_sex = 1;
                } else {
                    limit_sex = 0;
                }
                break;

            case R.id.cb_nolimit:
                if (isChecked) {
                    msex1.setChecked(false);
                    msex2.setChecked(false);
                }
                // The no-limit box gives 0 whether it is checked or unchecked.
                limit_sex = 0;
                break;

            // The age boxes follow the same pattern. Unchecking any of them resets both bounds to
            // 0.
            case R.id.cb_age1:
                if (isChecked) {
                    age2.setChecked(false);
                    age3.setChecked(false);

                    age_start = 18;
                    age_end = 24;
                } else {
                    age_start = 0;
                    age_end = 0;
                }
                break;


            case R.id.cb_age2:
                if (isChecked) {
                    age1.setChecked(false);
                    age3.setChecked(false);

                    age_start = 24;
                    age_end = 30;
                } else {
                    age_start = 0;
                    age_end = 0;
                }
                break;


            case R.id.cb_age3:
                if (isChecked) {
                    age2.setChecked(false);
                    age1.setChecked(false);

                    age_start = 30;
                    age_end = 0;
                } else {
                    age_start = 0;
                    age_end = 0;
                }
                break;

            // Unchecking a fee box leaves cost_aa at 0. save then needs custom fee text.
            case R.id.cb_pri1:
                if (isChecked) {
                    fee2.setChecked(false);
                    fee3.setChecked(false);
                    cost_aa = 1;
                } else {
                    cost_aa = 0;
                }
                break;

            case R.id.cb_pri2:
                if (isChecked) {
                    fee1.setChecked(false);
                    fee3.setChecked(false);
                    cost_aa = 2;
                } else {
                    cost_aa = 0;
                }
                break;

            case R.id.cb_pri3:
                if (isChecked) {
                    fee2.setChecked(false);
                    fee1.setChecked(false);
                    cost_aa = 3;
                } else {
                    cost_aa = 0;
                }
                break;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // adapterPhoto exists by now, because onCreateView runs initDatas before the first
        // onResume. The refresh picks up changes made to the Bimp list while the album or gallery
        // was open.
        adapterPhoto.update();
    }

    private void showStartTime() {
        // The picker is seeded with the initial string and given mstartTime. save reads the text
        // of that view back when publishing.
        DateTimePickDialog startDialog = new DateTimePickDialog(activity, initStartDateTime);
        startDialog.dateTimePicKDialog(mstartTime);
    }

    private void showEndTime() {
        DateTimePickDialog endDialog = new DateTimePickDialog(activity, initEndDateTime);
        endDialog.dateTimePicKDialog(mendTime);
    }

    /**
     * The current location is passed so the picker can open at it. The result is matched in
     * onActivityResult by result code 10, not by this request code 9.
     */
    private void selectAddress() {
        Intent intent = new Intent(context, SelectAddress2Activity.class);
        Bundle bundle = new Bundle();
        bundle.putString("province", province);
        bundle.putString("city", city);
        bundle.putString("district", district);
        bundle.putString("address", address);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        intent.putExtras(bundle);
        startActivityForResult(intent, 9);
    }


    private void changescolor(int position) {
        // The tab at the given index gets the main color and a visible underline, and all other
        // tabs are black with hidden underlines. Each tab-row child must be a TextView for the
        // cast.
        for (int i = 0; i < ll_actionitem.getChildCount(); i++) {
            if (i != position) {
                ((TextView) ll_actionitem.getChildAt(i)).setTextColor(Color.BLACK);
                ra_actitemline.getChildAt(i).setVisibility(View.INVISIBLE);
            } else {
                ((TextView) ll_actionitem.getChildAt(i)).setTextColor(getResources().getColor(R.color.main_1));
                ra_actitemline.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }

        // The pager is resized after every tab change, because page 3 grows with the photo count.
        viewPagerHeight(position);
    }

    /**
     * This request code is matched by the TAKE_PICTURE case in onActivityResult.
     */
    private static final int TAKE_PICTURE = 1;
    private GridAdapter adapterPhoto;
    public static Bitmap bimap;
    /**
     * onActivityResult rebuilds the photo's path from this name. photo sets it just before the
     * camera starts, so the two must match.
     */
    private String IMAGE_FILE_NAME = System.currentTimeMillis() + ".jpg";

    /**
     * When external storage is mounted, the camera is told to write the image to DCIM under a new
     * timestamp name. Otherwise the intent carries no output location.
     */
    public void photo() {
        Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            IMAGE_FILE_NAME = System.currentTimeMillis() + ".jpg";
            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM);
            File imagePath = new File(path, IMAGE_FILE_NAME);
            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(imagePath));
        }
        startActivityForResult(getImageByCamera, TAKE_PICTURE);
    }

    @SuppressLint("HandlerLeak")
    private class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater; // 视图容器
        private boolean shape;
        private int selectedPosition = -1;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public void update() {
            // Bimp.max is raised toward the list size on a background thread, and each step
            // refreshes the grid.
            loading();
        }

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // With 9 photos no add tile is shown. Otherwise there is one extra, so 4 photos give 5
            // tiles.
            if (Bimp.tempSelectBitmap.size() == 9) {
                return 9;
            }
            return (Bimp.tempSelectBitmap.size() + 1);
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled tiles keep their ViewHolder in the view tag, so each tile looks up its
            // image only once.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The add tile draws the placeholder icon and the other tiles draw their selected
            // bitmaps.
            if (position == Bimp.tempSelectBitmap.size()) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), R.mipmap.icon_addpic_unfocused));
                if (position == 9) {
                    holder.image.setVisibility(View.GONE);
                }
            } else {
                holder.image.setImageBitmap(Bimp.tempSelectBitmap.get(position)
                        .getBitmap());
            }

            return convertView;
        }


        public void loading() {
            // Each step raises Bimp.max by one and posts a refresh, and the loop stops with a
            // final post once max equals the list size. For example, max 0 with 3 photos posts
            // four messages.
            new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        if (Bimp.max == Bimp.tempSelectBitmap.size()) {
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                            break;
                        } else {
                            Bimp.max += 1;
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }
                }
            }).start();
        }

        private class ViewHolder {
            public ImageView image;
        }

        /**
         * A Handler built without a Looper binds to the thread that creates it, here the UI thread
         * in initDatas. The background messages therefore touch views on the UI thread.
         */
        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // After each refresh the pager is resized for the current page, since the
                        // grid may have gained a row.
                        adapterPhoto.notifyDataSetChanged();
                        viewPagerHeight(viewpager.getCurrentItem());
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private void viewPagerHeight(int position) {
        // Pages 0 to 2 are always 130dp tall. Page 3 gets 74dp per tile row plus 106dp. For
        // example, 4 photos give 5 tiles, ceil(5/3) = 2 rows, and 254dp. 9 photos give 3 rows and
        // 328dp. With no photos it is 180dp, which equals the one-row result for the lone add
        // tile.
        int height = DensityUtils.dip2px(context, 130);
        if (position == 3) {
            if (Bimp.tempSelectBitmap.size() > 0) {
                int row;
                // The add tile counts as a tile only below 9 photos, which matches
                // GridAdapter.getCount.
                if(Bimp.tempSelectBitmap.size() < 9){
                    row = (int) Math.ceil((Bimp.tempSelectBitmap.size() + 1) / 3.0);
                }else{
                    row = (int) Math.ceil((Bimp.tempSelectBitmap.size()) / 3.0);
                }
                height = DensityUtils.dip2px(context, row * 74 + 106);
            } else {
                height = DensityUtils.dip2px(context, 180);
            }
        }

        viewpagerParams.height = height;
        viewpager.setLayoutParams(viewpagerParams);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 10 is read from the address picker, whatever the request code. It replaces
        // all six location fields and reads the extras from data.
        switch (resultCode) {
            case 10:
                Bundle bundle = data.getExtras();
                province = bundle.getString("province");
                city = bundle.getString("city");
                district = bundle.getString("district");
                address = bundle.getString("address");
                longitude = bundle.getDouble("longitude");
                latitude = bundle.getDouble("latitude");
                maddress.setText(address);
                break;
        }

        switch (requestCode) {
            case TAKE_PICTURE:
                // A picture is added only while fewer than 9 are selected, which keeps the
                // 9-tile limit used by GridAdapter.
                if (Bimp.tempSelectBitmap.size() < 9 && resultCode == Activity.RESULT_OK) {
                    Bitmap bm = null;
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        File path = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM);
                        File file = new File(path, IMAGE_FILE_NAME);
                        String fpath = Uri.fromFile(file).getPath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A subsampled bitmap is decoded for the tile. The full path is stored so
                        // that save can scale the original file.
                        options.inSampleSize = 5;
                        bm = BitmapFactory.decodeFile(fpath, options);
                        ImageItem takePhoto = new ImageItem();
                        takePhoto.setBitmap(bm);
                        takePhoto.setThumbnailPath(fpath);
                        // The image path is set so that save finds the file through getImagePath
                        // and uploads it.
                        takePhoto.setImagePath(fpath);
                        Bimp.tempSelectBitmap.add(takePhoto);
                    } else {
                        // Without mounted storage nothing is added, because photo gave the camera
                        // no output file.
                        ViewInject.toast(context,getString(R.string.memory_card_not_found));
                    }
                }
                break;
        }
    }
}
