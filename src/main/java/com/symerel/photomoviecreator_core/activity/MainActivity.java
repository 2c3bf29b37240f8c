/*
 * Main menu screen that can also play an automatically built preview movie behind the menu.
 * onCreate first checks the intent and external storage, and saves template BGM once. It then
 * sizes the layout and picks ads for the free version, wires the menu buttons and the upload
 * progress view, and runs the EULA or sync flow. When the auto-play setting is on, playAutoMovie
 * asks the service for the latest movie and continues with startFromTimeLine or startFromPhoto,
 * which create or reuse one RenderingEngine; the engine then calls back through the listener
 * methods here (createMoviePhoto, startPlay, setPlayerFrame, saveTimelineComplete). The flags
 * mIsStop, mIsPause and mIsLockScreen, set by the lifecycle methods and two screen broadcast
 * receivers, decide when onResume or mHandler may start a new run, and mCurrentIdMovieCreate lets
 * late callbacks from an older run be dropped.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.downloader.UploadListener;
import com.symerel.photomoviecreator_core.engine.RenderingEngine;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.DatabaseMoviePhotoData;
import com.symerel.photomoviecreator_core.models.Filter;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.service.AsyncTaskStatus;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.view.UploadFrameView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import jp.co.cyberagent.amoadview.AMoAdView;

/**
 * Main screen with the menu, the ads and the auto movie player.
 */
public class MainActivity extends BaseActivity implements RenderingEngine.RenderingEngineListener {

  private static final String TAG = "MainActivity";

  /**
   * Message code for mHandler; both screen receivers send it, and the handler re-checks the
   * auto-play conditions before starting anything.
   */
  private static final int UNLOCK_SCREEN = 0;

  /**
   * Request codes for startActivityForResult, told apart in onActivityResult.
   */
  private static final int FINISH_UPLOADING_REQUEST = 100;
  private static final int EULA_REQUEST = 101;
  /** The longest onPause waits for the engine to finish parsing its template. */
  private static final long WAIT_PARSING_TEMPLATE_MS = 2000;

  /**
   * Holds the photo cursor that is handed to the RenderingEngine constructor; it is filled by
   * setContent before each engine is built, and only released and nulled in onDestroy when
   * auto-play is on.
   */
  private DatabaseMoviePhotoData mItems = new DatabaseMoviePhotoData();
  /**
   * Latest cursor from getAutoMoviePhoto(true); it is reloaded on each startFromPhoto and on each
   * new engine in startFromTimeLine.
   */
  private Cursor mPhotoData = null;
  /**
   * Created lazily by the first start path and reused afterwards with a new timeline or template;
   * set to null on Back, in onDestroy, and by startFromTimeLine when its run went stale during
   * setup.
   */
  private RenderingEngine mRenderingEngine = null;
  private FrameLayout mMovieLayout = null;
  private FrameLayout mFrPlayer = null;
  private FrameLayout mMainLayout = null;
  private FrameLayout mProgressBar = null;

  private LinearLayout mButtonGroup;
  private LinearLayout mButtonMovieList;
  private LinearLayout mButtonSetting;

  private LinearLayout mLnMainMenu = null;
  private LinearLayout mLnMainContainer = null;

  /**
   * True after a tap on a finished auto movie opened the player or asked for a timeline save;
   * while set, the three menu buttons do nothing and Back is swallowed. onResume and onPause reset
   * it.
   */
  private boolean mIsAutoMovieClicked = false;
  /**
   * Static so other code can read it through isIsClickBackKeyAlsoTapOnAutoMovie without an
   * instance; set when Back is pressed while a tap is pending.
   */
  private static boolean mIsClickBackKeyAlsoTapOnAutoMovie = false;

  /**
   * Timeline file of the latest real movie; onPause empties it, so the next tap on the auto movie
   * asks the engine to save a timeline instead.
   */
  private String mLatestMovieTimelinePath = null;
  private FrameLayout mFrPlayerFrame = null;
  /**
   * Set when leaving for another screen, on Back, in onStop, and at start when auto-play is on;
   * either this or mIsPause being true allows onResume or mHandler to start a new run.
   */
  private boolean mIsStop = false;
  /**
   * True between onPause and the next onResume; every async callback and start path returns early
   * while it is set.
   */
  private boolean mIsPause = false;
  /**
   * Generation counter raised by every playAutoMovie call; callbacks capture their own value and
   * return when it no longer matches. For example, after runs 3 and 4 start, a late result for 3
   * is ignored.
   */
  private int mCurrentIdMovieCreate = 0;
  /**
   * Status object of the running getAutoMovie request; onPause sets its mStop, and a new object is
   * made per run so that only the current request is flagged.
   */
  private AsyncTaskStatus mCurrentAsyncTaskStatus = null;
  /**
   * Set by ACTION_SCREEN_OFF and cleared on ACTION_USER_PRESENT or on screen-on without keyguard;
   * a new run never starts while it is true.
   */
  private boolean mIsLockScreen = false;
  private BroadcastReceiver mLockScreenReceiver;
  /**
   * Auto-play setting kept as text and compared case-insensitively with "true" by isHasAutoMovie;
   * it is read once per onCreate.
   */
  private String mHasAutoMovie = "";
  /**
   * Gates every auto movie start; it is read from preferences in onCreate and set to true when
   * EulaActivity returns RESULT_OK.
   */
  private boolean mAgreedEula = false;

  private Filter.Type filterType;
  /**
   * True when the service answered with the "playsamplemovie" signal; it blocks tap-to-open and
   * makes the share-return path in onResume start a new run.
   */
  private boolean mPlaySampleMovie = false;
  private String mAutoMovieName;

