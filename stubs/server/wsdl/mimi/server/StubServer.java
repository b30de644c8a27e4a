/*
 * Stand-in for mimi's backend server: the /api/... paths, the uploaded files, the web pages
 * (/m/about, /m/protocol, /m/share), /images/... and the update download. JDK HttpServer and
 * org.json, state in memory (Db), fixed configuration in config.json beside this file.
 * Start: mvn -B -q test-compile exec:java [-Dexec.args=PORT]
 */
package wsdl.mimi.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class StubServer {

	/** One path's work: returns a JSONObject/JSONArray, a String (text or HTML) or byte[]. */
	interface Api { Object run(Req r) throws Exception; }

	/** A parsed request: query, urlencoded and multipart fields in p, uploaded files in f. */
	static class Req {
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> f = new LinkedHashMap<>();
		String path, base;

		boolean has(String k) { return p.containsKey(k); }
		String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
		double d(String k) { try { return Double.parseDouble(s(k)); } catch (NumberFormatException e) { return 0; } }
		int i(String k) { return (int) d(k); }
		long l(String k) { return (long) d(k); }
	}

	static final Map<String, Api> API = new HashMap<>();
	private static HttpServer server;

	/** Starts the server on 127.0.0.1:port (0 = a free port) and returns the port. */
	public static synchronized int start(int port) throws Exception {
		if (server != null) return server.getAddress().getPort();
		try (InputStream in = StubServer.class.getResourceAsStream("config.json")) {
			Db.conf = new JSONObject(new String(in.readAllBytes(), UTF_8));
		}
		Members.routes(API);
		Activities.routes(API);
		Db.files.put("/uploads/apk/update.apk", apk());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
		server.createContext("/", StubServer::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** The SMS side: the code last texted to phone, as its owner reads it (null when none is pending). */
	public static String sms(String phone) {
		synchronized (Db.class) {
			JSONObject code = Db.sms.get(phone);
			return code == null ? null : code.optString("code");
		}
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("mimi stand-in server on http://127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange x) {
		try {
			Req r = parse(x);
			Api api = API.get(r.path);
			Object out;
			if (api != null) {
				synchronized (Db.class) { out = api.run(r); }
			} else {
				out = Db.files.get(r.path);
				if (out == null && r.path.startsWith("/images/") && !r.path.contains("..")) {
					try (InputStream in = StubServer.class.getResourceAsStream(r.path.substring(1))) {
						if (in != null) out = in.readAllBytes();
					}
				}
			}
			if (out == null) {
				send(x, 404, "application/json", Db.err("no such path: " + r.path).toString().getBytes(UTF_8));
			} else if (out instanceof byte[]) {
				String n = r.path.toLowerCase();
				send(x, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
						: "application/octet-stream", (byte[]) out);
			} else {
				send(x, 200, (out instanceof String ? r.path.startsWith("/m/") ? "text/html" : "text/plain"
						: "application/json") + "; charset=utf-8", out.toString().getBytes(UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try { send(x, 500, "text/plain", String.valueOf(e).getBytes(UTF_8)); } catch (Exception ignored) { }
		}
	}

	private static void send(HttpExchange x, int code, String type, byte[] b) throws Exception {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	private static Req parse(HttpExchange x) throws Exception {
		Req r = new Req();
		r.path = x.getRequestURI().getPath();
		String host = x.getRequestHeaders().getFirst("Host");
		r.base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
		form(r.p, x.getRequestURI().getRawQuery());
		byte[] body = x.getRequestBody().readAllBytes();
		String type = x.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/")) multipart(r, body, type);
		else if (body.length > 0) form(r.p, new String(body, UTF_8));
		return r;
	}

	private static void form(Map<String, String> m, String q) {
		if (q == null) return;
		for (String kv : q.split("&")) {
			if (kv.isEmpty()) continue;
			int e = kv.indexOf('=');
			m.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
		}
	}

	private static void multipart(Req r, byte[] body, String type) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!bm.find()) return;
		byte[] sep = ("\r\n--" + bm.group(1)).getBytes(ISO_8859_1), all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		int pos = find(all, sep, 0);
		while (pos >= 0 && pos + sep.length + 2 <= all.length && all[pos + sep.length] != '-') {
			int start = pos + sep.length + 2, next = find(all, sep, start), head = find(all, "\r\n\r\n".getBytes(ISO_8859_1), start);
			if (next < 0 || head < 0 || head > next) break;
			String h = new String(all, start, head - start, UTF_8), name = attr(h, "name"), file = attr(h, "filename");
			byte[] data = Arrays.copyOfRange(all, head + 4, next);
			if (name != null) {
				if (file != null) r.f.put(name, data);
				else r.p.put(name, new String(data, UTF_8));
			}
			pos = next;
		}
	}

	private static String attr(String head, String k) {
		Matcher m = Pattern.compile("[; ]" + k + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int find(byte[] a, byte[] n, int from) {
		outer:
		for (int i = from; i <= a.length - n.length; i++) {
			for (int j = 0; j < n.length; j++) if (a[i + j] != n[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** The update download: an archive naming the current version (no signed app exists here). */
	private static byte[] apk() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("version.json"));
			z.write(Db.conf.getJSONObject("version").toString().getBytes(UTF_8));
		}
		return b.toByteArray();
	}

	/** A plain HTML page. */
	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
	}
}
