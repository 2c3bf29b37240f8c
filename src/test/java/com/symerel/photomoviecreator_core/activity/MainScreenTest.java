/*
 * Robolectric tests that start the app's screens from the intents the screens themselves send,
 * then check the UI that results. Each test begins with an empty temporary photo folder and no
 * uploader, and start records every controller so tearDown can close them newest first. firstStart
 * walks the EULA round trip and is where most tests begin. clickOpens turns a click into the
 * intent it sends, and waitFor lets background syncs and queries finish. Photos are made as small
 * JPEG files whose modification time sets when they were taken.
 */
package com.symerel.photomoviecreator_core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.standin.MediaStandIn;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.co.cyberagent.amoadview.AMoAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen as the launcher starts it: the EULA of the first start, the menu, the photo
 * groups over the device's photos (served by the media stand-in), the free version's trial and
 * its ads.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so photos never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    /**
     * Every controller that start has built, in start order, for tearDown.
     */
    private final ArrayList<ActivityController<?>> mStarted = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // A device with its storage mounted (Robolectric's default is removed).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider is registered and its folder set before any activity exists, so the first
        // query already sees the test's folder.
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        MediaStandIn.setFolder(mFolder.getRoot());
        // The uploader is a process-wide singleton; each test's application gets its own.
        ReflectionHelpers.setStaticField(MovieUploader.class, "sUploader", null);
    }

    @After
    public void tearDown() {
        // Android ends the screens with the process; here they end with the test, so static
        // flags such as GroupActivity.sIsForeground do not reach the next one.
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            mStarted.get(i).close();
        }
    }

    /** Runs the UI thread until the condition holds (syncs and queries run on their own threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms each, about ten seconds, before the final assert fails the
        // test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Idling runs the work that worker threads have posted to the main thread, which is
            // how their results reach the UI.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more, so a timeout fails as an assertion instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    /** Starts an activity from the intent that started it, as Android does. */
    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // Checks that the intent really names this type, so a test cannot start a different screen
        // than the one the app asked for.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create to resume, as when it is shown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mStarted.add(controller);
        return controller;
    }

    /** A start from the launcher: the manifest's launch intent. */
    private ActivityController<MainActivity> startFromLauncher() {
        // The same intent a home screen uses, read from the manifest.
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        return start(MainActivity.class, launch);
    }

    /** The first start: MainActivity opens the EULA, which the user answers with the button. */
    private ActivityController<MainActivity> firstStart(int button) {
        ActivityController<MainActivity> main = startFromLauncher();
        // The EULA is started for a result; this call takes it from the queue of starts that
        // expect a result.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        // The same start is also in the plain queue of started intents. Taking it from there too
        // means later getNextStartedActivity calls see only newer starts.
        assertEquals(request.intent, shadowOf(main.get()).getNextStartedActivity());
        // main is paused and stopped while the EULA covers it.
        main.pause().stop();
        EulaActivity eula = start(EulaActivity.class, request.intent).get();
        // The agree button must be visible, not just present in the layout.
        assertTrue(eula.findViewById(R.id.btn_agree).isShown());
        eula.findViewById(button).performClick();
        // Either button must finish the EULA.
        assertTrue(eula.isFinishing());
        // restart brings main back to started before the result arrives, since on Android
        // onActivityResult runs before onResume.
        main.restart();
        // The result code and intent are the ones the EULA set before finishing, so main sees
        // exactly the user's answer.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(eula).getResultCode(),
                shadowOf(eula).getResultIntent());
        // A main that finished while handling the result is not resumed.
        if (!main.get().isFinishing()) {
            main.resume();
        }
        return main;
    }

    /** The intent of the screen a click on the view starts; null when it starts none. */
    private static Intent clickOpens(Activity activity, int id) {
        // The started intent is read right after the click, so only a start made inside the click
        // listener itself is seen.
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartAsksTheEulaAndAgreeingShowsTheMenuFromThenOn() {
        MainActivity main = firstStart(R.id.btn_agree).get();
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.main_menu_layout).isShown());
        assertTrue(main.findViewById(R.id.main_createslideshow).isShown());

        // The agreement is kept: the next start shows the menu at once.
        MainActivity next = startFromLauncher().get();
        // No EULA is started this time, because the agreement was stored by the first start.
        assertNull(shadowOf(next).getNextStartedActivity());
        assertTrue(next.findViewById(R.id.main_menu_layout).isShown());
    }

    @Test
    public void decliningTheEulaClosesTheMainScreenAndAsksAgainNextTime() {
        // firstStart skips resume when main is finishing, so checking the finishing flag is
        // enough.
        assertTrue(firstStart(R.id.btn_disagree).get().isFinishing());
        Intent again = shadowOf(startFromLauncher().get()).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void menuButtonsOpenGroupsMovieListAndSettings() {
        MainActivity main = firstStart(R.id.btn_agree).get();
        // Each click's intent must name the screen expected, which start checks before building
        // it.
        start(GroupActivity.class, clickOpens(main, R.id.main_createslideshow));
        ListMoviesActivity list = start(ListMoviesActivity.class, clickOpens(main, R.id.main_slideshow)).get();
        SettingActivity settings = start(SettingActivity.class, clickOpens(main, R.id.main_setting)).get();
        assertFalse(list.isFinishing());
        assertFalse(settings.isFinishing());
    }

    /** A small JPEG taken at the time given, as the camera leaves it. */
    private void photo(String name, String taken) throws Exception {
        // The files go under DCIM inside the folder given to MediaStandIn in setUp.
        File file = new File(mFolder.getRoot(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        // A 16x12 black image is enough for a valid JPEG; its pixels are never checked.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The modification time carries the taking time, parsed in the JVM's default time zone.
        file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(taken).getTime());
    }

    private static int groups(GridView grid) {
        // -1 tells "no adapter yet" apart from an adapter that has zero groups.
        return grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
    }

    @Test
    public void groupScreenShowsTheSyncedPhotosByTermAndTheUnitBarRegroupsThem() throws Exception {
        // Two photos a day apart and a third eight days after the first, so grouping by one day
        // gives three groups and by two days gives two.
        photo("a.jpg", "2020-05-01 12:00");
        photo("b.jpg", "2020-05-02 12:00");
        photo("c.jpg", "2020-05-10 12:00");
        MainActivity main = firstStart(R.id.btn_agree).get();
        // MainActivity's start syncs the device's photos through the service.
        waitFor(() -> DatabaseUtils.queryNumEntries(
                PhotoMovieApplication.mPiCsService.getDatabaseConnection().getDatabase(), "photos") == 3);

        GroupActivity groups = start(GroupActivity.class, clickOpens(main, R.id.main_createslideshow)).get();
        final GridView term = groups.findViewById(R.id.pg_gv_term);
        // A day each: three groups.
        waitFor(() -> groups(term) == 3 && term.isShown());
        assertFalse(groups.findViewById(R.id.pg_photos_empty).isShown());
        TextView unit = groups.findViewById(R.id.pg_tv_unit_port);
        // The one-day unit label, kept to compare with after the unit changes.
        String oneDay = unit.getText().toString();

        // Two days a group: May 1 and 2 join. The rebuild closes the cursor it replaces.
        Cursor oneDayPhotos = termPhotos(groups);
        groups.findViewById(R.id.btnIncreaseUnit_port).performClick();
        // The grid must be shown again after the rebuild, not only refilled.
        waitFor(() -> groups(term) == 2 && term.isShown());
        assertNotEquals(oneDay, unit.getText().toString());
        assertTrue(oneDayPhotos.isClosed());

        // Going back to one day must restore both the three groups and the original label.
        groups.findViewById(R.id.btnDecreaseUnit_port).performClick();
        waitFor(() -> groups(term) == 3);
        assertEquals(oneDay, unit.getText().toString());

        // The photos are in no album: the event view shows the no-photo text, and going back to
        // the term view, which is built already, hides it.
        final View empty = groups.findViewById(R.id.pg_photos_empty);
        PhotoMovieApplication.mPiCsService.getDatabaseConnection().getDatabase().delete("albums", null, null);
        groups.findViewById(R.id.pg_btn_event_port).performClick();
        // Waited for, because the empty text may only appear after background work has finished.
        waitFor(empty::isShown);
        groups.findViewById(R.id.pg_btn_term_port).performClick();
        assertTrue(term.isShown());
        assertFalse(empty.isShown());
    }

    /** The photo cursor the term view's groups were built from. */
    private static Cursor termPhotos(GroupActivity groups) {
        // Reads private fields by reflection, so renaming them in GroupActivity breaks this test
        // at run time, not at compile time.
        Object[] holders = ReflectionHelpers.getField(groups, "mGroupHoders");
        return ReflectionHelpers.getField(holders[0], "cursor");
    }

    @Test
    // The trial's clock: PreferenceUtils reads Robolectric's clock, which the test moves on.
    @Config(instrumentedPackages = "com.symerel.photomoviecreator_core.utils.PreferenceUtils")
    public void expiredFreeVersionShowsTheStoreLinkAndRefusesANewMovie() {
        MainActivity main = firstStart(R.id.btn_agree).get();
        // In the trial: no link (a new movie opens the groups, as the menu test shows).
        assertFalse(main.findViewById(R.id.share01_to_full_version_link).isShown());
        // Confirms the build runs as the free version, so the trial rules apply.
        assertTrue(PreferenceUtils.isFreeVersion(mApp));

        // Moving exactly TRIAL_DAYS ahead must already count as expired, which fixes the boundary
        // of the trial.
        ShadowSystemClock.advanceBy(Duration.ofDays(Constants.TRIAL_DAYS));
        MainActivity expired = startFromLauncher().get();
        assertTrue(expired.findViewById(R.id.share01_to_full_version_link).isShown());
        // An expired free version adds no ad views to the host.
        assertEquals(0, ((ViewGroup) expired.findViewById(R.id.PanelAdHost)).getChildCount());
        Intent store = clickOpens(expired, R.id.share01_to_full_version_link);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.symerel.photomoviecreator", store.getDataString());

        // null means the click starts no screen; the refusal shows as a toast instead.
        assertNull(clickOpens(expired, R.id.main_createslideshow));
        // The toast is read only after idling the looper, so anything the click posted has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expired.getString(R.string.string_504), ShadowToast.getTextOfLatestToast());
    }

    /** Writes the ad networks' language lists where the app reads them. */
    private void languageLists(String adMob, String amoAd) {
        // The private file name and keys are read by reflection, so the test writes exactly where
        // PreferenceUtils reads.
        String file = ReflectionHelpers.getStaticField(PreferenceUtils.class, "PREFERENCES_NAME");
        // commit writes synchronously, so the next start already sees the lists.
        mApp.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putString(ReflectionHelpers.getStaticField(PreferenceUtils.class, "KEY_LANGUAGES_ADMOB"), adMob)
                .putString(ReflectionHelpers.getStaticField(PreferenceUtils.class, "KEY_LANGUAGES_AMOAD"), amoAd)
                .commit();
    }

    /** The ad views the main screen shows. */
    private ArrayList<Class<?>> ads() {
        // Each call starts a new main screen, so the ads shown reflect the lists saved at that
        // moment.
        ViewGroup host = startFromLauncher().get().findViewById(R.id.PanelAdHost);
        ArrayList<Class<?>> ads = new ArrayList<Class<?>>();
        for (int i = 0; i < host.getChildCount(); i++) {
            // Only VISIBLE children count; a hidden ad view stays in the host but is not returned.
            if (host.getChildAt(i).getVisibility() == View.VISIBLE) {
                ads.add(host.getChildAt(i).getClass());
            }
        }
        return ads;
    }

    @Test
    @Config(qualifiers = "ja")
    public void adsFollowTheLanguageListsOfTheDeviceLanguage() {
        // Empty lists allow every language; one of the two networks is shown.
        ArrayList<Class<?>> any = ads();
        // Exactly one network's view is shown, never both.
        assertEquals(1, any.size());
        assertTrue(any.get(0) == AdView.class || any.get(0) == AMoAdView.class);

        // Only the AMoAd list names ja, so its view is the one shown.
        languageLists("en,fr", "ja,ko");
        assertEquals(AMoAdView.class, ads().get(0));
        // " JA " still matches the device's ja, so entries are compared after trimming and without
        // case; the AMoAd list no longer names ja.
        languageLists(" JA ", "en");
        assertEquals(AdView.class, ads().get(0));
        // Neither list names ja, so no ad view is shown at all.
        languageLists("en", "ko");
        assertTrue(ads().isEmpty());
    }
}
