/*
 * Defines an automation action that refreshes the device's media index for one file or directory
 * tree. At run time a background task resolves variables in the configured path and removes
 * media-store rows under that path whose files no longer exist. It then gathers the path and
 * everything beneath it and feeds the entries one at a time to a MediaScannerConnection, with each
 * scan callback starting the next. The worker thread blocks on a lock until that callback chain
 * signals completion, and the flow is then told the action finished, along with any failure. The
 * other methods store the path as XML, build and read the editor screen with its file picker, and
 * define equality and filtering on the path.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.CursorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Update the media content provider for a path.
 */
public class UpdateMediaDatabaseAction extends Action {

  private static final Logger logger = Logger.getLogger(UpdateMediaDatabaseAction.class.getName());

  /**
   * Stored unresolved, so it may contain variables; it is expanded against the flow context only
   * when the action runs. Defaults to empty rather than null, which equals, hashCode and writeXml
   * rely on.
   */
  private String path = "";

  @Override
  public String getDefaultName(Context context) {
    // Uses the saved path, while the editor recomputes the name from the live text field through
    // buildDefaultName.
    return buildDefaultName(context, path);
  }

  private String buildDefaultName(Context context, String p) {
    return context.getResources().getString(R.string.action_update_media_database_default_name, p);
  }

