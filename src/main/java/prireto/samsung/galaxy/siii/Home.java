/*
 * Shows one article: the row at extra "position" of the table whose content URI is the intent's
 * data, in the lists' order. A link tapped in the body goes through BluTrumpetHandler when it is
 * a campaign link, else to the browser.
 */
package prireto.samsung.galaxy.siii;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class Home extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		Cursor c = getContentResolver().query(getIntent().getData(), null, null, null, "_id ASC");
		if (c.moveToPosition(getIntent().getIntExtra("position", 0))) {
			((TextView) findViewById(R.id.home_title)).setText(c.getString(c.getColumnIndex("item")));
			((TextView) findViewById(R.id.home_date)).setText(c.getString(c.getColumnIndex("post_date")));
			((TextView) findViewById(R.id.home_credit)).setText(c.getString(c.getColumnIndex("post_credit")));
			WebView body = (WebView) findViewById(R.id.home_body);
			body.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					BluTrumpetHandler campaign = new BluTrumpetHandler(url, false);
					if (campaign.isCampaign()) campaign.launch(Home.this);
					else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
			});
			body.loadDataWithBaseURL(c.getString(c.getColumnIndex("link")), c.getString(c.getColumnIndex("data_encoded")),
					"text/html", "utf-8", null);
		}
		c.close();
	}
}
