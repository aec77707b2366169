/*
 * The device's locale: as text for the push server, remembered to notice a change, and matched
 * against an article's list of allowed locales (whole locale, e.g. en_US, or its country, e.g. US).
 */
package prireto.samsung.galaxy.siii;

import android.content.Context;

import java.util.Locale;

public class UserUtils {

	public static String readLocale(Context ctx) {
		return ctx.getResources().getConfiguration().locale.toString();
	}

	/** Stores the current locale; true when it differs from the one stored before. */
	public static boolean saveLocale(Context ctx) {
		Settings saved = new Settings("Locale");
		String locale = readLocale(ctx);
		if (locale.equals(saved.ReadSettings(ctx))) return false;
		saved.WriteSettings(ctx, locale);
		return true;
	}

	public static boolean isInLocale(String[] allowed, Context ctx) {
		Locale locale = ctx.getResources().getConfiguration().locale;
		for (String entry : allowed) {
			String e = entry.trim();
			if (e.equalsIgnoreCase(locale.toString()) || e.equalsIgnoreCase(locale.getCountry())) return true;
		}
		return false;
	}
}
