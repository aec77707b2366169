/*
 * Exposes the four article tables of ArticlesDatabase through a content provider, mapping URIs to
 * tables with a UriMatcher. Each table has a collection path and a path ending in a numeric row
 * id; collection codes are even and row codes are the next odd number, and every operation relies
 * on that parity to decide whether to add an _id condition. TablesMap turns a match code into a
 * table name, so both codes of a pair point at the same table. Each write notifies observers of
 * the URI it was given, and query registers its cursor on that URI so observers reload after
 * changes.
 */
package prireto.samsung.galaxy.siii;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ArticlesContentProvider extends ContentProvider {
	/**
	 * Created in onCreate; SQLiteOpenHelper opens or creates the database file only when a
	 * readable or writable handle is first requested.
	 */
	private ArticlesDatabase mDB;

	/**
	 * Match codes come in pairs, even for a whole table and even plus one for a single row;
	 * delete, insert, query and update all test this parity, so any new table must keep the
	 * numbering.
	 */
	public static final int LATEST_ARTICLES = 0;
	public static final int LATEST_ARTICLES_ID = 1;
	private static final String LATEST_BASE_PATH = "latest_articles";
	public static final String LATEST_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/android-latest-item";
	public static final String LATEST_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/latest-item";

	public static final int WEEKLY_ARTICLES = 2;
	public static final int WEEKLY_ARTICLES_ID = 3;
	private static final String WEEKLY_BASE_PATH = "weekly_articles";
	public static final String WEEKLY_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/android-weekly-item";
	public static final String WEEKLY_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/weekly-item";

	public static final int MONTHLY_ARTICLES = 4;
	public static final int MONTHLY_ARTICLES_ID = 5;
	private static final String MONTHLY_BASE_PATH = "monthly_articles";
	public static final String MONTHLY_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/android-monthly-item";
	public static final String MONTHLY_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/monthly-item";

	public static final int HIGHLIGHTS_ARTICLES = 6;
	public static final int HIGHLIGHTS_ARTICLES_ID = 7;
	private static final String HIGHLIGHTS_BASE_PATH = "highlights_articles";
	public static final String HIGHLIGHTS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/android-highlights-item";
	public static final String HIGHLIGHTS_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/highlights-item";

	private static final String AUTHORITY = "prireto.samsung.galaxy.siii.data.ArticlesContentProvider";

	/**
	 * Read-only lookup from match code to table name; NO_MATCH has no entry, so callers reject it
	 * before looking anything up.
	 */
	private static final Map<Integer, String> TablesMap;
	static {
		Map<Integer, String> aMap = new HashMap<Integer, String>();
		aMap.put(LATEST_ARTICLES, ArticlesDatabase.TABLE_LATEST_ARTICLES);
		aMap.put(LATEST_ARTICLES_ID, ArticlesDatabase.TABLE_LATEST_ARTICLES);
		aMap.put(WEEKLY_ARTICLES, ArticlesDatabase.TABLE_WEEKLY_ARTICLES);
		aMap.put(WEEKLY_ARTICLES_ID, ArticlesDatabase.TABLE_WEEKLY_ARTICLES);
		aMap.put(MONTHLY_ARTICLES, ArticlesDatabase.TABLE_MONTHLY_ARTICLES);
		aMap.put(MONTHLY_ARTICLES_ID, ArticlesDatabase.TABLE_MONTHLY_ARTICLES);
		aMap.put(HIGHLIGHTS_ARTICLES, ArticlesDatabase.TABLE_HIGHLIGHTS_ARTICLES);
		aMap.put(HIGHLIGHTS_ARTICLES_ID, ArticlesDatabase.TABLE_HIGHLIGHTS_ARTICLES);
		TablesMap = Collections.unmodifiableMap(aMap);
	}

	public static final Uri LATEST_ARTICLES_CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/" + LATEST_BASE_PATH);
	public static final Uri WEEKLY_ARTICLES_CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/" + WEEKLY_BASE_PATH);
	public static final Uri MONTHLY_ARTICLES_CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/" + MONTHLY_BASE_PATH);
	public static final Uri HIGHLIGHTS_ARTICLES_CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/" + HIGHLIGHTS_BASE_PATH);

	/**
	 * NO_MATCH (-1) is what match returns for any URI not registered below.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// The "/#" patterns only match a numeric last segment, so a row URI such as
		// latest_articles/abc falls through to NO_MATCH.
		sURIMatcher.addURI(AUTHORITY, LATEST_BASE_PATH, LATEST_ARTICLES);
		sURIMatcher.addURI(AUTHORITY, LATEST_BASE_PATH + "/#",
				LATEST_ARTICLES_ID);
		sURIMatcher.addURI(AUTHORITY, WEEKLY_BASE_PATH, WEEKLY_ARTICLES);
		sURIMatcher.addURI(AUTHORITY, WEEKLY_BASE_PATH + "/#",
				WEEKLY_ARTICLES_ID);
		sURIMatcher.addURI(AUTHORITY, MONTHLY_BASE_PATH, MONTHLY_ARTICLES);
		sURIMatcher.addURI(AUTHORITY, MONTHLY_BASE_PATH + "/#",
				MONTHLY_ARTICLES_ID);
		sURIMatcher.addURI(AUTHORITY, HIGHLIGHTS_BASE_PATH, HIGHLIGHTS_ARTICLES);
		sURIMatcher.addURI(AUTHORITY, HIGHLIGHTS_BASE_PATH + "/#", HIGHLIGHTS_ARTICLES_ID);
	}

	@Override
	public boolean onCreate() {
		// Returning true reports successful startup; the database itself is created or upgraded on
		// first access, not here.
		mDB = new ArticlesDatabase(getContext());
		return true;
	}

	/**
	 * Deletes from the table the URI names; for a row URI the id from the last path segment is
	 * added to the where clause, ANDed with any caller selection. Returns SQLite's count of
	 * deleted rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int rowsAffected = 0;

		SQLiteDatabase sqlDB = mDB.getWritableDatabase();

		int uriType = sURIMatcher.match(uri);

		if (uriType == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown or Invalid URI " + uri);

		// Even match codes address whole tables, odd ones a single row
		if (uriType % 2 == 0) {
			rowsAffected = sqlDB.delete(TablesMap.get(uriType), selection,
					selectionArgs);
		} else {
			String id = uri.getLastPathSegment();
			// With no caller selection the id alone is the where clause, e.g. latest_articles/7
			// deletes where _id=7.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = sqlDB.delete(TablesMap.get(uriType),
						ArticlesDatabase.ID + "=" + id, null);
			} else {
				rowsAffected = sqlDB.delete(TablesMap.get(uriType),
						"(" + selection
								+ ") and " + ArticlesDatabase.ID + "=" + id,
						selectionArgs);
			}

		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);

		return rowsAffected;
	}

	/**
	 * Returns the dir MIME type for a table path and the item type for a row path; unknown URIs
	 * throw instead of returning the empty initial value.
	 */
	@Override
	public String getType(Uri uri) {
		String contentType = "";
		switch (sURIMatcher.match(uri)) {
		case LATEST_ARTICLES:
			contentType = LATEST_CONTENT_TYPE;
			break;
		case LATEST_ARTICLES_ID:
			contentType = LATEST_CONTENT_ITEM_TYPE;
			break;
		case WEEKLY_ARTICLES:
			contentType = WEEKLY_CONTENT_TYPE;
			break;
		case WEEKLY_ARTICLES_ID:
			contentType = WEEKLY_CONTENT_ITEM_TYPE;
			break;
		case MONTHLY_ARTICLES:
			contentType = MONTHLY_CONTENT_TYPE;
			break;
		case MONTHLY_ARTICLES_ID:
			contentType = MONTHLY_CONTENT_ITEM_TYPE;
			break;
		case HIGHLIGHTS_ARTICLES:
			contentType = HIGHLIGHTS_CONTENT_TYPE;
			break;
		case HIGHLIGHTS_ARTICLES_ID:
			contentType = HIGHLIGHTS_CONTENT_ITEM_TYPE;
			break;		
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return contentType;
	}

	/**
	 * Inserts only through a collection URI; row URIs (odd codes) and unknown URIs are rejected.
	 * The result is the request URI with the new row id appended, e.g. weekly_articles and id 12
	 * give weekly_articles/12.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri ans = null;
		int uriType = sURIMatcher.match(uri);

		ContentValues values;

		if (initialValues != null) {
			// Copies the caller's values into a new instance; a null argument becomes an empty
			// set.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		SQLiteDatabase db = mDB.getWritableDatabase();

		if (uriType == UriMatcher.NO_MATCH || uriType % 2 != 0)
			throw new IllegalArgumentException("Unknown URI " + uri);

		long rowId = db.insert(TablesMap.get(uriType), null, values);

		// SQLiteDatabase.insert returns -1 on failure; any id not above zero is treated as a
		// failure and throws.
		if (rowId > 0) {
			ans = ContentUris.withAppendedId(uri, rowId);
		} else {
			throw new SQLException("Failed to insert row into " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return ans;
	}

	/**
	 * Queries the mapped table; for a row URI the id is appended as a fixed where condition, which
	 * SQLiteQueryBuilder combines with the caller's selection.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = sURIMatcher.match(uri);

		if (uriType == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI");

		queryBuilder.setTables(TablesMap.get(uriType));

		if (uriType % 2 == 1)
			queryBuilder
					.appendWhere(ArticlesDatabase.ID + "=" + uri.getLastPathSegment());

		cursor = queryBuilder.query(mDB.getReadableDatabase(), projection,
				selection, selectionArgs, null, null, sortOrder);

		// Lets the cursor's observers see the notifyChange calls made by delete, insert and update
		// for this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	/**
	 * Updates a whole table or one row. Row URIs take the id from the second path segment, which
	 * for these single-level paths is the segment delete reads as the last one; a caller selection
	 * is wrapped and ANDed, e.g. _id=3 AND (flag=1).
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rowsAffected = 0;
		SQLiteDatabase db = mDB.getWritableDatabase();
		int uriType = sURIMatcher.match(uri);

		if (uriType == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);

		if (uriType % 2 == 0)
			rowsAffected = db.update(TablesMap.get(uriType), values, selection,
					selectionArgs);
		else {
			String itemId = uri.getPathSegments().get(1);
			rowsAffected = db.update(
					TablesMap.get(uriType),
					values,
					ArticlesDatabase.ID + "="
							+ itemId
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

}
