package com.example.unitv.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.unitv.R;

/**
 * The stored login: server URL, username and password, in the "iptv_settings" preferences file.
 */
public class IptvSettings {
    private static final String PREFS_NAME = "iptv_settings";

    private final Context context;
    private final SharedPreferences prefs;

    public IptvSettings(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The shipped app takes this URL from a native library that is not in the sources; here it is
     * the api_url string resource.
     */
    public String getApiUrlFromNative() {
        return context.getString(R.string.api_url);
    }

    public String getServerUrl() {
        return prefs.getString("server_url", null);
    }

    public void setServerUrl(String serverUrl) {
        prefs.edit().putString("server_url", serverUrl).apply();
    }

    public String getUsername() {
        return prefs.getString("username", null);
    }

    public void setUsername(String username) {
        prefs.edit().putString("username", username).apply();
    }

    public String getPassword() {
        return prefs.getString("password", null);
    }

    public void setPassword(String password) {
        prefs.edit().putString("password", password).apply();
    }
}
