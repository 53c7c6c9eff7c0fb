/*
 * Returns a persistent device identifier and creates it only once. A stored value is looked up
 * first in the system property persist.sys.phoenix.mid, called by reflection, and then in shared
 * preferences. If neither holds one, the manufacturer, model, IMEI and one valid MAC address (or
 * the Android ID when none of those is usable) are joined and hashed. The result is written back
 * to both stores.
 */
package com.melsavio.updateconfig;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.melsavio.utils.basic.HashUtils;
import com.melsavio.utils.basic.ReflectionUtils;
import com.melsavio.utils.device.DeviceInfoUtils;

import java.util.regex.Pattern;

public class CZUpdateUtils {

    public static String getMid(Context context) {
        return generateMidIfNotExist(context);
    }

    /**
     * The class lock covers the whole check-then-create sequence, so concurrent getMid callers
     * cannot each generate and store a separate value.
     */
    private static synchronized String generateMidIfNotExist(Context context) {
        String mid = getStoredMid(context);
        if (!TextUtils.isEmpty(mid)) {
            Log.d("CZUpdateUtils", "Stored mid found: " + mid);
            return mid;
        }

        String imei = DeviceInfoUtils.getImei(context);
        boolean validImei = !TextUtils.isEmpty(imei);

        Log.d("CZUpdateUtils", "Device imei: " + imei);

        String wifiMacAddr = DeviceInfoUtils.getWiFiMacAddress(context);
        // A MAC counts only as six colon-separated pairs of hex digits, such as 0a:1B:2c:3D:4e:5F;
        // dashed or unseparated forms fail and are not used.
        boolean validWifiMacAddr = !TextUtils.isEmpty(wifiMacAddr)
                && Pattern
                .matches("[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}",
                        wifiMacAddr);

        Log.d("CZUpdateUtils", "WiFi Mac Address: " + wifiMacAddr);

        String wiredMacAddr = DeviceInfoUtils.getEthernetMacAddress(context);

        boolean validWiredMacAddr = !TextUtils.isEmpty(wiredMacAddr)
                && Pattern
                .matches("[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}",
                        wiredMacAddr);

        Log.d("CZUpdateUtils", "Ethernet Mac Address: " + wiredMacAddr);

        StringBuilder sb = new StringBuilder();
        // With IMEI 123 and Wi-Fi MAC aa:bb:cc:dd:ee:ff, the raw input becomes
        // Maker&Model&123aa:bb:cc:dd:ee:ff, with no separator after the IMEI.
        sb.append(Build.MANUFACTURER).append('&').append(Build.MODEL).append('&');

        if (validImei) {
            sb.append(imei);
        }

        // The Wi-Fi MAC takes precedence over the Ethernet one, and at most one MAC is appended.
        if (validWifiMacAddr) {
            sb.append(wifiMacAddr);
        } else if (validWiredMacAddr) {
            sb.append(wiredMacAddr);
        }

        // The Android ID is added only when the IMEI and both MACs all failed validation.
        if (!validImei && !validWifiMacAddr && !validWiredMacAddr) {
            Log.d("CZUpdateUtils",
                    "Use android Id instead since the IMEI or the WIFI or Ethernet mac address both invalid!");
            sb.append(DeviceInfoUtils.getAndroidId(context));
        }

        Log.d("CZUpdateUtils", "Raw information for mid generation: " + sb.toString());

        mid = HashUtils.getMD5(sb.toString());

        // Any exception from the reflective property write is swallowed; the preferences copy
        // below still persists the mid.
        try {
            ReflectionUtils.invokeStaticMethod("android.os.SystemProperties", "set",
                    new Object[]{"persist.sys.phoenix.mid", mid});
        } catch (Exception e) {
            // Ignore
        }

        CZSharePreferencesUtils.putString(context, "persist.sys.phoenix.mid", mid);

        Log.d("CZUpdateUtils", "Final mid: " + mid);

        return mid;
    }

    /**
     * The system property is preferred. An empty or null result, or any exception from the
     * reflective call, falls back to shared preferences with an empty-string default.
     */
    public static String getStoredMid(Context context) {
        String mid;
        try {
            mid = (String) ReflectionUtils.invokeStaticMethod("android.os.SystemProperties", "get",
                    new Object[]{"persist.sys.phoenix.mid"});

            if (TextUtils.isEmpty(mid)) {
                mid = CZSharePreferencesUtils.getString(context, "persist.sys.phoenix.mid", "");
            }
        } catch (Exception e) {
            mid = CZSharePreferencesUtils.getString(context, "persist.sys.phoenix.mid", "");
        }
        return mid;
    }
}
