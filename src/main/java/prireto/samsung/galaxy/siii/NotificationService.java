/*
 * Started by C2DMReceiver for each push message: posts a status-bar notification of the new
 * article (its title when the article is already in the Latest list); tapping it opens the app.
 */
package prireto.samsung.galaxy.siii;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

public class NotificationService extends Service {
	public static final int NOTIFICATION_ID = 1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String postId = intent == null ? null : intent.getStringExtra("post_id");
		String text = "A new article is waiting for you.";
		if (postId != null) {
			Cursor c = getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI,
					new String[] { "item" }, "post_id = ?", new String[] { postId }, null);
			if (c.moveToFirst()) text = c.getString(0);
			c.close();
		}
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		Notification n = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(splash.FULL_PRODUCT_NAME + " news")
				.setContentText(text)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
				.setAutoCancel(true)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, n);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
