/* Test helper: one back-end stand-in for the JVM, reached through the proxy settings. */
package prireto.samsung.galaxy.siii;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

class Backend {
	static BackendServer server;

	static synchronized BackendServer start() {
		if (server == null) {
			server = BackendServer.start(0);
			server.useProxy();
			HttpsURLConnection.setDefaultSSLSocketFactory(BackendServer.clientContext().getSocketFactory());
		}
		return server;
	}

	/** What splash leaves for the tabs, without splash: the config read (and the first Latest page), Drip open. */
	static void openDrip(boolean refreshLatest) {
		start();
		splash.firstRun = false;
		splash.setOnline(RuntimeEnvironment.getApplication(), new serverCom(), refreshLatest, false);
		Robolectric.buildActivity(Drip.class).setup();
	}

	/** Runs the main looper until the activity has started another one (background work included). */
	static Intent awaitNextActivity(Activity activity) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			idle();
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(50);
		}
		throw new AssertionError("no activity started");
	}

	/** Runs the main looper until done holds (background work included), for ten seconds at most. */
	static void await(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
