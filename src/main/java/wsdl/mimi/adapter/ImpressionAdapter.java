package wsdl.mimi.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import wsdl.mimi.R;
import wsdl.mimi.activity.wode.MyAllLabelActivity;
import wsdl.mimi.bean.ImpressionBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.utils.StringUtils;

/**
 * Not a list adapter. CreateView adds label views straight into viewBox as horizontal rows,
 * wrapping by measured width, and can append a view that opens MyAllLabelActivity. Row 0 uses the
 * large layouts and later rows the small ones.
 */
public class ImpressionAdapter {

    private Context context;
    private ArrayList<ImpressionBean> implist;
    private LinearLayout viewBox;
    private int sumRow = 0;

    private int sumHeight = 0;

    /**
     * Extra horizontal pixels subtracted from the usable row width. Set it before CreateView.
     */
    public int otherWidth = 0;

    /**
     * When false, no "more" view is added and every label is laid out.
     */
    public boolean showMore = true;


    public ImpressionAdapter(Context context, ArrayList<ImpressionBean> implist, LinearLayout viewBox) {
        this.context = context;
        this.implist = implist;
        this.viewBox = viewBox;
    }

    /**
     * Each call appends new rows to viewBox without clearing existing children, and sets sumRow
     * for getCreateHeight.
     */
    public void CreateView() {
        int munit = DensityUtils.dip2px(context, 5);
        // UNSPECIFIED lets each view report its natural width for the wrap test.
        int mswidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int msheight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Usable width is the screen width minus 8dp minus otherWidth.
        int totalWidth = UserConfig.screenWidth - DensityUtils.dip2px(context, 8) - otherWidth;
        int sumWidth = 0;
        LinearLayout box = new LinearLayout(context);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        box.setLayoutParams(param);
        box.setOrientation(LinearLayout.HORIZONTAL);
        viewBox.addView(box);
        int row = 0;
        int moreSmallWidth = DensityUtils.dip2px(context, 73);
        for (int i = 0; i < implist.size(); i++) {
            // Each view is added before the width check. If the total overshoots, the next
            // iteration takes the last view back out and moves it to a new row.
            if (sumWidth <= totalWidth) {
                RelativeLayout innerView = getInnerView(row, i);
                box.addView(innerView);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) innerView.getLayoutParams();
                lp.setMargins(0, 0, munit * 2, munit);
                innerView.setLayoutParams(lp);
                innerView.measure(mswidth, msheight);
                sumWidth = sumWidth + innerView.getMeasuredWidth() + munit * 2;
                // The last item has no next iteration to move it, so an overflowing last view is
                // moved to a new row here, and sumWidth restarts from its width.
                if (i == implist.size() - 1 && sumWidth > totalWidth) {
                    box.removeViewAt(box.getChildCount() - 1);
                    box = new LinearLayout(context);
                    box.setLayoutParams(param);
                    box.setOrientation(LinearLayout.HORIZONTAL);
                    viewBox.addView(box);
                    row++;
                    RelativeLayout innerViewFirst = getInnerView(row, i);
                    box.addView(innerViewFirst);
                    LinearLayout.LayoutParams lpf = (LinearLayout.LayoutParams) innerViewFirst.getLayoutParams();
                    lpf.setMargins(0, 0, munit * 2, munit);
                    innerViewFirst.setLayoutParams(lpf);
                    innerViewFirst.measure(mswidth, msheight);
                    sumWidth = innerViewFirst.getMeasuredWidth() + munit * 2;
                }
            } else {
                // Item i-1 overflowed, so it is dropped and re-inflated for the new row, because
                // the row index selects the large or small layout. Item i follows it, and sumWidth
                // restarts from these two widths.
                box.removeViewAt(box.getChildCount() - 1);
                sumWidth = 0;
                box = new LinearLayout(context);
                box.setLayoutParams(param);
                box.setOrientation(LinearLayout.HORIZONTAL);
                viewBox.addView(box);
                row++;
                RelativeLayout innerViewFirst = getInnerView(row, i - 1);
                box.addView(innerViewFirst);
                LinearLayout.LayoutParams lpf = (LinearLayout.LayoutParams) innerViewFirst.getLayoutParams();
                lpf.setMargins(0, 0, munit * 2, munit);
                innerViewFirst.setLayoutParams(lpf);
                innerViewFirst.measure(mswidth, msheight);
                sumWidth = sumWidth + innerViewFirst.getMeasuredWidth() + munit * 2;

                RelativeLayout innerView = getInnerView(row, i);
                box.addView(innerView);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) innerView.getLayoutParams();
                lp.setMargins(0, 0, munit * 2, munit);
                innerView.setLayoutParams(lp);
                innerView.measure(mswidth, msheight);
                sumWidth = sumWidth + innerView.getMeasuredWidth() + munit * 2;
            }
            // From the third row on, once the 73dp view no longer fits, it replaces the last label
            // and layout stops. For example, 800 + 219 ≥ 1000 triggers the swap.
            if (showMore && row >= 2 && sumWidth + moreSmallWidth >= totalWidth) {
                if (box.getChildCount() > 0) {
                    box.removeViewAt(box.getChildCount() - 1);
                }
                RelativeLayout innerViewMore = getMoreView(row);
                box.addView(innerViewMore);
                break;
            }

        }

        // With fewer than three rows, the view goes at the end of the last row, replacing its last
        // label when there is no room.
        if (showMore && row < 2) {
            RelativeLayout innerViewMore = getMoreView(row);
            if(sumWidth + moreSmallWidth >= totalWidth && box.getChildCount() > 0)
            {
                box.removeViewAt(box.getChildCount() - 1);
            }
            box.addView(innerViewMore);

        }
        // This is the zero-based index of the last row.
        sumRow = row;
    }

    private RelativeLayout getInnerView(int row, int i) {
        RelativeLayout innerView = new RelativeLayout(this.context);
        if (row == 0) {
            // Thresholds: below 40 is green, 40–79 is orange, and 80 or more is red.
            // ImpressionGridAdapter uses the same bands.
            if (implist.get(i).getQuantity() < 40) {
                innerView = (RelativeLayout) LayoutInflater.from(this.context).inflate(
                        R.layout.impr_green, null);
            }
            if (implist.get(i).getQuantity() >= 40 && implist.get(i).getQuantity() < 80) {
                innerView = (RelativeLayout) LayoutInflater.from(this.context).inflate(
                        R.layout.impr_orange, null);
            }
            if (implist.get(i).getQuantity() >= 80) {
                innerView = (RelativeLayout) LayoutInflater.from(this.context).inflate(
                        R.layout.impr_red, null);
            }
        } else {
            if (implist.get(i).getQuantity() < 40) {
                innerView = (RelativeLayout) LayoutInflater.from(this.context).inflate(
                        R.layout.impr_green_small, null);
            }
            if (implist.get(i).getQuantity() >= 40 && implist.get(i).getQuantity() < 80) {
                innerView = (RelativeLayout) LayoutInflater.from(this.context).inflate(
                        R.layout.impr_orange_small, null);
            }
            if (implist.get(i).getQuantity() >= 80) {
                innerView = (RelativeLayout) LayoutInflater.from(this.context).inflate(
                        R.layout.impr_red_small, null);
            }
        }
        TextView title = (TextView) innerView.findViewById(R.id.iv_title);
        TextView quantity = (TextView) innerView.findViewById(R.id.iv_quantity);
        title.setText(implist.get(i).getLabel());
        quantity.setText(String.valueOf(implist.get(i).getQuantity()));
        // Title width is estimated as strLength × 6.5 converted as sp, plus 24dp on row 0 or 23dp
        // on small rows. For example, a length of 4 gives sp2px(26) plus padding.
        int width = (int) (StringUtils.strLength(implist.get(i).getLabel()) * 6.5);
        width = DensityUtils.sp2px(context, width);
        if (row > 0)
            width = width + DensityUtils.dip2px(context, 23);
        else
            width = width + DensityUtils.dip2px(context, 24);

        // This changes the title's existing params object in place.
        ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
        layoutParams.width = width;
        return innerView;
    }

    private RelativeLayout getMoreView(int row) {
        RelativeLayout innerView = null;
        innerView = (RelativeLayout) LayoutInflater.from(this.context).inflate(
                R.layout.impr_more_small, null);
        innerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, MyAllLabelActivity.class);
                Bundle bundle = new Bundle();
                // The full list is passed, including labels not shown here.
                bundle.putParcelableArrayList("mimi.mylabel", implist);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
        return innerView;
    }

    /**
     * One row is 34dp, and each extra row adds 23dp. For example, sumRow 2 gives 2 × 23 + 34 =
     * 80dp. The result only reflects the layout after CreateView has run.
     */
    public int getCreateHeight() {
        int uh = DensityUtils.dip2px(this.context, 34);
        if (sumRow != 0) {
            sumHeight = sumRow * DensityUtils.dip2px(this.context, 23) + uh;
            uh = sumHeight;
        }
        return uh;
    }
}
