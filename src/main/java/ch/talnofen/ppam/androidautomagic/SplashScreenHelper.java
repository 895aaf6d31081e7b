/*
 * Decides at launch whether to show a welcome dialog by comparing the version stored in the
 * private file lssv.txt with the current one, and records the current version before showing it. A
 * first run (no stored version) gets nine pages including the tutorial, while an upgrade gets one
 * page with the newest release notes. Release notes are rendered to HTML from the releasenotes XML
 * resource. After the dialog is dismissed, one follow-up may run: an offer to import flows from
 * the external Automagic Gleeo folder when no internal flows file exists, or otherwise a
 * notification listener hint for users coming from 1.17 or 1.18.
 */
package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.text.Spanned;
import android.view.Window;

import ch.talnofen.ppam.androidautomagic.SwitchDialog.Page;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.trigger.NotificationStatusBarDisplayedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.HtmlCompat;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SplashScreenHelper {

    private static final Logger LOG = Logger.getLogger(SplashScreenHelper.class.getName());

    /**
     * Owning activity; it supplies strings, layouts, private files and the flow import, and is the
     * context of every dialog shown here.
     */
    private FlowListActivity activity;

    public SplashScreenHelper(FlowListActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds the page list and shows it in a SwitchDialog. fr is true on a first run and adds the
     * tutorial and examples pages; lssv is the previously stored version, or null, and is passed
     * on to the migration check.
     */
    private void showSplashPages(boolean fr, final String lssv) {
        ArrayList<Page> pages = new ArrayList<Page>();

        Spanned title = HtmlCompat.fromHtml("<b>" + activity.getString(R.string.automagic_premium) + "</b>");
        String message = activity.getString(R.string.splashscreen_content1).replace("{version}", "1.38");
        // A limit of 1 stops after the first notes element of the resource, so page one shows a
        // single release.
        final String releaseNotes = buildReleaseNotesHtml(activity, "", 1);
        // Page one never shows Previous, and it is the last page (Next becomes Close) only when fr
        // is false, so an upgrade shows one page while a first run continues into the tutorial.
        pages.add(new Page(title, activity.getLayoutInflater().inflate(R.layout.splash_screen_page_1, null), R.id.previous_button, false, R.id.next_button, !fr).
                putText(R.id.splash_screen_page_1_text_view, message)
                .putText(R.id.splash_screen_page_1_release_notes_view, releaseNotes));

        // A first run adds eight more pages, nine in all; each page in between shows Previous and
        // is not last.
        if (fr) {
            message = activity.getString(R.string.splashscreen_content2);
            pages.add(new Page(title, activity.getLayoutInflater().inflate(R.layout.splash_screen_page_2, null), R.id.previous_button, true, R.id.next_button, false).
                    putText(R.id.splash_screen_page_2_text_view, message));

            title = HtmlCompat.fromHtml("<b>" + activity.getString(R.string.tutorial_flow_title) + "</b>");
            message = activity.getString(R.string.tutorial_content1);
            pages.add(new Page(title, activity.getLayoutInflater().inflate(R.layout.tutorial_screen_page_1, null), R.id.previous_button, true, R.id.next_button, false).
                    putText(R.id.tutorial_screen_page_1_text_view, message));

            title = HtmlCompat.fromHtml("<b>" + activity.getString(R.string.tutorial_trigger_title) + "</b>");
            message = activity.getString(R.string.tutorial_content2);
            pages.add(new Page(title, activity.getLayoutInflater().inflate(R.layout.tutorial_screen_page_2, null), R.id.previous_button, true, R.id.next_button, false).
                    putText(R.id.tutorial_screen_page_2_text_view, message));

            title = HtmlCompat.fromHtml("<b>" + activity.getString(R.string.tutorial_condition_title) + "</b>");
            message = activity.getString(R.string.tutorial_content3);
            pages.add(new Page(title, activity.getLayoutInflater().inflate(R.layout.tutorial_screen_page_3, null), R.id.previous_button, true, R.id.next_button, false).
                    putText(R.id.tutorial_screen_page_3_text_view, message));

            title = HtmlCompat.fromHtml("<b>" + activity.getString(R.string.tutorial_action_title) + "</b>");
            message = activity.getString(R.string.tutorial_content4);
            pages.add(new Page(title, activity.getLayoutInflater().inflate(R.layout.tutorial_screen_page_4, null), R.id.previous_button, true, R.id.next_button, false).
                    putText(R.id.tutorial_screen_page_4_text_view, message));

            title = HtmlCompat.fromHtml("<b>" + activity.getString(R.string.tutorial_variables_title) + "</b>");
            message = activity.getString(R.string.tutorial_content5);
            pages.add(new Page(title, activity.getLayoutInflater().inflate(R.layout.tutorial_screen_page_5, null), R.id.previous_button, true, R.id.next_button, false).
                    putText(R.id.tutorial_screen_page_5_text_view, message));

            title = HtmlCompat.fromHtml("<b>" + activity.getString(R.string.tutorial_variables_title) + "</b>");
            message = activity.getString(R.string.tutorial_content6);
            pages.add(new Page(title, activity.getLayoutInflater().inflate(R.layout.tutorial_screen_page_6, null), R.id.previous_button, true, R.id.next_button, false).
                    putText(R.id.tutorial_screen_page_6_text_view, message));

            title = HtmlCompat.fromHtml("<b>" + activity.getString(R.string.splashscreen_examples_title) + "</b>");
            message = activity.getString(R.string.splashscreen_examples_page);
            // The examples page is the only added page with lastPage true, so its Next button
            // closes the dialog.
            pages.add(new Page(title, activity.getLayoutInflater().inflate(R.layout.splash_screen_examples_page, null), R.id.previous_button, true, R.id.next_button, true).
                    putText(R.id.splash_screen_examples_page_text_view, message));
        }

        SwitchDialog dialog = new SwitchDialog(activity, pages);
        // Path of flows.xml in the Automagic Gleeo folder on external storage, checked below.
        final VirtualFile externalAutomagicGleeoFlows = new VirtualFile(new VirtualFile(Environment.getExternalStorageDirectory(), "Automagic Gleeo"), "flows.xml");

        // check if old gleeo data was found
        if (!ActionManagerService.getDataFile(activity, "flows.xml").exists()) {
            // Import is offered only when there is no internal flows.xml yet and the external one
            // exists; when neither file exists no dismiss listener is set and nothing follows the
            // dialog.
            if (externalAutomagicGleeoFlows.exists()) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        importFlows(externalAutomagicGleeoFlows);
                    }
                });
            }
        } else {
            // With an internal flows file present, dismissal runs the notification migration check
            // instead of the import offer.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showNotificationMigrationDialog(lssv);
                }
            });
        }
        dialog.show();
        // Relies on FEATURE_LEFT_ICON, which SwitchDialog requests in its constructor before
        // setting its content view.
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
    }

    /**
     * Offers a shortcut to the notification listener settings when an upgrade comes from a 1.17 or
     * 1.18 build that has notification triggers but no running detector service.
     */
    private void showNotificationMigrationDialog(String lssv) {
        final ActionManagerService actionManagerService = ActionManagerHolder.getService();
        // Every condition must hold: API level 18 or later, a stored version containing "1.17." or
        // "1.18." (for example "1.18.2"; null or "1.19.0" fail), a service that is ready and
        // listening, the detector service not running, and at least one flow with a notification
        // trigger. The trigger scan comes last, so it is skipped whenever a cheaper check fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (lssv != null && (lssv.contains("1.17.") || lssv.contains("1.18."))) &&
                actionManagerService != null && actionManagerService.isReady() && actionManagerService.isListening() &&
                !NotificationDetectorService.isRunning() && containsNotificationTrigger(actionManagerService)) {

            if (!NotificationDetectorService.isRunning()) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.info)
                        .setMessage(R.string.notification_detector_service_required_but_not_available_migration_message)
                        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Opens the system screen where the user can grant notification
                                // access.
                                ActivityLauncher.openNotificationListenerSettings(activity);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Stops at the first NotificationStatusBarDisplayedTrigger found in any flow. If there are no flows,
     * the result is false.
     */
    private boolean containsNotificationTrigger(ActionManagerService actionManagerService) {
        for (Flow flow : actionManagerService.getFlows().values()) {
            for (Trigger2 trigger : flow.getTriggerContainer().getTriggers()) {
                if (trigger instanceof NotificationStatusBarDisplayedTrigger) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Public variant with a caller-chosen CSS style; with Integer.MAX_VALUE as the limit the count
     * is never reached in practice, so every notes element is rendered.
     */
    public static String getReleaseNotesHtml(Activity activity, String style) {
        return buildReleaseNotesHtml(activity, style, Integer.MAX_VALUE);
    }

    /**
     * Reads the XML resource with a pull parser and appends HTML to one buffer. Each notes element
     * becomes a bold version heading, a general list, an optional premium list and footnotes, and
     * maxReleaseNumber counts closed notes elements. Any exception, including a missing resource,
     * returns the localized error string instead, which callers then show in place of the notes.
     */
    private static String buildReleaseNotesHtml(Activity activity, String style, int maxReleaseNumber) {
        // Footnote flags for the current notes element, set by change texts that carry a marker
        // and reset when that element closes.
        boolean unofficial = false;
        boolean root = false;
        try {
            StringBuilder sb = new StringBuilder(10240);
            sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
            sb.append("<head>\n");
            sb.append("<style type=\"text/css\">");
            sb.append(style);
            sb.append("</style>");
            sb.append("</head>\n");
            sb.append("<body>");
            XmlResourceParser parser = Preconditions.requireNonNull(activity.getResources().getXml(R.xml.releasenotes));

            String changesInThisVersion = activity.getString(R.string.changes_in_this_version);
            String changesInVersionPrefix = activity.getString(R.string.changes_in_version_prefix);

            // name of the last start or end tag, text events belong to it
            String tag = null;
            // Type of the last change in the current notes element; it is reset to "general" at
            // each notes tag, so the premium heading appears once per release.
            String changeType = null;
            int noteCount = 0;
            boolean done = false;
            // The done check follows parser.next(), so one more event is read after the limit is
            // hit before the loop exits; END_DOCUMENT ends it when there are fewer notes than the
            // limit.
            while (parser.next() != XmlResourceParser.END_DOCUMENT && !done) {
                switch (parser.getEventType()) {
                    case XmlResourceParser.START_TAG:
                        tag = parser.getName();
                        if ("notes".equals(tag)) {
                            String version = parser.getAttributeValue(null, "version");
                            // Only the release whose version attribute is "1.38", the same string
                            // as the splash message, gets the "changes in this version" heading;
                            // any other gets the prefix plus its version, for example the prefix
                            // followed by 1.37.
                            if ("1.38".equals(version)) {
                                sb.append("<b>");
                                sb.append(changesInThisVersion);
                                sb.append("</b><br />\n");
                            } else {
                                sb.append("<b>");
                                sb.append(changesInVersionPrefix);
                                sb.append(' ');
                                sb.append(version);
                                sb.append("</b><br />\n");
                            }
                            sb.append("<small><b>");
                            sb.append(activity.getString(R.string.changes_general));
                            sb.append("</b><br /><ul>\n");
                            changeType = "general";
                        } else if ("change".equals(tag)) {
                            String type = parser.getAttributeValue(null, "type");
                            // Opens the premium section at a premium change that follows a
                            // non-premium one. Example: types general, general, premium, premium
                            // close the general list once and add one premium heading before the
                            // third item.
                            if ("premium".equals(type) && !"premium".equals(changeType)) {
                                sb.append("</ul><br />\n<b>");
                                sb.append(activity.getString(R.string.changes_premium));
                                sb.append("</b><br /><ul>");
                            }
                            changeType = type;
                        }
                        break;
                    case XmlResourceParser.TEXT:
                        if ("change".equals(tag)) {
                            String text = parser.getText();
                            sb.append("<li>");
                            // Superscript markers are flattened to plain asterisks inside the list
                            // item; the flags below record that a matching footnote is needed.
                            sb.append(text.replace("<sup>*</sup>", "*").replace("<sup>**</sup>", "**"));
                            sb.append("</li>\n");
                            // The two markers are distinct strings, so "<sup>**</sup>" does not
                            // match the single-asterisk check and sets only root.
                            if (text.contains("<sup>*</sup>")) {
                                unofficial = true;
                            } else if (text.contains("<sup>**</sup>")) {
                                root = true;
                            }
                        }
                        break;
                    case XmlResourceParser.END_TAG:
                        tag = parser.getName();
                        // Closing a notes element ends its list, adds footnote lines for the
                        // markers seen in it, and counts it toward maxReleaseNumber; with a limit
                        // of 1, the first close sets done.
                        if ("notes".equals(tag)) {
                            sb.append("</ul><br />");
                            if (unofficial) {
                                sb.append("* ");
                                sb.append(activity.getString(R.string.support_hint_unofficial));
                                sb.append("<br />\n");
                            }
                            if (root) {
                                sb.append("** ");
                                sb.append(activity.getString(R.string.support_hint_root));
                                sb.append("<br />\n");
                            }
                            sb.append("</small>\n<br />\n<br />\n<br />");
                            unofficial = false;
                            root = false;
                            noteCount += 1;
                            if (noteCount == maxReleaseNumber) {
                                done = true;
                            }
                        }
                        break;
                }
            }
            sb.append("</body></html>");
            parser.close();
            return sb.toString();
        } catch (Exception e1) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Could not load release notes", e1);
            }
            // Callers insert this message where the HTML would go, so a failed load still yields
            // text to display.
            return activity.getString(R.string.error_loading_release_notes);
        }
    }

    /**
     * Asks before importing. On Yes the external file is opened as a stream and handed to the
     * activity's import; an IOException is logged and reported to the user as a permission
     * problem, and the stream is closed in finally.
     */
    private void importFlows(final VirtualFile externalAutomagicGleeoFlows) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.import_gleeo_flows_title)
                .setMessage(R.string.import_gleeo_flows_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputStream inputStream = null;
                        try {
                            inputStream = externalAutomagicGleeoFlows.openInputStream();
                            activity.importFlows(inputStream);
                        } catch (IOException e) {
                            if (LOG.isLoggable(Level.SEVERE)) {
                                LOG.log(Level.SEVERE, "Could not import flows", e);
                            }
                            DialogUtils.showValidationDialog(activity, activity.getString(R.string.could_not_import_data_due_to_permission_problem));
                        } finally {
                            FileUtils.closeQuietly(inputStream);
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Entry point for the activity. It returns at once when the splash is suppressed, and
     * otherwise shows the dialog when no version is stored or the stored one differs from
     * "1.38.0". Every exception, including a read failure other than a missing file, is logged and
     * swallowed so startup continues.
     */
    public void showSplashScreenIfNeeded() {
        try {
            if (ActionManagerService.isSplashSuppressed((Context) activity)) {
                return;
            }

            final String lssv = readStoredVersion();
            // Example: a stored "1.37.2" gives an upgrade (fr false), no file gives a first run
            // (fr true), and "1.38.0" shows nothing.
            if (lssv == null || lssv.compareTo("1.38.0") != 0) {
                final boolean fr = lssv == null;
                // The new version is queued for writing before the pages are built, so once the
                // background write completes, a later failure while showing them does not bring
                // the splash back on the next launch.
                writeStoredVersion("1.38.0");
                showSplashPages(fr, lssv);
            }
        } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Could not show splashscreen", e);
            }
        }
    }

    /**
     * Returns the first line of lssv.txt, or null when the file does not exist. An empty file also
     * gives null, because readLine returns null at end of stream, so it counts as a first run.
     */
    private String readStoredVersion() throws IOException {
        BufferedReader br = null;
        try {
            try {
                br = new BufferedReader(new InputStreamReader(activity.openFileInput("lssv.txt")), 8192);
                return br.readLine();
            } catch (FileNotFoundException e) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "Could not get lssv " + e);
                }
                return null;
            }
        } finally {
            FileUtils.closeQuietly(br);
        }
    }

    /**
     * Writes on a background task, replacing the whole file (mode 0 is MODE_PRIVATE) with the bare
     * string and no line break; readStoredVersion reads it back with readLine.
     */
    private void writeStoredVersion(final String version) {
        new BackgroundTask2<Object>() {

            @Override
            public Object doInBackground() throws IOException {
                BufferedWriter bw = null;
                try {
                    bw = new BufferedWriter(new OutputStreamWriter(activity.openFileOutput("lssv.txt", 0)), 8192);
                    bw.append(version);
                    bw.close();
                } finally {
                    FileUtils.closeQuietly(bw);
                }
                return null;
            }

            @Override
            protected void onFinished() {
            }
        }.start();
    }

    /**
     * Removing the stored version makes the next showSplashScreenIfNeeded treat the launch as a
     * first run and show the full tutorial; a failed delete is only logged.
     */
    public void deleteVersionFile() {
        try {
            File internalFile = activity.getFileStreamPath("lssv.txt");
            new VirtualFile(internalFile).delete();
        } catch (IOException e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Could not delete file", e);
            }
        }
    }

}
