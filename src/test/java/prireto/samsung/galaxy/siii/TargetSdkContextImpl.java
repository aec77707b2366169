/*
 * Host fix, not app code: Robolectric refuses every implicit service intent, while Android refuses
 * them only for apps that target API 21 or later. This app targets 10 and starts C2DM's
 * registration service implicitly, as a device of its time lets it.
 */
package prireto.samsung.galaxy.siii;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class TargetSdkContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent intent) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(intent);
	}
}
