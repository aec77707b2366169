/*
 * Stand-in for the ad SDK's settings (an ad service is not rebuilt here): keeps the publisher id.
 */
package com.admob.android.ads;

public class AdManager {
	private static String publisherId;

	public static void setPublisherId(String id) {
		publisherId = id;
	}
}
