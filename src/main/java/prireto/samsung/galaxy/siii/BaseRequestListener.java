/* A Facebook request listener that logs the failures its subclasses don't handle. */
package prireto.samsung.galaxy.siii;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.IOException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	public void onIOException(IOException e) {
		Log.e("Facebook", "Request failed: " + e.getMessage());
	}

	public void onFacebookError(FacebookError e) {
		Log.e("Facebook", "Request failed: " + e.getMessage());
	}
}
