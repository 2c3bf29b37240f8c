/*
 * The settings screen shows the Picasa, Facebook and mixi accounts as saved in preferences, plus
 * the version, and offers a restart. Picasa logs in through a dialog and a worker thread, and logs
 * out through PicasaLogoutActivity. Facebook logs out on a worker thread. mixi only forgets its
 * saved account. Every change ends in showAccounts, which reads all three accounts again, and the
 * progress panel is shown while a network call runs.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.connection.FacebookConnection;
import com.symerel.photomoviecreator_core.connection.PicasaConnection;
import com.symerel.photomoviecreator_core.dto.LoginInfo;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.sco.LoginCondition;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

/**
 * Settings: the Picasa account (log in here, log out through PicasaLogoutActivity), the Facebook
 * and mixi accounts (log out), the version and a restart of the app.
 */
public class SettingActivity extends BaseActivity {
    private static final String TAG = "SettingActivity";
    /**
     * The request code for PicasaLogoutActivity. Its result code is not checked, and the accounts
     * are simply shown again.
     */
    private static final int PICASA_LOGOUT_REQUEST = 1;

    private TextView mTvPicasaAccount, mTvFbAccount, mTvMixiAccount, mTvSignInOutStatus;
    private View mLlSignInOut;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting);

        mTvPicasaAccount = (TextView) findViewById(R.id.tv_picasaAccount);
        mTvFbAccount = (TextView) findViewById(R.id.tv_fbAccount);
        mTvMixiAccount = (TextView) findViewById(R.id.tv_mixiAccount);
        // The progress panel and its status text, used only while a log-in or log-out runs on a
        // worker thread.
        mLlSignInOut = findViewById(R.id.llSignInOutProgressBar);
        mTvSignInOutStatus = (TextView) findViewById(R.id.tvSignInOutStatus);

        try {
            ((TextView) findViewById(R.id.tv_versionName)).setText(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils.logError(TAG, "No package info");
        }

        findViewById(R.id.ln_PicasaWebAlbum).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One row serves both ways: a saved account opens the log-out screen, and no
                // account opens the log-in dialog.
                if (PreferenceUtils.getPicasaAccount(getApplicationContext()) != null) {
                    startActivityForResult(new Intent(SettingActivity.this, PicasaLogoutActivity.class),
                            PICASA_LOGOUT_REQUEST);
                } else {
                    showPicasaLogin();
                }
            }
        });

        findViewById(R.id.ln_faceBookShare).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a saved Facebook account, a tap does nothing, because signing in is not
                // offered here.
                final Account account = PreferenceUtils.getFacebookAccount(getApplicationContext());
                if (account != null) {
                    confirmLogout(new Runnable() {

                        @Override
                        public void run() {
                            logoutFacebook(account);
                        }
                    });
                }
            }
        });

        findViewById(R.id.ln_mixiShare).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mixi log-out makes no network call. It only clears the saved account and
                // refreshes the labels.
                if (PreferenceUtils.getMixiAccount(getApplicationContext()) != null) {
                    confirmLogout(new Runnable() {

                        @Override
                        public void run() {
                            PreferenceUtils.clearMixiAccount(getApplicationContext());
                            showAccounts();
                        }
                    });
                }
            }
        });

        findViewById(R.id.tv_restartApp).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // MainActivity is brought back to the top, re-created, and finishes at once.
                Intent intent = new Intent(SettingActivity.this, MainActivity.class);
                // CLEAR_TOP finishes every activity above MainActivity, and this screen also
                // finishes itself.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("isFinishApplication", true);
                startActivity(intent);
                finish();
            }
        });

        showAccounts();
    }

    /**
     * All three labels are read from preferences each time, so the labels always match what is
     * saved.
     */
    private void showAccounts() {
        showAccount(mTvPicasaAccount, PreferenceUtils.getPicasaAccount(getApplicationContext()));
        showAccount(mTvFbAccount, PreferenceUtils.getFacebookAccount(getApplicationContext()));
        showAccount(mTvMixiAccount, PreferenceUtils.getMixiAccount(getApplicationContext()));
    }

    private void showAccount(TextView view, Account account) {
        if (account != null) {
            view.setText(account.getUser());
        } else {
            // This fixed string stands in for an account when none is saved.
            view.setText(R.string.string_508);
        }
    }

    private void confirmLogout(final Runnable logout) {
        // The given logout runs only from the positive button. The negative button has no listener
        // and just closes the dialog.
        new AlertDialog.Builder(this).setMessage(R.string.string_91)
                .setPositiveButton(R.string.string_102, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout.run();
                    }
                }).setNegativeButton(R.string.string_68, null).show();
    }

    /**
     * statusResId is used only when the panel is shown, so callers pass 0 when hiding it.
     */
    private void showSignInOut(boolean show, int statusResId) {
        mLlSignInOut.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mTvSignInOutStatus.setText(statusResId);
        }
    }

    /**
     * Ends the Facebook session on a worker thread, then forgets the account.
     */
    private void logoutFacebook(final Account account) {
        showSignInOut(true, R.string.string_73);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A failed network log-out is only logged. The saved account is cleared anyway, so
                // the user is signed out locally either way.
                try {
                    new FacebookConnection().logout(account);
                } catch (UnexpectedException e) {
                    CommonUtils.logError(TAG, "Facebook log-out failed: " + e.getMessage());
                } catch (ConnectException e) {
                    CommonUtils.logError(TAG, "Facebook log-out failed: " + e.getMessage());
                }
                // The preference and view updates are posted to the UI thread, because the views
                // may be touched only there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        PreferenceUtils.clearFacebookAccount(getApplicationContext());
                        showSignInOut(false, 0);
                        showAccounts();
                    }
                });
            }
        }, TAG).start();
    }

    private void showPicasaLogin() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.login_picasa);
        final EditText etEmail = (EditText) dialog.findViewById(R.id.lg_et_email);
        final EditText etPass = (EditText) dialog.findViewById(R.id.lg_et_pass);
        dialog.findViewById(R.id.lg_bt_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes before the log-in starts. The email is trimmed, but the
                // password is sent exactly as typed.
                dialog.dismiss();
                LoginCondition condition = new LoginCondition();
                condition.setEmail(etEmail.getText().toString().trim());
                condition.setPassword(etPass.getText().toString());
                loginPicasa(condition);
            }
        });
        dialog.findViewById(R.id.lg_bt_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Logs in to Picasa on a worker thread; on success stores the account and syncs its photos.
     */
    private void loginPicasa(final LoginCondition condition) {
        // Without a network connection, the method returns before the panel is shown or a thread
        // is started.
        if (!isNetworkConnected()) {
            return;
        }
        showSignInOut(true, R.string.string_72);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Either exception leaves info null, and the UI step treats null as a failed
                // log-in and shows a toast.
                LoginInfo info = null;
                try {
                    info = new PicasaConnection().login(condition);
                } catch (UnexpectedException e) {
                    CommonUtils.logError(TAG, "Picasa log-in failed: " + e.getMessage());
                } catch (ConnectException e) {
                    CommonUtils.logError(TAG, "Picasa log-in failed: " + e.getMessage());
                }
                // The value is copied into a final local variable so the UI runnable can read it.
                final LoginInfo result = info;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showSignInOut(false, 0);
                        if (result != null) {
                            Account account = new Account();
                            // The email serves as both the user name and the id. Only the token
                            // comes from the server's answer. The account is saved before the
                            // Picasa sync starts, and the sync is given that same account.
                            account.setUser(condition.getEmail());
                            account.setId(condition.getEmail());
                            account.setToken(result.getToken());
                            PreferenceUtils.setPicasaAccount(getApplicationContext(), account);
                            PhotoMovieApplication.mPiCsService.performSyncPicasa(account);
                        } else {
                            showToastMessage(R.string.string_197);
                        }
                        showAccounts();
                    }
                });
            }
        }, TAG).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The labels are refreshed whatever result the log-out screen returned, since it may have
        // cleared the account.
        if (requestCode == PICASA_LOGOUT_REQUEST) {
            showAccounts();
        }
    }

    @Override
    void releaseMemory() {
    }
}
