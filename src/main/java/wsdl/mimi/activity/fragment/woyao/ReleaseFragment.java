/*
 * Lets the user choose what to publish: one of five parent categories, a sub-category from a grid
 * or a custom label, plus a toggle to hide from friends, and then passes that choice on to
 * NextReleaseFragment. onCreate reads an optional WeiGuanBean from the arguments, and onCreateView
 * binds the views and, on first creation only, preselects the bean's category or else sport. Every
 * parent change goes through searchShowCatalog, which reads the catalog tree from CacheUtils or
 * fetches and caches it, and then through setAdapterCatalog, which rebuilds the grid list and the
 * arrows. The fields currentCatalogId, parentid, catalogName and custom_name hold the shared
 * selection that next() packs into a Bundle.
 */
package wsdl.mimi.activity.fragment.woyao;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.activity.fragment.BaseFragment;
import wsdl.mimi.activity.woyao.SelectCusLabelActivity;
import wsdl.mimi.adapter.CatalogSubAdapter;
import wsdl.mimi.bean.CatalogBean;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.simplecache.CacheUtils;
import wsdl.mimi.ui.MGridView;
import wsdl.mimi.ui.ViewInject;
import wsdl.mimi.utils.StringUtils;

public class ReleaseFragment extends BaseFragment implements View.OnClickListener {

    private RadioButton mrbsport, mrbdisport, mrbcasual, mrbeat, mrbhelp;// 运动、娱乐、休闲、吃喝、求助
    private MGridView mgvCatalogSub;
    private ToggleButton mtbHy;
    private Button mbtNext;
    private ImageView marrowsport, marrowdisport, marrowcasual, marroweat,
            marrowhelp;
    private TextView mcustom;

    private ProgressDialog dialog;
    private CacheUtils mcache;
    private List<CatalogBean> listCatalog;
    private CatalogSubAdapter madapterCatalog;
    /**
     * Arrow images in parent order, so index parentId - 1 belongs to that parent's radio button;
     * filled in findViewByIds and read by catalogArrow.
     */
    private ImageView[] catalogArrow;

    /**
     * currentCatalogId is 0 while no grid item is chosen, otherwise the chosen item's id (the
     * parent id itself for the All item); parentid is 0 until a grid is built; refuse is 1 to hide
     * from friends, else 0.
     */
    private int currentCatalogId = 0, parentid = 0, refuse = 0;
    /**
     * custom_name stays empty until SelectCusLabelActivity returns a label; catalogName is the
     * label text sent on, either a parent name, a sub-category name or the custom text.
     */
    private String catalogName, custom_name = "";

    private WeiGuanBean wgBean;

    private View rootView;

    private LayoutInflater inflater;

