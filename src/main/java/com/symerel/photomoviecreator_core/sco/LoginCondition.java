/*
 * Holds the values of one login attempt as plain mutable fields, each null until set. The captcha
 * pair is filled only when answering a captcha and stays null otherwise.
 */
package com.symerel.photomoviecreator_core.sco;

/**
 * What a login sends: e-mail and password, and the captcha token and answer when the server asked
 * for one.
 */
public class LoginCondition {
    private String mEmail;
    private String mPassword;
    private String mCaptchaToken;
    private String mCaptcha;

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getCaptchaToken() {
        return mCaptchaToken;
    }

    public void setCaptchaToken(String captchaToken) {
        this.mCaptchaToken = captchaToken;
    }

    public String getCaptcha() {
        return mCaptcha;
    }

    public void setCaptcha(String captcha) {
        this.mCaptcha = captcha;
    }
}
