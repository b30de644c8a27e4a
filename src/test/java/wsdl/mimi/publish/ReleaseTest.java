/*
 * Drives the first publish screen, ReleaseFragment, in a host activity under Robolectric and
 * checks the arguments it hands to NextReleaseFragment. TestServer is started before each test;
 * open() then hosts the fragment, either fresh or with a bean to republish, and waits for the
 * label grid's adapter. Category buttons and tile clicks change the tiles and which one is
 * checked. next() presses the next button, asserts that step 2 is shown and returns its Bundle.
 * The custom label path runs SelectCusLabelActivity itself and feeds its result back to the host.
 */
package wsdl.mimi.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.fragment.woyao.NextReleaseFragment;
import wsdl.mimi.activity.fragment.woyao.ReleaseFragment;
import wsdl.mimi.activity.woyao.SelectCusLabelActivity;
import wsdl.mimi.bean.CatalogBean;
import wsdl.mimi.bean.WeiGuanBean;

/** Publish step 1: the label from /api/catalog/index or a custom one, then on to step 2. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {

	private FragmentActivity a;
	/**
	 * The fragment's label grid; tile() reads its adapter items by position.
	 */
	private GridView grid;

	@Before
	public void setUp() {
		TestServer.start();
	}

	/**
	 * Arguments are set before Pub.host attaches the fragment: null means a fresh publish, and a
	 * Bundle holding mimi.weiguan.bean means a republish.
	 */
	private void open(Bundle args) {
		ReleaseFragment rf = new ReleaseFragment();
		rf.setArguments(args);
		a = Pub.host(rf).get();
		grid = (GridView) a.findViewById(R.id.gv_list_catalog_sub);
		// The tests read counts and tiles right after opening, so without this wait they would
		// meet a grid with no adapter.
		TestServer.await(() -> grid.getAdapter() != null);
	}

	private CatalogBean tile(int i) {
		return (CatalogBean) grid.getAdapter().getItem(i);
	}

	/** Presses 下一步 and returns the arguments step 2 was opened with. */
	private Bundle next() {
		a.findViewById(R.id.bt_next).performClick();
		// Fails here, rather than at the Bundle checks, when the click left the screen on step 1,
		// as it does when no label is checked.
		assertTrue(Pub.shown(a) instanceof NextReleaseFragment);
		return Pub.shown(a).getArguments();
	}

	@Test
	public void pickASubLabelAndGoOn() {
		open(null);
		assertEquals(7, grid.getAdapter().getCount()); // 全部 + the six children of 运动
		a.findViewById(R.id.rb_disport).performClick();
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals("电影", tile(2).getName());
		grid.performItemClick(null, 2, 2);
		assertTrue(tile(2).isCheck());
		Bundle b = next();
		// 电影 sends catalog.id 13 under parent.id 2, and refuse.val is 0 because the hide toggle
		// was never pressed on this fresh publish.
		assertEquals(13, b.getInt("catalog.id"));
		assertEquals(2, b.getInt("parent.id"));
		assertEquals("电影", b.getString("catalog.name"));
		assertEquals(0, b.getInt("refuse.val"));
	}

	@Test
	public void noLabelOnlyToasts() {
		open(null);
		// A fresh open has no tile checked, so the click only shows a toast and the screen stays
		// ReleaseFragment.
		a.findViewById(R.id.bt_next).performClick();
		assertEquals("请选择要发布的标签", ShadowToast.getTextOfLatestToast());
		assertTrue(Pub.shown(a) instanceof ReleaseFragment);
	}

	@Test
	public void customLabel() {
		open(null);
		a.findViewById(R.id.tv_custom_label).performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SelectCusLabelActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(1, r.intent.getIntExtra("catalog.parentid", 0));

		SelectCusLabelActivity s = Robolectric.buildActivity(SelectCusLabelActivity.class, r.intent).setup().get();
		s.findViewById(R.id.bt_save).performClick();
		assertEquals("请输入标签名称", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
		s.findViewById(R.id.rb_eat).performClick();
		((EditText) s.findViewById(R.id.et_name)).setText("夜宵");
		s.findViewById(R.id.bt_save).performClick();
		assertEquals(7, shadowOf(s).getResultCode());
		Intent data = shadowOf(s).getResultIntent();
		assertEquals(4, data.getIntExtra("parent_id", 0));

		// Once the result is delivered, the grid moves to parent 4 and the new label is added as
		// the checked tile.
		shadowOf(a).receiveResult(r.intent, 7, data);
		assertEquals(6, grid.getAdapter().getCount()); // 全部 + the four children of 吃喝 + 夜宵
		assertEquals("夜宵", tile(5).getName());
		assertTrue(tile(5).isCheck());
		Bundle b = next();
		// A custom label has no catalog id, so catalog.id is 0 and the name travels in
		// catalog.custom_name instead of catalog.name.
		assertEquals(0, b.getInt("catalog.id"));
		assertEquals(4, b.getInt("parent.id"));
		assertEquals("夜宵", b.getString("catalog.custom_name"));
	}

	@Test
	public void republishedBeanPrefillsBothSteps() {
		// Parent 1 with catalog 8 is the 羽毛球 tile at position 3 of the opening category, and
		// hide_friend 1 should turn the tb_hy toggle on.
		WeiGuanBean bean = bean(1, 8, "羽毛球");
		bean.setTitle("周末羽毛球");
		bean.setAddress("体育馆");
		republish(bean);
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing()); // one catalog load, its dialog closed
		assertTrue(((ToggleButton) a.findViewById(R.id.tb_hy)).isChecked());
		assertTrue(tile(3).isCheck());
		Bundle b = next();
		assertEquals(8, b.getInt("catalog.id"));
		assertEquals(1, b.getInt("refuse.val"));
		assertEquals("羽毛球", b.getString("catalog.name"));
		assertEquals("周末羽毛球", ((TextView) a.findViewById(R.id.et_acttitle)).getText().toString());
		assertEquals("体育馆", ((TextView) a.findViewById(R.id.tv_end_address_txt)).getText().toString());
	}

	/** An activity to republish, with friends hidden. */
	private static WeiGuanBean bean(int parent, int catalog, String label) {
		WeiGuanBean bean = new WeiGuanBean();
		bean.setParent_id(parent);
		bean.setCatalog_id(catalog);
		bean.setLabel(label);
		bean.setHide_friend(1);
		return bean;
	}

	private void republish(WeiGuanBean bean) {
		Bundle args = new Bundle();
		args.putSerializable("mimi.weiguan.bean", bean);
		open(args);
	}

	@Test
	public void aRepublishedBeanOfAnotherCategoryPrefillsItsLabel() {
		// Parent 2 is not the opening category, yet tile 2 is 电影 without any category click, so a
		// republish opens the grid on the bean's parent.
		republish(bean(2, 13, "电影"));
		assertEquals("电影", tile(2).getName());
		assertTrue(tile(2).isCheck());
		assertTrue(((ToggleButton) a.findViewById(R.id.tb_hy)).isChecked());
		Bundle b = next();
		assertEquals(13, b.getInt("catalog.id"));
		assertEquals(2, b.getInt("parent.id"));
		assertEquals("电影", b.getString("catalog.name"));
	}

	@Test
	public void turningTheHideToggleOffIsSent() {
		republish(bean(1, 8, "羽毛球"));
		// The click turns the prefilled toggle off, and refuse.val follows it to 0.
		a.findViewById(R.id.tb_hy).performClick();
		assertEquals(0, next().getInt("refuse.val"));
	}

	@Test
	public void anotherCategoryDropsTheSubLabelPickedBefore() {
		open(null);
		// Position 3 is checked in the opening category; after the category switch that pick is
		// dropped, so next only shows a toast.
		grid.performItemClick(null, 3, 3);
		a.findViewById(R.id.rb_disport).performClick();
		a.findViewById(R.id.bt_next).performClick();
		assertEquals("请选择要发布的标签", ShadowToast.getTextOfLatestToast());
		assertTrue(Pub.shown(a) instanceof ReleaseFragment);
	}
}