    /**
     * Grid entry for the custom label with id 0; setAdapterCatalog appends it only while its name
     * is non-empty.
     */
    private CatalogBean catalogCus = new CatalogBean();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context comes from BaseFragment; the cache holds the catalog tree that searchShowCatalog
        // reads or stores.
        mcache = new CacheUtils(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Optional bean, stored under the same key that next() forwards it with; when present
            // it preselects the category and the hide-friend state.
            wgBean = (WeiGuanBean) bundle.getSerializable("mimi.weiguan.bean");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated only on the first call; later calls reuse the same view tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_release, container,
                    false);
        }
        // A kept root view may still be attached to the previous container, and a view can have
        // only one parent, so it is detached before it is returned for reattaching.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        this.inflater = inflater;
        findViewByIds(rootView);
        initViews(rootView);
        // A kept root view still shows its grid and selection, so the data is set up only once.
        if (madapterCatalog == null) {
            initDatas();
        }
        return rootView;
    }

    private void findViewByIds(View view) {
        mrbsport = (RadioButton) view.findViewById(R.id.rb_sport);
        mrbdisport = (RadioButton) view.findViewById(R.id.rb_disport);
        mrbcasual = (RadioButton) view.findViewById(R.id.rb_casual);
        mrbeat = (RadioButton) view.findViewById(R.id.rb_eat);
        mrbhelp = (RadioButton) view.findViewById(R.id.rb_help);
        mgvCatalogSub = (MGridView) view
                .findViewById(R.id.gv_list_catalog_sub);
        mtbHy = (ToggleButton) view.findViewById(R.id.tb_hy);
        mbtNext = (Button) view.findViewById(R.id.bt_next);
        marrowsport = (ImageView) view.findViewById(R.id.iv_arrow_sport);
        marrowdisport = (ImageView) view.findViewById(R.id.iv_arrow_disport);
        marrowcasual = (ImageView) view.findViewById(R.id.iv_arrow_casual);
        marroweat = (ImageView) view.findViewById(R.id.iv_arrow_eat);
        marrowhelp = (ImageView) view.findViewById(R.id.iv_arrow_help);
        mcustom = (TextView) view.findViewById(R.id.tv_custom_label);
        // The order matches parent ids 1 to 5, which catalogArrow(parentId - 1) relies on.
        catalogArrow = new ImageView[5];
        catalogArrow[0] = marrowsport;
        catalogArrow[1] = marrowdisport;
        catalogArrow[2] = marrowcasual;
        catalogArrow[3] = marroweat;
        catalogArrow[4] = marrowhelp;
    }

    private void initViews(View view) {

        mrbsport.setOnClickListener(this);
        mrbdisport.setOnClickListener(this);
        mrbcasual.setOnClickListener(this);
        mrbeat.setOnClickListener(this);
        mrbhelp.setOnClickListener(this);

        // Hides the grid's default press highlight.
        mgvCatalogSub.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mgvCatalogSub.setOnItemClickListener(catalogSubListener);
        mbtNext.setOnClickListener(this);
        mcustom.setOnClickListener(this);
    }

    /**
     * This runs until the grid has an adapter, so a kept view keeps its custom label.
     */
    private void initDatas() {
        // 自定义内容
        catalogCus.setId(0);
        // An empty name keeps this entry out of the grid that setAdapterCatalog builds.
        catalogCus.setName("");
        catalogCus.setCheck(false);

        // A bean with a parent id from 1 to 5 restores the label, catalog id and hide-friend flag
        // and loads that parent's grid; otherwise sport (parent 1) is loaded.
        if (wgBean != null && wgBean.getParent_id() > 0
                && wgBean.getParent_id() < 6) {
            switch (wgBean.getParent_id()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    parentid = wgBean.getParent_id();
                    catalogName = wgBean.getLabel();
                    currentCatalogId = wgBean.getCatalog_id();
                    refuse = wgBean.getHide_friend();
                    // Only the value 1 turns the toggle on; any other value leaves it as laid out.
                    if (refuse == 1) {
                        mtbHy.setChecked(true);
                    }
                    // The catalog id set above makes setAdapterCatalog check the matching grid
                    // item.
                    searchShowCatalog(parentid);

                    break;

                default:
                    break;
            }
        } else {
            initCatalog();
        }
    }

    private void initCatalog() {

        searchShowCatalog(1);// 默认进来至少运动分类

    }

    /**
     * catalogName is set right away, while the grid may still be loading from the network. A new
     * parent drops the sub-category picked before, so a label must be picked again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_sport:
                // Cleared before the reload so none of the new parent's own items is shown
                // checked; the custom entry keeps its own checked state.
                currentCatalogId = 0;
                searchShowCatalog(1);
                catalogName = "运动";
                break;
            case R.id.rb_disport:
                currentCatalogId = 0;
                searchShowCatalog(2);
                catalogName = "娱乐";
                break;
            case R.id.rb_casual:
                currentCatalogId = 0;
                searchShowCatalog(3);
                catalogName = "休闲";
                break;
            case R.id.rb_eat:
                currentCatalogId = 0;
                searchShowCatalog(4);
                catalogName = "吃喝";
                break;
            case R.id.rb_help:
                currentCatalogId = 0;
                searchShowCatalog(5);
                catalogName = "求助";
                break;
            case R.id.tv_custom_label:
                // The current parent id goes along; the result comes back to onActivityResult
                // under request code 6.
                Intent intent = new Intent(context, SelectCusLabelActivity.class);
                intent.putExtra("catalog.parentid", parentid);
                startActivityForResult(intent, 6);
                break;
            case R.id.bt_next:
                next();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked; 7 carries a custom label and its parent id in the
        // extras.
        if (resultCode == 7) {

            Bundle bundle = data.getExtras();

            // Zero means no sub-category, so the rebuilt grid checks only the custom entry, which
            // is marked checked below.
            currentCatalogId = 0;
            parentid = bundle.getInt("parent_id");
            // The custom text becomes both the label sent on and the custom name that lets next()
            // proceed.
            catalogName = custom_name = bundle.getString("name");
            catalogCus.setName(custom_name);
            catalogCus.setCheck(true);

            // Reloads for the parent returned by the activity, which may differ from the current
            // one; setAdapterCatalog then updates parentid and the arrows.
            searchShowCatalog(parentid);
        }

    }

    private void next() {
        // Proceeds only with a grid item chosen or a custom label set; for example, after
        // switching parent without tapping an item and with no custom text, the toast asks for a
        // label and nothing opens.
        if (currentCatalogId == 0 && StringUtils.isEmpty(custom_name)) {
            ViewInject.toast(context, "请选择要发布的标签");
            return;
        }

        // refuse follows the toggle, which the bean's value checks when the fragment opens.
        refuse = mtbHy.isChecked() ? 1 : 0;

        // The bundle carries the whole selection; the bean is forwarded as received, possibly
        // null.
        Bundle bundle = new Bundle();
        bundle.putInt("catalog.id", currentCatalogId);
        bundle.putInt("parent.id", parentid);// 一级分类的ID
        bundle.putString("catalog.name", catalogName);
        bundle.putString("catalog.custom_name", custom_name);// 自定义的内容
        bundle.putInt("refuse.val", refuse);
        bundle.putSerializable("mimi.weiguan.bean", wgBean);

        Fragment fragment = new NextReleaseFragment();
        fragment.setArguments(bundle);
        // Handed to BaseFragment.open together with the tabcontent3 container id.
        open(fragment, R.id.tabcontent3);

    }

    private void searchShowCatalog(final int parentId) {
        // A cached tree skips the network and builds the grid at once; without one, the grid is
        // built only when the request succeeds.
        JSONArray jsonArray = mcache.getCacheCatalog();

        if (jsonArray == null) {
            HttpUtil.post("/api/catalog/index",
                    new HttpParams().get(), new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            dialog = ProgressDialog.show(
                                    context,
                                    getString(R.string.PleaseWait),
                                    getString(R.string.Loading));
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                JSONArray response) {
                            // The grid is built before the response is cached, so later calls read
                            // the cache and send no request.
                            setAdapterCatalog(response, parentId);
                            mcache.cacheCatalog(response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                String responseString, Throwable throwable) {

                            // A failure leaves the current grid, arrows and parentid unchanged;
                            // the two overloads cover plain-text and JSON-array error bodies.
                            ViewInject.toast(context,
                                    getString(R.string.NetworkFailure));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                Throwable throwable, JSONArray errorResponse) {

                            ViewInject.toast(context,
                                    getString(R.string.NetworkFailure));
                        }

                        @Override
                        public void onFinish() {
                            if (dialog.isShowing())
                                dialog.dismiss();
                        }
                    });
        } else {
            setAdapterCatalog(jsonArray, parentId);
        }
    }

    /**
     * Shows only the arrow at the given index, e.g. parent id 3 gives index 2, the casual arrow;
     * an index outside 0 to 4 hides every arrow.
     */
    private void catalogArrow(int id) {
        for (int i = 0; i < catalogArrow.length; i++) {
            if (id == i) {
                catalogArrow[i].setVisibility(View.VISIBLE);
            } else {
                catalogArrow[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds the list from the whole catalog tree: an All entry with the parent's own id, then the
     * children of the top-level object whose id matches, then the custom entry if it has a name.
     * Example: parentId 2, currentCatalogId 0, children 21 and 22 and a custom label set gives
     * All(2), 21, 22, custom, with none of the first three checked.
     */
    private void setAdapterCatalog(JSONArray jsonArray, int parentId) {

        try {
            listCatalog = new ArrayList<CatalogBean>();
            CatalogBean catalog = new CatalogBean();
            catalog.setId(parentId);
            catalog.setName("全部");

            // A checked All means the parent itself was chosen, since the All item's id equals
            // parentId.
            if (currentCatalogId == parentId) {
                catalog.setCheck(true);
            } else {
                catalog.setCheck(false);
            }

            listCatalog.add(catalog);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);

                // Only the matching parent's childs array is read; a parent id missing from the
                // tree leaves just All and the custom entry.
                if (parentId == json.getInt("id")) {
                    JSONArray jsonch = json.getJSONArray("childs");
                    for (int j = 0; j < jsonch.length(); j++) {
                        JSONObject jsonch1 = jsonch.getJSONObject(j);
                        catalog = new CatalogBean();
                        catalog.setId(jsonch1.getInt("id"));
                        catalog.setName(jsonch1.getString("name"));

                        if (currentCatalogId == jsonch1.getInt("id")) {
                            catalog.setCheck(true);
                        } else {
                            catalog.setCheck(false);
                        }

                        listCatalog.add(catalog);
                    }

                }
            }

            if (!StringUtils.isEmpty(catalogCus.getName())) {
                // The same catalogCus object is added each time, so its checked state carries over
                // between parents.
                listCatalog.add(catalogCus);
            }

            madapterCatalog = new CatalogSubAdapter(context, listCatalog);
            mgvCatalogSub.setAdapter(madapterCatalog);
            // parentid follows the grid on screen, so next() and the custom-label request use the
            // parent whose items are shown.
            parentid = parentId;
            catalogArrow(parentId - 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 二级分类的GridView Item点击事件
     */
    private AdapterView.OnItemClickListener catalogSubListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {

            // Tapping the item already chosen does nothing; the custom entry has id 0, so a tap on
            // it is ignored while currentCatalogId is 0.
            if (currentCatalogId != listCatalog.get(position).getId()) {
                currentCatalogId = listCatalog.get(position).getId();

                // The tapped item is checked and every other one is cleared.
                for (int i = 0; i < listCatalog.size(); i++) {

                    if (i != position)
                        listCatalog.get(i).setCheck(false);
                    else {
                        listCatalog.get(i).setCheck(true);

                        // An All item takes its parent's name by mapping its id 1 to 5; any other
                        // id leaves catalogName as it was.
                        if ("全部".equals(listCatalog.get(i).getName())) {
                            switch (listCatalog.get(i).getId()) {
                                case 1:
                                    catalogName = "运动";
                                    break;
                                case 2:
                                    catalogName = "娱乐";
                                    break;
                                case 3:
                                    catalogName = "休闲";
                                    break;
                                case 4:
                                    catalogName = "吃喝";
                                    break;
                                case 5:
                                    catalogName = "求助";
                                    break;

                                default:
                                    break;
                            }
                        } else {
                            // For the custom entry this is the custom text.
                            catalogName = listCatalog.get(i).getName();
                        }
                    }

                }

                // Redraws the grid so the new checked states show.
                madapterCatalog.notifyDataSetChanged();
            }

        }

    };

}
