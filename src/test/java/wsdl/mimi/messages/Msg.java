package wsdl.mimi.messages;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Random;

import wsdl.mimi.TestServer;
import wsdl.mimi.bean.ChatBean;
import wsdl.mimi.bean.MessageBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.db.ChatDB;
import wsdl.mimi.db.MessageDB;

/** Setup for the messages tests: members on the stand-in server, and the push service. */
final class Msg {
	private static final Random RANDOM = new Random();

	private Msg() {
	}

	/** Registers a member with a fresh phone number and returns its user_id. */
	static int member(String nickname) {
		TestServer.start();
		return TestServer.register("13" + String.format("%09d", RANDOM.nextInt(1000000000)), "secret", nickname);
	}

	/** Registers a member and signs it in, as LoginActivity leaves UserConfig. */
	static int login(String nickname) {
		int id = member(nickname);
		UserConfig.user_id = id;
		UserConfig.portrait_thumb = "";
		UserConfig.screenWidth = 1080;
		return id;
	}

	/** from asks to be to's friend; to agrees when agree is set. */
	static void befriend(int from, int to, boolean agree) {
		TestServer.call("/api/friend/apply", "user_id", from, "friend_id", to);
		if (agree) TestServer.call("/api/friend/agree", "user_id", to, "friend_id", from);
	}

	/**
	 * Plays a Getui payload for the signed-in user as PushReceiver handles it (stored with MessageDB and
	 * ChatDB, then announced). At integration this becomes the broadcast to PushReceiver itself
	 * (action 10001 with the payload, as getui/PushReceiverTest does).
	 */
	static MessageBean push(Context c, int type, int id, String title, String content) {
		MessageBean bean = new MessageBean();
		bean.setUser_id(UserConfig.user_id);
		bean.setActivity_id(type == 3 ? id : 0);
		bean.setLive_id(type == 2 ? id : 0);
		bean.setSend_id(type == 4 ? id : 0);
		bean.setType(type);
		bean.setHeader("");
		bean.setTitle(title);
		bean.setContent(content);
		bean.setTicker(title);
		bean.setId(new MessageDB(c).kinsertOrUpdate(bean));
		c.sendBroadcast(new Intent("mimi.intent.main").putExtra("doWhat", 6).setPackage(c.getPackageName()));
		c.sendBroadcast(new Intent("mimi.intent.message").putExtra("doWhat", 5).putExtra("message", bean).setPackage(c.getPackageName()));
		if (type == 4) {
			ChatBean chat = new ChatBean();
			chat.setSend_id(id);
			chat.setReceive_id(UserConfig.user_id);
			chat.setContent(content);
			chat.setId(new ChatDB(c).kinsert(chat));
			c.sendBroadcast(new Intent("mimi.intent.chat").putExtra("chat", chat).putExtra("msgId", bean.getId()).setPackage(c.getPackageName()));
		}
		shadowOf(Looper.getMainLooper()).idle();
		return bean;
	}
}
