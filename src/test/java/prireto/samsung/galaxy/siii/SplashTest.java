/*
 * Drives the splash activity against the local backend server. A normal start must load the config
 * and the first latest page, then start Drip, which greets a first run. A broken config or a dead
 * server must finish splash with a toast and no next activity. Other tests check the launch
 * counters and version kept in Settings, what setOnline takes from settings.xml, and the
 * notification-level table. reset() clears the static fields of splash and Lead. serve() starts a
 * second BackendServer on a free port that serves a temporary settings.xml based on config().
 */
package prireto.samsung.galaxy.siii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import backend.BackendServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		// Each test routes HTTP through the shared server; tests that switch to another port
		// switch back at their end.
		Backend.start().useProxy();
		splash.online_config = splash.lead_feed = null;
		splash.firstRun = splash.isUpgrade = splash.no_banner_atall = false;
		splash.rateAction = null;
		splash.bMap = null;
		Lead.page = 1;
		Lead.no_more_items = false;
		Lead.loadingMoreItems.set(false);
	}

	@Test
	public void startLoadsConfigAndLatestThenDripGreetsFirstRun() throws Exception {
		// start() builds splash and returns the intent of the activity it starts next.
		Intent next = start();
		assertEquals(Drip.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.online_config.contains("</SETTINGS>"));
		// Five stored rows match the posts=5 page size the config puts into the feed url.
		assertEquals(5, ctx.getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, null, null, null, null).getCount());
		Robolectric.buildActivity(Drip.class, next).setup();
		TextView popup = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Welcome to the Samsung Galaxy S III news reader.", popup.getText().toString());
	}

	@Test
	public void brokenConfigOrNoServerEndsWithToast() throws Exception {
		// no server: the proxy port hangs up at once (a refused port would send the JVM to the host direct)
		ServerSocket hangUp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The thread accepts and at once closes every connection until hangUp.close() makes accept
		// throw, which ends the loop.
		new Thread(() -> {
			try {
				while (true) hangUp.accept().close();
			} catch (IOException closed) {
			}
		}).start();
		// A complete config contains </SETTINGS>, so dropping that tag gives the broken one.
		BackendServer broken = serve(config().replace("</SETTINGS>", ""));
		// The same checks run twice: once against the broken config and once against the port that
		// hangs up.
		for (int port : new int[] { broken.port(), hangUp.getLocalPort() }) {
			BackendServer.useProxy(port);
			// Toasts are cleared each pass so the assertion sees this pass's toast and not the
			// last one.
			ShadowToast.reset();
			splash s = Robolectric.buildActivity(splash.class).setup().get();
			Backend.await(s::isFinishing);
			assertTrue(s.isFinishing());
			assertNull(shadowOf(s).getNextStartedActivity());
			assertEquals("Can't connect to our servers. Please make sure you have Internet connection and try again.", ShadowToast.getTextOfLatestToast());
		}
		// The shared server becomes the proxy again before the others stop, so later tests don't
		// reach a closed port.
		Backend.server.useProxy();
		broken.stop();
		hangUp.close();
	}

	@Test
	public void onStartCountsLaunchesStoresVersionAndSeesUpgrade() throws Exception {
		start();
		assertEquals(4, (int) splash.rateAction);
		// Cleared here so the check below shows that the second start does not set it again.
		splash.firstRun = false;
		new Settings("AppRated").WriteSettings(ctx, "2");
		new Settings("ArticlesViewsCounter").WriteSettings(ctx, "7");
		start();
		// Two starts so far, so the open counter reads 2 and the stored version is the app's 1.0.
		assertEquals("2", new Settings("AppOpenCounter").ReadSettings(ctx));
		assertEquals("1.0", new Settings("PriretoVersion").ReadSettings(ctx));
		assertFalse(splash.firstRun || splash.isUpgrade);
		// With AppRated stored as 2 the start gives rateAction 2, where a first start gave 4.
		assertEquals(2, (int) splash.rateAction);
		assertEquals(7, (int) splash.articlesViewed);
		// A stored version older than the app's makes the next start count as an upgrade.
		new Settings("PriretoVersion").WriteSettings(ctx, "0.9");
		start();
		assertTrue(splash.isUpgrade);
	}

	@Test
	public void setOnlineReadsBannerCacheAndFeedSizes() throws Exception {
		assertEquals(2, splash.setOnline(ctx, new serverCom(), false, false));
		assertNotNull(splash.bMap);
		// The config's cache time is in minutes and is kept in milliseconds: 15 * 60 * 1000 =
		// 900000.
		assertEquals(15 * 60 * 1000, splash.EXPIRATION_TIME);
		assertTrue(splash.late_site_name.contains("posts=5&"));
		String xml = config().replaceAll("<BANNER_URL>.*</BANNER_URL>", "<BANNER_URL></BANNER_URL>");
		// Each replace changes every match of its text: ADMOB 0 becomes 1, cache 15 becomes 7,
		// feed size 5 becomes 9, and the 4 and RATE values become empty.
		BackendServer other = serve(xml.replace(">0</ADMOB", ">1</ADMOB").replace(">15<", ">7<").replace(">5<", ">9<").replace(">4<", "><").replace(">3</RATE", "></RATE"));
		other.useProxy();
		splash.setOnline(ctx, new serverCom(), false, false);
		assertNull(splash.bMap);
		assertFalse(splash.no_banner_atall);
		assertEquals(7 * 60 * 1000, splash.EXPIRATION_TIME);
		assertTrue(splash.late_site_name.contains("posts=9&"));
		// pop_feed_item reads 10 and rateAppThreshold stays 3 while their config entries are
		// changed or empty.
		assertEquals("10", splash.pop_feed_item);
		assertEquals(3, splash.rateAppThreshold);
		// The server reads settings.xml on each request, so this takes effect at once: the banner
		// url is still empty but ADMOB is back to 0, and with both no_banner_atall turns true.
		Files.writeString(tmp.getRoot().toPath().resolve("settings.xml"), xml);
		splash.setOnline(ctx, new serverCom(), false, false);
		assertTrue(splash.no_banner_atall);
		Backend.server.useProxy();
		other.stop();
	}

	@Test
	public void notificationLevelMapping() {
		// levels[pref + 1] maps -1 to "2", 0 to "Off", 1 to "5", 2 to "3", 3 to "2", 4 to "0" and
		// 5 to "2".
		String[] levels = { "2", "Off", "5", "3", "2", "0", "2" };
		for (int pref = -1; pref <= 5; pref++)
			assertEquals(levels[pref + 1], splash.getNotificationLevel(pref));
	}

	private static Intent start() throws Exception {
		return Backend.awaitNextActivity(Robolectric.buildActivity(splash.class).setup().get());
	}

	private static String config() throws Exception {
		// A relative path, so tests must run with the project root as the working directory.
		return Files.readString(Paths.get("stubs/backend/settings.xml"));
	}

	private BackendServer serve(String settings) throws Exception {
		Path dir = tmp.getRoot().toPath();
		Files.writeString(dir.resolve("settings.xml"), settings);
		// Port 0 lets the system choose a free port, which port() reads back.
		return BackendServer.start(0, dir);
	}
}
