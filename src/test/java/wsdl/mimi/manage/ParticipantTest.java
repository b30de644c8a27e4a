/*
 * Checks that an activity's participant list shows only the member applied with true and leaves
 * out the one applied with false, then reads that single row's nickname and age.
 */
package wsdl.mimi.manage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.woyao.ParticipantActivity;

@RunWith(RobolectricTestRunner.class)
public class ParticipantTest {

	@Test
	public void listsOnlyTheConfirmedMembers() throws Exception {
		int pub = TestServer.login("发起人");
		int aid = Mg.activity(pub, "骑行");
		// This member is applied with false and must not be listed, which is why the count below
		// is 1.
		TestServer.apply(TestServer.member("等待者"), aid, false);
		TestServer.apply(Mg.member("伙伴", 28), aid, true);
		Activity a = Robolectric.buildActivity(ParticipantActivity.class, new Intent().putExtra("activity_id", aid)).setup().get();
		ListView lv = a.findViewById(R.id.lv_list);
		TestServer.await(() -> lv.getAdapter() != null);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("伙伴", ((TextView) Mg.row(lv, 0).findViewById(R.id.tv_nickname)).getText().toString());
		// Mg.member set the birthday 28 × 366 days back, a little over 28 years, so an age worked
		// out from it reads 28.
		assertEquals("28", ((TextView) Mg.row(lv, 0).findViewById(R.id.tv_age)).getText().toString());
	}
}