  private BroadcastReceiver mSleepScreenReceiver;
  private AMoAdView m_AMoAdView;
  private AdView m_AdMobView;
  private UploadFrameView mUploadingView; // FrameLayout
  private MovieUploader mMovieUploader;
  /**
   * Which ad network this screen chose in onCreate; changeOrientation reloads only the chosen one.
   */
  private Boolean m_IsShowAMoAd = false;
  private Boolean m_IsShowAdMob = false;

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Read first so that isHasAutoMovie answers correctly in the rest of onCreate and in every
    // later lifecycle call.
    mHasAutoMovie = PreferenceUtils.getAutoPlaySetting(getBaseContext());
    // Closes the screen before any layout, receiver or uploader is set up, so onDestroy finds
    // those fields null and skips them.
    boolean existApp = getIntent().getBooleanExtra("isFinishApplication", false);
    if (existApp) {
      this.finish();
      return;
    }
    if (Intent.ACTION_MEDIA_UNMOUNTED.equals(getIntent().getAction())) {
      this.finish();
      return;
    }
    // Anything other than MEDIA_MOUNTED, for example a read-only mount, shows a toast and closes
    // the screen, because the app folder below lives on external storage.
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      Toast.makeText(getBaseContext(), R.string.MSG_005, Toast.LENGTH_LONG).show();
      this.finish();
      return;
    }
    CommonUtils.createFolder(Constants.PICS_SDCARD_PATH);

    // save BGM of template to BGM folder
    if (!PreferenceUtils.getBGMSavingStatus(getApplicationContext(),
        "template_bgm_status")) {
      PhotoMovieApplication.mPiCsService.performSaveBGMOfTemplate();
      PreferenceUtils.setBGMSavingStatus(getApplicationContext(),
          "template_bgm_status", true);
    }

    // Must come before setContentView; Android refuses window features once content has been
    // added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.main);

    ImageView ivwToFullVersionLink = (ImageView) findViewById(R.id.share01_to_full_version_link);
    ivwToFullVersionLink.setVisibility(View.GONE);

    // Free version: the header and the three menu rows get fixed heights in dp, converted to
    // pixels for this screen. For example, 55 dp at density 2.0 becomes 110 px.
    if (PreferenceUtils.isFreeVersion(this)) {
      // Anonymous ArrayList subclass filled in an initializer block; the raw Pair and ArrayList
      // types are why the unchecked warning is suppressed.
      @SuppressWarnings("unchecked")
      ArrayList<Pair<Integer, Float>> settingsForLayoutFix =
      new ArrayList() {
        {
          add(new Pair(R.id.PanelHeader, 65f));
          add(new Pair(R.id.main_createslideshow, 55f));
          add(new Pair(R.id.main_slideshow, 55f));
          add(new Pair(R.id.main_setting, 55f));
        }
      };
      for (Pair<Integer, Float> setting : settingsForLayoutFix) {
        ViewGroup viewGroup = (ViewGroup) findViewById(setting.first);
        ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
        layoutParams.height =
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, setting.second,
                getResources().getDisplayMetrics());
        viewGroup.setLayoutParams(layoutParams);
      }

      // An expired free version shows the upgrade link instead of ads; no ad is created on this
      // branch, so both m_IsShow flags stay false.
      if (PreferenceUtils.didExpired(this)) {
        ivwToFullVersionLink.setVisibility(View.VISIBLE);
        ivwToFullVersionLink.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent browserIntent =
                new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.symerel.photomoviecreator"));
            startActivity(browserIntent);
          }
        });
      } else {
        // Each network is allowed when its preference is "true" and the device language is in its
        // comma-separated list. For example, the list "ja,en" allows "en" and rejects "fr".
        String languageCode = getResources().getConfiguration().locale.getLanguage().toLowerCase();
        Boolean isShowAdMob = false;
        if (PreferenceUtils.getAllowedAdMob(this).equalsIgnoreCase("true")) {
          String allowLang = PreferenceUtils.getAllowedLanguageListAdMob(getBaseContext()).trim();
          String[] allowLangList = allowLang.toLowerCase().split(",");
          // Splitting an empty string by "," yields one empty element, not zero, so the equals("")
          // test is what makes an empty list mean every language.
          if (allowLang.equals("") || allowLangList == null || allowLangList.length == 0) {
            isShowAdMob = true;
          } else {
            isShowAdMob = Arrays.asList(allowLangList).contains(languageCode);
          }
        }

        Boolean isShowAMoAd = false;
        if (PreferenceUtils.getAllowedAMoAd(this).equalsIgnoreCase("true")) {
          String allowLang = PreferenceUtils.getAllowedLanguageListAMoAd(getBaseContext()).trim();
          String[] allowLangList = allowLang.toLowerCase().split(",");
          if (allowLang.equals("") || allowLangList == null || allowLangList.length == 0) {
            isShowAMoAd = true;
          } else {
            isShowAMoAd = Arrays.asList(allowLangList).contains(languageCode);
          }
        }

        // When both networks qualify, a coin flip keeps exactly one of them.
        if (isShowAdMob && isShowAMoAd) {
          isShowAdMob = new Random().nextBoolean();
          if (isShowAdMob) {
            isShowAMoAd = false;
          } else {
            isShowAMoAd = true;
          }
        }

        if (isShowAdMob) {
          // show AdMob
          m_IsShowAdMob = true;
          if (m_AdMobView == null) {
            // Banner added at the bottom centre of PanelAdHost and kept in m_AdMobView, so
            // changeOrientation can request a new ad on the same view.
            AdView adMobView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            LinearLayout layoutAdHost = (LinearLayout) findViewById(R.id.PanelAdHost);

            LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            layoutAdHost.addView(adMobView, layoutParams);
            m_AdMobView = adMobView;
          }
          m_AdMobView.loadAd(new AdRequest());
          m_AdMobView.setVisibility(View.VISIBLE);
        }
        if (isShowAMoAd) {
          // show AMoAd
          m_IsShowAMoAd = true;
          if (m_AMoAdView == null) {
            AMoAdView amoAdView = new AMoAdView(this);
            // The same interval and sid are applied again in changeOrientation before each fresh
            // request.
            amoAdView.setInterval(120000);
            amoAdView.setSid(Constants.AMOAD_PUBLIC_KEY);
            LinearLayout layoutAdHost = (LinearLayout) findViewById(R.id.PanelAdHost);

            LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            layoutAdHost.addView(amoAdView, layoutParams);
            m_AMoAdView = amoAdView;
          }
          m_AMoAdView.requestFreshAd();
          m_AMoAdView.setVisibility(View.VISIBLE);
        }
      }
    }


    mUploadingView = (UploadFrameView) findViewById(R.id.main_upload_view);
    // mMainLayout and mMovieLayout both point to fr_autoMovie: the engine receives it as
    // mMainLayout, while this class shows, hides and listens to taps on it as mMovieLayout.
    mMainLayout = (FrameLayout) findViewById(R.id.fr_autoMovie);
    mLnMainContainer = (LinearLayout) findViewById(R.id.mLnMainContainer);
    mLnMainMenu = (LinearLayout) findViewById(R.id.main_menu_layout);

    if ("true".equalsIgnoreCase(mHasAutoMovie)) {
      // Starting stopped lets the first onResume start the auto movie once the EULA is agreed.
      mIsStop = true;
    }

    mMovieLayout = (FrameLayout) findViewById(R.id.fr_autoMovie);
    mFrPlayer = (FrameLayout) findViewById(R.id.fr_player);
    mFrPlayerFrame = (FrameLayout) findViewById(R.id.fr_player_frame);
    mProgressBar = (FrameLayout) findViewById(R.id.fr_progress_bar);
    // Stays hidden until startFromTimeLine, startFromPhoto or createMoviePhoto shows it.
    mMovieLayout.setVisibility(View.GONE);

    // button
    mButtonGroup = (LinearLayout) mLnMainMenu.findViewById(R.id.main_createslideshow);
    mButtonMovieList = (LinearLayout) mLnMainMenu.findViewById(R.id.main_slideshow);
    mButtonSetting = (LinearLayout) mLnMainMenu.findViewById(R.id.main_setting);

    if (isHasAutoMovie()) {
      mMovieLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
          // Taps are ignored until an engine exists; otherwise the engine's controller is hidden
          // first.
          if (mRenderingEngine != null) {
            if (mRenderingEngine != null) {
              mRenderingEngine.goneController();
            }
          } else {
            return;
          }
          CommonUtils.logInfo(TAG, "mIsAutoMovieClicked = " + mIsAutoMovieClicked);
          if (!mIsAutoMovieClicked) {

            // The player opens only for a real, not sample, movie whose engine reports that
            // creation has finished. mIsStop is set so that coming back starts a fresh run. With a
            // known timeline path the player is opened directly; otherwise the engine is asked to
            // save one, and saveTimelineComplete, the listener callback for a finished save, opens
            // the player.
            if (!mPlaySampleMovie) {
              if (mRenderingEngine.getEngineStatus() != null
                  && mRenderingEngine.getEngineStatus().isFinishCreatedMovie()) {
                mIsStop = true;
                mIsAutoMovieClicked = true;
                if (!TextUtils.isEmpty(mLatestMovieTimelinePath)) {
                  Intent intent = new Intent(getBaseContext(), PlayerActivity.class);
                  intent.putExtra(Constants.KATAMARY_NAME, mAutoMovieName);
                  intent.putExtra("time_line_path", mLatestMovieTimelinePath);
                  startActivity(intent);
                } else if (mRenderingEngine != null) {
                  mRenderingEngine.saveTimeline(true);
                }
              }
            }
          }
        }
      });
    }

    mButtonGroup.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An expired free version cannot create movies. All three buttons do nothing while a tap
        // on the auto movie is pending, and each sets mIsStop so that onResume starts a fresh auto
        // movie on return.
        if (PreferenceUtils.isFreeVersion(MainActivity.this)
            && PreferenceUtils.didExpired(MainActivity.this)) {
          showToastMessage(R.string.string_504);
        } else if (!mIsAutoMovieClicked) {
          mIsStop = true;
          Intent intent = new Intent(getBaseContext(), GroupActivity.class);
          MainActivity.this.startActivity(intent);
        }
      }
    });

    mButtonMovieList.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!mIsAutoMovieClicked) {
          mIsStop = true;
          Intent intent = new Intent(getBaseContext(), ListMoviesActivity.class);
          MainActivity.this.startActivity(intent);
        }
      }
    });

    mButtonSetting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!mIsAutoMovieClicked) {
          mIsStop = true;
          Intent intent = new Intent(getBaseContext(), SettingActivity.class);
          MainActivity.this.startActivity(intent);
        }
      }
    });

    // The uploader is shared through getInstance; this screen attaches its view and listener here
    // and detaches the listener in onDestroy.
    mMovieUploader = MovieUploader.getInstance(getApplicationContext());
    mUploadingView.setMovieUploader(mMovieUploader);
    registerUploadListener();

    mAgreedEula = PreferenceUtils.getStatusAgree(getApplicationContext());

    // Without agreement, sync still starts and EulaActivity opens; no auto movie starts until
    // mAgreedEula is true. With agreement, a link intent with the custom view action goes to the
    // movie list instead of syncing.
    if (!mAgreedEula) {
      // do need sync content before show EULA
      startSyncData();
      Intent intent = new Intent(this, EulaActivity.class);
      startActivityForResult(intent, EULA_REQUEST);
    } else {
      if ("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW".equals(getIntent().getAction())) {
        startMovieListFromLink();
      } else {
        startSyncData();
      }
    }

    if (isHasAutoMovie()) {
      startSyncData();
      KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      Boolean isrestricMode = keyguardManager.inKeyguardRestrictedInputMode();

      // USER_PRESENT clears the lock flag and, when not stopped, asks mHandler to resume; mHandler
      // still requires mIsStop or mIsPause. SCREEN_OFF only marks the screen as locked.
      mLockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            mIsLockScreen = false;
            if (!mIsStop) {
              mHandler.sendEmptyMessage(UNLOCK_SCREEN);
            }
          } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            mIsLockScreen = true;
          }
        }
      };
      // register receiver.
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_USER_PRESENT);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      registerReceiver(mLockScreenReceiver, filter);
    }


    // Orientation change
    changeOrientation(getResources().getConfiguration().orientation);
    // resume the auto movie when the screen turns on without keyguard.
    mSleepScreenReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
          KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
          // If screen is locked, dont autoplay.
          Boolean isrestricMode = keyguardManager.inKeyguardRestrictedInputMode();
          CommonUtils.logError(TAG, " ACTION_SCREEN_ON mIsLockScreen = " + mIsLockScreen
              + "isrestricMode = " + isrestricMode);
          // Resumes only when the keyguard is not restricting input; when it is, the USER_PRESENT
          // branch of the lock receiver handles the unlock later.
          if (!isrestricMode) {
            mIsLockScreen = false;
            mHandler.sendEmptyMessage(UNLOCK_SCREEN);
          }
        }
      }
    };
    // register receiver.
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    registerReceiver(mSleepScreenReceiver, filter);

  }

  /**
   * Local sync always runs; Picasa sync runs only when an account is stored, and the account is
   * read again for the call.
   */
  private void startSyncData() {
    // start sync local contents
    PhotoMovieApplication.mPiCsService.performSyncLocal();
    // Start sync all data from Picassa
    if (PreferenceUtils.getPicasaAccount(getBaseContext()) != null) {
      PhotoMovieApplication.mPiCsService.performSyncPicasa(
          PreferenceUtils.getPicasaAccount(getBaseContext()));
    }

  }

  /**
   * Passes the data Uri of the incoming link to ListMoviesActivity under the same custom action.
   */
  private void startMovieListFromLink() {
    CommonUtils.logDebug(TAG, "startMovieListFromLink().." );
    Intent movieListIntent = new Intent(this, ListMoviesActivity.class);
    movieListIntent.setAction("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW");
    movieListIntent.setData(getIntent().getData());
    startActivity(movieListIntent);
  }

  private boolean isHasAutoMovie() {
    if ("true".equalsIgnoreCase(mHasAutoMovie)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Starts a new run unless paused: the generation is raised, a fresh status object is made for
   * this request, and the id is captured for the callback. The callback returns if a newer run
   * began or the screen paused, then branches on the service result.
   */
  private void playAutoMovie() {
    if (mIsPause) {
      return;
    }
    CommonUtils.logError("bug 81", "[playAutoMovie] starts...");
    mCurrentIdMovieCreate++;

    mCurrentAsyncTaskStatus = null;
    mCurrentAsyncTaskStatus = new AsyncTaskStatus();
    final int id = mCurrentIdMovieCreate;

    PhotoMovieApplication.mPiCsService.getAutoMovie(id, mCurrentAsyncTaskStatus, new AsyncTaskListener() {
      @Override
      public void onNotify(Result result) {
        if (id != mCurrentIdMovieCreate || mIsPause) {
          return;
        }
        if (result.getError() != null) {
          // This error message is a signal, not a failure: the sample movie plays, so only the
          // progress bar is hidden and the sample flag set. Any other error message is shown as a
          // toast.
          if (TextUtils.equals("playsamplemovie", result.getError().getMessage())) {
            mPlaySampleMovie = true;
            mProgressBar.setVisibility(View.GONE);
          } else {
            showToastMessage(result.getError().getMessage());
          }
        } else {
          mPlaySampleMovie = false;
          if (result.getResult() != null) {
            // if have latest movie in db
            // allway delete sample movie after create complete
            PhotoMovieApplication.mPiCsService.deleteMoviesByName("abddfagasdwq5yh378aafjkf");
            // Path, title and id are read from the cursor's current row, then the cursor is closed
            // here before the timeline start.
            Cursor latestMovie = (Cursor) result.getResult();
            mLatestMovieTimelinePath =
                latestMovie.getString(latestMovie.getColumnIndex("file_path"));
            mAutoMovieName =
                latestMovie.getString(latestMovie.getColumnIndex("title"));
            int movieId = latestMovie.getInt(latestMovie.getColumnIndex("_id"));
            latestMovie.deactivate();
            latestMovie.close();
            startFromTimeLine(id, mLatestMovieTimelinePath, String.valueOf(movieId));
          } else {
            // if not have latest movie. show auto selected photo
            startFromPhoto(id);
          }
        }
      }
    });
  }

  /**
   * Two garbage collection requests run before the native heap size is logged.
   */
  @Override
  protected final void onResume() {
    System.gc();
    Runtime.getRuntime().gc();
    CommonUtils.logError("MainActivity",
        "[onResume] starts: memory used = " + Debug.getNativeHeapAllocatedSize());
    super.onResume();
    // Global start time is reset on every resume, not only on the first launch.
    Constants.APPLICATION_STARTED_TIME = System.currentTimeMillis();

    if (isHasAutoMovie()) {
      mIsAutoMovieClicked = false;
      mIsClickBackKeyAlsoTapOnAutoMovie = false;
    }

    // Hidden on every resume until a start path shows it again.
    mMovieLayout.setVisibility(View.GONE);
    // The same condition as mHandler: auto-play on, EULA agreed, returning from pause or stop, and
    // the screen not locked.
    if (isHasAutoMovie() && mAgreedEula && (mIsStop || mIsPause) && !mIsLockScreen) {
      CommonUtils.logError(TAG, "Before playAutoMovie()mIsLockScreen = " + mIsLockScreen);
      mIsPause = false;
      mIsStop = false;
      playAutoMovie();
    }

    // The upload view is visible only when the uploader is neither ended nor cancelled and its
    // share type is 0, 1 or 2. For example, type 1 while running is shown, and type 1 after cancel
    // is hidden.
    int saveShareType = mMovieUploader.getSaveShareType();

    mUploadingView.setSaveShareType(saveShareType);
    mUploadingView.hideDetail();
    int currentStateOfUploadFrameView =
        (mMovieUploader.isEnded() || mMovieUploader.isCanceled())
            || !(saveShareType == 1
                || saveShareType == 2 || saveShareType == 0) ? View.GONE
            : View.VISIBLE;

    mUploadingView.setVisibility(currentStateOfUploadFrameView);
    if (currentStateOfUploadFrameView == View.VISIBLE) {
      mUploadingView.updateCompletedPercent();
      // Progress is pushed again only when the static percentage of the view is already above zero
      // and the upload is still running.
      if (UploadFrameView.mUploadPercent > 0) {
        if (mMovieUploader.isRunning()) {
          mMovieUploader.updateUploadingProgress(mMovieUploader.getUploadedBytes(),
              mMovieUploader.getTotalBytes());
        }
      }
    }

    // On return from sharing, a progress dialog covers the uploader's timeline save. When it
    // completes, a run starts if there is no engine or only the sample played, the saved data is
    // cleared, and a toast names the movie. The flag is cleared right after the save is requested,
    // so later resumes skip this block.
    if (Constants.FLAG_IS_RETURN_FROM_SHARE_ACTIVITY) {
      final MovieUploader uploader = MovieUploader.getInstance(getApplicationContext());
      showProgressDialog(this, R.string.MSG_010);
      // Created now with empty text; the callback fills in the message before showing it.
      final Toast toastMessage = Toast.makeText(getBaseContext(), "", Toast.LENGTH_LONG);
      final String msg = Constants.RETURN_FROM_SHARE_ACTIVITY_MOVIE_TITLE + " " + getText(R.string.string_166);

      uploader.saveTimeline(false, new MovieUploader.SaveTimeLineListener() {

        @Override
        public void onSaveTimeLineComplele() {
          CommonUtils.logError(TAG, "mRenderingEngine = " + mRenderingEngine);
          if (mRenderingEngine == null || mPlaySampleMovie) {
            playAutoMovie();
          }
          CommonUtils.logInfo(TAG, "[onSaveTimeLineComplele] starts...");
          uploader.clearSavedTimelineData();
          cancelProgressDialog();
          toastMessage.setText(msg);
          toastMessage.show();
        }
      });

      Constants.FLAG_IS_RETURN_FROM_SHARE_ACTIVITY = false;
    }

    CommonUtils.logError("MainActivity",
        "[onResume] ends: memory used = " + Debug.getNativeHeapAllocatedSize());
  }

  private void startFromTimeLine(int idMovieCreate, String timeLinePath, String movieId) {
    CommonUtils.logError("bug 81", "[startFromTimeLine] start...");
    // Drops a stale or paused run before any view or engine work.
    if (mCurrentIdMovieCreate != idMovieCreate || mIsPause) {
      return;
    }
    mMovieLayout.setVisibility(View.VISIBLE);
    if (mRenderingEngine == null) {
      CommonUtils.logDebug("bug 81", "+++ create new Engine");
      // The photo cursor goes into mItems before the engine is built, because the constructor
      // receives mItems.
      mPhotoData = PhotoMovieApplication.mPiCsService.getAutoMoviePhoto(true);
      mItems.setContent(mPhotoData);

      mRenderingEngine =
          new RenderingEngine(this, "", mMainLayout, mFrPlayer, mProgressBar, mItems, true);
      mRenderingEngine.setTimeLinePath(timeLinePath);
      mRenderingEngine.setMovieTitle(mAutoMovieName);
      mRenderingEngine.setUiNotifier(this);
      mRenderingEngine.setService(PhotoMovieApplication.mPiCsService);
      mRenderingEngine.setIdCreateMovie(idMovieCreate);
      mRenderingEngine.setMovieId(movieId);
      mRenderingEngine.setIsAutoMovie(true);
    } else {
      // A reused engine keeps its photos; only the title and timeline change, its force-pause flag
      // is cleared, and the progress bar is hidden here.
      CommonUtils.logDebug("bug 81", "+++ restart Engine with new timeline");
      mRenderingEngine.setIsAutoMovie(true);
      mRenderingEngine.setMovieTitle(mAutoMovieName);
      mRenderingEngine.getEngineStatus().setIsForcePause(false);
      mRenderingEngine.changeTimeline(timeLinePath);
      mProgressBar.setVisibility(View.GONE);
    }
    // Checked again after setup: if a newer run began or the screen paused meanwhile, the engine
    // is force-paused and dropped without quit.
    if (mCurrentIdMovieCreate != idMovieCreate || mIsPause) {
      mRenderingEngine.forcePause(false);
      mRenderingEngine = null;
    }
  }

  /**
   * Plays the auto-selected photos: a null cursor stops after showing the layout. A first engine
   * is named by setAutoMovieName before it is built, and an existing engine gets a random template
   * instead.
   */
  private void startFromPhoto(int idMovieCreate) {
    CommonUtils.logError("bug 81", "[startFromPhoto] start...");

    if (mCurrentIdMovieCreate != idMovieCreate || mIsPause) {
      return;
    }
    mMovieLayout.setVisibility(View.VISIBLE);

    mPhotoData = PhotoMovieApplication.mPiCsService.getAutoMoviePhoto(true);

    if (mPhotoData != null) {
      mItems.setContent(mPhotoData);

      if (mRenderingEngine == null) {
        setAutoMovieName(true);
        mRenderingEngine =
            new RenderingEngine(this,
                mAutoMovieName,
                mMainLayout,
                mFrPlayer,
                mProgressBar,
                mItems,
                true);
        mRenderingEngine.setMovieTitle(mAutoMovieName);
        mRenderingEngine.setUiNotifier(this);
        mRenderingEngine.setService(PhotoMovieApplication.mPiCsService);
        mRenderingEngine.setIdCreateMovie(idMovieCreate);
        mRenderingEngine.setIsAutoMovie(true);
      } else {
        resumeEngineWithRandomTemplate();
      }
    }
    CommonUtils.logError("MainActivity",
        "[startFromPhoto] ends: memory used = " + Debug.getNativeHeapAllocatedSize());
  }

  /**
   * Builds the auto movie name from the date filter.
   * 
   * @param isSelectAll boolean.
   */
  private void setAutoMovieName(Boolean isSelectAll) {
    // Three unit values come from preferences; only the first, the date unit, is used to build a
    // DATE_TYPE filter, which is kept in filterType and used by the service to build the name.
    int[] units =
        PreferenceUtils.getFilterUnits(this, "date_unit", "album_unit",
            "area_unit");
    this.filterType = PhotoMovieApplication.mPiCsService.createFilter(this, Filter.Type.DATE_TYPE, units[0]);
    mAutoMovieName = PhotoMovieApplication.mPiCsService.creatAutomovieName(isSelectAll, filterType);
  }

  /**
   * The template and BGM change first, then the force-pause flag is cleared and play state 1 set,
   * and only then is the engine restarted, so the restart uses the new template.
   */
  private void resumeEngineWithRandomTemplate() {
    // set new template.
    Template randomTemplate = CommonUtils.randomTemplate(getBaseContext());
    CommonUtils.logError("bug 81", "new template = " + randomTemplate.getFileName());
    mRenderingEngine.changeTemplateAutomovie(randomTemplate);
    mRenderingEngine.changeToDefaultBGM();
    // resume rendering engine.
    mRenderingEngine.getEngineStatus().setIsForcePause(false);
    mRenderingEngine.getEngineStatus().setPlayState(1);
    mRenderingEngine.restartAfterForcePause();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  /**
   * Waits, sleeping between checks and for at most WAIT_PARSING_TEMPLATE_MS, until the engine
   * reports that template parsing has finished, so forcePause below acts on a parsed template
   * without freezing the UI thread when parsing takes too long.
   */
  @Override
  protected final void onPause() {
    // wait until the engine has finished parsing the template.
    if (mRenderingEngine != null) {
      // uptimeMillis does not jump when the wall clock is changed; with 10 ms sleeps the loop
      // makes about 200 checks at most before giving up.
      long deadline = SystemClock.uptimeMillis() + WAIT_PARSING_TEMPLATE_MS;
      while (!mRenderingEngine.getEngineStatus().isIsFinishParsingTemplate()
          && SystemClock.uptimeMillis() < deadline) {
        SystemClock.sleep(10);
      }
    }

    super.onPause();
    CommonUtils.logError("bug 81",
        "[onPause] starts: memory used = " + Debug.getNativeHeapAllocatedSize());
    // Lets the running getAutoMovie task see it should stop; its callback also returns once
    // mIsPause is set.
    if (mCurrentAsyncTaskStatus != null) {
      mCurrentAsyncTaskStatus.mStop = true;
    }
    mIsPause = true;
    mIsAutoMovieClicked = false;
    if (isHasAutoMovie()) {
      if (mRenderingEngine != null) {
        mRenderingEngine.forcePause(true);
        // An empty path makes the next tap on a finished auto movie save a timeline instead of
        // opening this one.
        mLatestMovieTimelinePath = "";
      }

      if (mFrPlayerFrame != null) {
        // Drops the frame drawable set by setPlayerFrame while the screen is not visible.
        mFrPlayerFrame.setBackgroundDrawable(null);
      }
    }
    CommonUtils.logError(TAG, "[onPause] ends: memory used = " + Debug.getNativeHeapAllocatedSize());
  }

  @Override
  protected final void onStop() {
    CommonUtils.logInfo(TAG, "[onStop] starts");
    // Marks the screen stopped so that the next onResume starts a fresh run.
    mIsStop = true;
    super.onStop();
  }

  @Override
  protected final void onStart() {
    super.onStart();
    CommonUtils.logError(TAG,
        "[onStart] memory used = " + Debug.getNativeHeapAllocatedSize());
  }
  @Override
  protected final void onDestroy() {
    super.onDestroy();
    CommonUtils.logError("MainActivity",
        "[onDestroy] starts memory used = " + Debug.getNativeHeapAllocatedSize());
    // Each receiver is unregistered only if onCreate got far enough to register it; the lock
    // receiver exists only with auto-play on.
    if (mLockScreenReceiver != null) {
      unregisterReceiver(mLockScreenReceiver);
    }
    if (mSleepScreenReceiver != null) {
      unregisterReceiver(mSleepScreenReceiver);
    }
    if (mUploadingView != null) {
      mUploadingView.setOnStopClickListener(null);
      mUploadingView.setOnClickListener(null);
    }
    if (mMovieUploader != null) {
      // Detaches this screen from the shared uploader so that later upload events do not reach a
      // destroyed view.
      mMovieUploader.setUploadListener(null);
    }
    if (isHasAutoMovie()) {
      // The engine is quit and the photo data released only with auto-play on, the only setting
      // under which they are created.
      if (mRenderingEngine != null) {
        mRenderingEngine.quit();
        mRenderingEngine = null;
      }
      if (mItems != null) {
        mItems.releaseMemory();
        mItems = null;
      }
    }
    CommonUtils.logError("MainActivity",
        "[onDestroy] ends memory used = " + Debug.getNativeHeapAllocatedSize());
  }

  /**
   * Regist upload listener
   */
  private void registerUploadListener() {
    // The stop button asks for confirmation; on yes the view is hidden and the uploader stopped
    // with false, and no is a no-op.
    mUploadingView.setOnStopClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(mMovieUploader.getUploadingMovie().getTitle());
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(R.string.string_159);
        builder.setPositiveButton(R.string.string_29, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mUploadingView.setVisibility(View.GONE);
            mMovieUploader.stop(false);
          }
        });
        builder.setNegativeButton(R.string.string_68, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // cancel dialog
          }
        });
        builder.show();
      }
    });

    mUploadingView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A running upload toggles the detail area. A finished upload that has not ended opens
        // FinishUploadingActivity on success with share type 0; on failure it shows a dialog,
        // hides the view and ends the uploader, so onResume keeps it hidden.
        if (mMovieUploader.isRunning()) {
          mUploadingView.showHideDetail();
        } else if (mMovieUploader.isFinished() && !mMovieUploader.isEnded()) {
          if (mMovieUploader.getUploadResult()) {
            if (mMovieUploader.getSaveShareType() == 0) {
              Intent intent = new Intent(MainActivity.this, FinishUploadingActivity.class);
              intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK
                  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
              startActivityForResult(intent, FINISH_UPLOADING_REQUEST);
            }
          } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.string_1);
            builder.setMessage(R.string.string_196);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder
                .setPositiveButton(R.string.string_29, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // cancel dialog
                  }
                });
            builder.show();
            mUploadingView.setVisibility(View.GONE);
            mMovieUploader.setEnd();
          }
        }
      }
    });

    // Progress, result and cancel events update the view unless the screen is finishing; the
    // stream and pre-upload events are ignored.
    mMovieUploader.setUploadListener(new UploadListener() {
      @Override
      public void onItemPostUpload(long completedBytes, long totalBytes, boolean result) {
        if (!MainActivity.this.isFinishing()) {
          mUploadingView.updateCompletedPercent(completedBytes, totalBytes);
        }
      }

      @Override
      public void onPostUpload(boolean result) {
        if (!MainActivity.this.isFinishing()) {
          mUploadingView.updateView(result);
        }
      }

      @Override
      public void onCancelled() {
        if (!MainActivity.this.isFinishing()) {
          mUploadingView.setVisibility(View.GONE);
        }
      }

      @Override
      public void onPreUpload() {
      }

      @Override
      public void onProgressUpdate(long completedBytes, long totalBytes) {
      }

      @Override
      public void onGetInputStreamFinish() {
      }

      @Override
      public void onWriteOutputStreamBegin(long totalBytes) {
      }

      @Override
      public void onWriteOutputStreamFinish() {
      }

      @Override
      public void uploadTimelineComplete() {
        // Clears the uploading timeline data on the shared uploader instance.
        MovieUploader.getInstance(getBaseContext()).clearUploadingTimelineData();
      }
    });
  }

  @Override
  protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case FINISH_UPLOADING_REQUEST:
        // RESULT_OK ends the uploader so that onResume keeps the upload view hidden.
        if (resultCode == Activity.RESULT_OK) {
          mUploadingView.setVisibility(View.GONE);
          mMovieUploader.setEnd();
        }
        break;
      case EULA_REQUEST:
        // Declining the EULA closes the app screen. On agreement no run starts here; Android calls
        // onResume after onActivityResult, and onResume now sees mAgreedEula true.
        if (resultCode != Activity.RESULT_OK) {
          this.finish();
        } else {
          mAgreedEula = true;
          if ("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW".equals(getIntent().getAction())) {
            startMovieListFromLink();
          }
        }
        break;
      default:
    }
  }

  @Override
  public final void setMovieTitle(String title) {
    // do nothing
  }

  @Override
  public final void showMovieTitle() {
    // do nothing
  }

  /**
   * Engine callback for missing photo entries: stale or paused requests are dropped; otherwise the
   * service creates the photos, and its callback refreshes the item cursor before playback starts.
   */
  @Override
  public final void createMoviePhoto(final ArrayList<Photo> photos,
      final HashMap<Integer, Integer> photosPos,
      final DatabaseMoviePhotoData items, final int idMovieCreate, boolean isUploaded) {
    if (mCurrentIdMovieCreate != idMovieCreate || mIsPause) {
      return;
    }
    PhotoMovieApplication.mPiCsService.createAutoMoviePhoto(photos, new AsyncTaskListener() {
      @Override
      public void onNotify(Result result) {
        if (items.getContent() != null) {
          ((Cursor) items.getContent()).requery();
          if (mCurrentIdMovieCreate != idMovieCreate || mIsPause) { // stale request or pausing,
                                                                    // don't change
            return;
          }
          // Playback starts, the layout is shown and the progress bar hidden, then the lists
          // passed in by the engine are cleared.
          if (mRenderingEngine != null) {
            mRenderingEngine.startPlay();
          }
          if (mProgressBar != null) {
            CommonUtils.logDebug(TAG, "Gone progressbar");
            CommonUtils.logDebug(TAG, "mMovieLayout.getVisibility = "
                + mMovieLayout.getVisibility());
            if (mMovieLayout != null) {
              mMovieLayout.setVisibility(View.VISIBLE);
            }
            mProgressBar.setVisibility(View.GONE);
          }
          if (mMovieLayout != null) {
            mMovieLayout.setVisibility(View.VISIBLE);
          }
          if (photos != null) {
            photos.clear();
          }
          if (photosPos != null) {
            photosPos.clear();
          }
        }
      }
    });
  }

  /*
   * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
   */
  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    changeOrientation(newConfig.orientation);
  }

  /**
   * Change screen layout to landscape or portrait
   * 
   * @param orientation
   */
  private void changeOrientation(int orientation) {
    CommonUtils.logInfo(TAG, "[changeOrientation] starts");
    // Portrait stacks the container vertically; every other value, landscape included, lays it out
    // horizontally.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      mLnMainContainer.setOrientation(LinearLayout.VERTICAL);
    } else {
      mLnMainContainer.setOrientation(LinearLayout.HORIZONTAL);
    }
    // The ad chosen in onCreate is requested again after the layout change; none is reloaded when
    // no ad was chosen.
    if (m_IsShowAdMob && m_AdMobView != null) {
      m_AdMobView.loadAd(new AdRequest());
      m_AdMobView.setVisibility(View.VISIBLE);
    }

    if (m_IsShowAMoAd && m_AMoAdView != null) {
      m_AMoAdView.setInterval(120000);
      m_AMoAdView.setSid(Constants.AMOAD_PUBLIC_KEY);
      m_AMoAdView.requestFreshAd();
      m_AMoAdView.setVisibility(View.VISIBLE);
    }

    CommonUtils.logInfo(TAG, "[changeOrientation] ends");
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    CommonUtils.logInfo(TAG, "[onKeyDown] starts");

    // Back while a tap on the auto movie is pending is consumed and recorded in the static flag.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
      // Only use with AutoMovie
      if (mIsAutoMovieClicked) {
        mIsClickBackKeyAlsoTapOnAutoMovie = true;
        return true;
      }
      // Marks the screen stopped before the engine is torn down below.
      mIsStop = true;
      // Otherwise the movie with this fixed name is deleted and the engine force-paused, quit
      // and dropped before the default Back handling runs.
      PhotoMovieApplication.mPiCsService.deleteMoviesByName("abddfagasdwq5yh378aafjkf");
      if (mRenderingEngine != null) {
        mRenderingEngine.forcePause(true);
        mRenderingEngine.quit();
        mRenderingEngine = null;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final void saveTimelineComplete(String timeLinePath) {
    // Clears the uploader's saved timeline data, then opens the player on the saved timeline with
    // the auto movie name.
    MovieUploader.getInstance(getApplicationContext()).clearSavedTimelineData();
    Intent intent = new Intent(this, PlayerActivity.class);
    intent.putExtra("time_line_path", timeLinePath);
    intent.putExtra(Constants.KATAMARY_NAME, mAutoMovieName);
    startActivity(intent);
  }

  @Override
  public final void overWriteTimelineComplete() {
  }

  @Override
  public final void overwriteAndChangeTemplateComplete() {
  }

  @Override
  public final void startPlay() {
    // runOnUiThread lets the engine call this from any thread; the progress bar is hidden only
    // with auto-play on.
    if (isHasAutoMovie() && mProgressBar != null) {
      this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mProgressBar.setVisibility(View.GONE);
        }
      });

    }
  }

  @Override
  public final void setPlayerFrame(final Drawable d,
      String movieTitle,
      String movieOwner,
      String titleFontColor) {
    CommonUtils.logDebug("bug 81", "[setPlayerFrame] starts...");
    // Only the drawable is used, set as the background of the player frame on the UI thread; the
    // title, owner and font colour are ignored.
    if (isHasAutoMovie()) {
      this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          CommonUtils.logDebug("bug 81", "++++++ [setPlayerFrame] mFrPlayerFrame.width = "
              + mFrPlayerFrame.getWidth());
          mFrPlayerFrame.setBackgroundDrawable(d);
        }
      });
    }
  }

  /*
   * get mIsClickBackKeyAlsoTapOnAutoMovie
   */
  public static boolean isIsClickBackKeyAlsoTapOnAutoMovie() {
    return mIsClickBackKeyAlsoTapOnAutoMovie;
  }

  @Override
  void releaseMemory() {
  }

  /**
   * Created with the no-argument constructor when the activity is built, so it handles messages on
   * the main thread; UNLOCK_SCREEN re-checks the same start condition as onResume, because a
   * broadcast can arrive while the screen is neither paused nor stopped.
   */
  private  final Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case UNLOCK_SCREEN:
          if (isHasAutoMovie() && mAgreedEula && (mIsStop || mIsPause) && !mIsLockScreen) {
            CommonUtils.logError(TAG, "Before playAutoMovie()mIsLockScreen = " + mIsLockScreen);
            mIsPause = false;
            mIsStop = false;
            playAutoMovie();
          }
          CommonUtils.logInfo(TAG, "unlock screen");
        default:

      }
    };
  };
}
