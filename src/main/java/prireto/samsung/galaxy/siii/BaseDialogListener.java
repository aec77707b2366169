/* A Facebook dialog listener for which a cancelled dialog needs nothing. */
package prireto.samsung.galaxy.siii;

import com.facebook.android.Facebook;

public abstract class BaseDialogListener implements Facebook.DialogListener {

	public void onCancel() {
	}
}
