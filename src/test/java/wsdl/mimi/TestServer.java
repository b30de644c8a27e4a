package wsdl.mimi;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;

import android.os.Looper;

import wsdl.mimi.config.UserConfig;
import wsdl.mimi.server.StubServer;

/** Shared test harness: the stand-in server in-process, waiting for async replies, and direct calls for test setup. */
public final class TestServer {
	private static long phone = 13000000000L + new Random().nextInt(900000000);

	private TestServer() {
	}

	/** Starts the stand-in server once on a free 127.0.0.1 port, points mimi.server at it and returns that base; a mimi.server already given (-Dmimi.server=...) is used as it is. */
	public static synchronized String start() {
		String given = System.getProperty("mimi.server");
		if (given != null) return given;
		try {
			String base = "http://127.0.0.1:" + StubServer.start(0);
			System.setProperty("mimi.server", base);
			return base;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Idles the main looper until done is true; fails after about 10 s. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting on the main looper");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** POSTs key/value pairs (urlencoded) to path on the stand-in server and returns the JSON object reply. */
	public static JSONObject call(String path, Object... keyValues) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < keyValues.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(keyValues[i]), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(keyValues[i + 1]), "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			return new JSONObject(reply(c));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** POSTs key/value pairs as multipart/form-data, a byte[] value as an uploaded photo; returns the reply text. */
	public static String post(String path, Object... keyValues) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
			try (OutputStream out = c.getOutputStream()) {
				for (int i = 0; i < keyValues.length; i += 2) {
					boolean photo = keyValues[i + 1] instanceof byte[];
					out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + keyValues[i] + (photo ? "\"; filename=\"photo" + i : "")
							+ "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					out.write(photo ? (byte[]) keyValues[i + 1] : String.valueOf(keyValues[i + 1]).getBytes(StandardCharsets.UTF_8));
					out.write("\r\n".getBytes(StandardCharsets.UTF_8));
				}
				out.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
			}
			return reply(c);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** GETs path (with its query) from the stand-in server and returns the reply text. */
	public static String get(String path) {
		try {
			return reply((HttpURLConnection) new URL(start() + path).openConnection());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String reply(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** An 11-digit phone number no other test has registered. */
	public static synchronized String phone() {
		return String.valueOf(phone++);
	}

	/** Registers a member with a fresh phone and password "secret"; returns its user_id. */
	public static int member(String nickname) {
		return register(phone(), "secret", nickname);
	}

	/** Registers a member and signs it in, as LoginActivity and MainActivity leave UserConfig; returns its user_id. */
	public static int login(String nickname) {
		String phone = phone();
		int id = register(phone, "secret", nickname);
		signIn(id, nickname);
		UserConfig.phone = phone;
		UserConfig.username = phone;
		UserConfig.portrait_thumb = "";
		UserConfig.screenWidth = 1080;
		UserConfig.screenHeight = 1920;
		return id;
	}

	/** Makes the member the signed-in user. */
	public static void signIn(int id, String nickname) {
		UserConfig.user_id = id;
		UserConfig.nickname = nickname;
	}

	/** member applies to the activity; agree = its publisher accepts; returns the apply id. */
	public static int apply(int member, int activity, boolean agree) throws Exception {
		call("/api/activity/apply", "user_id", member, "activity_id", activity);
		int applyId = new JSONArray(get("/api/member/my-activity?page=1&user_id=" + member)).getJSONObject(0).getInt("apply_id");
		if (agree) call("/api/member/apply-status", "status", 1, "ids", applyId);
		return applyId;
	}

	/** Registers a member (sms code, then register) and returns its user_id. */
	public static int register(String phone, String password, String nickname) {
		try {
			call("/api/member/sms", "telephone", phone);
			JSONObject r = call("/api/member/register", "phone", phone, "password", md5(password), "nickname", nickname, "code", StubServer.sms(phone));
			if (r.getInt("error_code") != 1000) fail(r.getString("message"));
			return r.getInt("user_id");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lower-case hex MD5, the form in which the app sends passwords. */
	public static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}
}
