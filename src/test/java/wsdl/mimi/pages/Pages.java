package wsdl.mimi.pages;

import org.json.JSONObject;

import wsdl.mimi.TestServer;
import wsdl.mimi.bean.WeiGuanBean;

/** Setup for the pages tests: activities and evaluations on the stand-in server. */
final class Pages {
	/** A 2x1 PNG, the photo the tests upload. */
	static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGP4zwAE/wEHAAH/4iOeWQAAAABJRU5ErkJggg==");

	private Pages() {
	}

	/** Publishes an open activity starting in a day, with one photo; returns its id. */
	static int publish(int uid, String title) throws Exception {
		long start = System.currentTimeMillis() / 1000 + 86400;
		return new JSONObject(TestServer.post("/api/activity/create", "file[0]", PNG, "user_id", uid, "title", title, "parent_id", 1, "catalog_id", 1,
				"start_time", start, "end_time", start + 7200, "district", "西湖区", "address", "断桥", "cost_aa", 0, "cost", "30",
				"content", title + "，一起来")).getInt("activity_id");
	}

	/** member joins a new activity of publisher, which ends, and gives the publisher the impression label. */
	static void impress(int publisher, int member, String label) throws Exception {
		int activity = publish(publisher, "聚餐");
		int apply = TestServer.apply(member, activity, true);
		TestServer.call("/api/member/over-activity", "user_id", publisher, "activity_id", activity);
		TestServer.call("/api/member/my-impression", "apply_id", apply, "user_id", member, "publisher_id", publisher, "label[0]", label);
	}

	/** The activity as /api/activity/show sends it, in the bean form the feed builds. */
	static WeiGuanBean bean(int id) throws Exception {
		JSONObject a = TestServer.call("/api/activity/show", "id", id), p = a.getJSONObject("publisher");
		WeiGuanBean b = new WeiGuanBean();
		b.setId(a.getInt("id"));
		b.setTitle(a.getString("title"));
		b.setLabel(a.getString("label"));
		b.setStart_time(a.getLong("start_time"));
		b.setEnd_time(a.getLong("end_time"));
		b.setDistrict(a.getString("district"));
		b.setAddress(a.getString("address"));
		b.setCost_aa(a.getInt("cost_aa"));
		b.setCost(a.getString("cost"));
		b.setLimit_number(a.getString("limit_number"));
		b.setStatus(a.getInt("status"));
		b.setContent(a.getString("content"));
		b.setMessage_count(a.getInt("message_count"));
		b.setPhoto_list(a.getString("photo_list"));
		b.setPhoto_thumbnail(a.getString("photo_thumbnail"));
		b.setUser_id(p.getInt("user_id"));
		b.setNickname(p.getString("nickname"));
		b.setHead_thumb(p.getString("head_thumb"));
		return b;
	}
}
