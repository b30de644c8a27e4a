package wsdl.mimi.manage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import wsdl.mimi.TestServer;

/** Setup for the activity-management tests: members of an age and activities on the stand-in server, and list rows. */
final class Mg {
	private Mg() {
	}

	/** Registers a member (password "secret") of the given age; returns its user_id. */
	static int member(String nickname, int age) {
		int id = TestServer.member(nickname);
		TestServer.call("/api/member/update", "user_id", id, "birthday", System.currentTimeMillis() / 1000 - age * 366L * 86400);
		return id;
	}

	/** Publishes an activity starting in an hour; returns its id. */
	static int activity(int publisher, String title) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		return TestServer.call("/api/activity/create", "user_id", publisher, "title", title, "parent_id", 1, "catalog_id", 6,
				"province", "广东", "city", "佛山", "district", "顺德区", "address", "大良", "cost", "0", "content", "一起来",
				"latitude", 22.8, "longitude", 113.2, "start_time", now + 3600, "end_time", now + 7200).getInt("activity_id");
	}

	/** Scrolls the list to row i, lays it out and returns the row. */
	static ViewGroup row(ListView lv, int i) {
		lv.setSelection(i + lv.getHeaderViewsCount());
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 1920);
		return (ViewGroup) lv.getChildAt(i - lv.getFirstVisiblePosition() + lv.getHeaderViewsCount());
	}
}
