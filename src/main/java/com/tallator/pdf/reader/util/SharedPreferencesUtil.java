/*
 * Keeps one private SharedPreferences file, named after the package, in static state; init must
 * run before put, which saves a boolean, string or integer and commits synchronously.
 */
package com.tallator.pdf.reader.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private static SharedPreferences sharedPreferences;

    public static void  init(Application context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Any other type, such as Long, writes nothing yet still commits, and a null value throws
     * because getClass is called on it.
     */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (value.getClass() == Boolean.class) {
            editor.putBoolean(key, (Boolean) value);
        }

        if (value.getClass() == String.class) {
            editor.putString(key, (String) value);
        }

        if (value.getClass() == Integer.class) {
            editor.putInt(key, (Integer) value);
        }

        editor.commit();
    }
}
