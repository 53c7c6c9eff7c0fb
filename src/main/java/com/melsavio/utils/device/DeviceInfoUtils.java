/*
 * Reads device identifiers: the IMEI from the telephony service, the Android ID from system
 * settings, and the Wi-Fi and Ethernet MAC addresses by delegating to MacAddrUtils.
 */
package com.melsavio.utils.device;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DeviceInfoUtils {

    /**
     * Returns an empty string when the context or telephony service is missing or the ID is null.
     * It also returns one when getDeviceId throws, for example a SecurityException without
     * phone-state permission; that exception is logged.
     */
    public static String getImei(Context ctx) {

        if (ctx != null) {
            TelephonyManager tm = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    if (tm.getDeviceId() != null) {
                        return tm.getDeviceId();
                    }
                } catch (Exception e) {
                    Log.e("DeviceInfoUtils", e.getMessage(), e);
                }
            }
        }
        return "";
    }

    public static String getAndroidId(Context context) {
        String strAid = Settings.System.getString(context.getContentResolver(),
                Settings.System.ANDROID_ID);

        // Null is mapped to an empty string, so appending the result never produces the text null.
        return strAid == null ? "" : strAid;
    }

    public static String getWiFiMacAddress(Context context) {
        return MacAddrUtils.getWIFIMacAddress(context);
    }

    public static String getEthernetMacAddress(Context context) {
        return MacAddrUtils.getEthernetMacAddress(context);
    }
}
