/*
 * Backend server stand-in (StubServer): the member, friend, chat, catalog and configuration
 * paths, computed from the records in Db and the fixed configuration in config.json.
 */
package wsdl.mimi.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import wsdl.mimi.server.StubServer.Api;
import wsdl.mimi.server.StubServer.Req;

class Members extends Db {
	private static final SecureRandom RANDOM = new SecureRandom();

	static void routes(Map<String, Api> m) throws Exception {
		JSONArray cat = conf.getJSONArray("catalog");
		for (int i = 0; i < cat.length(); i++) {
			JSONArray cs = cat.getJSONObject(i).getJSONArray("childs");
			for (int j = 0; j < cs.length(); j++) cs.getJSONObject(j).put("parent_id", cat.getJSONObject(i).getInt("id"));
		}
		m.put("/api/member/sms", r -> {
			String phone = r.s("telephone");
			if (!phone.matches("1\\d{10}")) return err("请输入正确的手机号");
			JSONObject code = rec("code", String.format("%06d", RANDOM.nextInt(1000000)), "ex_time", now() + 600);
			sms.put(phone, code);
			// The SMS itself: the phone's owner reads the code off it; the reply does not carry it.
			System.out.println("sms to " + phone + ": " + code.getString("code"));
			return ok("验证码已发送", "ex_time", code.getLong("ex_time"));
		});
		m.put("/api/member/register", r -> {
			String phone = r.s("phone");
			if (phone.isEmpty() || r.s("password").isEmpty() || r.s("nickname").isEmpty()) return err("请填写手机号、密码和昵称");
			if (byPhone(phone) != null) return err("该手机号已注册");
			JSONObject wrong = useCode(phone, r.s("code"));
			if (wrong != null) return wrong;
			JSONObject u = create(r.s("nickname"), r.s("clientid")).put("phone", phone).put("password", r.s("password"));
			return ok("注册成功", "user_id", u.getInt("id"));
		});
		m.put("/api/member/login", r -> {
			JSONObject u = byPhone(r.s("phone"));
			if (u == null) return err("该手机号还未注册");
			if (!u.getString("password").equalsIgnoreCase(r.s("password"))) return err("密码错误");
			if (r.has("clientid")) u.put("clientid", r.s("clientid"));
			return profile(u, ok("登录成功", "user_id", u.getInt("id")));
		});
		m.put("/api/member/qqlogin", r -> {
			if (r.s("openid").isEmpty()) return err("QQ登录失败");
			JSONObject u = first(members, o -> o.optString("qq").equals(r.s("openid")));
			if (u == null) {
				u = create(r.s("nickname"), r.s("clientid")).put("qq", r.s("openid")).put("province", r.s("province"))
						.put("city", r.s("city")).put("sex", "男".equals(r.s("gender")) ? 1 : "女".equals(r.s("gender")) ? 2 : 0);
			}
			return profile(u, ok("登录成功", "user_id", u.getInt("id")));
		});
		m.put("/api/member/wxlogin", r -> {
			if (r.s("code").isEmpty()) return err("微信登录失败");
			JSONObject u = first(members, o -> o.optString("wx").equals(r.s("code")));
			if (u == null) u = create("微信用户" + (members.size() + 1), r.s("clientid")).put("wx", r.s("code"));
			return profile(u, ok("登录成功", "user_id", u.getInt("id")));
		});
		m.put("/api/member/modify", r -> {
			JSONObject u = r.i("user_id") > 0 ? member(r.i("user_id")) : byPhone(r.s("telphone"));
			if (u == null) return err("该用户不存在");
			if (r.s("password").isEmpty()) return err("请输入新密码");
			JSONObject wrong = useCode(u.optString("phone"), r.s("code"));
			if (wrong != null) return wrong;
			u.put("password", r.s("password"));
			return ok("密码修改成功");
		});
		m.put("/api/member/bind", r -> {
			JSONObject u = member(r.i("user_id")), other = byPhone(r.s("phone"));
			if (u == null) return err("请先登录");
			if (!r.s("phone").matches("1\\d{10}")) return err("请输入正确的手机号");
			if (other != null && other != u) return err("该手机号已被其他账号绑定");
			JSONObject wrong = useCode(r.s("phone"), r.s("code"));
			if (wrong != null) return wrong;
			u.put("phone", r.s("phone"));
			return ok("绑定成功");
		});
		m.put("/api/member/auth", r -> {
			JSONObject u = member(r.i("user_id"));
			if (u == null) return err("请先登录");
			if (r.s("realname").isEmpty() || r.s("telephone").isEmpty() || !r.f.containsKey("file")) return err("请填写姓名、手机号并上传照片");
			u.put("auth", rec("status", 0, "realname", r.s("realname"), "telephone", r.s("telephone"), "reason", "",
					"path", save("auth", r.f.get("file"), false)));
			return ok("提交成功，请等待审核");
		});
		m.put("/api/member/auth-status", r -> {
			JSONObject u = member(r.i("user_id")), a = u == null ? null : u.optJSONObject("auth");
			if (a == null) return rec("status", -1, "message", "未认证", "reason", "", "path", "", "realname", "", "telephone", "");
			return new JSONObject(a.toString()).put("message", new String[] {"审核中", "已认证", "未通过"}[a.getInt("status")]);
		});
		// The review desk of the real service: passes (status 1) or rejects (status 2, reason) a request.
		m.put("/api/member/auth-review", r -> {
			JSONObject u = member(r.i("user_id")), a = u == null ? null : u.optJSONObject("auth");
			if (a == null || r.i("status") < 1 || r.i("status") > 2) return err("没有待审核的认证");
			a.put("status", r.i("status")).put("reason", r.s("reason"));
			return ok("审核完成");
		});
		m.put("/api/member/feedback", r -> {
			if (r.s("content").isEmpty()) return err("请输入反馈内容");
			add(feedbacks, rec("user_id", r.i("user_id"), "content", r.s("content")));
			return ok("感谢您的反馈");
		});
		m.put("/api/member/refuse-friends", r -> {
			JSONObject u = member(r.i("user_id"));
			if (u == null) return err("请先登录");
			u.put("reject_friend", r.i("reject_friend") == 1 ? 1 : 0);
			return ok("设置成功");
		});
		// Profile edit (for the information screen): the fields sent replace the stored ones; file = new portrait.
		m.put("/api/member/update", r -> {
			JSONObject u = member(r.i("user_id"));
			if (u == null) return err("请先登录");
			if (r.has("nickname") && r.s("nickname").isEmpty()) return err("昵称不能为空");
			for (String k : new String[] {"nickname", "province", "city", "county", "address", "brief"}) if (r.has(k)) u.put(k, r.s(k));
			for (String k : new String[] {"sex", "birthday"}) if (r.has(k)) u.put(k, r.l(k));
			if (r.f.containsKey("file")) u.put("head", save("head", r.f.get("file"), false)).put("head_thumb", u.getString("head"));
			return ok("保存成功", "head", u.getString("head"), "head_thumb", u.getString("head_thumb"));
		});
		m.put("/api/member/index", r -> {
			JSONObject u = member(r.i("user_id"));
			if (u == null) return err("该用户不存在");
			if (r.has("clientid")) u.put("clientid", r.s("clientid"));
			int id = u.getInt("id"), gs = gradeScore(id), cs = creditScore(id);
			JSONObject a = u.optJSONObject("auth");
			JSONObject info = profile(u, new JSONObject()).put("credit_score", cs).put("next_score", rank("credit", cs)[1])
					.put("grade_score", gs).put("next_grade_score", rank("grade", gs)[1]).put("activity_count", pending(id))
					.put("auth", a != null && a.getInt("status") == 1 ? 1 : 0);
			return rec("member", info);
		});
		m.put("/api/member/pending", r -> String.valueOf(pending(r.i("user_id"))));
		m.put("/api/member/home", r -> {
			JSONObject u = member(r.i("user_id"));
			if (u == null) return err("该用户不存在");
			int id = u.getInt("id");
			JSONArray labels = new JSONArray(), activity = new JSONArray(), join = new JSONArray();
			for (JSONObject c : myCatalog(u)) labels.put(rec("parent_id", c.getInt("parent_id"), "name", c.getString("name")));
			for (JSONObject a : newest(where(acts, a -> a.optInt("user_id") == id))) if (activity.length() < 3) activity.put(row(a, "id"));
			for (JSONObject a : joined(id)) if (join.length() < 3) join.put(row(a, "activity_id"));
			JSONObject base = rec("head_thumb", u.getString("head_thumb"), "nickname", u.getString("nickname"), "grade", grade(u),
					"credit", credit(u), "brief", u.getString("brief"), "sex", u.getInt("sex"), "age", age(u),
					"province", u.getString("province"), "city", u.getString("city"));
			return rec("baseInfo", base, "labels", labels, "albums", albums(id), "impression", impressions(id), "activity", activity, "join", join);
		});
		m.put("/api/member/albums", r -> albums(r.i("user_id")));
		m.put("/api/member/my-label", r -> impressions(r.i("user_id")));
		m.put("/api/member/label", r -> {
			JSONObject u = member(r.i("user_id"));
			if (u == null) return err("请先登录");
			JSONArray ids = new JSONArray();
			for (String s : r.s("ids").split(",")) if (s.trim().matches("\\d+") && !catalogName(Integer.parseInt(s.trim())).isEmpty()) ids.put(Integer.parseInt(s.trim()));
			u.put("labels", ids);
			return ok("保存成功");
		});

		m.put("/api/friend/apply", r -> {
			int me = r.i("user_id"), to = r.i("friend_id");
			JSONObject target = member(to);
			if (member(me) == null) return err("请先登录");
			if (target == null) return err("该用户不存在");
			if (me == to) return err("不能添加自己为好友");
			if (isFriend(me, to)) return err("你们已经是好友了");
			if (request(me, to) != null) return err("已发送过好友申请，请等待对方同意");
			if (target.getInt("reject_friend") == 1) return err("对方拒绝添加好友");
			add(friends, rec("from", me, "to", to, "status", 0));
			return ok("好友申请已发送");
		});
		m.put("/api/friend/agree", r -> answer(r, 1, "已添加为好友"));
		m.put("/api/friend/refuse", r -> answer(r, 2, "已拒绝该申请"));
		m.put("/api/friend/index", r -> {
			int me = r.i("user_id");
			List<JSONObject> fs = new ArrayList<>(), as = new ArrayList<>();
			for (JSONObject u : where(members, u -> u.optInt("id") != me)) {
				if (isFriend(me, u.getInt("id"))) fs.add(contact(u));
				else if (request(u.getInt("id"), me) != null) as.add(contact(u));
			}
			sortByLetter(fs);
			sortByLetter(as);
			return rec("friends", new JSONArray(fs), "applys", new JSONArray(as));
		});
		m.put("/api/friend/search", r -> {
			int me = r.i("user_id");
			String k = r.s("keyword");
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject u : where(members, u -> u.optInt("id") != me && !isFriend(me, u.optInt("id"))
					&& (u.optString("nickname").contains(k) || u.optString("phone").contains(k))))
				out.add(contact(u));
			sortByLetter(out);
			return new JSONArray(out);
		});
		m.put("/api/friend/phone-contact", r -> {
			int me = r.i("user_id");
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject c : contacts(r.s("contacts"))) {
				String tel = c.getString("tel").replaceAll("\\D", "").replaceAll("^(0086|86)(?=1\\d{10}$)", "");
				JSONObject u = tel.isEmpty() ? null : first(members, o -> o.optString("phone").equals(tel) && o.optInt("id") != me);
				if (u == null || out.stream().anyMatch(o -> o.optInt("id") == u.optInt("id"))) continue;
				int id = u.getInt("id");
				out.add(contact(u).put("name", c.getString("name")).put("tel", c.getString("tel")).put("firstLetter", letter(c.getString("name")))
						.put("isFriend", isFriend(me, id) ? 1 : 0).put("isApply", request(me, id) != null ? 1 : 0));
			}
			sortByLetter(out);
			return new JSONArray(out);
		});
		m.put("/api/chat/save", r -> {
			if (member(r.i("send_id")) == null) return err("请先登录");
			if (member(r.i("receive_id")) == null) return err("该用户不存在");
			if (r.s("content").isEmpty()) return err("请输入内容");
			add(chats, rec("send_id", r.i("send_id"), "receive_id", r.i("receive_id"), "content", r.s("content")));
			return ok("发送成功");
		});

		m.put("/api/catalog/index", r -> conf.getJSONArray("catalog"));
		m.put("/api/catalog/parent", r -> {
			JSONArray out = new JSONArray(), parents = conf.getJSONArray("catalog");
			for (int i = 0; i < parents.length(); i++) out.put(rec("id", parents.getJSONObject(i).getInt("id"), "name", parents.getJSONObject(i).getString("name")));
			return out;
		});
		m.put("/api/catalog/member", r -> {
			JSONObject u = member(r.i("user_id"));
			return rec("catalog", conf.getJSONArray("catalog"), "my", u == null ? new JSONArray() : u.getJSONArray("labels"));
		});
		m.put("/api/city/hot", r -> {
			JSONArray out = new JSONArray(), hot = conf.getJSONArray("hot");
			for (int i = 0; i < hot.length(); i++) out.put(rec("name", hot.getString(i)));
			return out;
		});
		m.put("/api/config/banner", r -> new JSONArray(conf.getJSONArray("banner").toString().replace("{base}", r.base)));
		m.put("/api/config/credit", r -> conf.getJSONArray("credit"));
		m.put("/api/config/grade", r -> conf.getJSONArray("grade"));
		m.put("/api/config/impression", r -> conf.getJSONArray("impression"));
		m.put("/api/version/get", r -> conf.getJSONObject("version"));
		m.put("/m/about", r -> StubServer.page("关于我们", conf.getJSONObject("pages").getString("about")));
		m.put("/m/protocol", r -> StubServer.page("用户协议", conf.getJSONObject("pages").getString("protocol")));
	}

	static JSONObject byPhone(String phone) {
		return phone.isEmpty() ? null : first(members, o -> o.optString("phone").equals(phone));
	}

	/** Checks the code last sent to phone and uses it up; returns the error reply, or null when it is right. */
	static JSONObject useCode(String phone, String given) throws Exception {
		JSONObject code = sms.get(phone);
		if (code == null || !code.getString("code").equals(given)) return err("验证码不正确");
		if (code.getLong("ex_time") < now()) return err("验证码已过期");
		sms.remove(phone);
		return null;
	}

	static JSONObject create(String nickname, String clientid) throws Exception {
		return add(members, rec("phone", "", "password", "", "nickname", nickname, "head", "", "head_thumb", "", "sex", 0,
				"province", "", "city", "", "county", "", "address", "", "brief", "", "birthday", 0, "reject_friend", 0,
				"clientid", clientid, "labels", new JSONArray()));
	}

	/** Adds the profile fields that login and member/index send. */
	static JSONObject profile(JSONObject u, JSONObject o) throws Exception {
		for (String k : new String[] {"phone", "nickname", "head", "head_thumb", "sex", "province", "city", "county", "address",
				"brief", "birthday", "reject_friend"})
			o.put(k, u.get(k));
		return o.put("grade", grade(u)).put("credit", credit(u));
	}

	/** Applications waiting for the member's confirmation on the member's open activities. */
	static int pending(int uid) {
		int n = 0;
		for (JSONObject a : where(acts, a -> a.optInt("user_id") == uid)) if (status(a) < 2) n += waiting(a);
		return n;
	}

	static List<JSONObject> joined(int uid) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject p : newest(where(applies, p -> p.optInt("user_id") == uid && p.optInt("status") == 1))) out.add(get(acts, p.optInt("activity_id")));
		return out;
	}

	/** The member's chosen child catalogs as {id, name, parent_id}. */
	static List<JSONObject> myCatalog(JSONObject u) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		JSONArray ids = u.getJSONArray("labels"), cat = conf.getJSONArray("catalog");
		for (int i = 0; i < cat.length(); i++) {
			JSONArray cs = cat.getJSONObject(i).getJSONArray("childs");
			for (int j = 0; j < cs.length(); j++)
				for (int k = 0; k < ids.length(); k++)
					if (cs.getJSONObject(j).getInt("id") == ids.getInt(k))
						out.add(cs.getJSONObject(j));
		}
		return out;
	}

	/** Every picture the member uploaded with activities and live posts, newest first. */
	static JSONArray albums(int uid) throws Exception {
		JSONArray out = new JSONArray();
		List<JSONObject> posts = new ArrayList<>(where(acts, a -> a.optInt("user_id") == uid));
		posts.addAll(where(lives, l -> l.optInt("user_id") == uid));
		posts.sort((a, b) -> Long.compare(b.optLong("create_time"), a.optLong("create_time")));
		for (JSONObject p : posts) {
			JSONArray ph = p.getJSONArray("photos");
			for (int i = 0; i < ph.length(); i++) out.put(rec("samll", ph.getString(i), "big", ph.getString(i)));
		}
		return out;
	}

	/** A pending friend request from one member to another. */
	static JSONObject request(int from, int to) {
		return first(friends, f -> f.optInt("from") == from && f.optInt("to") == to && f.optInt("status") == 0);
	}

	static JSONObject answer(Req r, int status, String message) throws Exception {
		JSONObject f = request(r.i("friend_id"), r.i("user_id"));
		if (f == null) return err("没有该好友申请");
		f.put("status", status);
		return ok(message);
	}

	static JSONObject contact(JSONObject u) throws Exception {
		return rec("id", u.getInt("id"), "tel", u.getString("phone"), "nickname", u.getString("nickname"),
				"head_thumb", u.getString("head_thumb"), "firstLetter", letter(u.getString("nickname")));
	}

	/** The uploaded address book [{name, tel}]; names may carry unescaped backslashes, so a failed parse falls back to a scan. */
	static List<JSONObject> contacts(String json) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		try {
			JSONArray a = new JSONArray(json);
			for (int i = 0; i < a.length(); i++) out.add(rec("name", a.getJSONObject(i).optString("name"), "tel", a.getJSONObject(i).optString("tel")));
		} catch (Exception e) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"tel\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
			while (m.find()) out.add(rec("name", m.group(1), "tel", m.group(2)));
		}
		return out;
	}
}
