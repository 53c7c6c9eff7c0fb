/*
 * Wraps one private SharedPreferences file, "system_update", behind a process-wide singleton. The
 * generic getters and putters serve the app's settings, while the update methods read and write
 * the five update keys as a group. Every write uses apply, so a later read in the same process
 * already sees the value while the disk write happens afterwards.
 */
package com.melsavio.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The app's settings and the update that the last check found. The update is stored as "desc",
 * "url", "md5", "size" and "newVersion".
 */
public class SUSpHelper {

    /**
     * Built once with the application context, so holding it never keeps an Activity alive.
     */
    private static SUSpHelper sInstance;
    private SharedPreferences mSp;

    private SUSpHelper(Context context) {
        mSp = context.getSharedPreferences("system_update", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so two threads calling it for the first time at once cannot build two
     * instances over the same file.
     */
    public static synchronized SUSpHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SUSpHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public int getInt(String key, int defValue) {
        return mSp.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mSp.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return mSp.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        mSp.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mSp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mSp.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mSp.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mSp.edit().putBoolean(key, value).apply();
    }

    public void saveUpdateInfo(String desc, String url, String md5, String size, String version) {
        // A single editor carries all five keys, so they are applied together.
        mSp.edit().putString("desc", desc).putString("url", url).putString("md5", md5)
                .putString("size", size).putString("newVersion", version).apply();
    }

    public boolean hasUpdate() {
        // desc and size may be empty; version, url and md5 must all be present for an update to
        // count.
        return !TextUtils.isEmpty(getString("newVersion", "")) && !TextUtils.isEmpty(getString("url", ""))
                && !TextUtils.isEmpty(getString("md5", ""));
    }

    public void clearUpdateInfo() {
        mSp.edit().remove("desc").remove("url").remove("md5").remove("size").remove("newVersion").apply();
    }

    /**
     * The last part of the stored update's URL, such as "2.1.0.5.zip"; "" when none is stored.
     */
    public String getUpdateFileName() {
        // An empty stored url parses to a Uri with no path segment, which returns null.
        String name = Uri.parse(getString("url", "")).getLastPathSegment();
        return name == null ? "" : name;
    }
}
