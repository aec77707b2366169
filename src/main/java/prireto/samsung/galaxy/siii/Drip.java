/*
 * The main screen that splash opens once the settings and the first Latest page are in: tabs for
 * Latest (Lead), Popular (Categories) and Get in sync (Face), the Popular screen's bar of
 * Weekly/Monthly/Highlights buttons, and the banner place under them. Its statics are shared by
 * all screens; tabs also holds the three popular feeds that Categories switches between.
 */
package prireto.samsung.galaxy.siii;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.admob.android.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.sql.Time;
import java.util.ArrayList;

public class Drip extends TabActivity {
	/** The popular feeds, in the order of Categories.weekly, monthly and highlights. */
	private static final String[] PERIODS = { "weekly", "monthly", "highlights" };

	public static GoogleAnalyticsTracker tracker;
	public static Time t;
	public static Typeface font;
	public static View pop_bar;
	public static View banner_place;
	public static ProgressDialog dialog;
	public static ArrayList<NameIntentPair> tabs = new ArrayList<NameIntentPair>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drip);
		font = Typeface.createFromAsset(getAssets(), "arial.ttf");
		pop_bar = findViewById(R.id.pop_bar);

		FrameLayout banner = (FrameLayout) findViewById(R.id.banner_place);
		banner_place = banner;
		if (splash.no_banner_atall) {
			banner.setVisibility(View.GONE);
		} else if (splash.bMap != null) {
			ImageView image = new ImageView(this);
			image.setImageBitmap(splash.bMap);
			banner.addView(image);
		} else {
			splash.adview = new AdView(this);
			banner.addView(splash.adview);
		}

		String popular = splash.BASE_FEED_URL + "?linkto=source&content=full&posts=" + splash.pop_feed_item + "&atts=true&period=";
		int category = splash.firstRun ? Categories.highlights : Categories.weekly;
		tabs.clear();
		tabs.add(new NameIntentPair("Latest", new Intent(this, Lead.class).putExtra("site_name", splash.late_site_name)));
		tabs.add(new NameIntentPair("Popular", new Intent(this, Categories.class).putExtra("category", category)
				.putExtra("site_name", popular + PERIODS[category])));
		tabs.add(new NameIntentPair("Get in sync", new Intent(this, Face.class)));
		tabs.add(new NameIntentPair());
		for (String period : PERIODS)
			tabs.add(new NameIntentPair(period, new Intent().putExtra("site_name", popular + period)));

		final TabHost host = getTabHost();
		for (int i = 0; i < 3; i++) {
			NameIntentPair tab = tabs.get(i);
			host.addTab(host.newTabSpec(tab.getName()).setIndicator(tab.getName()).setContent(tab.getIntent()));
		}
		// the dialog shows before a tab's screen opens; that screen hides it when it resumes
		TabWidget indicators = host.getTabWidget();
		for (int i = 0; i < indicators.getTabCount(); i++) {
			final int index = i;
			indicators.getChildTabViewAt(i).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP && host.getCurrentTab() != index)
						dialog = ProgressDialog.show(Drip.this, "", "Loading. Please wait...", true);
					return false;
				}
			});
		}

		if (splash.firstRun && splash.popupText != null && splash.popupText.length() > 0)
			Alerts.showAlert(splash.FULL_PRODUCT_NAME, splash.popupText, this);
	}
}
