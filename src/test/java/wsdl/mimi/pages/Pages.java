package wsdl.mimi.pages;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import wsdl.mimi.TestServer;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;

/** Setup for the pages tests: members, activities, evaluations and uploads on the stand-in server. */
final class Pages {
	/** A 2x1 PNG, the photo the tests upload. */
	static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGP4zwAE/wEHAAH/4iOeWQAAAABJRU5ErkJggg==");
	private static long phone = 13900000000L + System.nanoTime() % 1000000;

	private Pages() {
	}

	static int member(String nickname) {
		return TestServer.register(String.valueOf(phone++), "secret", nickname);
	}

	static void login(int uid, String nickname) {
		UserConfig.user_id = uid;
		UserConfig.nickname = nickname;
	}

	/** Publishes an open activity starting in a day, with one photo; returns its id. */
	static int publish(int uid, String title) throws Exception {
		long start = System.currentTimeMillis() / 1000 + 86400;
		return new JSONObject(post("/api/activity/create", PNG, "user_id", uid, "title", title, "parent_id", 1, "catalog_id", 1,
				"start_time", start, "end_time", start + 7200, "district", "西湖区", "address", "断桥", "cost_aa", 0, "cost", "30",
				"content", title + "，一起来")).getInt("activity_id");
	}

	/** member applies to the activity and the publisher agrees; returns the application id. */
	static int join(int publisher, int activity, int member) throws Exception {
		TestServer.call("/api/activity/apply", "user_id", member, "activity_id", activity);
		int apply = new JSONArray(post("/api/member/apply-member", null, "activity_id", activity)).getJSONObject(0).getInt("id");
		TestServer.call("/api/member/apply-status", "ids", apply, "status", 1);
		return apply;
	}

	/** member joins a new activity of publisher, which ends, and gives the publisher the impression label. */
	static void impress(int publisher, int member, String label) throws Exception {
		int activity = publish(publisher, "聚餐");
		int apply = join(publisher, activity, member);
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

	/** Multipart POST of the fields (and photo as file[0] when given); returns the reply text. */
	static String post(String path, byte[] photo, Object... kv) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = c.getOutputStream()) {
			for (int i = 0; i < kv.length; i += 2)
				out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
			if (photo != null) {
				out.write("--XyZ\r\nContent-Disposition: form-data; name=\"file[0]\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				out.write(photo);
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString("UTF-8");
		}
	}
}
