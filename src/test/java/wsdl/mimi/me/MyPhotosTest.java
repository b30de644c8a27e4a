/*
 * Robolectric tests for MyPhotoActivity. A member with 35 photos sees a grid paged by 30, and a
 * tap on a photo opens ImageShowerActivity with the server base plus its big path. An empty album
 * shows iv_sorry and hides the grid.
 */
package wsdl.mimi.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.ImageShowerActivity;
import wsdl.mimi.activity.wode.MyPhotoActivity;
import wsdl.mimi.bean.AlbumsBean;
import wsdl.mimi.widgets.XGridView;

@RunWith(RobolectricTestRunner.class)
public class MyPhotosTest {

	@Test
	public void albumsArePagedByThirtyAndAPhotoOpensTheViewer() throws Exception {
		int me = TestServer.login("相册");
		String photos = Me.publish(me, 20).getString("photo_list") + Me.publish(me, 15).getString("photo_list");
		Activity a = Robolectric.setupActivity(MyPhotoActivity.class);
		GridView grid = a.findViewById(R.id.gv_list);
		TestServer.await(() -> grid.getAdapter() != null);
		// 30 of 35 come first; onLoadMore, on the activity cast to XGridView.IXListViewListener,
		// must add the other 5 with no await.
		assertEquals(30, grid.getAdapter().getCount());
		((XGridView.IXListViewListener) a).onLoadMore();
		assertEquals(35, grid.getAdapter().getCount());

		grid.performItemClick(null, 0, 0);
		Intent shower = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(ImageShowerActivity.class.getName(), shower.getComponent().getClassName());
		String big = ((AlbumsBean) grid.getAdapter().getItem(0)).getBig();
		assertEquals(TestServer.start() + big, shower.getStringExtra("url"));
		// The path is matched with each / written as \/, the form the test expects slashes to take
		// in the photo_list text.
		assertTrue(photos.contains(big.replace("/", "\\/")));
	}

	@Test
	public void anEmptyAlbumShowsSorry() {
		TestServer.login("空相册");
		Activity a = Robolectric.setupActivity(MyPhotoActivity.class);
		TestServer.await(() -> a.findViewById(R.id.iv_sorry).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.gv_list).getVisibility());
	}
}
