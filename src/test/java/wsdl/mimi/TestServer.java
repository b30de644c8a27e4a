package wsdl.mimi;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Shadows;

import android.os.Looper;

import wsdl.mimi.server.StubServer;

/** Shared test harness: the stand-in server in-process, waiting for async replies, and direct calls for test setup. */
public final class TestServer {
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
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return new JSONObject(out.toString("UTF-8"));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Registers a member (sms code, then register) and returns its user_id. */
	public static int register(String phone, String password, String nickname) {
		try {
			String code = call("/api/member/sms", "telephone", phone).getString("verity_code");
			JSONObject r = call("/api/member/register", "phone", phone, "password", md5(password), "nickname", nickname, "code", code);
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
