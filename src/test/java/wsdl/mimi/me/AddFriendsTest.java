/*
 * Drives the two add-friend screens against the test server. The first test runs a nickname
 * search, then applies after a confirm dialog. The other tests use a contacts list served by the
 * in-test Contacts provider, whose numbers are matched to registered members. The static book
 * array is the provider's whole data, so each contacts test fills it before registering the
 * provider under com.android.contacts and before starting the screen. The row helper builds rows
 * from the adapter and picks one by its shown name.
 */
package wsdl.mimi.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.wode.AddContactFriendActivity;
import wsdl.mimi.activity.wode.AddFriendActivity;
import wsdl.mimi.bean.PhoneContact;

@RunWith(RobolectricTestRunner.class)
public class AddFriendsTest {

	@Test
	public void searchFindsMembersAndAppliesAfterConfirming() throws Exception {
		int me = TestServer.login("找朋友");
		String nick = "搜索" + TestServer.phone();
		int target = TestServer.member(nick);
		Activity a = Robolectric.setupActivity(AddFriendActivity.class);
		a.findViewById(R.id.rl_add_contact).performClick();
		assertEquals(AddContactFriendActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		EditText search = a.findViewById(R.id.et_search);
		// Only the first eight characters are typed: the two-character prefix plus the first six
		// of the phone string. This checks that a partial nickname still finds the member.
		search.setText(nick.substring(0, 8));
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Starting a search hides the add-from-contacts entry.
		assertEquals(View.GONE, a.findViewById(R.id.rl_add_contact).getVisibility());
		ListView list = a.findViewById(R.id.friend_list);
		TestServer.await(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(nick, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		// Clicking add opens a confirm dialog, and only its save button sends the request.
		row.findViewById(R.id.bt_add_friend).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.bt_save).performClick();
		TestServer.await(() -> "好友申请已发送".equals(ShadowToast.getTextOfLatestToast()));
		// Once the toast shows, the applied member has left the results, and the server's apply
		// list for the target names me first.
		assertEquals(0, list.getAdapter().getCount());
		JSONArray applys = TestServer.call("/api/friend/index", "user_id", target).getJSONArray("applys");
		assertEquals(me, applys.getJSONObject(0).getInt("id"));
	}

	/**
	 * Rows the Contacts provider serves, as {name, number}. A test sets it before registering the
	 * provider, and a name may be null.
	 */
	static String[][] book;

	/** Android's contacts as the phone holds them: {name, number}. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Answers two kinds of query: a path under /contacts lists every book entry with _id
			// counting from 1, and any other query returns the number of one contact.
			if (uri.getPath().startsWith("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name"});
				for (int i = 0; i < book.length; i++) c.addRow(new Object[] {i + 1, book[i][0]});
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] {"data1"});
			// The contact is found by stripping every non-digit from the selection. For example,
			// "contact_id=2" becomes "2", which selects book[1] and returns its number.
			c.addRow(new Object[] {book[Integer.parseInt(selection.replaceAll("\\D", "")) - 1][1]});
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void contactsThatAreMembersCanBeApplied() throws Exception {
		int me = TestServer.login("通讯录");
		String wang = TestServer.phone(), li = TestServer.phone();
		int wangId = TestServer.register(wang, "secret", "王");
		int liId = TestServer.register(li, "secret", "李");
		// Applying to Li beforehand should make Li's row show the applied label instead of the add
		// button.
		TestServer.call("/api/friend/apply", "user_id", me, "friend_id", liId);
		// Wang's number is stored with a +86 prefix and spaces while Li's is plain, so both forms
		// must still match a member. The third contact's number is not registered, which leaves 2
		// rows.
		book = new String[][] {{"老王", "+86 " + wang.substring(0, 3) + " " + wang.substring(3)}, {"小李", li}, {"不在", TestServer.phone()}};
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");

		Activity a = Robolectric.setupActivity(AddContactFriendActivity.class);
		ListView list = a.findViewById(R.id.friend_list);
		TestServer.await(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		View liRow = row(list, "小李");
		assertEquals(View.VISIBLE, liRow.findViewById(R.id.bt_add_ed).getVisibility());
		assertEquals(a.getString(R.string.applyed), ((TextView) liRow.findViewById(R.id.bt_add_ed)).getText().toString());
		// Tapping add on Wang's row must turn it to the applied state. The row is rebuilt on each
		// poll because getView here returns a new view each time.
		row(list, "老王").findViewById(R.id.bt_add_friend).performClick();
		TestServer.await(() -> row(list, "老王").findViewById(R.id.bt_add_ed).getVisibility() == View.VISIBLE);
		assertEquals(me, TestServer.call("/api/friend/index", "user_id", wangId).getJSONArray("applys").getJSONObject(0).getInt("id"));

		EditText search = a.findViewById(R.id.et_search);
		// The filter keeps one row, the 小李 contact, which the row helper still finds by its shown
		// name.
		search.setText("李");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(list, "小李") != null);
	}

	@Test
	public void aContactWithANumberButNoNameIsStillSynced() {
		TestServer.login("无名");
		String tel = TestServer.phone();
		TestServer.register(tel, "secret", "号码");
		// A contact with a null display name but a member's number must still be listed, carrying
		// the member's nickname from the server.
		book = new String[][] {{null, tel}};
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");

		Activity a = Robolectric.setupActivity(AddContactFriendActivity.class);
		ListView list = a.findViewById(R.id.friend_list);
		TestServer.await(() -> list.getAdapter() != null);
		assertEquals("号码", ((PhoneContact) list.getAdapter().getItem(0)).getNickname());
	}

	/**
	 * Builds each row afresh with a null convertView and returns the first whose tv_name equals
	 * name, or null when none does. No layout of the list is needed.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) v.findViewById(R.id.tv_name)).getText().toString())) return v;
		}
		return null;
	}
}
