package wsdl.mimi.manage;

import java.util.Random;

import org.json.JSONArray;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import wsdl.mimi.TestServer;
import wsdl.mimi.config.UserConfig;

/** Setup for the activity-management tests: members, activities and applications on the stand-in server. */
final class Mg {
	private static final Random RANDOM = new Random();

	private Mg() {
	}

	/** Registers a member (password "secret") with an optional age (0 = none); returns its user_id. */
	static int member(String nickname, int age) {
		TestServer.start();
		int id = TestServer.register("13" + String.format("%09d", RANDOM.nextInt(1000000000)), "secret", nickname);
		if (age > 0) TestServer.call("/api/member/update", "user_id", id, "birthday", System.currentTimeMillis() / 1000 - age * 366L * 86400);
		return id;
	}

	/** Registers a member and signs it in, as LoginActivity and MainActivity leave UserConfig. */
	static int login(String nickname) {
		int id = member(nickname, 0);
		UserConfig.user_id = id;
		UserConfig.screenWidth = 1080;
		UserConfig.screenHeight = 1920;
		return id;
	}

	/** Publishes an activity starting in an hour; returns its id. */
	static int activity(int publisher, String title) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		return TestServer.call("/api/activity/create", "user_id", publisher, "title", title, "parent_id", 1, "catalog_id", 6,
				"province", "广东", "city", "佛山", "district", "顺德区", "address", "大良", "cost", "0", "content", "一起来",
				"latitude", 22.8, "longitude", 113.2, "start_time", now + 3600, "end_time", now + 7200).getInt("activity_id");
	}

	/** member applies to aid; agree = the publisher accepts; returns the apply id. */
	static int apply(int member, int aid, boolean agree) throws Exception {
		TestServer.call("/api/activity/apply", "user_id", member, "activity_id", aid);
		int applyId = new JSONArray(get("/api/member/my-activity?page=1&user_id=" + member)).getJSONObject(0).getInt("apply_id");
		if (agree) TestServer.call("/api/member/apply-status", "status", 1, "ids", applyId);
		return applyId;
	}

	static String get(String pathAndQuery) throws Exception {
		try (java.io.InputStream in = new java.net.URL(TestServer.start() + pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Lays the list out and returns its row at position i. */
	static ViewGroup row(ListView lv, int i) {
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 1920);
		return (ViewGroup) lv.getChildAt(i - lv.getFirstVisiblePosition() + lv.getHeaderViewsCount());
	}
}
