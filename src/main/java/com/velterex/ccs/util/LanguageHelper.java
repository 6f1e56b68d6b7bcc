/*
 * Maps the stored language choice to a locale and builds a context whose resources use it.
 * getLanguage reads the code under locallanguage, falls back to the device language when none is
 * stored, and reduces it to "en" or "fr". onAttach wraps a context with that locale. setLanguage
 * converts "fr" or anything else back to a Configuration code and writes it through the
 * Configuration instance when one exists, or straight into the same preferences otherwise.
 */
package com.velterex.ccs.util;

import android.content.Context;
import android.content.res.Resources;

import com.velterex.ccs.data.Configuration;

import java.util.Locale;

/**
 * Applies the app's language to the resources. The choice is the one Configuration keeps
 * ("E"/"F" under locallanguage in the CCSTrip preferences), so both always agree.
 */
public class LanguageHelper {
	private static final String KEY_LANGUAGE = "locallanguage";

	public static Context onAttach(Context context) {
		return onAttach(context, getLanguage(context));
	}

	public static Context onAttach(Context context, String lang) {
		Resources res = context.getResources();
		// Works on a copy, so the locale change never alters the configuration the existing
		// resources hold.
		android.content.res.Configuration config = new android.content.res.Configuration(res.getConfiguration());
		config.setLocale(new Locale(lang));
		return context.createConfigurationContext(config);
	}

	/**
	 * "en" or "fr"; without a stored choice, the device language decides.
	 */
	public static String getLanguage(Context context) {
		String code = context.getSharedPreferences(Configuration.StorageName, Context.MODE_PRIVATE)
				.getString(KEY_LANGUAGE, "");
		if (code.isEmpty())
			code = Locale.getDefault().getLanguage();
		// Only a code whose upper-case form starts with Configuration.LANGUAGE_FRENCH gives "fr".
		// Every other code, including an unrecognised device language, gives "en".
		return code.toUpperCase().startsWith(Configuration.LANGUAGE_FRENCH) ? "fr" : "en";
	}

	public static void setLanguage(Context context, String lang) {
		// Any value other than "fr" (case ignored), including null, is stored as English.
		String code = "fr".equalsIgnoreCase(lang) ? Configuration.LANGUAGE_FRENCH : Configuration.LANGUAGE_ENGLISH;
		if (Configuration.getInstance() != null) {
			Configuration.getInstance().setLanguage(code);
		} else {
			// commit writes synchronously, so a getLanguage call made right afterwards reads the
			// new code.
			context.getSharedPreferences(Configuration.StorageName, Context.MODE_PRIVATE)
					.edit().putString(KEY_LANGUAGE, code).commit();
		}
	}
}
