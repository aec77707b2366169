package prireto.samsung.galaxy.siii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArticlesContentProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void typesFollowCollectionAndRowUris() {
		assertEquals(ArticlesContentProvider.WEEKLY_CONTENT_TYPE, resolver.getType(ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI));
		assertEquals(ArticlesContentProvider.HIGHLIGHTS_CONTENT_ITEM_TYPE,
				resolver.getType(ContentUris.withAppendedId(ArticlesContentProvider.HIGHLIGHTS_ARTICLES_CONTENT_URI, 3)));
	}

	@Test
	public void rowUriUpdatesQueriesAndDeletesOneRow() {
		Uri table = ArticlesContentProvider.MONTHLY_ARTICLES_CONTENT_URI;
		Uri first = resolver.insert(table, article("1"));
		Uri second = resolver.insert(table, article("2"));
		ContentValues title = new ContentValues();
		title.put("item", "changed");
		assertEquals(1, resolver.update(first, title, null, null));
		Cursor c = resolver.query(first, new String[] { "item", "post_id" }, null, null, null);
		c.moveToFirst();
		assertEquals("changed", c.getString(0));
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(1, resolver.delete(second, null, null));
		c = resolver.query(table, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		Uri third = resolver.insert(table, article("3"));
		assertEquals(1, resolver.delete(third, "post_id = ? OR post_id = ?", new String[] { "1", "3" }));
	}

	@Test
	public void insertThroughRowOrUnknownUriIsRefused() {
		for (Uri uri : new Uri[] { ContentUris.withAppendedId(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, 1),
				Uri.parse("content://prireto.samsung.galaxy.siii.data.ArticlesContentProvider/other") }) {
			try {
				resolver.insert(uri, article("9"));
				fail("inserted through " + uri);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	private static ContentValues article(String postId) {
		ContentValues cv = new ContentValues();
		cv.put("post_id", postId);
		cv.put("item", "title " + postId);
		return cv;
	}
}
