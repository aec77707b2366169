/*
 * Tests the latest list's paging, its item loading, the rating and exit prompts, and the text
 * cleaner. reset() sends HTTP through the shared server and clears the static config, feed and
 * paging fields of splash and Lead, which outlive a single activity. open() repeats a real launch:
 * it builds splash, then Drip from the intent splash started, then Lead from the first tab's
 * intent. It keeps the Lead controller for lifecycle calls. ids() joins a cursor's post_id values
 * for one-line comparisons.
 */
package prireto.samsung.galaxy.siii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LeadTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private ActivityController<Lead> controller;

	@Before
	public void reset() {
		Backend.start().useProxy();
		splash.online_config = splash.lead_feed = null;
		splash.firstRun = splash.no_banner_atall = false;
		splash.rateAction = null;
		Lead.page = 1;
		Lead.no_more_items = false;
		Lead.loadingMoreItems.set(false);
		Lead.count_items = 0;
	}

	@Test
	public void scrollingToEndLoadsNextPage() throws Exception {
		Lead latest = open();
		// The first page holds five posts, 101 to 105, in cursor order.
		assertEquals("101 102 103 104 105 ", ids(latest.tabAdapter.getCursor()));
		ListView list = latest.getListView();
		// Selecting the last row stands for scrolling to the end; the next page loads in the
		// background, so the test waits until at least 7 rows exist.
		list.setSelection(list.getAdapter().getCount() - 1);
		Backend.await(() -> latest.tabAdapter.getCount() >= 7);
		// Only 106 and 108 join the list, the same two rows that loading page 2 directly stores in
		// the next test.
		assertEquals("101 102 103 104 105 106 108 ", ids(latest.tabAdapter.getCursor()));
	}

	@Test
	public void loadItemsSkipsStoredPostsAndOtherLocales() {
		// With posts=5 the server's feed route serves page 2 as entries 5 to 9 of the latest list:
		// from = (2 - 1) * 5, to = 2 * 5.
		splash.late_site_name = splash.BASE_FEED_URL + "?posts=5";
		splash.late_feed_item = "5";
		// Loading the same page twice checks that the second pass stores no row that is already
		// there.
		for (int i = 0; i < 2; i++) {
			Lead.page = 2;
			Lead.loadItems(ctx, new downloadMan(), new serverCom(), false);
		}
		assertEquals("106 108 ", ids(ctx.getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, null, null, null, "_id")));
	}

	@Test
	public void restartAfterEnoughArticlesAsksForRating() throws Exception {
		Lead latest = open();
		// Two launches and a view count at the threshold are the state in which a restart must ask
		// for a rating.
		splash.appCounter = 2;
		splash.articlesViewed = splash.rateAppThreshold;
		controller.pause().stop().restart();
		// The main looper is run one second ahead so any delayed posting of the dialog happens
		// before it is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Backend.idle();
		// A positive answer opens the app's market page and stores AppRated as 1.
		assertEquals("market://details?id=prireto.samsung.galaxy.siii", shadowOf(latest).getNextStartedActivity().getDataString());
		assertEquals("1", new Settings("AppRated").ReadSettings(ctx));
		// The dialog is built directly with first argument 0; its neutral button opens the mail
		// address and stores AppRated as 2.
		Dialog feedback = splash.createRateDialog(0, latest, "1.0");
		feedback.show();
		((AlertDialog) feedback).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Backend.idle();
		assertEquals(ctx.getString(R.string.mailto_address), shadowOf(latest).getNextStartedActivity().getDataString());
		assertEquals("2", new Settings("AppRated").ReadSettings(ctx));
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		Lead latest = open();
		// Returning true means the back key is consumed; the activity finishes only after the
		// dialog's positive button.
		assertTrue(latest.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to leave?", shadowOf(exit).getMessage());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Backend.idle();
		assertTrue(latest.isFinishing());
	}

	@Test
	public void validatorDecodesEntitiesAndDropsLineBreaks() {
		// Worked case: &#039; becomes an apostrophe, the entities for <, >, " and & become those
		// characters, \n and \t are dropped, the outer spaces are trimmed and &#8211; becomes a
		// plain hyphen.
		assertEquals("It's <b>\"A&B\"</b> - ok", Lead.validator(" It&#039;s &lt;b&gt;&quot;A&amp;B&quot;&lt;/b&gt;\n\t &#8211; ok\n"));
		// &#36; decodes to $ and &#160; (non-breaking space) to a plain space.
		assertEquals("5$ off", Lead.validator("5&#36;&#160;off"));
	}

	private Lead open() throws Exception {
		// Drip is built before Drip.tabs is read for the first tab's intent.
		Intent next = Backend.awaitNextActivity(Robolectric.buildActivity(splash.class).setup().get());
		Robolectric.buildActivity(Drip.class, next).setup();
		// The controller is kept so a test can pause, stop and restart this same Lead.
		controller = Robolectric.buildActivity(Lead.class, Drip.tabs.get(0).getIntent()).setup();
		Backend.idle();
		return controller.get();
	}

	private static String ids(Cursor c) {
		String ids = "";
		// Each post_id is followed by one space, so expected strings end in a space; an empty
		// cursor gives an empty string.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			ids += c.getString(c.getColumnIndex("post_id")) + " ";
		return ids;
	}
}
