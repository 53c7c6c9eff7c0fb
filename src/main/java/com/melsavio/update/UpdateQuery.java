/*
 * Gathers an identifier, a version and device details through setters and renders them, with the
 * system build fingerprint, as one JSON object string; toJSString reads every field, so the
 * setters must run first.
 */
package com.melsavio.update;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateQuery {

    private String mid;
    private String version;
    private DeviceInfo deviceInfo;

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String toJSString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mid", mid);
            obj.put("version",version);
            obj.put("fingerprint", Build.FINGERPRINT);
            // The value is the nested object's own string form, so it is stored as a quoted
            // string, not as a JSON object.
            obj.put("device_info", deviceInfo.toJSString());
        } catch (JSONException e) {
        }
        return obj.toString();
    }
}
