package prireto.samsung.galaxy.siii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String a = "a" + System.nanoTime(), b = "b" + System.nanoTime();

	@Before
	public void setUp() {
		Backend.start();
		splash.C2DMRegistrationId = null;
		splash.C2DMLevel = null;
	}

	@Test
	public void newIdIsRegisteredAndStoredAndAChangedIdReplacesIt() throws Exception {
		register(a);
		assertTrue(Backend.server.registeredClients().contains(a));
		assertEquals(a, setting("C2DMRegistrationId"));
		register(b);
		assertEquals("[false, true]", "[" + Backend.server.registeredClients().contains(a) + ", " + Backend.server.registeredClients().contains(b) + "]");
		assertEquals(b, setting("C2DMRegistrationId"));
	}

	@Test
	public void errorChangesNothingAndUnregistrationForgetsTheId() throws Exception {
		register(a);
		send(registration(b).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals(a, splash.C2DMRegistrationId);
		assertEquals(a + " 0", setting("C2DMRegistrationId") + " " + setting("C2DMRetry"));
		send(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", app.getPackageName()));
		assertEquals("", setting("C2DMRegistrationId"));
		assertNull(splash.C2DMRegistrationId);
		for (int i = 0; i < 400 && Backend.server.registeredClients().contains(a); i++) Thread.sleep(25);
		assertFalse(Backend.server.registeredClients().contains(a));
		assertFalse(Backend.server.registeredClients().contains(b));
	}

	@Test
	public void pushMessageNotifiesTheStoredArticlesTitle() {
		ContentValues article = new ContentValues();
		article.put("post_id", "105");
		article.put("item", "Rugged case review");
		app.getContentResolver().insert(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, article);
		send(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("post_id", "105").putExtra("level", "2"));
		Intent started = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
		Notification shown = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(NotificationService.NOTIFICATION_ID);
		assertEquals("Rugged case review", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** Sends a new id and waits until the back end's OK has been handled (retry flag back to 0). */
	private void register(String id) throws InterruptedException {
		send(registration(id));
		for (int i = 0; i < 400 && !setting("C2DMRetry").equals("0"); i++) Thread.sleep(25);
		assertEquals("0", setting("C2DMRetry"));
	}

	private static Intent registration(String id) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		Backend.idle();
	}

	private String setting(String name) {
		return new Settings(name).ReadSettings(app);
	}
}
