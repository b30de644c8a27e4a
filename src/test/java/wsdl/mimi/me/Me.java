package wsdl.mimi.me;

import java.util.Random;

import org.json.JSONObject;

import wsdl.mimi.TestServer;
import wsdl.mimi.config.UserConfig;

/** Setup for the me-tab tests: members registered on the stand-in server and signed in as UserConfig. */
final class Me {
	private static final Random RANDOM = new Random();

	private Me() {
	}

	static String phone() {
		return "13" + String.format("%09d", RANDOM.nextInt(1000000000));
	}

	/** Registers a member with password "secret". */
	static int member(String phone, String nickname) {
		TestServer.start();
		return TestServer.register(phone, "secret", nickname);
	}

	/** Registers a member and signs it in, as LoginActivity leaves UserConfig. */
	static int login(String nickname) {
		String phone = phone();
		int id = member(phone, nickname);
		UserConfig.user_id = id;
		UserConfig.phone = phone;
		UserConfig.username = phone;
		UserConfig.nickname = nickname;
		UserConfig.screenWidth = 1080;
		return id;
	}

	/** Plays the camera for the capture the screen started last: writes a JPEG to EXTRA_OUTPUT and returns RESULT_OK. */
	static void camera(android.app.Activity a) throws Exception {
		android.content.Intent capture = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
		java.io.File f = new java.io.File(((android.net.Uri) capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		f.getParentFile().mkdirs();
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		org.robolectric.Shadows.shadowOf(a).receiveResult(capture, android.app.Activity.RESULT_OK, null);
	}

	static JSONObject call(String path, Object... keyValues) {
		return TestServer.call(path, keyValues);
	}

	/** Publishes an activity with n photos (multipart, as the publish screen sends it); returns the reply. */
	static JSONObject publish(int user, int photos) throws Exception {
		String b = "----me" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream(), jpeg = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Object[] fields = {"user_id", user, "title", "相册" + photos, "parent_id", 1};
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		for (int i = 0; i < photos; i++) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file[" + i + "]\"; filename=\"" + i + ".jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			body.write(jpeg.toByteArray());
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + b + "--\r\n").getBytes("UTF-8"));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(TestServer.start() + "/api/activity/create").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		c.getOutputStream().write(body.toByteArray());
		try (java.io.InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** An activity of publisher that member joined and that has ended; returns {activity_id, apply_id}. */
	static int[] endedActivity(int publisher, int member) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		int aid = call("/api/activity/create", "user_id", publisher, "title", "爬山", "parent_id", 1, "start_time", now + 3600,
				"end_time", now + 7200).getInt("activity_id");
		call("/api/activity/apply", "user_id", member, "activity_id", aid);
		JSONObject row = new org.json.JSONArray(get("/api/member/my-activity?page=1&user_id=" + member)).getJSONObject(0);
		call("/api/member/apply-status", "status", 1, "ids", row.getInt("apply_id"));
		call("/api/member/over-activity", "user_id", publisher, "activity_id", aid);
		return new int[] {aid, row.getInt("apply_id")};
	}

	static String get(String pathAndQuery) throws Exception {
		try (java.io.InputStream in = new java.net.URL(TestServer.start() + pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
