/*
 * Holds the data for one file registration: an input stream, file name, description, email, album
 * id and Account, each with a plain getter and setter. The string fields start as empty strings,
 * and the stream and account start as null.
 */
package com.symerel.photomoviecreator_core.dto;

import com.symerel.photomoviecreator_core.models.Account;

import java.io.FileInputStream;

public class FileResgistrationInfo {
    /**
     * Stored as given; this class neither opens nor closes the stream.
     */
    private FileInputStream mInputStream; 
    private String mFileName = "";
    private String mDes = "";
    private String mEmail = "";
    private String mAlbumId = "";
    private Account mAccount;
    
    public FileInputStream getInputStream() {
        return mInputStream;
    }
    public void setInputStream(FileInputStream inputStream) {
        this.mInputStream = inputStream;
    }
    public String getFileName() {
        return mFileName;
    }
    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }
    public String getDes() {
        return mDes;
    }
    public void setDes(String des) {
        this.mDes = des;
    }
    public String getEmail() {
        return mEmail;
    }
    public void setEmail(String email) {
        this.mEmail = email;
    }
    public String getAlbumId() {
        return mAlbumId;
    }
    public void setAlbumId(String albumId) {
        this.mAlbumId = albumId;
    }
    public Account getAccount() {
        return mAccount;
    }
    public void setAccount(Account account) {
        this.mAccount = account;
    }
    
}
