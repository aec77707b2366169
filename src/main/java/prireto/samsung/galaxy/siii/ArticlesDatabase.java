/*
 * Creates and versions the SQLite file behind the article provider: four tables share one column
 * layout, and the latest table adds a widget column. SQLiteOpenHelper calls onCreate when the file
 * does not exist and onUpgrade when the stored version is below DB_VERSION. Upgrading drops all
 * four tables and recreates them, so stored articles are lost on every version increase.
 */
package prireto.samsung.galaxy.siii;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ArticlesDatabase extends SQLiteOpenHelper {

	/**
	 * Primary key column shared by every table; the provider builds its row conditions from this
	 * name.
	 */
	public static final String ID = "_id";

	private static final String DB_NAME = "articles_data";
	/**
	 * Raising this makes existing installs run onUpgrade, which rebuilds all tables empty.
	 */
	private static final int DB_VERSION = 2;
	public static final String TABLE_LATEST_ARTICLES = "latest_articles";
	public static final String TABLE_WEEKLY_ARTICLES = "weekly_articles";
	public static final String TABLE_MONTHLY_ARTICLES = "monthly_articles";
	public static final String TABLE_HIGHLIGHTS_ARTICLES = "highlights_articles";
	

	/**
	 * Column list without surrounding parentheses, so the latest table can append its widget
	 * column before closing them.
	 */
	private static final String COMMON_TABLE_COLUMNS = ID
			+ " integer primary key autoincrement, link " + " text, "
			+ " desc text,"+ " data_encoded text," + " item text,"
			+ " fileName text," + " post_id text," + " post_link text,"
			+ " post_date text," + " thumb_url text," + " post_credit text,"
			+ " flag integer";

	/**
	 * The same columns wrapped in parentheses and terminated, for tables that need nothing extra.
	 */
	private static final String COMMON_TABLE_SCHEMA = " (" + ID
			+ " integer primary key autoincrement, link " + " text, "
			+ " desc text,"+ " data_encoded text," + " item text,"
			+ " fileName text," + " post_id text," + " post_link text,"
			+ " post_date text," + " thumb_url text," + " post_credit text,"
			+ " flag integer);";
	
	private static final String CREATE_TABLE_LATEST_ARTICLES = "create table "
			+ TABLE_LATEST_ARTICLES + " (" + COMMON_TABLE_COLUMNS + " , widget"
			+ " integer )";

	private static final String CREATE_TABLE_WEEKLY_ARTICLES = "create table "
			+ TABLE_WEEKLY_ARTICLES + COMMON_TABLE_SCHEMA;

	private static final String CREATE_TABLE_MONTHLY_ARTICLES = "create table "
			+ TABLE_MONTHLY_ARTICLES + COMMON_TABLE_SCHEMA;

	private static final String CREATE_TABLE_HIGHLIGHTS_ARTICLES = "create table "
			+ TABLE_HIGHLIGHTS_ARTICLES + COMMON_TABLE_SCHEMA;

	
	public ArticlesDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_LATEST_ARTICLES);
		db.execSQL(CREATE_TABLE_WEEKLY_ARTICLES);
		db.execSQL(CREATE_TABLE_MONTHLY_ARTICLES);
		db.execSQL(CREATE_TABLE_HIGHLIGHTS_ARTICLES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Acts only when moving to a higher version; otherwise the tables are left as they are.
		if( oldVersion < newVersion )
		{

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LATEST_ARTICLES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEEKLY_ARTICLES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MONTHLY_ARTICLES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_HIGHLIGHTS_ARTICLES);
	
	
			// Recreating after the drops gives the current schema, including the widget column on
			// the latest table.
			onCreate(db);
		}
	}
}
