/*
 * Wraps one RequestParams and offers put overloads for the value types callers use. double and
 * float values are converted to text before they are stored. get hands the wrapped object to
 * HttpUtil's get and post calls.
 */
package wsdl.mimi.http;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 请求参数。值为null的参数不发送（RequestParams会跳过）
 */
public class HttpParams {

	/**
	 * A single instance per HttpParams. get returns this same object, so puts made after get still
	 * reach it.
	 */
	private RequestParams params = new RequestParams();

	public void put(String key, String value) {
		params.put(key, value);
	}

	public void put(String key, int value) {
		params.put(key, value);
	}

	public void put(String key, long value) {
		params.put(key, value);
	}

	public void put(String key, double value) {
		// String.valueOf gives Java's default text; for example, 1.5 becomes "1.5" and 1.0E7 stays
		// in exponent form.
		params.put(key, String.valueOf(value));
	}

	public void put(String key, float value) {
		params.put(key, String.valueOf(value));
	}

	/**
	 * 上传文件，文件不存在时抛出FileNotFoundException
	 */
	public void put(String key, File file) throws FileNotFoundException {
		params.put(key, file);
	}

	public RequestParams get() {
		return params;
	}
}