  @Override
  public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem element, final ExecutionContext executionContext) {
    final ActionManagerService service = executionContext.getActionManager();

    new BackgroundTask2() {

      @Override
      public Object doInBackground() throws InterruptedException {
        return runScan();
      }

      public Void runScan() throws InterruptedException {
        // Shadows the field with the resolved value, so everything below works on the expanded
        // path.
        final String path = VariableResolver.formatWithFlowContext(context, UpdateMediaDatabaseAction.this.path);

        // Stale rows are removed before scanning, so the scanner only has to add or refresh rows
        // for files that still exist.
        deleteStaleEntries(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
        deleteStaleEntries(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, path);
        deleteStaleEntries(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
        deleteStaleEntries(MediaStore.Files.getContentUri("external"), path);

        // Polled during the directory walk and between scans, so stopping the flow cuts both
        // short.
        final Condition condition = new Condition() {
          @Override
          public boolean isMet() {
            return context.isStopped();
          }
        };

        final ArrayList<VirtualFile> entries = new ArrayList<VirtualFile>();

        // The root is always added first, so the list is never empty and the first scan call has
        // an entry at index 0.
        final VirtualFile root = new VirtualFile(path);
        entries.add(root);
        if (root.isDirectory()) {
          addEntries(entries, root, condition);
        }

        // One-element arrays and an AtomicInteger hold state that the anonymous client must
        // change, and the scan callbacks may run on a thread other than this worker.
        final boolean[] completed = new boolean[]{false};
        final Object lock = new Object();
        final Exception[] exception = {null};
        final MediaScannerConnection[] msc = new MediaScannerConnection[1];

        final AtomicInteger indexHolder = new AtomicInteger();
        final MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
          @Override
          public void onMediaScannerConnected() {
            scanNextEntry();
          }

          // Directories and missing entries are not sent to the scanner; they go straight to
          // onScanCompleted so the index still advances and the chain keeps moving.
          private void scanNextEntry() {
            final VirtualFile entry = entries.get(indexHolder.get());
            if (entry.exists() && !entry.isDirectory()) {
              try {
                // A canonical path failure is recorded, and the direct completion call then ends
                // the whole scan at the next check.
                final String p = entry.toFile().getCanonicalPath();
                msc[0].scanFile(p, null);
              } catch (IOException e) {
                exception[0] = e;
                onScanCompleted(entry.getPath(), null);
              }
            } else {
              onScanCompleted(entry.getPath(), null);
            }
          }

          @Override
          public void onScanCompleted(String p, Uri uri) {
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, LogFormatter.format(flow, UpdateMediaDatabaseAction.this) + " Scanned " + p + ", uri = " + uri);
            }

            // Stops on a recorded exception, after the last entry, or when the flow is stopped.
            // For a directory holding two files there are three entries: the directory is skipped
            // (index 1), then each file is scanned (index 2, then 3), and since 3 >= 3 scanning
            // ends.
            if (exception[0] != null || (indexHolder.incrementAndGet() >= entries.size()) || condition.isMet()) {
              if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(flow, UpdateMediaDatabaseAction.this) + " Scanning finished (scanned "
                    + indexHolder.get() + '/' + entries.size() + ')');
              }
              // Disconnecting before signalling keeps the scanner from being left bound once the
              // worker has returned.
              msc[0].disconnect();

              synchronized (lock) {
                completed[0] = true;
                lock.notify();
              }
            } else {
              scanNextEntry();
            }
          }
        };

        // The connection must be stored in msc[0] before connect(), because
        // onMediaScannerConnected reads it when scanning the first entry.
        msc[0] = new MediaScannerConnection(service, client);
        msc[0].connect();

        // check the flag under the lock so a completion signalled before waiting is not lost
        synchronized (lock) {
          while (!completed[0]) {
            lock.wait();
          }
        }

        // The outcome is not passed back through this value; onFinished only calls getResult to
        // let a thrown exception reach its catch block.
        return null;
      }

      // Depth-first and pre-order: each directory goes into the list before its contents. A null
      // listing, as for an unreadable directory, adds nothing.
      private void addEntries(ArrayList<VirtualFile> entries, VirtualFile entry, Condition condition) {
        final List<VirtualFile> ls = entry.listFiles();
        if (ls != null) {
          for (VirtualFile fileEntry : ls) {
            if (condition.isMet()) {
              break;
            }

            entries.add(fileEntry);

            if (fileEntry.isDirectory()) {
              addEntries(entries, fileEntry, condition);
            }
          }
        }
      }

      // Queries the Files table for rows whose DATA column starts with the path, for example
      // "/sdcard/Music%" for "/sdcard/Music", then deletes each row whose file is gone by
      // appending its id to the given collection URI.
      private void deleteStaleEntries(Uri uri, String path) {
        int deleted = 0;

        final ContentResolver contentResolver = service.getContentResolver();
        final Cursor cursor = contentResolver.query(MediaStore.Files.getContentUri("external"),
            new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
            MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{path + '%'}, null);
        if (cursor != null) {
          while (cursor.moveToNext()) {
            final long id = cursor.getLong(0);
            // A null DATA value fails here and ends the whole task through onFinished.
            final String imagePath = Preconditions.requireNonNull(cursor.getString(1));

            if (!new VirtualFile(imagePath).exists()) {
              if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(flow, UpdateMediaDatabaseAction.this)
                    + " File " + imagePath + " does not exist, deleting entry");
              }

              final Uri entryUri = Preconditions.requireNonNull(ContentUris.withAppendedId(uri, id));
              // The delete count only feeds the log message below.
              deleted += service.getContentResolver().delete(entryUri, null, null);
            }
          }
        }

        if (deleted > 0) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow, UpdateMediaDatabaseAction.this) + " Deleted " + deleted + " entries");
          }
        }

        // Runs after the loop, so the cursor stays open while rows are deleted.
        CursorUtils.closeQuietly(cursor);
      }

      // Reports to the flow exactly once, passing null on success and the caught throwable on
      // failure.
      @Override
      protected void onFinished() {
        try {
          getResult();
          flow.actionFinished(context, connection, (ActionElement) element, UpdateMediaDatabaseAction.this, null, executionContext);
        } catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, UpdateMediaDatabaseAction.this) + " failed", t);
          }

          flow.actionFinished(context, connection, (ActionElement) element, UpdateMediaDatabaseAction.this, t, executionContext);
        }
      }
    }.start();
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean writeUnique) throws IOException {
    // Writes three child elements with no enclosing tag; readXml matches them by name, so their
    // order does not matter.
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "path").text(path).endTag("", "path");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    String currentText = null;
    while (true) {
      final int event = parser.next();
      if (event == XmlPullParser.END_DOCUMENT) {
        break;
      }
      if (event == XmlPullParser.START_TAG) {
        currentText = parser.getName();
      } else if (event == XmlPullParser.END_TAG) {
        if ("action".equals(parser.getName())) {
          // The closing action tag ends this action's data; reaching the end of the document also
          // stops the loop.
          break;
        }
        // Clearing on every end tag keeps whitespace text between elements from overwriting a
        // field.
        currentText = null;
      } else if (event == XmlPullParser.TEXT) {
        final String text = parser.getText();
        if (currentText != null) {
          if ("useDefaultName".equals(currentText)) {
            useDefaultName = Boolean.parseBoolean(text);
          } else if ("name".equals(currentText)) {
            name = text;
          } else if ("path".equals(currentText)) {
            path = text;
          }
        }
      }
    }
  }

  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup viewGroup, ActionConfig parameter) {
    final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.action_update_media_database, viewGroup);

    final EditText pathEditText = (EditText) viewGroup.findViewById(R.id.file_path_edit_text);
    final Button filePickerButton = (Button) viewGroup.findViewById(R.id.file_picker_button);

    // A config of another type, or none, starts the editor with an empty path.
    if (parameter instanceof UpdateMediaDatabaseAction) {
      pathEditText.setText(((UpdateMediaDatabaseAction) parameter).path);
    } else {
      pathEditText.setText("");
    }

    // Attaches the script helper to the path field, whose text may contain variables that are
    // resolved only at run time.
    ScriptHelper.attach(activity.getApplicationContext(), pathEditText);
    // Keeps the suggested default name in step with the path as the user types.
    pathEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        String defaultName = buildDefaultName(activity, pathEditText.getText().toString());
        activity.setDefaultName(defaultName);
      }
    });

    filePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra("selectedFile", pathEditText.getText().toString());
        // Request code 9 must match the check in onActivityResult, or the picked file is never
        // written to the field.
        ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
      }
    });

    String defaultName = buildDefaultName(activity, pathEditText.getText().toString());
    activity.setDefaultName(defaultName);
  }

  @Override
  public void onActivityResult(ActionActivity activity, ViewGroup viewGroup, int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
      String selectedFile = data.getStringExtra("selectedFile");
      if (selectedFile != null) {
        EditText pathEditText = (EditText) viewGroup.findViewById(R.id.file_path_edit_text);
        pathEditText.setText(selectedFile);
      }
    }
  }

  @Override
  public void readEditorView(ViewGroup viewGroup) {
    final EditText pathEditText = (EditText) viewGroup.findViewById(R.id.file_path_edit_text);
    path = pathEditText.getText().toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    final UpdateMediaDatabaseAction that = (UpdateMediaDatabaseAction) o;

    return path.equals(that.path);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + path.hashCode();
    return result;
  }

  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    return stringMatcher.matches(getName(), path);
  }
}
