package ch.talnofen.ppam.androidautomagic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import ch.talnofen.ppam.androidautomagic.wear2.AutomagicWearApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Starts the watch app as a watch does: its Application, then the main activity of the watch
 * process (":wear" in the manifest), on a round watch screen with no phone connected. Prints
 * the screen's visible texts and writes a screenshot of it.
 * Run: mvn -B -q test -Dtest=WatchAppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AutomagicWearApplication.class, qualifiers = "w227dp-h227dp-round-watch")
public class WatchAppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).setPackage(app.getPackageName());
        ActivityInfo entry = null;
        // If several main activities run in the watch process, the last one listed wins.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Only the process suffix ":wear" tells the watch app's entry apart from the phone
            // app's.
            if (info.activityInfo.processName.equals(app.getPackageName() + ":wear")) {
                entry = info.activityInfo;
            }
        }
        assertNotNull("no main activity of the watch app in the manifest", entry);
        // Loads the activity class named in the manifest and starts it with the main intent aimed
        // at it.
        Activity activity = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity.class), main.setClassName(app, entry.name)).setup().get();
        // Lets pending work finish before the screen is read.
        AppStart.settle();

        View root = activity.getWindow().getDecorView();
        List<String> texts = AppStart.printTexts("Watch launcher screen " + activity.getClass().getSimpleName() + " (" + entry.processName + ")", root);
        // With no phone connected, the screen must still leave the waiting state.
        assertFalse("the screen still waits for data", texts.contains(activity.getString(R.string.waiting_for_data)));
        AppStart.writeScreenshot(AppStart.draw(root), "watch-app-start.png");
    }
}
