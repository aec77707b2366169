/* Stand-in for the Facebook SDK's dialog error (a sign-in service is not rebuilt here). */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
