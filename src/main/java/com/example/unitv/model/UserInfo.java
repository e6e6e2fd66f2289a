package com.example.unitv.model;

import org.json.JSONObject;

/**
 * Answer of the Xtream panel to player_api.php with a username and password. The account's
 * password is only set when the panel granted access (auth 1).
 */
public class UserInfo {
    public Account userInfo;
    public String message;

    /** The user_info object of the answer. */
    public static class Account {
        public String password;
    }

    public static UserInfo fromJson(JSONObject json) {
        JSONObject info = json.has("user_info") ? json.optJSONObject("user_info") : json;
        UserInfo result = new UserInfo();
        result.userInfo = new Account();
        result.userInfo.password = info.optInt("auth") == 1 ? info.optString("password", null) : null;
        result.message = info.optString("message", null);
        return result;
    }
}
