/*
 * Writes a set of flows and widgets to a timestamped XML file and hands it to an email share.
 * exportAndShare first checks for external storage and storage permission. On a background task it
 * then names the file, prunes exports older than an hour and streams the data through FlowDataXml.
 * When the task finishes, it lists every exported name in a message body and attaches the file
 * through EmailSender. Send failures are logged and shown in a dialog, while a missing storage
 * prerequisite is reported with a toast.
 */
package ch.talnofen.ppam.androidautomagic;

import android.content.Context;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.parse.FlowDataXml;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EmailSender;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFileFilter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FlowExporter {

    private static final Logger logger = Logger.getLogger(FlowExporter.class.getName());

    private FlowExporter() {
    }

    public static void exportAndShare(final Context context, final ActionManagerService actionManagerService, final Set<Flow> flows, final Set<Widget> widgets) {
        // Both checks must pass before any file work; otherwise only the toast at the end is shown
        // and nothing is written.
        if (ActionManagerService.isExternalStorageAvailable() && PermissionUtils.hasStoragePermission(actionManagerService)) {
            new BackgroundTask2<VirtualFile>() {

                @Override
                public VirtualFile doInBackground() throws IOException {
                    return createExportEntry();
                }

                public VirtualFile createExportEntry() throws IOException {
                    // Naming comes first because createExportFile also creates the temp directory
                    // that the stream below writes into.
                    final VirtualFile fileEntry = createExportFile(actionManagerService, flows, widgets);
                    FileOutputStream fos = null;
                    try {
                        // Only files older than one hour are pruned, and the file just named has
                        // not been written yet, so it is not touched.
                        deleteOldExports(actionManagerService);
                        fos = fileEntry.openFileOutputStream();
                        FlowDataXml.exportFlows(actionManagerService, fos, flows, widgets);
                    } finally {
                        // The stream is closed even when the export throws; the exception then
                        // propagates out of the background work.
                        FileUtils.closeQuietly(fos);
                    }
                    return fileEntry;
                }

                @Override
                protected void onFinished() {
                    try {
                        // Any throwable from here on, including one from the result check, is
                        // caught below and shown as the could-not-send dialog.
                        final VirtualFile fileEntry = Preconditions.requireNonNull(getResult());

                        // The body lists each flow, then each widget, one per line. Each set gets
                        // a header only when it is non-empty, and a blank line separates the flow
                        // block from the widget block.
                        StringBuilder messageBuilder = new StringBuilder(100);

                        if (!flows.isEmpty()) {
                            messageBuilder.append("Flows:\n");
                        }
                        for (final Flow flow : flows) {
                            messageBuilder.append("- ");
                            messageBuilder.append(flow.getName());
                            messageBuilder.append('\n');
                        }
                        if (!flows.isEmpty()) {
                            messageBuilder.append('\n');
                        }

                        if (!widgets.isEmpty()) {
                            messageBuilder.append("Widgets:\n");
                        }
                        for (final Widget widget : widgets) {
                            messageBuilder.append("- ");
                            messageBuilder.append(widget.getName());
                            messageBuilder.append('\n');
                        }

                        final ArrayList<VirtualFile> attachements = new ArrayList<>();
                        attachements.add(fileEntry);
                        String subject = "";
                        String title = "";
                        // Subject and chooser title follow which sets are non-empty: both, flows
                        // only, or widgets only. With both empty they stay empty strings.
                        if (!flows.isEmpty() && !widgets.isEmpty()) {
                            subject = "[Automagic] Flows/Widgets";
                            title = context.getString(R.string.send_data);
                        } else if (!flows.isEmpty()) {
                            subject = "[Automagic] Flows";
                            title = context.getString(R.string.send_flows);
                        } else if (!widgets.isEmpty()) {
                            subject = "[Automagic] Widgets";
                            title = context.getString(R.string.send_widgets);
                        }
                        EmailSender.send(context, title, null, "text/xml", subject, messageBuilder.toString(), attachements);
                    } catch (final Throwable t) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Could not send flows/widgets", t);
                        }
                        DialogUtils.showValidationDialog(context, context.getString(R.string.could_not_send_flow_widget));
                    }
                }
            }.start();
        } else {
            Toast.makeText(context, context.getString(R.string.can_not_save_flows_external_storage_is_not_available), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Deletes two groups of stale exports: files in the data directory whose names start with
     * exported_data_, and XML files in its temp_exported_data subdirectory. The cutoff is one
     * hour, that is 1 * 60 * 60 * 1000 = 3,600,000 ms before the moment each file is checked.
     */
    public static void deleteOldExports(final Context context) {
        final List<VirtualFile> files = ActionManagerService.getDataDirectory(context).listFiltered(new VirtualFileFilter() {
            @Override
            public boolean accept(final VirtualFile file) {
                return file.getName().startsWith("exported_data_") && file.lastModified() < System.currentTimeMillis() - (1 * 60 * 60 * 1000);
            }
        });

        final ArrayList<VirtualFile> entries = new ArrayList<>();
        // A null listing is treated as no files, here and for the temp directory below.
        if (files != null) {
            entries.addAll(files);
        }

        final VirtualFile cacheDir = new VirtualFile(ActionManagerService.getDataDirectory(context), "temp_exported_data");
        final List<VirtualFile> tempFiles = cacheDir.listFiltered(new VirtualFileFilter() {

            @Override
            public boolean accept(final VirtualFile file) {
                return file.getName().endsWith(".xml") && file.lastModified() < System.currentTimeMillis() - (1 * 60 * 60 * 1000);
            }
        });

        if (tempFiles != null) {
            entries.addAll(tempFiles);
        }

        // A failed deletion is logged, and the loop moves on to the next file.
        for (VirtualFile entry : entries) {
            try {
                entry.delete();
            } catch (IOException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not delete old exported flow file '" + entry + "'", e);
                }
            }
        }
    }

    /**
     * Builds the file in temp_exported_data from a prefix, a yyyyMMdd_HHmmss timestamp and .xml,
     * creating the directory if it is absent. The prefix is flow_ plus the name for a single flow
     * with no widgets. It is flow_group_ plus the group when several flows share one group and
     * make up that whole group. It is widget_ plus the name for a single widget with no flows, and
     * exported_data_ otherwise.
     */
    public static VirtualFile createExportFile(final ActionManagerService actionManagerService, final Set<Flow> flows, final Set<Widget> widgets) throws IOException {
        final VirtualFile cacheDir = new VirtualFile(ActionManagerService.getDataDirectory((Context) actionManagerService), "temp_exported_data");
        FileUtils.mkdirs(cacheDir);

        String prefix = "exported_data_";
        if (widgets.isEmpty()) {
            if (flows.size() == 1) {
                prefix = "flow_" + sanitizeFileName(flows.iterator().next().getName());
            } else if (flows.size() > 1) {
                // Flows read while group is still null only set it, so the first non-null group
                // becomes the reference. Any later flow with a different group, null included,
                // clears allFlowsInSameGroup.
                String group = null;
                boolean allFlowsInSameGroup = true;
                for (Flow flow : flows) {
                    if (group == null) {
                        group = flow.getGroup();
                    } else if (!group.equals(flow.getGroup())) {
                        allFlowsInSameGroup = false;
                        break;
                    }
                }
                if (group != null && allFlowsInSameGroup) {
                    final List<Flow> flowsInGroup = actionManagerService.getFlowsInGroup(group);
                    // Only the counts are compared. For example, 3 selected flows of group Home
                    // yield the prefix flow_group_Home_ only if Home holds exactly 3 flows.
                    if (flowsInGroup.size() == flows.size()) {
                        prefix = "flow_group_" + sanitizeFileName(group);
                    }
                }
            }
        } else {
            if (widgets.size() == 1 && flows.isEmpty()) {
                prefix = "widget_" + sanitizeFileName(widgets.iterator().next().getName());
            }
        }

        // The pattern resolves to the second, so two exports with the same prefix in one second
        // get the same name.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final String timeSuffix = sdf.format(new Date());

        return new VirtualFile(cacheDir, prefix + timeSuffix + ".xml");
    }

    /**
     * Replaces every character that is not a letter or digit with an underscore, collapses runs of
     * underscores into one and appends a trailing underscore if missing. For example, "Home /
     * Work" becomes Home___Work, then Home_Work, then Home_Work_. An empty name yields a single
     * underscore.
     */
    private static String sanitizeFileName(final String pFileName) {
        final StringBuilder result = new StringBuilder(pFileName.length());
        for (int i = 0; i < pFileName.length(); i++) {
            final char c = pFileName.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                result.append(c);
            } else {
                result.append('_');
            }
        }
        String string = result.toString().replaceAll("[_]+", "_");
        if (!string.endsWith("_")) {
            string += '_';
        }
        return string;
    }

}
