/*
 * Handles Google C2DM broadcasts: registration results and incoming push messages. A new
 * registration id is sent to the push server with the notification level and locale, and an
 * AsyncTask stores the id and clears the retry flag only when the server answers OK; an
 * unregistration tells the server and clears the stored id. Registration state lives both in
 * static fields on splash and in Settings entries, and the code keeps the two in step. Incoming
 * messages are handed to NotificationService with their post id and level.
 */
package prireto.samsung.galaxy.siii;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;

public class C2DMReceiver extends BroadcastReceiver {

	private static final String BASE_PRIRETO_C2DM = "http://push.example:8086/client.php?api=YOUR_API_KEY&client_id=";
	/**
	 * Saved on each broadcast so NotifierTask can still write settings when it runs in the
	 * background.
	 */
	private Context						receiverContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		receiverContext = context;
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		// Read before the error checks but used only in the final branch.
		String registration = intent.getStringExtra("registration_id");
		if (intent.getStringExtra("error") != null) {
			// Registration failed; nothing is done
		} else if (intent.getStringExtra("unregistered") != null) {
			// Unregistration done: tell the server and forget the stored id
			if (splash.C2DMRegistrationId == null)
				splash.initC2DMSettings(context);
			String url = BASE_PRIRETO_C2DM + splash.C2DMRegistrationId + "&type=UNREGISTER";
			// The request is built with the old id still in splash, before it is cleared below.
			new NotifierTask().execute(new String[] { url, "UNREGISTER", "" });
			Settings registrationSettings = new Settings("C2DMRegistrationId");
			registrationSettings.WriteSettings(context, "");
			splash.C2DMRegistrationId = null;
		} else if (registration != null) {
			// Loads the stored level and id into splash first, so the branch below can tell a
			// first registration from a changed one.
			if (splash.C2DMLevel == null || splash.C2DMRegistrationId == null)
				splash.initC2DMSettings(context);
			// Retry is marked on before the server call; NotifierTask resets it only after an OK
			// response, so a failed or missing answer leaves it set.
			Settings retrySettings = new Settings("C2DMRetry");
			retrySettings.WriteSettings(receiverContext, "1");
			splash.C2DMRetry = true;
			if (!"90740".equalsIgnoreCase("00000")) {
				if (splash.C2DMRegistrationId == null) {
					splash.C2DMRegistrationId = registration;
					// Send the registration ID to the server in the background
					String url = BASE_PRIRETO_C2DM + registration + "&gen_nid=90740"
							+ "&level=" + splash.C2DMLevel + "&type=REGISTER&locale=" + UserUtils.readLocale(context);
					new NotifierTask().execute(new String[] { url, "REGISTER", registration });
				} else {
					// The id from Google differs from the stored one:
					// register the new id and pass the old one along
					Settings registrationSettings = new Settings("C2DMRegistrationId");
					registrationSettings.WriteSettings(context, "");
					String url = BASE_PRIRETO_C2DM + registration + "&gen_nid=90740&level="
							+ splash.C2DMLevel + "&type=REGISTER&old_id=" + splash.C2DMRegistrationId + "&locale=" + UserUtils.readLocale(context);
					// splash takes the new id at once, while the stored setting waits for
					// NotifierTask.
					splash.C2DMRegistrationId = registration;
					new NotifierTask().execute(new String[] { url, "REGISTER", registration });
				}
			}
		}
	}

	/**
	 * Passes the message's post_id and level on to NotificationService, which does the work
	 * outside this receiver.
	 */
	protected void handleMessage(Context context, Intent intent) {
		String articleId = intent.getExtras().getString("post_id");
		String level = intent.getExtras().getString("level");

		Intent serviceIntent = new Intent(context, NotificationService.class);
		serviceIntent.putExtra("post_id", articleId);
		serviceIntent.putExtra("level", level);
		context.startService(serviceIntent);
	}

	/**
	 * Params are the request URL, the request type and the id to store; only a REGISTER request
	 * answered with OK (case-insensitive) changes stored state. An IOException is printed and the
	 * task still returns true.
	 */
	private class NotifierTask extends AsyncTask<String, Void, Object> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Register with the server
			serverCom scom = new serverCom();
			try {
				String response = scom.getAns(params[0], "", "");
				if (params[1].equalsIgnoreCase("REGISTER")) {
					if (response.equalsIgnoreCase("OK")) {
						Settings registrationSettings = new Settings("C2DMRegistrationId");
						registrationSettings.WriteSettings(receiverContext, params[2]);
						Settings retrySettings = new Settings("C2DMRetry");
						retrySettings.WriteSettings(receiverContext, "0");
						splash.C2DMRetry = false;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Object params) {
		}
	}

}
