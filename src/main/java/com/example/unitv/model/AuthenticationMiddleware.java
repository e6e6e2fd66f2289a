package com.example.unitv.model;

import org.json.JSONObject;

/**
 * Answer of the middleware to a login: whether it succeeded, its message, and the server and
 * credentials that the device is to use.
 */
public class AuthenticationMiddleware {
    private boolean success;
    private String message;
    private String server;
    private String username;
    private String password;

    public static AuthenticationMiddleware fromJson(JSONObject json) {
        AuthenticationMiddleware response = new AuthenticationMiddleware();
        response.success = json.optBoolean("success");
        response.message = json.optString("message", null);
        response.server = json.optString("server", null);
        response.username = json.optString("username", null);
        response.password = json.optString("password", null);
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getServer() {
        return server;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
