/*
 * State of the backend server stand-in (StubServer): every record is a JSONObject kept in memory,
 * with id = position + 1 (nothing is removed; deletion sets "deleted"). Shared helpers that turn
 * records into the reply shapes the app parses.
 */
package wsdl.mimi.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the server's shared in-memory tables as static fields, plus the lookup, paging and reply
 * helpers that route classes such as Activities inherit. add appends a record and stamps id and
 * create_time; get, where and first hide records flagged deleted, and page and newest cut and
 * order the results. Status, grade, credit, age and impressions are recomputed from the tables on
 * every call, so replies follow the latest applications and evaluations.
 */
class Db {
	/**
	 * Record tables; add keeps each id equal to index + 1, which get relies on.
	 */
	static final List<JSONObject> members = new ArrayList<>(), acts = new ArrayList<>(), applies = new ArrayList<>(),
			evals = new ArrayList<>(), lives = new ArrayList<>(), comments = new ArrayList<>(), msgs = new ArrayList<>(),
			friends = new ArrayList<>(), chats = new ArrayList<>(), feedbacks = new ArrayList<>();
	/** Uploaded files by the path the replies name. */
	static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** Issued sms codes by phone: {code, ex_time}. */
	static final Map<String, JSONObject> sms = new HashMap<>();
	/**
	 * Read by rank (tables grade and credit) and catalogName (catalog); it must be set before
	 * either runs, or they throw NullPointerException.
	 */
	static JSONObject conf;
	static final int PAGE = 50;

	static long now() { return System.currentTimeMillis() / 1000; }

