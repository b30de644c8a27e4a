/*
 * Reuses PhotoAdapter unchanged for an image grid.
 */
package wsdl.mimi.adapter;

import android.content.Context;

import java.util.List;

/**
 * 动态详情的图片网格
 */
public class PhotoGridAdapter extends PhotoAdapter {

	public PhotoGridAdapter(Context context, List<String> list, int resource) {
		super(context, list, resource);
	}
}
