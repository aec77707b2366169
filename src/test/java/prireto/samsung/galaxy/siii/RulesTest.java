/*
 * Checks ArticlesDatabase.onUpgrade: when the old and new versions are the same, the rows stay.
 * Going from version 1 to 2 empties the tables, and latest_articles still has a widget column.
 */
package prireto.samsung.galaxy.siii;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void upgradeRebuildsTablesOnlyForHigherVersion() {
		ArticlesDatabase helper = new ArticlesDatabase(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("post_id", "1");
		for (String table : new String[] { "latest_articles", "highlights_articles" })
			db.insert(table, null, row);
		// Old version equal to new (2 to 2) must leave the inserted row in place.
		helper.onUpgrade(db, 2, 2);
		assertEquals(1, count(db, "highlights_articles", "post_id"));
		helper.onUpgrade(db, 1, 2);
		assertEquals(0, count(db, "highlights_articles", "post_id"));
		// Querying a column the rebuilt table lacked would throw, so this also proves widget
		// exists.
		assertEquals(0, count(db, "latest_articles", "widget"));
	}

	private static int count(SQLiteDatabase db, String table, String column) {
		// The cursor's count is the row count.
		return db.query(table, new String[] { column }, null, null, null, null, null).getCount();
	}
}
