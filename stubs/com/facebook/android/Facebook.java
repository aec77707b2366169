/*
 * Stand-in for the Facebook SDK's session object (a sign-in service is not rebuilt here).
 * authorize signs a local test user in at once, request("me") answers that user's profile as
 * JSON, request(<post id>) answers a post made through dialog("feed"), and logout ends the
 * session. The access token and its expiry are kept so that a session can be saved and restored.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the session token and a map of posts from dialog("feed") that request reads back; no call
 * here touches the network.
 */
public class Facebook {
	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
	private static final long SESSION_LENGTH = 60L * 60 * 1000;
	private static final String USER_ID = "100000001";

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private final Map<String, JSONObject> posts = new HashMap<String, JSONObject>();

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, DEFAULT_AUTH_ACTIVITY_CODE, listener);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = appId + "|" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_LENGTH / 1000));
		listener.onComplete(values);
	}

	/** Sign-in finishes inside authorize here, so no activity result is waited for. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		try {
			if (!isSessionValid())
				return error("OAuthException", "An active access token must be used");
			if (graphPath.equals("me"))
				return new JSONObject().put("id", USER_ID).put("email", "test.user@mail.example")
						.put("first_name", "Test").put("last_name", "User")
						.put("link", "http://www.facebook.com/profile.php?id=" + USER_ID).toString();
			synchronized (posts) {
				if (posts.containsKey(graphPath)) return posts.get(graphPath).toString();
			}
			return error("GraphMethodException", "Unsupported get request");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
		// Fixed answer, unlike the real SDK, which also sends an expire-session request to the
		// server and returns the server's reply.
		return "true";
	}

	/**
	 * The real SDK shows a web dialog and reports later; this stub ignores context and calls the
	 * listener before returning.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!action.equals("feed") || !isSessionValid()) {
			listener.onError(new DialogError("Cannot open the " + action + " dialog"));
			return;
		}
		String postId = USER_ID + "_" + (posts.size() + 1);
		try {
			JSONObject post = new JSONObject().put("id", postId);
			for (String key : parameters.keySet()) post.put(key, parameters.getString(key));
			post.put("message", parameters.getString("name"));
			synchronized (posts) {
				posts.put(postId, post);
			}
		} catch (JSONException e) {
			listener.onError(new DialogError(e.getMessage()));
			return;
		}
		Bundle values = new Bundle();
		values.putString("post_id", postId);
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	private static String error(String type, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
	}
}