	static JSONObject rec(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException
		// and a repeated key keeps its last value.
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static JSONObject ok(String message, Object... kv) throws Exception {
		// error_code and message go in last, replacing any same-named keys in kv.
		return rec(kv).put("error_code", 1000).put("message", message);
	}

	static JSONObject err(String message) {
		try { return rec("error_code", 1001, "message", message); } catch (Exception e) { throw new IllegalStateException(e); }
	}

	static JSONObject add(List<JSONObject> l, JSONObject o) throws Exception {
		// Changes and returns the record passed in; since nothing is removed, size + 1 is the next
		// unused id.
		o.put("id", l.size() + 1).put("create_time", now());
		l.add(o);
		return o;
	}

	static JSONObject get(List<JSONObject> l, int id) {
		// Ids are 1-based: 0, negative or past the end give null, as does a deleted record.
		return id > 0 && id <= l.size() && !l.get(id - 1).optBoolean("deleted") ? l.get(id - 1) : null;
	}

	static List<JSONObject> where(List<JSONObject> l, Predicate<JSONObject> p) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : l) if (!o.optBoolean("deleted") && p.test(o)) out.add(o);
		return out;
	}

	static JSONObject first(List<JSONObject> l, Predicate<JSONObject> p) {
		List<JSONObject> w = where(l, p);
		return w.isEmpty() ? null : w.get(0);
	}

	/** Rows of the given 1-based page of PAGE rows. */
	static <T> List<T> page(List<T> l, int page) {
		// Pages 0 and 1 both start at row 0; page 3 covers rows 100 to 149. The result is a
		// subList view of l.
		int from = Math.max(page - 1, 0) * PAGE;
		return from >= l.size() ? new ArrayList<>() : l.subList(from, Math.min(from + PAGE, l.size()));
	}

	static <T> List<T> newest(List<T> l) {
		List<T> r = new ArrayList<>(l);
		java.util.Collections.reverse(r);
		return r;
	}

	/** Keeps an upload and returns its path. Live pictures carry their size as _W_H_ in the name. */
	static String save(String dir, byte[] data, boolean sized) {
		String name = "/uploads/" + dir + "/" + (files.size() + 1);
		if (sized) {
			try {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
				// Names count the stored files + 1; a decodable live image adds its size, giving
				// e.g. /uploads/live/7_640_480_p.jpg, and unreadable data gets no size part.
				if (img != null) name += "_" + img.getWidth() + "_" + img.getHeight() + "_p";
			} catch (Exception ignored) { }
		}
		// Bytes 1 and 2 equal to P and N, as in the PNG signature, give .png; all else is .jpg.
		name += data.length > 3 && data[1] == 'P' && data[2] == 'N' ? ".png" : ".jpg";
		files.put(name, data);
		return name;
	}

	/** Saves every uploaded file (file, file[0], file[1]...) in index order; returns their paths. */
	static JSONArray saveAll(StubServer.Req r, String dir, boolean sized) {
		// Keys sort by how many digits they hold, then as text, so file, file[2], file[10] come
		// out in that order instead of text order.
		TreeMap<String, byte[]> sorted = new TreeMap<>(Comparator.comparing((String k) -> k.replaceAll("\\D", "").length()).thenComparing(k -> k));
		sorted.putAll(r.f);
		JSONArray out = new JSONArray();
		for (byte[] b : sorted.values()) out.put(save(dir, b, sized));
		return out;
	}

	/** Values of label[0], label[1]... in index order. */
	static JSONArray list(StubServer.Req r, String prefix) {
		TreeMap<Integer, String> sorted = new TreeMap<>();
		for (Map.Entry<String, String> e : r.p.entrySet())
			if (e.getKey().matches(prefix + "\\[\\d+\\]") && !e.getValue().trim().isEmpty())
				sorted.put(Integer.parseInt(e.getKey().replaceAll("\\D", "")), e.getValue().trim());
		return new JSONArray(sorted.values());
	}

	// ---- members ----

	static JSONObject member(int id) { return get(members, id); }

	/** {rank, score needed for the next rank} from a rank table of config.json. */
	static int[] rank(String table, int score) throws Exception {
		JSONArray t = conf.getJSONArray(table);
		int[] r = {1, score};
		// The table must rise by score: the loop keeps the rank of the last entry reached and
		// stops at the first above. With ranks 1, 2, 3 at scores 0, 50, 100, score 70 gives {2,
		// 100} and 120 gives {3, 120}, as no entry is higher; below the first entry the rank stays
		// 1.
		for (int i = 0; i < t.length(); i++) {
			JSONObject o = t.getJSONObject(i);
			if (score >= o.getInt("score")) r[0] = o.getInt("rank");
			else { r[1] = o.getInt("score"); break; }
		}
		return r;
	}

	/** Activity points: 10 per activity published (not cancelled), 5 per activity joined. */
	static int gradeScore(int uid) {
		return 10 * where(acts, a -> a.optInt("user_id") == uid && a.optInt("state") != 4).size()
				+ 5 * where(applies, p -> p.optInt("user_id") == uid && p.optInt("status") == 1).size();
	}

	/** Credit points: the sum of the scores of every evaluation received. */
	static int creditScore(int uid) {
		int s = 0;
		for (JSONObject e : where(evals, e -> e.optInt("to") == uid)) s += e.optInt("time_score") + e.optInt("fun_score");
		return s;
	}

	static int grade(JSONObject m) throws Exception { return rank("grade", gradeScore(m.getInt("id")))[0]; }

	static int credit(JSONObject m) throws Exception { return rank("credit", creditScore(m.getInt("id")))[0]; }

	static int age(JSONObject m) {
		long b = m.optLong("birthday");
		// Birthday is kept in seconds; 0 or less means unknown and gives 0.
		if (b <= 0) return 0;
		Calendar born = Calendar.getInstance(), today = Calendar.getInstance();
		born.setTimeInMillis(b * 1000);
		int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		// One year less while today's day-of-year is before the birth one: born on day 200,
		// checked on day 150 twenty-four years later, gives 23.
		return today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? age - 1 : age;
	}

	/** The publisher block of an activity. */
	static JSONObject publisher(JSONObject m) throws Exception {
		return rec("user_id", m.getInt("id"), "nickname", m.getString("nickname"), "grade", grade(m), "credit", credit(m),
				"head_thumb", m.getString("head_thumb"));
	}

	/** The user block of posts and comments. */
	static JSONObject user(JSONObject m) throws Exception {
		return rec("phone", m.getString("phone"), "nickname", m.getString("nickname"), "head_thumb", m.getString("head_thumb"),
				"grade", grade(m), "credit", credit(m));
	}

	/** Upper-case pinyin initial (GB2312 ranges) or letter of the first character, else "#". */
	static String letter(String s) {
		if (s == null || s.isEmpty()) return "#";
		char c = Character.toUpperCase(s.charAt(0));
		if (c >= 'A' && c <= 'Z') return String.valueOf(c);
		byte[] b = String.valueOf(c).getBytes(Charset.forName("GB2312"));
		// Single-byte results, including the substitute Java writes for characters GB2312 lacks,
		// give #.
		if (b.length < 2) return "#";
		// Row and column of the two bytes, each minus 160, combined as row * 100 + column.
		int code = ((b[0] & 0xff) - 160) * 100 + (b[1] & 0xff) - 160;
		int[] start = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
		String letters = "ABCDEFGHJKLMNOPQRSTWXYZ";
		// letters omits I, U and V; letter i covers codes from start[i] to below start[i+1], so
		// 1700 gives B, and codes outside all ranges give #.
		for (int i = 0; i < letters.length(); i++) if (code >= start[i] && code < start[i + 1]) return String.valueOf(letters.charAt(i));
		return "#";
	}

	static void sortByLetter(List<JSONObject> l) {
		// # is read as ~, which sorts after Z, so it lands last; a missing firstLetter sorts
		// first.
		l.sort(Comparator.comparing((JSONObject o) -> o.optString("firstLetter").replace("#", "~")));
	}

	/** Impression labels the member received, most frequent first: [{label, quantity}]. */
	static JSONArray impressions(int uid) throws Exception {
		Map<String, Integer> n = new LinkedHashMap<>();
		for (JSONObject e : where(evals, e -> e.optInt("to") == uid)) {
			JSONArray ls = e.getJSONArray("impression");
			// Counts keep first-seen order, which the stable sort below keeps for equal counts.
			for (int i = 0; i < ls.length(); i++) n.merge(ls.getString(i), 1, Integer::sum);
		}
		List<Map.Entry<String, Integer>> l = new ArrayList<>(n.entrySet());
		l.sort((a, b) -> b.getValue() - a.getValue());
		JSONArray out = new JSONArray();
		for (Map.Entry<String, Integer> e : l) out.put(rec("label", e.getKey(), "quantity", e.getValue()));
		return out;
	}

	static boolean isFriend(int a, int b) {
		return first(friends, f -> f.optInt("status") == 1 && (f.optInt("from") == a && f.optInt("to") == b
				|| f.optInt("from") == b && f.optInt("to") == a)) != null;
	}

	// ---- activities ----

	static List<JSONObject> agreed(JSONObject a) {
		int id = a.optInt("id");
		return where(applies, p -> p.optInt("activity_id") == id && p.optInt("status") == 1);
	}

	static int waiting(JSONObject a) {
		int id = a.optInt("id");
		return where(applies, p -> p.optInt("activity_id") == id && p.optInt("status") == 0).size();
	}

	/**
	 * 0 awaiting confirmation, 1 ready, 2 in progress, 3 over, 4 cancelled, 5 over and evaluated.
	 * "state" holds what the publisher set (3, 4, 5); the rest follows the clock and the applications.
	 */
	static int status(JSONObject a) {
		int state = a.optInt("state");
		// A state set by the publisher wins over the clock, so a cancelled activity stays 4 past
		// its end.
		if (state >= 3) return state;
		long now = now();
		// end_time 0 means none, so such an activity never reaches 3 by the clock; a start_time of
		// 0 counts as started.
		if (a.optLong("end_time") > 0 && now >= a.optLong("end_time")) return 3;
		if (now >= a.optLong("start_time")) return 2;
		// Before the start, a waiting application or no agreed one gives 0: 2 agreed and 1 waiting
		// is 0, 2 agreed alone is 1.
		return waiting(a) > 0 || agreed(a).isEmpty() ? 0 : 1;
	}

	static boolean full(JSONObject a) {
		// Full only with the limit flag at 1 and a limit above 0: limit 3 with 3 agreed is full.
		return a.optInt("limit_number_is") == 1 && a.optInt("limit_number") > 0 && agreed(a).size() >= a.optInt("limit_number");
	}

	static String catalogName(int id) throws Exception {
		// Searches each parent, then its childs; an unknown id gives an empty string, and every
		// parent needs a childs array.
		JSONArray cat = conf.getJSONArray("catalog");
		for (int i = 0; i < cat.length(); i++) {
			JSONObject p = cat.getJSONObject(i);
			if (p.getInt("id") == id) return p.getString("name");
			JSONArray cs = p.getJSONArray("childs");
			for (int j = 0; j < cs.length(); j++) if (cs.getJSONObject(j).getInt("id") == id) return cs.getJSONObject(j).getString("name");
		}
		return "";
	}

	static String label(JSONObject a) throws Exception {
		String custom = a.getString("custom_catalog_name");
		return custom.isEmpty() ? catalogName(a.getInt("catalog_id") > 0 ? a.getInt("catalog_id") : a.getInt("parent_id")) : custom;
	}

	/** One activity as index and show send it. */
	static JSONObject activity(JSONObject a) throws Exception {
		JSONObject o = new JSONObject();
		// a.get throws JSONException for a missing key, so the record needs every field create
		// writes.
		for (String k : new String[] {"id", "parent_id", "catalog_id", "title", "start_time", "end_time", "province", "city",
				"district", "address", "cost_aa", "cost", "limit_number_is", "age_start", "age_end", "limit_sex", "content",
				"hide_friend", "latitude", "longitude", "custom_catalog_name"})
			o.put(k, a.get(k));
		int id = a.getInt("id");
		// limit_number becomes text, the number or 不限 when unlimited; seal is 2 when full, else 1;
		// both photo fields carry the same JSON array text.
		return o.put("status", status(a)).put("label", label(a)).put("seal", full(a) ? 2 : 1)
				.put("limit_number", a.getInt("limit_number_is") == 1 ? String.valueOf(a.getInt("limit_number")) : "不限")
				.put("message_count", where(msgs, m -> m.optInt("activity_id") == id).size()).put("memberCount", agreed(a).size())
				.put("publisher", publisher(member(a.getInt("user_id"))))
				.put("photo_list", a.getJSONArray("photos").toString()).put("photo_thumbnail", a.getJSONArray("photos").toString());
	}

	/** The short row of the member home lists: key is "id" or "activity_id". */
	static JSONObject row(JSONObject a, String key) throws Exception {
		return rec(key, a.getInt("id"), "title", a.getString("title"), "parent_id", a.getInt("parent_id"), "label", label(a),
				"status", status(a), "district", a.getString("district"), "address", a.getString("address"), "time", a.getLong("start_time"));
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine on a sphere of radius 6371000 m; one degree of latitude gives about 111195 m.
		double r = Math.PI / 180, dl = (lat2 - lat1) * r, dg = (lng2 - lng1) * r;
		double h = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dg / 2) * Math.sin(dg / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** One live post as live-list, live-show and live-create send it. */
	static JSONObject live(JSONObject l) throws Exception {
		int id = l.getInt("id");
		JSONArray photos = l.getJSONArray("photos");
		// A post without photos sends one default picture path; both photo fields carry the same
		// text.
		String list = (photos.length() > 0 ? photos : new JSONArray().put("/images/sys_dp.png")).toString();
		return rec("id", id, "activity_id", l.getInt("activity_id"), "user_id", l.getInt("user_id"), "content", l.getString("content"),
				"photo_thumbnail", list, "photo_list", list, "show_address", l.getInt("show_address"), "address", l.getString("address"),
				"create_time", l.getLong("create_time"), "good_count", l.getJSONArray("goods").length(),
				"message_count", where(comments, c -> c.optInt("live_id") == id).size(), "user", user(member(l.getInt("user_id"))));
	}
}
