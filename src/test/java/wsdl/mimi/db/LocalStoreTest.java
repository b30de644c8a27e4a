/*
 * Exercises the three local stores on one Robolectric application: MessageDB keeps one summary row
 * per notice, or per chat sender, with its unread state; ChatDB keeps single chat lines read back
 * by conversation and page; CacheUtils keeps list JSON under separate keys. The database tests set
 * the static UserConfig.user_id to 7 before writing, and logOut puts it back to 0.
 */
package wsdl.mimi.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wsdl.mimi.bean.ChatBean;
import wsdl.mimi.bean.MessageBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.simplecache.CacheUtils;

/** The message summary rows and chat lines kept in mimi.db, and the list caches. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

	/**
	 * Every row built here belongs to user 7 and activity 3; only type, sender and text vary.
	 */
	private static MessageBean msg(int type, int sendId, String content) {
		MessageBean m = new MessageBean();
		m.setUser_id(7);
		m.setType(type);
		m.setSend_id(sendId);
		m.setActivity_id(3);
		m.setContent(content);
		return m;
	}

	@After
	public void logOut() {
		// user_id is static, so without this reset the logged-in id would carry into later tests
		// in the same JVM.
		UserConfig.user_id = 0;
	}

	@Test
	public void messagesKeepOneRowPerSourceAndCountUnread() {
		MessageDB db = new MessageDB(RuntimeEnvironment.getApplication());
		UserConfig.user_id = 7;
		// notices (type 1) always add a row
		int n1 = db.kinsertOrUpdate(msg(1, 0, "notice a"));
		int n2 = db.kinsertOrUpdate(msg(1, 0, "notice b"));
		// a second chat from the same sender updates its row and counts again
		int c1 = db.kinsertOrUpdate(msg(4, 20, "hi"));
		int c2 = db.kinsertOrUpdate(msg(4, 20, "again"));
		assertEquals(c1, c2);
		// An unrecognised type stores nothing and yields 0, which is why three rows are found
		// below and not four.
		assertEquals(0, db.kinsertOrUpdate(msg(9, 0, "unknown type")));

		List<MessageBean> rows = db.kquery("where user_id=7", 1);
		assertEquals(3, rows.size());
		MessageBean chat = db.kquery("where id=" + c1, 1).get(0);
		assertEquals("again", chat.getContent());
		// newCount counts the messages folded into one row, while kunread counts unread rows: two
		// notices plus one chat row give 3, not 2 + 2 = 4.
		assertEquals(2, chat.getNewCount());
		assertEquals(3, db.kunread());

		// Marking read returns the number of rows changed, sets msg_status to 1 and zeroes
		// newCount, so unread drops from 3 to 2.
		assertEquals(1, db.kupdateStatus(c1));
		MessageBean read = db.kquery("where id=" + c1, 1).get(0);
		assertEquals(1, read.getMsg_status());
		assertEquals(0, read.getNewCount());
		assertEquals(2, db.kunread());

		// a new chat after reading makes the row unread again
		db.kinsertOrUpdate(msg(4, 20, "third"));
		assertEquals(3, db.kunread());

		// kexist returns 0 for a missing row and the row's id for a present one; deleting notice
		// n1 brings unread from 3 to 2.
		assertEquals(1, db.kdelete(n1));
		assertEquals(0, db.kexist("id=" + n1));
		assertEquals(n2, db.kexist("id=" + n2));
		assertEquals(2, db.kunread());
	}

	@Test
	public void chatLinesAreReadBackBetweenTwoUsers() {
		ChatDB db = new ChatDB(RuntimeEnvironment.getApplication());
		UserConfig.user_id = 7;
		int a = db.kinsert(chat(20, 7, "from 20"));
		db.kinsert(chat(7, 20, "to 20"));
		db.kinsert(chat(21, 7, "from 21"));

		// both directions with user 20, oldest first, also within one second
		List<ChatBean> lines = db.kquery(20, 1);
		assertEquals("from 20", lines.get(0).getContent());
		assertEquals("to 20", lines.get(1).getContent());
		assertEquals(2, lines.size());
		assertEquals(1, db.kquery(21, 1).size());
		// Page 2 is empty because both lines with user 20 fit on page 1.
		assertEquals(0, db.kquery(20, 2).size());

		assertEquals(1, db.kdelete(a));
		assertEquals("to 20", db.kquery(20, 1).get(0).getContent());
	}

	private static ChatBean chat(int send, int receive, String content) {
		ChatBean c = new ChatBean();
		c.setSend_id(send);
		c.setReceive_id(receive);
		c.setContent(content);
		return c;
	}

	@Test
	public void listCachesKeepTheirOwnEntries() throws Exception {
		CacheUtils cache = new CacheUtils(RuntimeEnvironment.getApplication());
		cache.cacheCatalog(new JSONArray("[{\"id\":1}]"));
		// A JSONArray and a JSONObject given to cacheCatalog go to separate entries, read back by
		// getCacheCatalog and getCacheCatalogMy.
		cache.cacheCatalog(new JSONObject("{\"mine\":2}"));
		cache.cacheOthersActivity(new JSONArray("[3]"), 20);

		assertEquals(1, cache.getCacheCatalog().getJSONObject(0).getInt("id"));
		assertEquals(2, cache.getCacheCatalogMy().getInt("mine"));
		assertEquals(3, cache.getOthersActivity(20).getInt(0));
		assertNull(cache.getOthersActivity(21));
		cache.removeCatalogMy();
		assertNull(cache.getCacheCatalogMy());
		// A new CacheUtils still reads the catalogue, so entries outlive the instance that wrote
		// them, and removeCatalogMy left that entry alone.
		assertNotNull(new CacheUtils(RuntimeEnvironment.getApplication()).getCacheCatalog());
	}
}
