/*
 * Tests the launch flow. The first StartActivity run records first_open as false and
 * receiving_notice as 1, then opens the guide, whose start button opens MainActivity. A second
 * launch skips the guide because the preference persists within the test.
 */
package wsdl.mimi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wsdl.mimi.R;
import wsdl.mimi.activity.GuideActivity;
import wsdl.mimi.activity.MainActivity;
import wsdl.mimi.activity.StartActivity;
import wsdl.mimi.utils.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Asserts the screen finished and returns the intent it started next.
	 */
	private Intent opened(Activity a) {
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void theFirstOpenGoesThroughTheGuideAndLaterOnesStraightToMain() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent guide = opened(start);
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		// The flag is read with a default of true, so false proves it was written.
		assertFalse(PreferenceHelper.readBoolean(start, "config", "first_open", true));
		assertEquals(1, PreferenceHelper.readInt(start, "config", "receiving_notice"));

		Activity guideScreen = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		guideScreen.findViewById(R.id.bt_start).performClick();
		assertEquals(MainActivity.class.getName(), opened(guideScreen).getComponent().getClassName());

		// A second StartActivity sees first_open already false and goes straight to MainActivity.
		Activity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), opened(again).getComponent().getClassName());
	}
}
