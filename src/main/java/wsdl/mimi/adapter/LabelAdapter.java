/*
 * Lays out catalog labels as rows that wrap inside a vertical container. The constructor tags each
 * CatalogBean with a background drawable chosen by its parent id. CreateView inflates one label
 * view per item and packs the labels into horizontal rows, starting a new row once the running
 * measured width passes the usable width. getCreateHeight turns the number of rows into a pixel
 * height, so CreateView must run before it, since only CreateView counts rows.
 */
package wsdl.mimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import wsdl.mimi.R;
import wsdl.mimi.bean.CatalogBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.utils.DensityUtils;

public class LabelAdapter {

	private List<CatalogBean> list;
	private Context context;
	private LinearLayout viewBox;
	/**
	 * Five label backgrounds: parent ids 1 to 5 map to indexes 0 to 4, and any other id gets no
	 * color.
	 */
	private int[] colors;
	
	private int sumHeight = 0;
	/**
	 * Counts the rows that CreateView adds and is never reset, so calling CreateView twice keeps
	 * adding to the count.
	 */
	private int sumRow = 0;

	public LabelAdapter(Context context, List<CatalogBean> list,
			LinearLayout view) {
		this.context = context;
		this.list = list;
		this.viewBox = view;
		this.colors = new int[] {
				R.drawable.bg_catalog_1,
				R.drawable.bg_catalog_2,
				R.drawable.bg_catalog_3,
				R.drawable.bg_catalog_4,
				R.drawable.bg_catalog_5
		};
		// Writes the color into each bean of the caller's list, so that list is changed in place.
		for(int i=0;i<list.size();i++){
			if (list.get(i).getParent_id() > 0
					&& list.get(i).getParent_id() < 6) {
				list.get(i).setColor(colors[list.get(i).getParent_id() - 1]);
			}
		}
	}

	public void CreateView() {
		// A 5dp unit: each label gets a 10dp right margin and a 5dp bottom margin, and the 10dp is
		// also added to the row width.
		int munit = DensityUtils.dip2px(context, 5);
		// UNSPECIFIED lets each label measure at its natural text width.
		int mswidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int msheight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// The usable row width is the screen width minus 61dp.
		int totalWidth = (UserConfig.screenWidth)
				- DensityUtils.dip2px(context, 61);
		LinearLayout box = new LinearLayout(context);// 一行
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);// 一行
		box.setLayoutParams(param);
		box.setOrientation(LinearLayout.HORIZONTAL);
		viewBox.addView(box);
		sumRow = sumRow + 1;
		int sumWidth = 0;// 控制
		for (int i = 0; i < list.size(); i++) {
			// An item is added and measured before the width is checked, so the item that pushes
			// past the limit stays on the row until the next pass. Example with a limit of 300 and
			// labels of 120 including margin: items 0 and 1 give 240 and item 2 gives 360. At item
			// 3 the else branch moves item 2 to a new row and adds item 3, giving 240.
			if (sumWidth <= totalWidth) {
				LinearLayout innerView = getInnerView(i);
				box.addView(innerView);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) innerView
						.getLayoutParams();
				lp.setMargins(0, 0, munit * 2, munit);
				innerView.setLayoutParams(lp);
				innerView.measure(mswidth, msheight);
				sumWidth = sumWidth + innerView.getMeasuredWidth() + (munit * 2);
				// The last item gets no next pass, so if it overflowed it is moved to a new row of
				// its own here.
				if ((i == list.size() - 1) && (sumWidth > totalWidth)) {
					box.removeViewAt(box.getChildCount() - 1);
					
					box = new LinearLayout(context);// 一行
					box.setLayoutParams(param);
					box.setOrientation(LinearLayout.HORIZONTAL);
					viewBox.addView(box);
					sumRow = sumRow + 1;
					LinearLayout innerViewFirst = getInnerView(i);
					box.addView(innerViewFirst);
					LinearLayout.LayoutParams lpFirst = (LinearLayout.LayoutParams) innerViewFirst
							.getLayoutParams();
					lpFirst.setMargins(0, 0, munit * 2, munit);
					innerViewFirst.setLayoutParams(lpFirst);
				}
			} else {
				// 移除最后一个
				box.removeViewAt(box.getChildCount() - 1);
				// The overflowing previous item, taken off the old row, is rebuilt from index i -
				// 1 as the new row's first label. The width then restarts from zero and counts
				// that label and the current one.
				sumWidth = 0;
				box = new LinearLayout(context);// 一行
				box.setLayoutParams(param);
				box.setOrientation(LinearLayout.HORIZONTAL);
				viewBox.addView(box);
				sumRow = sumRow + 1;
				LinearLayout innerViewFirst = getInnerView(i - 1);
				box.addView(innerViewFirst);
				LinearLayout.LayoutParams lpFirst = (LinearLayout.LayoutParams) innerViewFirst
						.getLayoutParams();
				lpFirst.setMargins(0, 0, munit * 2, munit);
				innerViewFirst.setLayoutParams(lpFirst);
				innerViewFirst.measure(mswidth, msheight);
				sumWidth = sumWidth + innerViewFirst.getMeasuredWidth()
						+ (munit * 2);

				LinearLayout innerView = getInnerView(i);
				box.addView(innerView);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) innerView
						.getLayoutParams();
				lp.setMargins(0, 0, munit * 2, munit);
				innerView.setLayoutParams(lp);
				innerView.measure(mswidth, msheight);
				sumWidth = sumWidth + innerView.getMeasuredWidth() + (munit * 2);
			}
		}
	}

	/**
	 * Inflates a fresh label view for item i, sets its name and, for parent ids 1 to 5, the same
	 * background the constructor chose.
	 */
	private LinearLayout getInnerView(int i) {
		LinearLayout innerView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.view_catalog, null);
		TextView title = (TextView) innerView.findViewById(R.id.tv_name);
		title.setText(list.get(i).getName());// 名称

		if (list.get(i).getParent_id() > 0
				&& list.get(i).getParent_id() < 6) {
			title.setBackgroundResource(colors[list.get(i).getParent_id() - 1]);
		}
		return innerView;
	}
	
	public int getCreateHeight(){
		// Every row is taken to be 34dp tall; for example, 3 rows at 68 pixels per 34dp give 204
		// pixels.
		int uh = DensityUtils.dip2px(context, 34);
		sumHeight =sumRow*uh;
		return sumHeight;
	}

}
