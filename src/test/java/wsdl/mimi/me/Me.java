package wsdl.mimi.me;

import org.json.JSONObject;

import wsdl.mimi.TestServer;

/** Setup for the me-tab tests: the camera, and activities with photos or ended on the stand-in server. */
final class Me {
	private Me() {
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

	/** Publishes an activity with n photos (multipart, as the publish screen sends it); returns the reply. */
	static JSONObject publish(int user, int photos) throws Exception {
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Object[] fields = java.util.Arrays.copyOf(new Object[] {"user_id", user, "title", "相册" + photos, "parent_id", 1}, 6 + 2 * photos);
		for (int i = 0; i < photos; i++) {
			fields[6 + 2 * i] = "file[" + i + "]";
			fields[7 + 2 * i] = jpeg.toByteArray();
		}
		return new JSONObject(TestServer.post("/api/activity/create", fields));
	}

	/** An activity of publisher that member joined and that has ended; returns {activity_id, apply_id}. */
	static int[] endedActivity(int publisher, int member) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		int aid = TestServer.call("/api/activity/create", "user_id", publisher, "title", "爬山", "parent_id", 1, "start_time", now + 3600,
				"end_time", now + 7200).getInt("activity_id");
		int applyId = TestServer.apply(member, aid, true);
		TestServer.call("/api/member/over-activity", "user_id", publisher, "activity_id", aid);
		return new int[] {aid, applyId};
	}
}
