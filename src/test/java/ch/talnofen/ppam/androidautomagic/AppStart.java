package ch.talnofen.ppam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does: Robolectric reads the manifest and creates the Application,
 * the services that the app starts are created, and the launcher activity of the package is
 * opened. Prints the launcher screen's visible texts and writes a screenshot of it.
 * Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The app as Android installs it: the package has a signing certificate (a self-made one,
     * from signing-certificate.der) before the app starts. robolectric.properties names it.
     * Android's runtime also gives the process its default uncaught exception handler first, which
     * logs the crash (and ends the process); the app's CrashHandler hands crashes on to it.
     */
    public static class InstalledApplication extends AutomagicApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate(), so whatever the app installs during its start finds
            // this handler as the default to hand crashes on to.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> Log.e("AndroidRuntime", "FATAL EXCEPTION: " + thread.getName(), e));
            try (InputStream in = AppStart.class.getResourceAsStream("/signing-certificate.der")) {
                // Also before super.onCreate(), so checks made during the app's start see a
                // signature; a missing resource leaves in null and fails here.
                shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[]{new Signature(in.readAllBytes())};
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            super.onCreate();
        }
    }

    /** Runs the main looper until the condition holds, giving background threads up to 30 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // When the 30000 ms pass the method returns without failing, so callers assert afterwards.
        long end = System.currentTimeMillis() + 30000;
        // Idles once before the first check, so work already queued on the main looper counts.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Sleeps briefly so background threads progress; work on the main looper runs only in
            // idle().
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until no background task of the app (a thread named after its class) runs and the main looper has nothing due. */
    public static void settle() throws InterruptedException {
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("ch.talnofen.")) && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Creates each service that the app asked to start so far, as the system would. */
    static void startRequestedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only ActionManagerService is created; other started services are taken from the
            // queue and dropped.
            if (intent.getComponent() != null && ActionManagerService.class.getName().equals(intent.getComponent().getClassName())) {
                // No flags and start id 1, as for a first start.
                Robolectric.buildService(ActionManagerService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Opens the launcher activity of the package with its launch intent. */
    static ActivityController<FlowListActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Services requested while the Application was created are started before the activity.
        startRequestedServices();
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launchIntent);
        ActivityController<FlowListActivity> controller = Robolectric.buildActivity(FlowListActivity.class, launchIntent).create();
        // Again after create(), for services the activity asked for in onCreate.
        startRequestedServices();
        // Taken through to resumed and visible, so the window is attached and its views can be
        // drawn.
        return controller.start().postCreate(null).resume().visible();
    }

    static void collectTexts(View view, List<String> texts) {
        // isShown also checks the ancestors, so text in a hidden container is left out.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Line breaks and the spaces around them become " / ", keeping each text on one
                // printed line: "A\n  B" gives "A / B".
                texts.add(text.toString().trim().replaceAll("\\s*\\n\\s*", " / "));
            } else if (((TextView) view).getHint() != null && view instanceof android.widget.EditText) {
                texts.add("[" + ((TextView) view).getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Prints the visible texts under the view after a heading and returns them. */
    static List<String> printTexts(String heading, View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println(heading + ", visible texts:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        return texts;
    }

    /** Draws the view into a bitmap of its size. */
    static Bitmap draw(View root) {
        // Needs a laid-out root; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes the bitmap as a PNG under target/ and prints its path. */
    static void writeScreenshot(Bitmap bitmap, String name) throws IOException {
        File file = new File("target/" + name).getAbsoluteFile();
        // The mkdirs result is ignored; a missing directory shows up as FileOutputStream failing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    @Test
    public void start() throws Exception {
        FlowListActivity activity = launch().get();
        assertNotNull("ActionManagerService did not start", ActionManagerHolder.getService());

        View root = activity.getWindow().getDecorView();
        List<String> texts = printTexts("Launcher screen " + activity.getClass().getSimpleName(), root);
        assertTrue(texts.contains(activity.getString(R.string.app_name)));

        Bitmap bitmap = draw(root);
        Canvas canvas = new Canvas(bitmap);
        // the first start shows the welcome pages over the list, as a dimmed dialog window
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            printTexts("Dialog over it", dialogRoot);
            // Black at alpha 0x99, about 60 %, drawn over the list as the dialog's dim.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog: each offset is half the size difference, e.g. (1080 - 900) / 2 =
            // 90 px.
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            canvas.restore();
        }
        writeScreenshot(bitmap, "app-start.png");
    }

    @Test
    public void crashIsOfferedAtTheNextStart() throws Exception {
        // The exception is uncaught, so it goes through the default handler chain, which has to
        // write the report file checked below.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        // The handler runs on the crashing thread before it ends, so join waits for the report to
        // be written.
        crashing.join();
        File report = AutomagicApplication.getErrorReportFile(RuntimeEnvironment.getApplication()).toFile();
        assertTrue(report.exists());

        FlowListActivity activity = launch().get();
        // waitUntil does not fail on timeout; the assertNotNull below does.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no report offered", dialog);
        assertEquals(activity.getString(R.string.error_report_dialog_title), shadowOf(dialog).getTitle().toString());
        // Offering the report deletes the file, so the same crash is offered only once.
        assertFalse(report.exists());
    }

    @Test
    public void licenceCheckRecordsTheUnknownSignatureAtTheStart() throws Exception {
        launch();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // If the key never appears, waitUntil returns after 30 s and the assertion fails on the
        // empty default.
        waitUntil(() -> preferences.contains("n"));
        // 3: not tampered, signature unknown
        assertTrue(preferences.getString("n", ""), preferences.getString("n", "").startsWith("3"));
    }
}
