/*
 * A button that signs in to Facebook with the given permissions when clicked, keeps the signed-in
 * user's profile (me) and reports the outcome through SessionEvents.
 */
package prireto.samsung.galaxy.siii;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;

public class LoginButton extends Button {
	public static String me;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(final Activity activity, final Facebook fb, final String[] permissions) {
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fb.authorize(activity, permissions, new Facebook.DialogListener() {
					public void onComplete(Bundle values) {
						SessionStore.save(fb, activity);
						try {
							me = fb.request("me");
						} catch (IOException e) {
							me = null;
						}
						SessionEvents.onLoginSuccess();
					}

					public void onFacebookError(FacebookError e) {
						SessionEvents.onLoginError(e.getMessage());
					}

					public void onError(DialogError e) {
						SessionEvents.onLoginError(e.getMessage());
					}

					public void onCancel() {
						SessionEvents.onLoginError("Action Canceled");
					}
				});
			}
		});
	}
}
