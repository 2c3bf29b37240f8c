/*
 * Drives the app under Robolectric as a tap on its icon would, with nothing else pressed. It
 * prepares mounted storage, the media provider and the server. It then follows the chain of
 * activities that each screen starts on its own until one starts none, and prints a tree of the
 * visible views of that last screen. The server is stopped in finally, whatever happens during the
 * launch.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.standin.MediaStandIn;
import com.symerel.photomoviecreator_core.standin.ServerStandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: mvn -q test -Dtest=AppLauncher [-Dlaunch.photos=DIR]. Robolectric builds the
 * application from the manifest (PhotoMovieApplication); the launcher starts the stand-ins, starts
 * MainActivity from the manifest's launch intent, starts each activity the app starts in turn,
 * and prints the screen the app shows: the activity and each visible view's id, class and text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Robolectric has already created the application from the manifest when the test body
        // runs.
        Application app = RuntimeEnvironment.getApplication();
        // The device: mounted storage whose pictures are the files of launch.photos.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String photos = System.getProperty("launch.photos");
        // A missing launch.photos property passes null to setFolder.
        MediaStandIn.setFolder(photos == null ? null : new File(photos));
        // Registered under the "media" authority, so the app's media queries are answered by
        // MediaStandIn.
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        ServerStandIn server = ServerStandIn.start();
        server.pointApp(app);
        try {
            System.out.println("Application: " + app.getClass().getName());
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<? extends Activity> shown = null;
            // Loops until a screen starts nothing. For example, a first start runs MainActivity,
            // which opens EulaActivity; that screen starts nothing until it is clicked, so it is
            // the one printed.
            while (intent != null) {
                if (shown != null) {
                    // The new activity covers the one that started it.
                    shown.pause().stop();
                }
                Class<? extends Activity> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("Started: " + type.getName());
                // setup() runs create, start, postCreate, resume and visible, so the screen is in
                // the state it has when shown.
                shown = Robolectric.buildActivity(type, intent).setup();
                // Idling the main looper runs the work the screen posted, including a start that
                // happens after setup returns.
                shadowOf(Looper.getMainLooper()).idle();
                // getNextStartedActivity consumes the intent, so each started screen is followed
                // once; null ends the loop.
                intent = shadowOf(shown.get()).getNextStartedActivity();
            }
            System.out.println("Screen: " + shown.get().getClass().getName());
            // android.R.id.content is the frame that holds the activity's own layout, so the
            // window decoration is left out of the print.
            print(shown.get().findViewById(android.R.id.content), "  ");
        } finally {
            server.stop();
        }
    }

    /** Prints the view and its visible children, one a line: id name, class and text. */
    private static void print(View view, String indent) {
        // A view without an id prints "-". getResourceEntryName gives the short name without
        // package or type, such as main_menu_layout.
        String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children that are INVISIBLE or GONE are skipped together with their whole
                // subtree.
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    print(group.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
