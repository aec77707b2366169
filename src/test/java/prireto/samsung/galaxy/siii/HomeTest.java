/*
 * Starts from the list activity on the first tab and taps a row. It then builds the article screen
 * from the intent that tap started, and checks its title, date, credit and web body. Link taps go
 * straight to the WebView client's shouldOverrideUrlLoading. A campaign link whose fragment is an
 * apps.blutrumpet.com API url must end in a market intent and must send the API and impression
 * requests. Other links, and a handler launched directly, must open their own url as ACTION_VIEW
 * intents.
 */
package prireto.samsung.galaxy.siii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private Lead latest;

	@Before
	public void setUp() {
		// Lead keeps its page and loading flag in static fields, so each test sets them back to
		// page 1 with no load marked as running.
		Lead.page = 1;
		Lead.loadingMoreItems.set(false);
		splash.setEnvironment(RuntimeEnvironment.getApplication(), true);
		Backend.openDrip(true);
		latest = Robolectric.buildActivity(Lead.class, Drip.tabs.get(0).getIntent()).setup().get();
		Backend.idle();
	}

	@Test
	public void tappedRowShowsItsArticle() {
		Home home = open(1);
		assertEquals("Battery test: two days of moderate use", text(home, R.id.home_title));
		assertEquals("Sun, 01 Jul 2012 18:40:00 +0000", text(home, R.id.home_date));
		assertEquals("Dana Reyes, Example Mobile Blog", text(home, R.id.home_credit));
		// Robolectric keeps the last loadDataWithBaseURL call; its base url must be the article
		// link and its html the article content.
		ShadowWebView.LoadDataWithBaseURL body = Shadows.shadowOf(body(home)).getLastLoadDataWithBaseURL();
		assertEquals("http://news.example/2012/07/battery-test", body.baseUrl);
		assertTrue(body.data.contains("<i>47 hours</i>"));
	}

	@Test
	public void campaignLinkOpensWhereTheClickUrlLeads() throws Exception {
		Home home = open(4);
		// The shop url carries the campaign API url after '#'; the tap is expected to follow that
		// API call rather than open the shop page.
		String link = "http://shop.example/case#http://apps.blutrumpet.com/api?app=case";
		assertTrue(Shadows.shadowOf(body(home)).getLastLoadDataWithBaseURL().data.contains(link));
		// Only requests made after this index are checked, so those made while loading the article
		// don't count.
		int before = Backend.server.requests().size();
		tap(home, link);
		assertView("market://details?id=com.example.case", Backend.awaitNextActivity(home));
		String calls = Backend.server.requests().subList(before, Backend.server.requests().size()).toString();
		// The fragment url is requested with an xid parameter appended after app=case.
		assertTrue(calls, calls.contains("http://apps.blutrumpet.com/api?app=case&xid="));
		// The impression url comes from the tracking block of the ad JSON; cb= is followed by the
		// server's impression counter.
		assertTrue(calls, calls.contains("http://apps.blutrumpet.com/impression?cb="));
	}

	@Test
	public void otherOrBrokenLinksOpenThemselves() throws Exception {
		Home home = open(0);
		tap(home, "http://news.example/a");
		// A plain link's intent is read straight from the shadow; the two cases below go through
		// awaitNextActivity.
		assertView("http://news.example/a", Shadows.shadowOf(home).getNextStartedActivity());
		// Here the blutrumpet host appears only inside the path, so the link must open as it is
		// rather than as a campaign.
		tap(home, "http://shop.example/apps.blutrumpet.com/x");
		assertView("http://shop.example/apps.blutrumpet.com/x", Backend.awaitNextActivity(home));
		new BluTrumpetHandler("http://apps.blutrumpet.com/impression?x", true).launch(home);
		assertView("http://apps.blutrumpet.com/impression?x", Backend.awaitNextActivity(home));
	}

	private static void tap(Home home, String url) {
		// Calls the client's url hook as a tapped link would, without loading any page.
		Shadows.shadowOf(body(home)).getWebViewClient().shouldOverrideUrlLoading(body(home), url);
	}

	private static void assertView(String url, Intent shown) {
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		assertEquals(url, shown.getDataString());
	}

	private Home open(int row) {
		ListView list = latest.getListView();
		// The row id comes from the adapter, so the click matches the row at that position even
		// though no row view is passed.
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		Intent shown = Shadows.shadowOf(latest).getNextStartedActivity();
		// The article intent carries the latest-articles content uri, and Home is built from that
		// same intent.
		assertEquals(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, shown.getData());
		return Robolectric.buildActivity(Home.class, shown).setup().get();
	}

	private static WebView body(Home home) {
		return (WebView) home.findViewById(R.id.home_body);
	}

	private static String text(Home home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}
}
