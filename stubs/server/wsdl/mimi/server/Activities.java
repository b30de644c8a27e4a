/*
 * Backend server stand-in (StubServer): the activity paths (publish, list, apply, discussion,
 * live posts) and the activity management paths of /api/member (applications, participants,
 * evaluations, my activities), computed from the records in Db.
 */
package wsdl.mimi.server;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import wsdl.mimi.server.StubServer.Api;
import wsdl.mimi.server.StubServer.Req;

/**
 * routes fills the path table with one handler per path; any checks run in the order written and
 * the first failed one returns an err reply, otherwise the handler reads or changes records of the
 * shared Db lists in place. Activity status is mostly derived by status(); after creation stores
 * state 0, handlers set state only to end (3), cancel (4) or mark all participants evaluated (5).
 * Applications go from 0 (waiting) to 1 (agreed) or 2 (refused) via apply-status, and each can
 * carry one "pub" and one "part" evaluation.
 */
class Activities extends Db {

	static void routes(Map<String, Api> m) {
		m.put("/api/activity/create", r -> {
			if (member(r.i("user_id")) == null) return err("请先登录");
			if (r.s("title").isEmpty()) return err("请输入活动标题");
			// A tag is any of parent_id, catalog_id or a custom name; only all three empty is
			// refused.
			if (r.i("parent_id") == 0 && r.i("catalog_id") == 0 && r.s("custom_catalog_name").isEmpty()) return err("请选择要发布的标签");
			// An end_time of 0 means none and is not compared; start 1000 with end 1000 is
			// refused.
			if (r.l("end_time") > 0 && r.l("end_time") <= r.l("start_time")) return err("结束时间必须晚于开始时间");
			// Photos reach the file store before the record is added; state 0 leaves the status to
			// status().
			JSONObject a = rec("user_id", r.i("user_id"), "state", 0, "photos", saveAll(r, "activity", false));
			for (String k : new String[] {"title", "custom_catalog_name", "province", "city", "district", "address", "cost", "content"}) a.put(k, r.s(k));
			for (String k : new String[] {"catalog_id", "parent_id", "limit_sex", "limit_number_is", "limit_number", "age_start", "age_end", "cost_aa", "hide_friend"}) a.put(k, r.i(k));
			for (String k : new String[] {"start_time", "end_time"}) a.put(k, r.l(k));
			for (String k : new String[] {"latitude", "longitude"}) a.put(k, r.d(k));
			add(acts, a);
			String photos = a.getJSONArray("photos").toString();
			return ok("发布成功", "activity_id", a.getInt("id"), "photo_list", photos, "photo_thumbnail", photos);
		});
		m.put("/api/activity/index", r -> {
			int uid = r.i("user_id"), cat = r.i("catalog_id"), sort = r.i("sort");
			String city = r.s("city"), kw = r.s("keyword");
			double lat = r.d("latitude"), lng = r.d("longitude");
			// Cancelled activities are dropped. A catalog_id of 1 to 5 is compared with parent_id
			// and a higher one with catalog_id, so 3 lists all of parent 3 and 12 only catalog 12.
			// city must be a prefix of district or city, and hide_friend 1 hides the activity from
			// the publisher's friends.
			List<JSONObject> l = where(acts, a -> status(a) != 4
					&& (cat == 0 || (cat <= 5 ? a.optInt("parent_id") : a.optInt("catalog_id")) == cat)
					&& (city.isEmpty() || a.optString("district").startsWith(city) || a.optString("city").startsWith(city))
					&& (kw.isEmpty() || (a.optString("title") + a.optString("content") + a.optString("address") + a.optString("custom_catalog_name")).contains(kw))
					&& !(a.optInt("hide_friend") == 1 && isFriend(uid, a.optInt("user_id"))));
			// Newest first comes first; List.sort is stable, so equal keys keep that order.
			l = newest(l);
			if (sort == 2) l.sort(Comparator.comparingDouble(a -> distance(lat, lng, a.optDouble("latitude"), a.optDouble("longitude"))));
			// sort 0 puts activities not yet over (status below 3) first, then those with more
			// agreed participants; sort values other than 0 and 2 keep newest first.
			if (sort == 0) l.sort(Comparator.comparingInt((JSONObject a) -> status(a) < 3 ? 0 : 1).thenComparingInt(a -> -agreed(a).size()));
			JSONArray out = new JSONArray();
			for (JSONObject a : page(l, r.i("page"))) out.put(activity(a));
			return out;
		});
		m.put("/api/activity/show", r -> {
			JSONObject a = get(acts, r.i("id"));
			return a == null ? err("活动不存在") : activity(a);
		});
		m.put("/api/activity/apply", r -> {
			int uid = r.i("user_id");
			JSONObject u = member(uid), a = get(acts, r.i("activity_id"));
			if (u == null) return err("请先登录");
			if (a == null) return err("活动不存在");
			int sex = a.getInt("limit_sex"), age = age(u);
			if (a.getInt("user_id") == uid) return err("不能报名自己发布的活动");
			// application() ignores refused applications, so a refused member can apply again.
			if (application(a.getInt("id"), uid) != null) return err("您已报名该活动");
			if (status(a) >= 2) return err("活动已开始或已结束，不能报名");
			if (full(a)) return err("活动人数已满");
			// A limit_sex or member sex of 0 counts as unset and never blocks.
			if (sex > 0 && u.getInt("sex") > 0 && u.getInt("sex") != sex) return err(sex == 1 ? "该活动仅限男生参加" : "该活动仅限女生参加");
			// Age bounds of 0 are open and an unknown age (0) passes; with age_start 18 and
			// age_end 0, age 16 is refused and 40 accepted.
			if (age > 0 && (a.getInt("age_start") > 0 && age < a.getInt("age_start") || a.getInt("age_end") > 0 && age > a.getInt("age_end")))
				return err("您的年龄不符合活动要求");
			add(applies, rec("activity_id", a.getInt("id"), "user_id", uid, "status", 0, "latitude", r.d("latitude"), "longitude", r.d("longitude")));
			return ok("报名成功，请等待发起人确认");
		});
		m.put("/api/activity/message", r -> {
			JSONObject u = member(r.i("user_id"));
			if (u == null) return err("请先登录");
			if (get(acts, r.i("activity_id")) == null) return err("活动不存在");
			if (r.s("content").isEmpty()) return err("请输入内容");
			return ok("发表成功", "id", add(msgs, rec("activity_id", r.i("activity_id"), "user_id", u.getInt("id"), "content", r.s("content"))).getInt("id"));
		});
		m.put("/api/activity/message-list", r -> posts(page(newest(where(msgs, o -> o.optInt("activity_id") == r.i("activity_id"))), r.i("page")), "activity_id"));
		m.put("/api/activity/live-list", r -> {
			int uid = r.i("user_id");
			JSONObject a = get(acts, r.i("activity_id"));
			if (a == null) return err("活动不存在");
			int id = a.getInt("id"), st = status(a);
			JSONObject mine = application(id, uid);
			boolean pub = a.getInt("user_id") == uid, joined = mine != null && mine.getInt("status") == 1;
			JSONArray list = new JSONArray();
			for (JSONObject l : newest(where(lives, l -> l.optInt("activity_id") == id))) list.put(live(l));
			// can_apply needs a viewer other than the publisher with no waiting or agreed
			// application, status below 2 and room left. can_live is also 1 for user_id 0 but 0
			// once cancelled; apply_status counts waiting applications too.
			return rec("can_apply", !pub && mine == null && st < 2 && !full(a) ? 1 : 0, "can_live", (uid == 0 || pub || joined) && st != 4 ? 1 : 0,
					"apply_status", mine != null ? 1 : 0, "message_count", where(msgs, o -> o.optInt("activity_id") == id).size(),
					"impression", impressions(a.getInt("user_id")), "list", list);
		});
		// Publishing a live post (ReleaseLiveActivity): user_id, activity_id, content, show_address, address, photo files.
		m.put("/api/activity/live-create", r -> {
			int uid = r.i("user_id");
			// mine is looked up only for an existing activity, so a bad activity_id reaches its
			// own error below.
			JSONObject a = get(acts, r.i("activity_id")), mine = a == null ? null : application(a.getInt("id"), uid);
			if (member(uid) == null) return err("请先登录");
			if (a == null) return err("活动不存在");
			// Only the publisher or a member with an agreed application (status 1) may post.
			if (a.getInt("user_id") != uid && (mine == null || mine.getInt("status") != 1)) return err("只有发起人和参加者可以发布现场");
			if (r.s("content").isEmpty() && r.f.isEmpty()) return err("请输入内容或选择图片");
			// Live photos keep their size in the name; goods collects the ids of members who like
			// the post.
			JSONObject l = add(lives, rec("activity_id", a.getInt("id"), "user_id", uid, "content", r.s("content"), "show_address", r.i("show_address"),
					"address", r.s("address"), "goods", new JSONArray(), "photos", saveAll(r, "live", true)));
			return live(l).put("error_code", 1000).put("message", "发布成功");
		});
		m.put("/api/activity/live-show", r -> {
			JSONObject l = get(lives, r.i("live_id"));
			return l == null ? err("该现场已删除") : live(l);
		});
		m.put("/api/activity/live-delete", r -> {
			JSONObject l = get(lives, r.i("live_id"));
			if (l == null) return err("该现场已删除");
			if (l.getInt("user_id") != r.i("user_id")) return err("只能删除自己发布的现场");
			// Marking deleted keeps later ids equal to their positions; get and where skip the
			// record from now on.
			l.put("deleted", true);
			return ok("删除成功");
		});
		m.put("/api/activity/live-good", r -> {
			JSONObject l = get(lives, r.i("live_id"));
			if (l == null) return err("该现场已删除");
			JSONArray goods = l.getJSONArray("goods");
			// The repeat check applies only to a user_id above 0, so user_id 0 is counted every
			// time.
			for (int i = 0; i < goods.length(); i++) if (r.i("user_id") > 0 && goods.getInt(i) == r.i("user_id")) return err("您已经赞过了");
			goods.put(r.i("user_id"));
			return ok("点赞成功", "good_count", goods.length());
		});
		m.put("/api/activity/live-message", r -> {
			JSONObject u = member(r.i("user_id"));
			if (u == null) return err("请先登录");
			if (get(lives, r.i("live_id")) == null) return err("该现场已删除");
			if (r.s("content").isEmpty()) return err("请输入内容");
			return ok("评论成功", "id", add(comments, rec("live_id", r.i("live_id"), "user_id", u.getInt("id"), "content", r.s("content"))).getInt("id"));
		});
		m.put("/api/activity/live-message-list", r -> posts(newest(where(comments, o -> o.optInt("live_id") == r.i("live_id"))), "live_id"));
		m.put("/m/share", r -> {
			JSONObject a = get(acts, r.i("id"));
			if (a == null) return StubServer.page("觅觅", "<p>活动不存在</p>");
			return StubServer.page(a.getString("title"), "<h3>" + esc(a.getString("title")) + "</h3><p>" + esc(label(a)) + " · "
					+ esc(a.getString("district") + a.getString("address")) + "</p><p>" + esc(a.getString("content")) + "</p>");
		});

		m.put("/api/member/my-activity", r -> {
			int uid = r.i("user_id");
			JSONArray out = new JSONArray();
			for (JSONObject p : page(newest(where(applies, p -> p.optInt("user_id") == uid)), r.i("page"))) {
				JSONObject a = get(acts, p.getInt("activity_id")), pub = member(a.getInt("user_id"));
				// A refused application shows 4; before the start (status 0 or 1) the
				// application's own status shows, after it the activity's: agreed on a running
				// activity gives 2, waiting before the start gives 0.
				int st = p.getInt("status") == 2 ? 4 : status(a) < 2 ? p.getInt("status") : status(a);
				// The "part" evaluation is the one this member gave the publisher for this
				// application.
				JSONObject ev = first(evals, e -> "part".equals(e.optString("kind")) && e.optInt("apply_id") == p.optInt("id"));
				out.put(rec("activity_id", a.getInt("id"), "apply_id", p.getInt("id"), "status", st, "title", a.getString("title"),
						"head", pub.getString("head_thumb"), "user_id", pub.getInt("id"), "time", a.getLong("start_time"), "nickname", pub.getString("nickname"),
						"credit", credit(pub), "grade", grade(pub), "evaluate_status", ev == null ? 0 : 1, "evaluate", score(ev)));
			}
			return out;
		});
		m.put("/api/member/activity-manage", r -> {
			// Without type all are listed; type 0 keeps status 0, type 2 status 1 or 2, and any
			// other type, such as 1, status 3 and above.
			int uid = r.i("user_id"), type = r.has("type") ? r.i("type") : -1;
			JSONArray out = new JSONArray();
			List<JSONObject> mine = newest(where(acts, a -> a.optInt("user_id") == uid && (type == -1 || (type == 0 ? status(a) == 0
					: type == 2 ? status(a) == 1 || status(a) == 2 : status(a) >= 3))));
			for (JSONObject a : page(mine, r.i("page")))
				out.put(rec("id", a.getInt("id"), "status", status(a), "title", a.getString("title"), "confirm_num", waiting(a),
						"part_num", agreed(a).size(), "time", a.getLong("start_time")));
			return out;
		});
		m.put("/api/member/apply-member", r -> {
			int aid = r.i("activity_id"), min = r.i("minAge"), max = r.i("maxAge");
			List<JSONObject> l = where(applies, p -> {
				JSONObject u = member(p.optInt("user_id")), auth = u.optJSONObject("auth");
				int age = age(u);
				// status filters only when sent; a min above 0 drops unknown ages (0), and auth 1
				// keeps members whose auth block has status 1.
				return p.optInt("activity_id") == aid && (!r.has("status") || p.optInt("status") == r.i("status"))
						&& (min == 0 || age >= min) && (max == 0 || age <= max) && (r.i("auth") == 0 || auth != null && auth.optInt("status") == 1);
			});
			// credit 1 orders by credit points, highest first; otherwise oldest first. This list
			// is not paged.
			if (r.i("credit") == 1) l.sort(Comparator.comparingInt(p -> -creditScore(p.optInt("user_id"))));
			JSONArray out = new JSONArray();
			for (JSONObject p : l) out.put(applicant(p));
			return out;
		});
		m.put("/api/member/participants", r -> {
			JSONArray out = new JSONArray();
			// Without status only agreed (1) participants come back; "pub" is the evaluation the
			// publisher gave each.
			for (JSONObject p : where(applies, p -> p.optInt("activity_id") == r.i("activity_id") && p.optInt("status") == (r.has("status") ? r.i("status") : 1))) {
				JSONObject ev = first(evals, e -> "pub".equals(e.optString("kind")) && e.optInt("apply_id") == p.optInt("id"));
				out.put(applicant(p).put("evaluate", score(ev)));
			}
			return out;
		});
		m.put("/api/member/apply-status", r -> {
			int status = r.i("status");
			if (status != 1 && status != 2) return err("操作无效");
			if (r.s("ids").isEmpty()) return err("请选择报名者");
			// A non-numeric or unknown id ends the loop with an error; ids before it keep their
			// new status.
			for (String id : r.s("ids").split(",")) {
				JSONObject p = id.trim().matches("\\d+") ? get(applies, Integer.parseInt(id.trim())) : null;
				if (p == null) return err("报名记录不存在");
				// Each agreement counts before the next id: with limit 2, one agreed and ids 5,6,
				// 5 is agreed and 6 gets the full error. Refusals skip the check.
				if (status == 1 && p.getInt("status") != 1 && full(get(acts, p.getInt("activity_id")))) return err("活动人数已满");
				p.put("status", status);
			}
			return ok(status == 1 ? "已同意报名" : "已拒绝报名");
		});
		m.put("/api/member/cancel-activity", r -> {
			// own() gives null for a missing activity and for a caller who is not the publisher.
			JSONObject a = own(r);
			if (a == null) return err("只有发起人可以取消活动");
			// Cancelling is allowed only before the start; state 4 then wins over the clock in
			// status().
			if (status(a) >= 2) return err("活动已开始或已结束，不能取消");
			a.put("state", 4);
			return ok("活动已取消");
		});
		m.put("/api/member/over-activity", r -> {
			JSONObject a = own(r);
			if (a == null) return err("只有发起人可以结束活动");
			// Ending is allowed up to status 2; state 3 then holds whatever the end_time.
			if (status(a) >= 3) return err("活动已结束或已取消");
			a.put("state", 3);
			return ok("活动已结束");
		});
		m.put("/api/member/impression", r -> {
			JSONObject a = get(acts, r.i("activity_id"));
			if (a == null || a.getInt("user_id") != r.i("publisher_id")) return err("只有发起人可以评价参加者");
			JSONObject p = first(applies, o -> o.optInt("activity_id") == a.optInt("id") && o.optInt("user_id") == r.i("user_id") && o.optInt("status") == 1);
			if (p == null) return err("该用户没有参加此活动");
			JSONObject bad = evaluate(r, a, p, "pub", r.i("publisher_id"), r.i("user_id"));
			if (bad != null) return bad;
			boolean all = true;
			// When every agreed application has a "pub" evaluation the activity becomes 5;
			// evaluate() still accepts 5, so participants can rate afterwards.
			for (JSONObject o : agreed(a)) all &= first(evals, e -> "pub".equals(e.optString("kind")) && e.optInt("apply_id") == o.optInt("id")) != null;
			if (all) a.put("state", 5);
			return ok("评价成功");
		});
		m.put("/api/member/my-impression", r -> {
			JSONObject p = get(applies, r.i("apply_id")), a = p == null ? null : get(acts, p.getInt("activity_id"));
			// Only the member of an agreed application may rate, and publisher_id must own the
			// activity.
			if (a == null || p.getInt("user_id") != r.i("user_id") || p.getInt("status") != 1) return err("您没有参加此活动");
			if (a.getInt("user_id") != r.i("publisher_id")) return err("只能评价活动的发起人");
			JSONObject bad = evaluate(r, a, p, "part", r.i("user_id"), r.i("publisher_id"));
			return bad != null ? bad : ok("评价成功");
		});
		m.put("/api/member/join-activity", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject a : page(Members.joined(r.i("user_id")), r.i("page"))) out.put(row(a, "activity_id"));
			return out;
		});
		m.put("/api/member/others-activity", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject a : page(newest(where(acts, a -> a.optInt("user_id") == r.i("user_id"))), r.i("page"))) out.put(row(a, "id"));
			return out;
		});
	}

	/** The member's application to the activity that is not refused. */
	static JSONObject application(int aid, int uid) {
		// user_id 0 never has one; refused ones (2) are ignored and the oldest match wins.
		return uid == 0 ? null : first(applies, p -> p.optInt("activity_id") == aid && p.optInt("user_id") == uid && p.optInt("status") != 2);
	}

	/** The activity of the request when user_id published it. */
	static JSONObject own(Req r) {
		JSONObject a = get(acts, r.i("activity_id"));
		return a != null && a.optInt("user_id") == r.i("user_id") ? a : null;
	}

	/** Discussion messages or live comments: {id, user_id, <key>, content, create_time, user}. */
	static JSONArray posts(List<JSONObject> l, String key) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject o : l)
			out.put(rec("id", o.getInt("id"), "user_id", o.getInt("user_id"), key, o.getInt(key), "content", o.getString("content"),
					"create_time", o.getLong("create_time"), "user", user(member(o.getInt("user_id")))));
		return out;
	}

	static JSONObject applicant(JSONObject p) throws Exception {
		JSONObject u = member(p.getInt("user_id")), auth = u.optJSONObject("auth");
		// auth is 1 only for a member whose auth block has status 1; age is 0 when unknown.
		return rec("id", p.getInt("id"), "activity_id", p.getInt("activity_id"), "user_id", u.getInt("id"), "status", p.getInt("status"),
				"create_time", p.getLong("create_time"), "header", u.getString("head_thumb"), "nickname", u.getString("nickname"),
				"phone", u.getString("phone"), "sex", u.getInt("sex"), "grade", grade(u), "credit", credit(u),
				"auth", auth != null && auth.getInt("status") == 1 ? 1 : 0, "age", age(u));
	}

	/** An evaluation as the lists send it: "" when none. */
	static Object score(JSONObject e) throws Exception {
		return e == null ? "" : rec("time_score", e.getInt("time_score"), "fun_score", e.getInt("fun_score"), "impression", e.getJSONArray("impression"));
	}

	/** Stores one evaluation of an application ("pub": publisher rates member, "part": member rates publisher); returns an error or null. */
	static JSONObject evaluate(Req r, JSONObject a, JSONObject p, String kind, int from, int to) throws Exception {
		// Only over (3) or evaluated (5) activities accept evaluations; cancelled (4) and earlier
		// ones are refused.
		if (status(a) < 3 || status(a) == 4) return err("活动结束后才能评价");
		if (first(evals, e -> kind.equals(e.optString("kind")) && e.optInt("apply_id") == p.optInt("id")) != null) return err("您已经评价过了");
		JSONArray labels = list(r, "label");
		if (labels.length() == 0) return err("请选择印象标签");
		add(evals, rec("kind", kind, "from", from, "to", to, "activity_id", a.getInt("id"), "apply_id", p.getInt("id"),
				"time_score", (int) Math.round(r.d("time_score")), "fun_score", (int) Math.round(r.d("fun_score")), "impression", labels));
		return null;
	}

	static String esc(String s) {
		// & goes first, else the & of each &lt; or &gt; just added would become &amp;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
