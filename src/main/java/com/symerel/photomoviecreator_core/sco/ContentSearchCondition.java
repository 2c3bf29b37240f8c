/*
 * Gathers the values one album or photo request is made with into a single mutable object. Every
 * field starts null until set, and a request reads only the ones it needs, through the getters
 * here.
 */
package com.symerel.photomoviecreator_core.sco;

import com.symerel.photomoviecreator_core.models.Account;

/**
 * Search condition for albums and photos of a server: account, user, album, photo and token.
 */
public class ContentSearchCondition {
    private Account mAccount;
    private String mUserId;
    private String mAlbumId;
    private String mPhotoId;
    private String mToken;

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(Account account) {
        this.mAccount = account;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String albumId) {
        this.mAlbumId = albumId;
    }

    public String getPhotoId() {
        return mPhotoId;
    }

    public void setPhotoId(String photoId) {
        this.mPhotoId = photoId;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }
}
