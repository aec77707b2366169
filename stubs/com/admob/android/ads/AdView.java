/*
 * Stand-in for the ad SDK's banner view (an ad service is not rebuilt here): a plain view that
 * fills the banner place and shows no ads.
 */
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}
}
