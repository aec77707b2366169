/*
 * Binds the article rows of a list: from[0] is the row key and is not shown, from[1..] go to the
 * text views in to[], and the fileName column names the downloaded thumbnail ("None": no
 * thumbnail). Text that reads right to left is laid out right-aligned.
 */
package prireto.samsung.galaxy.siii;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.Bidi;

public class RTLAdapter extends SimpleCursorAdapter {
	private final String[] from;
	private final int[] to;

	public RTLAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.from = from;
		this.to = to;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		for (int i = 0; i < to.length && i + 1 < from.length; i++) {
			TextView tv = (TextView) view.findViewById(to[i]);
			String text = cursor.getString(cursor.getColumnIndexOrThrow(from[i + 1]));
			if (text == null) text = "";
			tv.setText(text);
			boolean rtl = !new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();
			tv.setGravity(rtl ? Gravity.RIGHT : Gravity.LEFT);
		}
		ImageView thumb = (ImageView) view.findViewById(R.id.thumbnail);
		String fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
		if (fileName == null || fileName.equals("None")) {
			thumb.setVisibility(View.GONE);
		} else {
			thumb.setVisibility(View.VISIBLE);
			thumb.setImageBitmap(BitmapFactory.decodeFile(splash.PATH + fileName));
		}
	}
}
