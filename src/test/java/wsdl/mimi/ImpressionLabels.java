/*
 * Flattens ll_box's rows into one list of CheckBoxes in layout order, and looks one up by its
 * exact text.
 */
package wsdl.mimi;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

/** The impression label boxes that the two evaluation screens lay out in rows of ll_box. */
public final class ImpressionLabels {
	private ImpressionLabels() {
	}

	public static List<CheckBox> labels(Activity a) {
		List<CheckBox> out = new ArrayList<>();
		ViewGroup box = a.findViewById(R.id.ll_box);
		for (int r = 0; r < box.getChildCount(); r++) {
			// Every child of ll_box must be a ViewGroup and every child of a row a CheckBox, or
			// the casts throw.
			ViewGroup row = (ViewGroup) box.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) out.add((CheckBox) row.getChildAt(i));
		}
		return out;
	}

	public static CheckBox label(Activity a, String text) {
		for (CheckBox c : labels(a)) if (c.getText().toString().equals(text)) return c;
		throw new AssertionError("no label " + text);
	}
}
