/*
 * Exercises the messages tab end to end. Each test logs in on TestServer, feeds pushes through
 * Msg.push, hosts MessageFragment in a bare FragmentActivity with openTab, and reads the list back
 * as flattened strings from rows(). The fields host and list are set by openTab, so rows, filter
 * and the click steps only work after it has run. Unread state is checked in two ways: through
 * each row's badge text, and by counting "mimi.intent.main" broadcasts whose doWhat is 6.
 * UserConfig.user_id is static, so logOut clears it after every test and later tests do not start
 * signed in.
 */
package wsdl.mimi.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.ChatActivity;
import wsdl.mimi.activity.MessageFriendActivity;
import wsdl.mimi.activity.NotifyActivity;
import wsdl.mimi.activity.fragment.xiaoxi.MessageFragment;
import wsdl.mimi.activity.weiguan.LiveMessageActivity;
import wsdl.mimi.activity.weiguan.ShowMessageActivity;
import wsdl.mimi.bean.LiveBean;
import wsdl.mimi.bean.MessageBean;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.db.MessageDB;

/** The messages tab, hosted as MainActivity hosts it: a fragment of a support FragmentActivity. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
	/**
	 * Broadcasts sent by Msg.push and by the tab are recorded on this application, and
	 * mainBadgeBroadcasts reads them from here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private FragmentActivity host;
	private ListView list;

	@After
	public void logOut() {
		UserConfig.user_id = 0;
	}

	private void openTab() {
		// setup() takes the host through create, start and resume. commitNow then attaches the
		// fragment synchronously, and idling the main looper runs whatever the fragment posted
		// before lv_list is looked up.
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MessageFragment()).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		// list is reassigned on every openTab, so after a second call, rows() and the clicks refer
		// to the new fragment's list.
		list = host.findViewById(R.id.lv_list);
	}

	/** Each row as shown: "title|label|badge|content". */
	private List<String> rows() {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < ChatTest.rows(list).getCount(); i++) {
			// Each item is rendered with a null convertView, so every row gets a fresh view
			// whether or not it is on screen.
			View row = ChatTest.rows(list).getView(i, null, list);
			TextView badge = row.findViewById(R.id.tv_new_count);
			// A hidden badge adds an empty field. A row with nothing unread therefore reads
			// "title|label||content", which the read-all check further down searches for as "||".
			out.add(text(row, R.id.tv_title) + "|" + text(row, R.id.tv_status) + "|" + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "")
					+ "|" + text(row, R.id.tv_tip));
		}
		return out;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void filter(String name) {
		// Child 0 is the round button that opens the menu, so the loop starts at 1. If no entry's
		// tv_name matches, the menu is only toggled.
		ViewGroup menu = host.findViewById(R.id.arc_menu);
		menu.getChildAt(0).performClick();
		for (int i = 1; i < menu.getChildCount(); i++) {
			if (name.equals(text(menu.getChildAt(i), R.id.tv_name))) menu.getChildAt(i).performClick();
		}
	}

	private int mainBadgeBroadcasts() {
		int n = 0;
		// Counts every matching broadcast recorded since the application started. Tests therefore
		// compare a count taken before with one taken after, rather than expecting an absolute
		// number.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("mimi.intent.main".equals(i.getAction()) && i.getIntExtra("doWhat", 0) == 6) n++;
		}
		return n;
	}

	@Test
	public void inboxListsPushesWithUnreadCountsFiltersByTypeAndFollowsNewPushes() {
		TestServer.login("甲");
		// There is one notice and two lines from sender 20. The chat collapses into a single row
		// whose badge is 2 and whose content is the later line.
		Msg.push(app, 1, 0, "系统通知", "欢迎使用");
		Msg.push(app, 4, 20, "乙", "你好");
		Msg.push(app, 4, 20, "乙", "在吗");
		openTab();
		List<String> shown = rows();
		assertEquals(2, shown.size());
		assertTrue(shown.contains("系统通知|通知|1|欢迎使用"));
		assertTrue(shown.contains("乙|私聊|2|在吗"));

		// Filtering to the private-chat type leaves only the chat row; the all filter brings both
		// rows back.
		filter("私聊");
		assertEquals(List.of("乙|私聊|2|在吗"), rows());
		filter("全部");
		assertEquals(2, rows().size());

		// Pushes that arrive while the tab is open update it without reopening. The new live row
		// is put first, and the chat badge goes from 2 to 3.
		Msg.push(app, 2, 7, "现场", "山顶见");
		Msg.push(app, 4, 20, "乙", "还在吗");
		shown = rows();
		assertEquals("现场|直播|1|山顶见", shown.get(0));
		assertTrue(shown.contains("乙|私聊|3|还在吗"));

		host.findViewById(R.id.tv_send_msg).performClick();
		assertEquals(MessageFriendActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDiscussionPushKeepsTheLivePostOfTheSameActivity() {
		TestServer.login("甲");
		openTab();
		// The long form of push is used so the live post (live 5) and the discussion push both
		// name activity 7.
		Msg.push(app, 2, 7, 5, 0, "现场", "山顶见");
		Msg.push(app, 3, 7, 0, 0, "讨论", "几点出发");
		// The discussion push for activity 7 does not replace the live row of that activity; both
		// rows and both stored records remain.
		assertEquals(List.of("讨论|讨论|1|几点出发", "现场|直播|1|山顶见"), rows());
		assertEquals(2, new MessageDB(app).kquery("", 1).size());

		// another member on this phone gets a row of her own for the same live post
		TestServer.signIn(TestServer.member("丙"), "丙");
		Msg.push(app, 2, 7, 5, 0, "现场", "又见");
		// The same live push, received while another member is signed in, is stored under her user
		// id. This gives two type-2 records with different owners.
		List<MessageBean> stored = new MessageDB(app).kquery("where type=2", 1);
		assertEquals(2, stored.size());
		assertTrue(stored.get(0).getUser_id() != stored.get(1).getUser_id());
	}

	@Test
	public void openingAMessageMarksItReadAndOpensItsScreen() throws Exception {
		int me = TestServer.login("甲");
		int friend = TestServer.member("乙");
		// A real activity and live post are created on TestServer so that the screens opened from
		// the rows can load them. Below, one push of each type 1 to 4 is sent.
		int aid = TestServer.call("/api/activity/create", "user_id", me, "title", "爬山", "parent_id", 1).getInt("activity_id");
		int live = TestServer.call("/api/activity/live-create", "user_id", me, "activity_id", aid, "content", "山顶见").getInt("id");
		Msg.push(app, 1, 0, "系统通知", "欢迎使用");
		Msg.push(app, 2, live, "现场", "山顶见");
		Msg.push(app, 3, aid, "讨论", "几点出发");
		Msg.push(app, 4, friend, "乙", "你好");
		openTab();
		// Baseline taken after the tab has opened, so the later +4 counts only the broadcasts
		// caused by opening the rows.
		int badges = mainBadgeBroadcasts();

		for (int i = 0; i < 4; i++) {
			MessageBean m = (MessageBean) ChatTest.rows(list).getItem(i);
			// The ListView position is one more than the adapter index used by getItem, which
			// matches a single row placed above the items.
			list.performItemClick(null, i + 1, 0);
			// The screen may start only after asynchronous work, so the test waits for it.
			// getNextStartedActivity then consumes the start, so the next pass sees only its own.
			TestServer.await(() -> shadowOf(host).peekNextStartedActivity() != null);
			Intent opened = shadowOf(host).getNextStartedActivity();
			switch (m.getType()) {
			case 1:
				assertEquals(NotifyActivity.class.getName(), opened.getComponent().getClassName());
				Activity notice = Robolectric.buildActivity(NotifyActivity.class, opened).setup().get();
				assertEquals("系统通知", text(notice.getWindow().getDecorView(), R.id.tv_title));
				assertEquals("欢迎使用", text(notice.getWindow().getDecorView(), R.id.tv_content));
				// The notice was pushed just now, so its time field shows today's date in MM-dd
				// form.
				assertEquals(new SimpleDateFormat("MM-dd").format(new Date()), text(notice.getWindow().getDecorView(), R.id.tv_time));
				break;
			case 2:
				assertEquals(LiveMessageActivity.class.getName(), opened.getComponent().getClassName());
				LiveBean l = (LiveBean) opened.getSerializableExtra("mimi.live.bean");
				assertEquals(live, l.getId());
				assertEquals("山顶见", l.getContent());
				// The poster's nickname is 甲 because the signed-in user created the live post.
				assertEquals("甲", l.getNickname());
				break;
			case 3:
				assertEquals(ShowMessageActivity.class.getName(), opened.getComponent().getClassName());
				assertEquals(aid, ((WeiGuanBean) opened.getSerializableExtra("mimi.weiguan.bean")).getId());
				break;
			default:
				assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
				assertEquals(friend, opened.getIntExtra("friend_id", 0));
				assertEquals("乙", opened.getStringExtra("nickname"));
			}
		}
		// After all four rows are opened, nothing is unread in the database. Exactly one badge
		// broadcast was sent per row, and every row's badge field is empty.
		assertEquals(0, new MessageDB(app).kunread());
		assertEquals(badges + 4, mainBadgeBroadcasts());
		for (String row : rows()) assertTrue(row, row.contains("||"));

		// a new line for the chat read before makes its row unread again, and opening it lowers the badge
		openTab();
		Msg.push(app, 4, friend, "乙", "还在吗");
		// The baseline is taken after the new push, so the expected +1 is only the broadcast from
		// opening the chat row.
		badges = mainBadgeBroadcasts();
		for (int i = 0; i < 4; i++) {
			// The chat row is found by type because the new push can change the row order.
			if (((MessageBean) ChatTest.rows(list).getItem(i)).getType() == 4) list.performItemClick(null, i + 1, 0);
		}
		assertEquals(badges + 1, mainBadgeBroadcasts());
	}

	@Test
	public void aViewRebuiltFromTheKeptOneHasOneFilterMenu() {
		TestServer.login("甲");
		openTab();
		Fragment tab = host.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Detaching and reattaching rebuilds the fragment's view while keeping the same fragment
		// instance. The count of 6 checks that the filter entries were not added a second time.
		host.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
		host.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
		// the round button and the five filters
		assertEquals(6, ((ViewGroup) host.findViewById(R.id.arc_menu)).getChildCount());
	}

	@Test
	public void swipingARowOpensItsDeleteButtonWhichRemovesTheMessage() {
		TestServer.login("甲");
		Msg.push(app, 1, 0, "通知一", "一");
		Msg.push(app, 1, 0, "通知二", "二");
		openTab();
		// The first child after the header views is the on-screen view of adapter item 0, which is
		// captured as gone.
		View row = list.getChildAt(list.getHeaderViewsCount());
		MessageBean gone = (MessageBean) ChatTest.rows(list).getItem(0);
		// The touch starts 10px from the list's right edge, at the row's vertical middle.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		// Each pair is an action and a leftward offset: down at 0, moves to 60 and 400, then up at
		// 400. All events share one timestamp.
		for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
			MotionEvent e = MotionEvent.obtain(t, t, step[0], x - step[1], y, 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		// Advancing the clock by 300ms lets any delayed work from the swipe run before the row is
		// inspected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ViewGroup swipe = row.findViewById(R.id.swipe_item);
		// The second child of swipe_item has moved left, which uncovers the delete button.
		assertTrue(swipe.getChildAt(1).getTranslationX() < 0);

		int badges = mainBadgeBroadcasts();
		row.findViewById(R.id.bt_delete).performClick();
		assertEquals(1, rows().size());
		// Deleting removes one row, sends one badge broadcast, and leaves only the message whose
		// id differs from the one swiped.
		assertEquals(badges + 1, mainBadgeBroadcasts());
		List<MessageBean> left = new MessageDB(app).kquery("", 1);
		assertEquals(1, left.size());
		assertTrue(left.get(0).getId() != gone.getId());
	}
}
