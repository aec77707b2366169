/*
 * One named text setting, kept in the app's one preferences file. ReadSettings answers "" when
 * nothing is stored.
 */
package prireto.samsung.galaxy.siii;

import android.content.Context;

public class Settings {
	private static final String FILE = "PriretoSettings";
	private final String name;

	public Settings(String name) {
		this.name = name;
	}

	public String ReadSettings(Context ctx) {
		return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(name, "");
	}

	public void WriteSettings(Context ctx, String value) {
		ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(name, value).commit();
	}
}
