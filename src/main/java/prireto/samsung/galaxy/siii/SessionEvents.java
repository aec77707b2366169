/*
 * Tells the screens that listen when a Facebook sign-in succeeds or fails; logout listeners are
 * kept beside them.
 */
package prireto.samsung.galaxy.siii;

import java.util.ArrayList;

public class SessionEvents {

	public interface AuthListener {
		void onAuthSucceed();
		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();
		void onLogoutFinish();
	}

	private static final ArrayList<AuthListener> authListeners = new ArrayList<AuthListener>();
	private static final ArrayList<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		if (!authListeners.contains(listener)) authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		if (!logoutListeners.contains(listener)) logoutListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		authListeners.remove(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		logoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener l : new ArrayList<AuthListener>(authListeners)) l.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener l : new ArrayList<AuthListener>(authListeners)) l.onAuthFail(error);
	}
}
