/*
 * Lists all of the user's impression labels, passed in the intent under "mimi.mylabel". onCreate
 * hands them to an ImpressionAdapter with showMore set to false and calls CreateView on mbox. It
 * then sets the box's height to its measured height plus the adapter's getCreateHeight.
 */
package wsdl.mimi.activity.wode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.stat.StatService;

import java.util.ArrayList;

import wsdl.mimi.R;
import wsdl.mimi.adapter.ImpressionAdapter;
import wsdl.mimi.bean.ImpressionBean;

public class MyAllLabelActivity extends Activity implements View.OnClickListener {

    private ImageView mback;
    private LinearLayout mbox;

    private ArrayList<ImpressionBean> implist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_all_label);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            implist = bundle.getParcelableArrayList("mimi.mylabel");
        }
        mback = (ImageView) findViewById(R.id.iv_back);
        mbox = (LinearLayout) findViewById(R.id.ll_box);
        mback.setOnClickListener(this);

        ImpressionAdapter adapter = new ImpressionAdapter(this, implist, mbox);
        adapter.showMore = false;
        adapter.CreateView();

        // Both specs are UNSPECIFIED with size 0, so measure reports the box's unconstrained
        // height.
        int mswidth = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int msheight = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        mbox.measure(mswidth, msheight);
        ViewGroup.LayoutParams params = mbox.getLayoutParams();
        // Example: a measured height of 300 px plus getCreateHeight 120 gives 420. The params
        // object is changed in place and not passed back through setLayoutParams.
        params.height = mbox.getMeasuredHeight() + adapter.getCreateHeight();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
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

}
