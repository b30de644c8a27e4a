/*
 * Sends asynchronous GET and POST requests through one shared AsyncHttpClient, joining the server
 * base with the given path. The response handler passed in receives the outcome.
 */
package wsdl.mimi.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * 访问服务器接口，path以"/api/"开头
 */
public class HttpUtil {

	/**
	 * Shared by every request in the process, so settings made through getClient apply to all
	 * later calls.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * 服务器地址：系统属性mimi.server，每次调用时读取
	 */
	public static String getServer() {
		// Read on every call, so setting the system property redirects all later requests without
		// a restart.
		return System.getProperty("mimi.server", "http://203.0.113.10");
	}

	public static void get(String path, RequestParams params, ResponseHandlerInterface handler) {
		// Plain string concatenation with no separator added, so path must begin with "/".
		client.get(getServer() + path, params, handler);
	}

	public static void post(String path, RequestParams params, ResponseHandlerInterface handler) {
		client.post(getServer() + path, params, handler);
	}

	public static AsyncHttpClient getClient() {
		return client;
	}
}
