/*
 * Holds the device language and writes it as a one-key JSON object such as {"language":"fr"}; with
 * no language set, the key is left out.
 */
package com.melsavio.update;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    private String language;

    public void setLanguage(String language) {
        this.language = language;
    }

    public String toJSString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("language", language);
        } catch (JSONException e) {
        }
        return obj.toString();
    }
}
