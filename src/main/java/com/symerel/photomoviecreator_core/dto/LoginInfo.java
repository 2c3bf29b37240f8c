/*
 * Holds the single token a login returns. PicasaConnection fills it from the Auth line of the
 * reply.
 */
package com.symerel.photomoviecreator_core.dto;

/**
 * Result of a login: the token the server gave.
 */
public class LoginInfo {
    private String mToken;

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }
}
