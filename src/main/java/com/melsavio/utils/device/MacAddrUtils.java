/*
 * Reads the device's Wi-Fi and Ethernet MAC addresses as strings, returning "" in place of null
 * whenever one cannot be had.
 */
package com.melsavio.utils.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;

public class MacAddrUtils {

    /**
     * The MAC address that WifiManager reports, or "" when there is none.
     */
    public static String getWIFIMacAddress(Context context) {
        // WifiManager is fetched through the application context, so no Activity is held by the
        // service.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }

    /**
     * The MAC address of eth0 when the device has an Ethernet network, else "".
     */
    public static String getEthernetMacAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Without Ethernet network info, eth0 is never looked up; a missing eth0 or a missing
            // hardware address throws inside the try and also gives "".
            if (cm == null || cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) == null) {
                return "";
            }
            byte[] addr = NetworkInterface.getByName("eth0").getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            for (byte b : addr) {
                // %02x turns each byte into two unsigned hex digits, so the bytes -1 and 10 give
                // "ff:0a".
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
