/*
 * Drives the album picker and the gallery under Robolectric and checks the selection they leave in
 * Bimp's static tempSelectBitmap list and max counter. The images come from Pub.photos, which
 * writes them and serves them through a fake MediaStore provider. Each test calls Pub.photos first
 * because it also empties the shared selection left by earlier tests. The album test then fills
 * the list by hand up to the limit of nine before it starts a fresh AlbumActivity.
 */
package wsdl.mimi.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.activity.woyao.AlbumActivity;
import wsdl.mimi.activity.woyao.GalleryActivity;
import wsdl.mimi.utils.photo.Bimp;

/** Choosing photos from the phone's album, and removing them in the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickTest {

	/**
	 * Clicks through the grid's item click listener, with the adapter's view for the cell;
	 * position also serves as the row id.
	 */
	private static void tap(AlbumActivity a, int position) {
		GridView grid = (GridView) a.findViewById(R.id.gv_album);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	@Test
	public void albumAddsTheTappedImagesUpToNine() throws Exception {
		Pub.photos(3);
		AlbumActivity a = Robolectric.setupActivity(AlbumActivity.class);
		// Three images written give three cells, one for each row the provider returns.
		assertEquals(3, ((GridView) a.findViewById(R.id.gv_album)).getAdapter().getCount());
		tap(a, 0);
		tap(a, 2);
		tap(a, 0); // a second tap unselects
		// Taps on 0, 2 and then 0 again leave only image 2 chosen, so the button counts 1 against
		// the limit of 9.
		assertEquals("完成(1/9)", ((Button) a.findViewById(R.id.bt_ok)).getText().toString());
		a.findViewById(R.id.bt_ok).performClick();
		assertTrue(a.isFinishing());
		assertEquals(1, Bimp.tempSelectBitmap.size());
		// The chosen item keeps path 2, and its bitmap has the 40-pixel width that Pub.photos
		// wrote.
		assertEquals(Pub.paths.get(2), Bimp.tempSelectBitmap.get(0).getImagePath());
		assertEquals(40, Bimp.tempSelectBitmap.get(0).getBitmap().getWidth());

		// with 9 chosen already, a tap only toasts
		for (int i = 0; i < 8; i++) Bimp.tempSelectBitmap.add(Pub.item(Pub.paths.get(1)));
		// A new activity is started so that it sees the 1 + 8 = 9 items already in the list.
		a = Robolectric.setupActivity(AlbumActivity.class);
		tap(a, 1);
		assertEquals("最多选择9张图片", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.bt_ok).performClick();
		// The refused tap added nothing, so confirming keeps exactly nine.
		assertEquals(9, Bimp.tempSelectBitmap.size());
	}

	@Test
	public void galleryRemovesTheShownPhotoAndKeepsMaxInStep() throws Exception {
		Pub.photos(3);
		for (String p : Pub.paths) Bimp.tempSelectBitmap.add(Pub.item(p));
		// max is set by hand to the list's size; the rest of the test checks that each delete
		// lowers both by one.
		Bimp.max = 3;
		// position is passed as a string and ID as an int; position "1" opens the second of three
		// photos, shown as 2/3.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
				.putExtra("position", "1").putExtra("ID", 1);
		ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
		GalleryActivity g = c.get();
		assertEquals("2/3", ((TextView) g.findViewById(R.id.tv_count)).getText().toString());
		g.findViewById(R.id.bt_del).performClick();
		assertEquals(2, Bimp.tempSelectBitmap.size());
		assertEquals(2, Bimp.max);
		assertEquals(Pub.paths.get(2), Bimp.tempSelectBitmap.get(1).getImagePath());
		assertEquals("2/2", ((TextView) g.findViewById(R.id.tv_count)).getText().toString());
		// Two more deletes empty the list and bring max to 0, and the gallery then finishes
		// itself.
		g.findViewById(R.id.bt_del).performClick();
		g.findViewById(R.id.bt_del).performClick();
		assertEquals(0, Bimp.tempSelectBitmap.size());
		assertEquals(0, Bimp.max);
		assertTrue(g.isFinishing());
	}
}
