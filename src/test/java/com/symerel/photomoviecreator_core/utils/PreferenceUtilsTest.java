/*
 * Checks PreferenceUtils through the same SharedPreferences file and first-start key that it uses,
 * so a test can plant a first-start time and then ask didExpired.
 */
package com.symerel.photomoviecreator_core.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.symerel.photomoviecreator_core.models.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The free-version and trial rules of PreferenceUtils.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceUtilsTest {
    /**
     * The 24L keeps the day in long arithmetic; with 25 or more trial days an int product would
     * pass Integer.MAX_VALUE (25 × 86,400,000 = 2,160,000,000).
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context mContext = RuntimeEnvironment.getApplication();

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(PreferenceUtils.PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    private void recordFirstStart(long time) {
        // commit writes synchronously, so the value is in place before the next didExpired reads
        // it.
        preferences().edit().putLong(PreferenceUtils.KEY_FIRST_START, time).commit();
    }

    @Test
    public void onlyTheFullVersionPackageIsNotFree() {
        assertTrue(PreferenceUtils.isFreeVersion(mContext));
        // This wrapper changes only the package name, so the result can depend on nothing else.
        Context fullVersion = new ContextWrapper(mContext) {
            @Override
            public String getPackageName() {
                return "com.symerel.photomoviecreator";
            }
        };
        assertFalse(PreferenceUtils.isFreeVersion(fullVersion));
    }

    @Test
    public void trialCountsFromTheFirstStartAndEndsAfterTrialDays() {
        long now = System.currentTimeMillis();
        // With nothing stored, didExpired records the current time as the first start and reports
        // the trial as running; the next line brackets that time between the two clock reads.
        assertFalse(PreferenceUtils.didExpired(mContext));
        long recorded = preferences().getLong(PreferenceUtils.KEY_FIRST_START, -1);
        assertTrue(recorded >= now && recorded <= System.currentTimeMillis());

        // One day short of TRIAL_DAYS is still within the trial, and one minute past it the trial
        // has ended.
        recordFirstStart(now - (Constants.TRIAL_DAYS - 1) * DAY);
        assertFalse(PreferenceUtils.didExpired(mContext));
        recordFirstStart(now - Constants.TRIAL_DAYS * DAY - 60000);
        assertTrue(PreferenceUtils.didExpired(mContext));
        // A clock set back before the first start does not open the trial again.
        recordFirstStart(now + DAY);
        assertTrue(PreferenceUtils.didExpired(mContext));
    }
}
