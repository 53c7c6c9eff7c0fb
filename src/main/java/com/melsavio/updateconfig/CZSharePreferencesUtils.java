/*
 * Reads and writes strings in the private preferences file "cz_update_config", kept apart from
 * SUSpHelper's file; the file is looked up on every call, so no instance or cache is held.
 */
package com.melsavio.updateconfig;

import android.content.Context;

public class CZSharePreferencesUtils {

    private static final String NAME = "cz_update_config";

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
