/*
 * Starts the label, fee and age pickers directly and checks the result code and extras each one
 * sets. The label picker loads its catalog from TestServer, so its test starts the server and
 * waits for the list adapter before it taps anything. The custom-label path starts
 * CustomLabelActivity from the intent the picker launched, then hands that result back through
 * receiveResult. The fee and age pickers need no server and are driven only by their toggle, text
 * field and intent extras.
 */
package wsdl.mimi.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.woyao.CustomLabelActivity;
import wsdl.mimi.activity.woyao.SelectAgeActivity;
import wsdl.mimi.activity.woyao.SelectFreeActivity;
import wsdl.mimi.activity.woyao.SelectLabelActivity;

/** The label, fee and age pickers nothing starts yet: what each returns when started with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	/** Taps cell i of the grid the way a finger does: the cell's own click listener. */
	private static void tapCell(GridView grid, int i) {
		// performItemClick would reach only the grid's item listener, so the cell view is built
		// and its own click listener fired instead.
		grid.getAdapter().getView(i, null, grid).performClick();
	}

	@Test
	public void labelFromTheCatalogListOrACustomOne() {
		// The catalog comes from TestServer, and the list has no adapter until the reply arrives,
		// hence the await below.
		TestServer.start();
		SelectLabelActivity s = Robolectric.setupActivity(SelectLabelActivity.class);
		ListView list = (ListView) s.findViewById(R.id.lv_catalog);
		TestServer.await(() -> list.getAdapter() != null);
		assertEquals(5, list.getAdapter().getCount());
		s.findViewById(R.id.bt_save).performClick();
		// Saving with nothing chosen only toasts.
		assertEquals("请选择标签", ShadowToast.getTextOfLatestToast());
		View sport = list.getAdapter().getView(0, null, list);
		// The first group's child grid is already visible without any tap.
		assertEquals(View.VISIBLE, sport.findViewById(R.id.ll_child).getVisibility());
		tapCell((GridView) sport.findViewById(R.id.gv_list), 2);
		s.findViewById(R.id.bt_save).performClick();
		// Cell 2 of the first group carries id 8 under parent 1, and the picker returns them under
		// result code 5.
		assertEquals(5, shadowOf(s).getResultCode());
		Intent r = shadowOf(s).getResultIntent();
		assertEquals(8, r.getIntExtra("id", 0));
		assertEquals(1, r.getIntExtra("parent_id", 0));
		assertEquals("羽毛球", r.getStringExtra("name"));

		// A fresh picker for the custom path, so the earlier choice does not carry over.
		s = Robolectric.setupActivity(SelectLabelActivity.class);
		s.findViewById(R.id.tv_custom_label).performClick();
		ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
		CustomLabelActivity c = Robolectric.buildActivity(CustomLabelActivity.class, started.intent).setup().get();
		GridView parents = (GridView) c.findViewById(R.id.gv_list);
		TestServer.await(() -> parents.getAdapter() != null);
		// Cell 2 of the parent grid becomes parent_id 3 in the final result.
		tapCell(parents, 2);
		c.findViewById(R.id.bt_save).performClick();
		assertEquals("请输入标签名称", ShadowToast.getTextOfLatestToast());
		// An empty name keeps the screen open.
		assertFalse(c.isFinishing());
		((EditText) c.findViewById(R.id.et_name)).setText("茶话会");
		c.findViewById(R.id.bt_save).performClick();
		assertEquals(7, shadowOf(c).getResultCode());
		// Handing the child's code-7 result back makes the picker finish with its own code 5: id
		// is 0, parent_id is 3 and the typed name goes under custom_name.
		shadowOf(s).receiveResult(started.intent, 7, shadowOf(c).getResultIntent());
		assertEquals(5, shadowOf(s).getResultCode());
		r = shadowOf(s).getResultIntent();
		assertEquals(0, r.getIntExtra("id", -1));
		assertEquals(3, r.getIntExtra("parent_id", 0));
		assertEquals("茶话会", r.getStringExtra("custom_name"));
	}

	@Test
	public void feeAndAgeRequirements() {
		SelectFreeActivity f = Robolectric.setupActivity(SelectFreeActivity.class);
		((ToggleButton) f.findViewById(R.id.tb_custom)).setChecked(true);
		f.findViewById(R.id.bt_save).performClick();
		assertEquals("请输入费用描述", ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());
		((EditText) f.findViewById(R.id.ed_free)).setText("50元/人");
		f.findViewById(R.id.bt_save).performClick();
		// Result code 14 carries custom=true and the typed text under the free key.
		assertEquals(14, shadowOf(f).getResultCode());
		assertTrue(shadowOf(f).getResultIntent().getBooleanExtra("custom", false));
		assertEquals("50元/人", shadowOf(f).getResultIntent().getStringExtra("free"));

		// Ages 18 to 24 preselect the second row's tick and hide the first row's tick.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SelectAgeActivity.class).putExtra("age_start", 18).putExtra("age_end", 24);
		Activity age = Robolectric.buildActivity(SelectAgeActivity.class, in).setup().get();
		assertEquals(View.VISIBLE, age.findViewById(R.id.iv_limit2).getVisibility());
		assertEquals(View.GONE, age.findViewById(R.id.iv_limit1).getVisibility());
		// Tapping the fourth row returns at once with code 18, age_start 30 and age_end 0.
		age.findViewById(R.id.rl_limit4).performClick();
		assertEquals(18, shadowOf(age).getResultCode());
		assertEquals(30, shadowOf(age).getResultIntent().getIntExtra("age_start", 0));
		assertEquals(0, shadowOf(age).getResultIntent().getIntExtra("age_end", -1));
	}
}
