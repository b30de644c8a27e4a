package wsdl.mimi.account;

import android.app.Activity;
import android.widget.EditText;

import java.lang.reflect.Field;

import wsdl.mimi.TestServer;
import wsdl.mimi.server.StubServer;

/** Shared steps for the account screens' tests. */
final class Account {
	private Account() {
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Waits for the screen's sms reply, then returns the code texted to phone (what the user reads off the SMS). */
	static String smsCode(Activity a, String phone) {
		TestServer.await(() -> (Long) field(a, "ex_time", null) > 0);
		return StubServer.sms(phone);
	}

	/** Lets the issued code's time run out. */
	static void expireCode(Activity a) {
		field(a, "ex_time", System.currentTimeMillis() / 1000 - 1);
	}

	/** Reads the screen's private field, or sets it when value is given. */
	private static Object field(Activity a, String name, Object value) {
		try {
			Field f = a.getClass().getDeclaredField(name);
			f.setAccessible(true);
			if (value != null) {
				f.set(a, value);
			}
			return f.get(a);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
