/*
 * The README's start command runs this (it is not part of the test suite): it starts the back-end
 * stand-in, points the JVM's proxy at it, and runs the app from splash with Robolectric as the
 * Android host, doing only the host's part: it lets splash's download finish, opens the Drip
 * screen splash starts, starts the Latest tab's activity from its intent (Robolectric's TabHost
 * starts none), and prints what the Latest list shows.
 */
package prireto.samsung.galaxy.siii;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		Backend.start();
		splash start = Robolectric.buildActivity(splash.class).setup().get();
		Intent next = Backend.awaitNextActivity(start);
		System.out.println("splash opened " + next.getComponent().getShortClassName());
		Robolectric.buildActivity(Drip.class, next).setup();
		Lead latest = Robolectric.buildActivity(Lead.class, Drip.tabs.get(0).getIntent()).setup().get();
		Backend.idle();
		ListAdapter rows = latest.getListView().getAdapter();
		System.out.println("Latest (" + (rows.getCount() - latest.getListView().getFooterViewsCount()) + " articles):");
		for (int i = 0; i < rows.getCount() - latest.getListView().getFooterViewsCount(); i++) {
			View row = rows.getView(i, null, latest.getListView());
			System.out.println("  " + ((TextView) row.findViewById(R.id.excerpt)).getText()
					+ "  (" + ((TextView) row.findViewById(R.id.date)).getText() + ")\n    "
					+ ((TextView) row.findViewById(R.id.description)).getText());
		}
	}
}
