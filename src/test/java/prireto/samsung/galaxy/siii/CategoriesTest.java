package prireto.samsung.galaxy.siii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
	private Categories popular;

	@Before
	public void setUp() {
		Backend.openDrip(false);
		open();
	}

	@Test
	public void eachButtonLoadsItsFeedIntoItsTableAndList() {
		assertEquals("101 103 105 109 ", ids(ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI));
		press(R.id.highlights);
		assertEquals("104 110 112 ", ids(ArticlesContentProvider.HIGHLIGHTS_ARTICLES_CONTENT_URI));
		assertEquals("104 110 112 ", rows());
		press(R.id.monthly);
		assertEquals("102 103 106 109 ", ids(ArticlesContentProvider.MONTHLY_ARTICLES_CONTENT_URI));
		assertEquals("102 103 106 109 ", rows());
		RuntimeEnvironment.getApplication().getContentResolver().delete(ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI, null, null);
		press(R.id.weekly);
		assertEquals("101 103 105 109 ", rows());
	}

	@Test
	public void scrollingToEndLoadsNextPage() throws Exception {
		ListView list = popular.getListView();
		list.setSelection(list.getCount() - 1);
		Backend.await(() -> rows().equals("101 103 105 109 110 "));
		assertEquals("101 103 105 109 110 ", rows());
	}

	@Test
	public void firstRunOpensOnHighlights() {
		splash.firstRun = true;
		Robolectric.buildActivity(Drip.class).setup();
		open();
		assertEquals("104 110 112 ", rows());
		assertTrue(Drip.pop_bar.findViewById(R.id.highlights).isSelected());
	}

	@Test
	public void tappedRowOpensHomeOnTheShownTable() {
		press(R.id.monthly);
		ListView list = popular.getListView();
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		Intent home = Shadows.shadowOf(popular).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		assertEquals(ArticlesContentProvider.MONTHLY_ARTICLES_CONTENT_URI, home.getData());
		assertEquals(1, home.getIntExtra("position", -1));
	}

	@Test
	public void feedsLoadOffTheMainThread() {
		List<String> onMain = new ArrayList<>();
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) onMain.add(uri.toString());
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
		try {
			open();
			press(R.id.monthly);
		} finally {
			ProxySelector.setDefault(proxies);
		}
		assertEquals("102 103 106 109 ", rows());
		assertEquals("[]", onMain.toString());
	}

	@Test
	public void downloadedThumbnailRefreshesTheList() throws Exception {
		Thread.sleep(500); // the thumbnail tasks in flight set their adapter first
		Backend.idle();
		int[] changes = { 0 };
		popular.FollowtabAdapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		// what a thumbnail's download thread calls when the file is in
		Method publish = AsyncTask.class.getDeclaredMethod("publishProgress", Object[].class);
		publish.setAccessible(true);
		publish.invoke(popular.new FollowThumbsDownloadTask(null, null), (Object) new Void[0]);
		Backend.idle();
		assertTrue(changes[0] > 0);
	}

	private void open() {
		popular = Robolectric.buildActivity(Categories.class, Drip.tabs.get(1).getIntent()).setup().get();
		Backend.await(() -> popular.footerLoading != null);
	}

	private void press(int button) {
		Drip.pop_bar.findViewById(button).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		Backend.await(() -> !wait.isShowing());
		assertFalse(wait.isShowing());
	}

	private String rows() {
		ListView list = popular.getListView();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			s.append(((Cursor) list.getItemAtPosition(i)).getString(6)).append(' ');
		return s.toString();
	}

	private static String ids(Uri table) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, new String[] { "post_id" }, null, null, "_id ASC");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) s.append(c.getString(0)).append(' ');
		c.close();
		return s.toString();
	}
}
