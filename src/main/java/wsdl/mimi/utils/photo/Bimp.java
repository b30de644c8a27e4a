/*
 * Static state for the photos picked for a post, shared by every screen in the process.
 */
package wsdl.mimi.utils.photo;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布活动时选中的图片（最多9张）
 */
public class Bimp {

	/**
	 * 已加载到发布表单九宫格的张数，不能大于tempSelectBitmap的大小
	 */
	public static int max = 0;

	public static List<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}
