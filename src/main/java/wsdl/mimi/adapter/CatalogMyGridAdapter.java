package wsdl.mimi.adapter;

import android.content.Context;

import java.util.List;

import wsdl.mimi.bean.CatalogBean;

/**
 * 我的标签：子目录多选
 */
public class CatalogMyGridAdapter extends CatalogGridAdapter {

	public CatalogMyGridAdapter(Context context, List<CatalogBean> datas) {
		super(context, datas);
	}

	// The grid has no item listener, so each cell toggles its own child.
	@Override
	protected void choose(CatalogBean data) {
		data.setCheck(!data.isCheck());
	}
}
