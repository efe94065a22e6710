/*
 * Stand-in for the Facebook SDK's LoginResult (the real SDK can't be had here): the access token a
 * sign-in granted.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
