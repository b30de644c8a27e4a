/*
 * Wraps an ACache instance with one fixed key per kind of JSON data, pairing each cacheX method
 * with a reader over the same key. Expiry lengths are chosen per kind, and most are raised to 2 *
 * 60 * 60 = 7200 when the hour read at construction is below 9. Location is taken from the static
 * fields of UserConfig rather than passed in.
 */
package wsdl.mimi.simplecache;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.config.UserConfig;
import wsdl.mimi.utils.StringUtils;

/**
 * 缓存工具
 * 
 */
public class CacheUtils {

	/**
	 * Read once when the object is built, so an instance created at 8:59 keeps the longer
	 * early-morning expiries for every later put.
	 */
	private int hour = StringUtils.toInt(StringUtils.getDataTime("HH"), 0);
	private ACache mCache;

	public CacheUtils(Context ctx) {
		mCache = ACache.get(ctx);
	}

	/**
	 * The city is part of the key, so each city gets its own entry, kept for 600, or for 7200
	 * before 9.
	 */
	public void cacheActivity(JSONArray array, String city) {
		int saveTime = 10 * 60;
		if (hour < 9) {
			saveTime = 2 * 60 * 60;
		}
		mCache.put("activity_" + city, array, saveTime);
	}

	public JSONArray getCacheActivity(String city) {
		return mCache.getAsJSONArray("activity_" + city);
	}

	public void cacheLocation() {
		int saveTime = 60 * 60;
		if (hour < 9) {
			saveTime = 2 * 60 * 60;
		}
		// If any put throws, nothing is cached, and an earlier location entry that has not expired
		// stays readable.
		JSONObject json = new JSONObject();
		try {
			json.put("province", UserConfig.province);
			json.put("city", UserConfig.city);
			json.put("district", UserConfig.district);
			json.put("address", UserConfig.address);
			json.put("street", UserConfig.street);
			json.put("latitude", UserConfig.latitude);
			json.put("longitude", UserConfig.longitude);
			mCache.put("location", json, saveTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject getCacheLocation() {
		return mCache.getAsJSONObject("location");
	}

	public void cacheCatalog(JSONArray array) {
		// 7 * 24 * 60 * 60 = 604800, the longest expiry here, with no early-morning change.
		int saveTime = 7 * 24 * 60 * 60;
		mCache.put("catalog", array, saveTime);
	}

	public JSONArray getCacheCatalog() {
		return mCache.getAsJSONArray("catalog");
	}

	/**
	 * This overload takes a JSONObject and writes the separate catalog_my key, so it does not
	 * replace the array stored by cacheCatalog(JSONArray).
	 */
	public void cacheCatalog(JSONObject json) {
		int saveTime = 2 * 60 * 60;
		mCache.put("catalog_my", json, saveTime);
	}

	public JSONObject getCacheCatalogMy() {
		return mCache.getAsJSONObject("catalog_my");
	}
	
	public void removeCatalogMy(){
		mCache.remove("catalog_my");
	}

	public void cacheActivityManage(JSONArray array, int code) {
	}

	public JSONArray getCacheActivityManage(int code) {
		return null;
	}

	public void removeActivityManage(int code) {
		mCache.remove("activity_manage_" + code);
	}

	public void cacheActivityMy(JSONArray array) {
		int saveTime = 1 * 60;
		if (hour < 9) {
			saveTime = 2 * 60 * 60;
		}
		mCache.put("activity_my", array, saveTime);
	}

	public JSONArray getCacheActivityMy() {
		return mCache.getAsJSONArray("activity_my");
	}

	public void cacheMyLabel(JSONArray array) {
		int saveTime = 10 * 60;
		if (hour < 9) {
			saveTime = 2 * 60 * 60;
		}
		mCache.put("my_label", array, saveTime);
	}

	public JSONArray getCacheMyLabel() {
		return mCache.getAsJSONArray("my_label");
	}

	public void cacheOthersActivity(JSONArray array, int user_id) {
		int saveTime = 10 * 60;
		if (hour < 9) {
			saveTime = 2 * 60 * 60;
		}
		mCache.put("activity_others_" + user_id, array, saveTime);
	}

	public JSONArray getOthersActivity(int user_id) {
		return mCache.getAsJSONArray("activity_others_"
				+ user_id);
	}

	public void cacheJoinActivity(JSONArray array, int user_id) {
		int saveTime = 10 * 60;
		if (hour < 9) {
			saveTime = 2 * 60 * 60;
		}
		mCache.put("activity_join_" + user_id, array, saveTime);
	}

	public JSONArray getJoinActivity(int user_id) {
		return mCache.getAsJSONArray("activity_join_" + user_id);
	}

}
