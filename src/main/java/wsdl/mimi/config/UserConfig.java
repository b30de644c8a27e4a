/*
 * Holds process-wide static state: the logged-in user's profile, a push client id, screen size and
 * current location. Any class can read or change these fields without synchronisation.
 * writePreference saves the user profile fields to the private "config_user" preferences, and
 * signOut clears that file and resets the same profile fields in memory. Neither method touches
 * clientid, screen size or location, so those survive a sign-out.
 */
package wsdl.mimi.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import wsdl.mimi.activity.MyHomeActivity;

/**
 * 当前用户、定位和屏幕的信息
 */
public class UserConfig {

	// 登录用户，user_id为0表示未登录
	public static int user_id = 0;
	/**
	 * Profile strings start as "" rather than null, so display code can use them before a login
	 * has filled them.
	 */
	public static String phone = "";
	public static String username = "";
	public static String nickname = "";
	public static String portrait = "";
	public static String portrait_thumb = "";
	public static int grade = 0;
	public static int credit = 0;
	public static int sex = 0;
	public static String myprovince = "";
	public static String mycity = "";
	public static String mydistrict = "";
	public static String myaddress = "";
	public static String brief = "";
	/**
	 * Birthday is kept as a long, unlike the other numeric profile fields, which are ints.
	 */
	public static long birthday = 0;
	public static int auth = 0;
	public static int reject_friend = 0;
	public static int credit_score = 0;
	public static int next_score = 0;
	public static int grade_score = 0;
	public static int next_grade_score = 0;
	public static int activity_count = 0;
	public static String qqname = "";
	public static String wxname = "";

	// 个推
	public static String clientid;

	// 屏幕
	public static int screenWidth = 0;
	/**
	 * screenWidth and screenHeight stay 0 until something sets them, so layout code using them for
	 * division or scaling must handle 0.
	 */
	public static int screenHeight = 0;

	// 当前定位
	public static String province = "";
	/**
	 * The current position is kept apart from the profile address (myprovince to myaddress) and is
	 * never persisted by writePreference.
	 */
	public static String city = "";
	public static String district = "";
	public static String street = "";
	public static String address = "";
	/**
	 * Both start at 0.0, which cannot be told apart from a real position at that coordinate.
	 */
	public static double latitude = 0;
	public static double longitude = 0;

	/**
	 * 保存登录用户到config_user
	 */
	public static void writePreference(Context context) {
		// Each key equals the field name, so any code that reads these preferences back must use
		// the same spellings. Adding a profile field means adding both a put here and a reset in
		// signOut.
		SharedPreferences.Editor editor = context.getSharedPreferences("config_user", Context.MODE_PRIVATE).edit();
		editor.putInt("user_id", user_id);
		// Every String goes through str, so a null field is saved as "" instead of reaching
		// putString as null.
		editor.putString("phone", str(phone));
		editor.putString("username", str(username));
		editor.putString("nickname", str(nickname));
		editor.putString("portrait", str(portrait));
		editor.putString("portrait_thumb", str(portrait_thumb));
		editor.putInt("grade", grade);
		editor.putInt("credit", credit);
		editor.putInt("sex", sex);
		editor.putString("myprovince", str(myprovince));
		editor.putString("mycity", str(mycity));
		editor.putString("mydistrict", str(mydistrict));
		editor.putString("myaddress", str(myaddress));
		editor.putString("brief", str(brief));
		editor.putLong("birthday", birthday);
		editor.putInt("auth", auth);
		editor.putInt("reject_friend", reject_friend);
		editor.putInt("credit_score", credit_score);
		editor.putInt("next_score", next_score);
		editor.putInt("activity_count", activity_count);
		editor.putString("qqname", str(qqname));
		editor.putString("wxname", str(wxname));
		editor.putInt("next_grade_score", next_grade_score);
		editor.putInt("grade_score", grade_score);
		// commit writes to disk on the calling thread and returns only after the write, so the
		// values are saved when this method returns.
		editor.commit();
	}

	/**
	 * 注销：清除保存的用户和内存中的用户信息
	 */
	public static void signOut(Context context) {
		// The saved file is cleared first, so a crash during the resets below cannot leave the old
		// login on disk.
		context.getSharedPreferences("config_user", Context.MODE_PRIVATE).edit().clear().commit();
		user_id = 0;
		// A chained assignment sets every listed String to ""; none of them becomes null.
		phone = username = nickname = portrait = portrait_thumb = "";
		myprovince = mycity = mydistrict = myaddress = brief = qqname = wxname = "";
		// The int fields are reset in two chains and birthday separately, which covers every field
		// that writePreference saves.
		grade = credit = sex = auth = reject_friend = 0;
		credit_score = next_score = grade_score = next_grade_score = activity_count = 0;
		birthday = 0;
	}

	/**
	 * 打开会员的个人主页（MyHomeActivity读extra "user_id"）。按类名启动，UserConfig不必依赖页面类
	 */
	public static void openHome(Context context, int user_id) {
		// Only the "user_id" extra is sent. No FLAG_ACTIVITY_NEW_TASK is added, so context should
		// be an Activity.
		Intent intent = new Intent(context, MyHomeActivity.class);
		intent.putExtra("user_id", user_id);
		context.startActivity(intent);
	}

	// putString(key, null) removes the key, which MainActivity.userInfo cannot read back
	private static String str(String s) {
		// Maps null to "" and returns every other value unchanged; for example, null becomes ""
		// and "Tom" stays "Tom".
		return s == null ? "" : s;
	}
}
