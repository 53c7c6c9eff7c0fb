/*
 * Static checks and file helpers for the update: whether current conditions allow one, and copying
 * and hashing files with an 8 KB buffer.
 */
package com.melsavio.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class SystemUpdateUtil {

    /**
     * 0 when an update may run, 1 when the battery is not ok (as MonitorBattery last stored it),
     * 2 when the device is not on Wi-Fi.
     */
    public static int couldDoSystemUpdate(Context context) {
        // A flag that was never stored counts as ok; the battery is tested first, so a low battery
        // returns 1 even when Wi-Fi is also off.
        if (!SUSpHelper.getInstance(context).getBoolean("is_battery_ok", true)) {
            return 1;
        }
        if (!isWifiConnected(context)) {
            return 2;
        }
        return 0;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and the lack of an active network both count as not on Wi-Fi.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean copyFile(File src, File dst) {
        // Both streams close on every path; any failure, including a missing src, returns false
        // and may leave part of the data in dst.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The file's MD5 in lowercase hex, or "" when it cannot be read.
     */
    public static String getMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            // BigInteger drops leading zero bytes and %032x pads them back, so the hash is always
            // 32 hex digits.
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (Exception e) {
            return "";
        }
    }
}
