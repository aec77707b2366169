/*
 * Tests the activity built from the third tab's intent. The first test checks its two registration
 * texts and that the popup bar and banner area are hidden. The second clicks the login view and
 * checks the user record the server received, the toast, the logout background and the analytics
 * log line. It then builds a fresh activity, which must still show logout until onFBLogout
 * switches it back and leaves no session to restore.
 */
package prireto.samsung.galaxy.siii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FaceTest {
	private Face face;

	@Before
	public void setUp() {
		Backend.openDrip(false);
		// setup() takes the activity through create, start and resume, so its views exist before
		// any test reads them.
		face = Robolectric.buildActivity(Face.class, Drip.tabs.get(2).getIntent()).setup().get();
	}

	@Test
	public void showsTheConfiguredRegistrationPage() {
		assertEquals("Get in sync with Samsung Galaxy S III news", ((TextView) face.findViewById(R.id.RegisterTitle)).getText().toString());
		assertEquals("Sign in to get the news that matters to you.", ((TextView) face.findViewById(R.id.RegisterText)).getText().toString());
		assertEquals(View.GONE, Drip.pop_bar.getVisibility());
		assertEquals(View.GONE, Drip.banner_place.getVisibility());
	}

	@Test
	public void signInRegistersTheUserAndLogoutEndsTheSession() {
		View button = face.findViewById(R.id.facebooklogin);
		button.performClick();
		// The newest registration is the last entry in the server's list, so this reads what the
		// click sent even when the list holds older users.
		Map<String, String> user = Backend.server.users().get(Backend.server.users().size() - 1);
		assertEquals("100000001 test.user@mail.example Test User", user.get("fbid") + " " + user.get("email") + " " + user.get("fname") + " " + user.get("lname"));
		// The expected toast is the list size, the same number the server's add-user route answers
		// with for the newest user.
		assertEquals(String.valueOf(Backend.server.users().size()), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.logout, background(button));
		assertTrue(logged("Wall Post / Published"));
		// A second instance must come up with the logout background without another click, so the
		// login outlives the activity.
		face = Robolectric.buildActivity(Face.class, Drip.tabs.get(2).getIntent()).setup().get();
		button = face.findViewById(R.id.facebooklogin);
		assertEquals(R.drawable.logout, background(button));
		face.onFBLogout(button);
		assertEquals(R.drawable.login, background(button));
		// With the session ended, restore must return false for a fresh Facebook object.
		assertFalse(SessionStore.restore(new Facebook("x"), face));
	}

	private static int background(View v) {
		// Robolectric records the drawable resource a Drawable was inflated from; comparing that
		// id tells login from logout backgrounds.
		return Shadows.shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * A substring match on any message under the Analytics tag, so extra text around the event
	 * still counts.
	 */
	private static boolean logged(String event) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
			if (item.msg.contains(event)) return true;
		return false;
	}
}
