package com.example.unitv.auth;

import com.example.unitv.model.AuthenticationMiddleware;
import com.example.unitv.model.UserInfo;

/**
 * Receives the outcome of a login made by UnifiedAuthenticationManager, on a background thread.
 */
public interface AuthenticationCallback {
    /** Answer of the middleware routes (MAC, custom MAC, mobile, code, user/pass). */
    void onMiddlewareSuccess(AuthenticationMiddleware response);

    /** Answer of the Xtream panel to a username and password. */
    void onXtreamSuccess(UserInfo userInfo);

    void onError(String error);

    void onError(Throwable throwable);
}
