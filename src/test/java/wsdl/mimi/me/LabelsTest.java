/*
 * Tests the two label screens. The first test stores one catalog choice on the server and opens
 * the label list. It changes ticks in the first group's grid and in a second group that must be
 * expanded first, then saves and compares the member's catalogs on the server. The second test
 * passes twelve impressions in the mimi.mylabel extra and checks that each one is laid out in the
 * tile rows with its quantity.
 */
package wsdl.mimi.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.wode.MyAllLabelActivity;
import wsdl.mimi.activity.wode.MyLabelActivity;
import wsdl.mimi.bean.CatalogBean;
import wsdl.mimi.bean.ImpressionBean;
import wsdl.mimi.config.UserConfig;

@RunWith(RobolectricTestRunner.class)
public class LabelsTest {

	@Test
	public void myLabelsShowMyChoicesTickedAndSaveTheTickedOnes() throws Exception {
		int me = TestServer.login("标签");
		TestServer.call("/api/member/label", "user_id", me, "ids", "6");
		Activity a = Robolectric.setupActivity(MyLabelActivity.class);
		ListView list = a.findViewById(R.id.lv_catalog);
		TestServer.await(() -> list.getAdapter() != null);
		// The first group starts expanded, and its first grid item is ticked from the saved
		// choice.
		assertEquals(5, list.getAdapter().getCount());
		View sport = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, sport.findViewById(R.id.ll_child).getVisibility());
		GridView grid = sport.findViewById(R.id.gv_list);
		assertTrue(((CatalogBean) grid.getAdapter().getItem(0)).isCheck());
		grid.getAdapter().getView(1, null, grid).performClick();
		grid.getAdapter().getView(0, null, grid).performClick();

		View fun = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, fun.findViewById(R.id.ll_child).getVisibility());
		// Clicking the collapsed header expands the group, but the built view does not change by
		// itself. getView is called again with the old view as convertView to read the new state.
		fun.findViewById(R.id.rl_box).performClick();
		fun = list.getAdapter().getView(1, fun, list);
		assertEquals(View.VISIBLE, fun.findViewById(R.id.ll_child).getVisibility());
		GridView funGrid = fun.findViewById(R.id.gv_list);
		funGrid.getAdapter().getView(0, null, funGrid).performClick();

		a.findViewById(R.id.bt_save).performClick();
		TestServer.await(a::isFinishing);
		assertEquals("[7,12]", TestServer.call("/api/catalog/member", "user_id", me).getJSONArray("my").toString());
	}

	@Test
	public void allLabelsShowEveryImpressionWithoutMore() {
		ArrayList<ImpressionBean> labels = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			ImpressionBean bean = new ImpressionBean();
			bean.setLabel("印象" + i);
			bean.setQuantity(i * 10);
			labels.add(bean);
		}
		// Tile rows are filled to UserConfig.screenWidth, so it must be set before the screen
		// starts.
		UserConfig.screenWidth = 1080; // as StartActivity sets it
		Intent intent = new Intent().putParcelableArrayListExtra("mimi.mylabel", labels);
		Activity a = Robolectric.buildActivity(MyAllLabelActivity.class, intent).setup().get();
		LinearLayout box = a.findViewById(R.id.ll_box);
		ArrayList<String> shown = new ArrayList<>();
		for (int r = 0; r < box.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) box.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				TextView title = row.getChildAt(i).findViewById(R.id.iv_title);
				// Each entry reads title=quantity; bean 11 has quantity 11 × 10, giving
				// "印象11=110".
				shown.add(title.getText() + "=" + ((TextView) row.getChildAt(i).findViewById(R.id.iv_quantity)).getText());
			}
		}
		assertEquals(12, shown.size());
		assertTrue(shown.contains("印象11=110"));
		// Twelve tiles must not all fit one row at this width.
		assertFalse(box.getChildCount() < 2);
	}
}
