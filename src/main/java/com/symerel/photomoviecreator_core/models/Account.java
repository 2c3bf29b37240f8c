/*
 * Plain holder of one service account. The connections send the token for authorization, and
 * PicasaConnection also puts the user name into its feed paths.
 */
package com.symerel.photomoviecreator_core.models;

/**
 * An account of a service (Facebook, mixi, Picasa): its id, user name and access token. An empty
 * token means not logged in.
 */
public class Account {
    private String mId;
    private String mUser;
    private String mToken;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        this.mUser = user;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }
}
