/*
 * Creates one or more folders on Dropbox from a configured list of absolute paths, and provides
 * the editor UI and XML storage for that list. execute resolves flow variables in the stored text
 * on a BackgroundTask2, waits for the network and gets a client from loadSession. For each path it
 * then checks every prefix with findMetadata and creates the folders that are missing. onFinished
 * turns the background outcome into a single flow.actionFinished call. createEditorView,
 * onActivityResult and readEditorView move the text between the directories field and the editor's
 * EditText, while writeXml and readXml store it under the dropboxDirectories tag.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.DropboxFilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.dropbox.ApiException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.AuthException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxClient;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxFile;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DropboxCreateDirectoriesAction extends DropboxAction {

    private static final Logger logger = Logger.getLogger(DropboxCreateDirectoriesAction.class.getName());

    /**
     * Raw directory list as typed, possibly holding flow variables and several entries; it is
     * resolved only in execute. It starts as an empty string because equals and hashCode
     * dereference it directly.
     */
    private String directories = "";

    @Override
    public String getDefaultName(Context context) {
        // Built from the raw, unresolved text, so the name shows variables as typed rather than
        // their values.
        return getDefaultName(context, directories);
    }

    /**
     * Formats the localized default-name resource with the given text; the editor passes the live
     * EditText contents, so the name follows typing before readEditorView stores anything.
     */
    private String getDefaultName(Context context, String directories) {
        return context.getResources().getString(R.string.action_dropbox_create_directories_default_name, directories);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        // Captured here so the background task can reach resources and the network check.
        final ActionManagerService service = executionContext.getActionManager();

        new BackgroundTask2() {
            @Override
            public Object doInBackground() throws AuthException, ApiException, IOException {
                // Resolution happens on every run against the current flow context, so the same
                // stored text can yield different paths per execution.
                final String resolvedDirectories = ch.talnofen.ppam.androidautomagic.util.VariableResolver.formatWithFlowContext(flowContext, directories);

                // An empty resolved text fails before any network wait or Dropbox call.
                if ("".equals(resolvedDirectories)) {
                    throw new ActionException(service.getResources().getString(R.string.path_on_server_must_not_be_empty));
                }

                // waitForNetwork gets the service and a 10000L limit; a false result aborts before
                // a client is loaded.
                if (!NetworkUtils.waitForNetwork(service, 10000L)) {
                    throw new ActionException(service.getString(R.string.network_not_available));
                }

                // One client from the inherited loadSession serves every path in the list.
                final DropboxClient client = loadSession(executionContext);

                // Entries are handled in list order; an error on a later entry leaves the folders
                // already created for earlier entries in place.
                for (final String path : ListParser.parseLine(resolvedDirectories)) {
                    // A relative entry stops the whole run at that entry.
                    if (!path.startsWith("/")) {
                        throw new ActionException(service.getResources().getString(R.string.path_must_be_absolute, path));
                    }

                    // A literal split on "/" keeps the leading empty piece and drops trailing
                    // empty ones: "/a/b" gives ["", "a", "b"], so the prefixes checked below are
                    // "/", "/a/" and "/a/b/".
                    final String[] directoryComponents = Pattern.compile("/", Pattern.LITERAL).split(path);

                    // walk the path prefix by prefix and create the folder where a prefix is missing
                    StringBuilder currentPath = new StringBuilder(path.length());
                    // Every prefix ends in a slash because the separator is appended after each
                    // component, including the last one.
                    for (final String directoryComponent : directoryComponents) {
                        currentPath.append(directoryComponent).append('/');

                        // null means the prefix does not exist; any other lookup failure
                        // propagates out of doInBackground.
                        final DropboxFile dropboxFile = findMetadata(client, currentPath.toString());

                        if (dropboxFile == null) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(flow, DropboxCreateDirectoriesAction.this) + " Creating directory " + currentPath);
                            }
                            // The folder is created with the same trailing-slash string that was
                            // looked up.
                            client.createFolder(currentPath.toString());
                        } else {
                            // An existing folder is accepted silently, so running the action again
                            // on paths that already exist succeeds; a file at any prefix aborts
                            // the run.
                            if (!dropboxFile.isFolder()) {
                                throw new ActionException("Can not create directory " + currentPath + " since a file with the same path already exists");
                            }
                        }
                    }
                }

                // There is no result value; success is signalled only by the absence of an
                // exception.
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called first so that whatever getResult throws is routed to the catch
                    // clauses below; a normal return means success, and actionFinished gets a null
                    // error.
                    getResult();

                    flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxCreateDirectoriesAction.this, null, executionContext);
                } catch (ApiException e) {
                    // API failures are reported as lost Dropbox access, with a localized
                    // grant-access message that wraps the original exception.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, DropboxCreateDirectoriesAction.this) + " Dropbox unlinked. "
                                + "Please Login to Dropbox in the actions settings page.", e);
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxCreateDirectoriesAction.this, new ActionException(executionContext.getActionManager().getString(
                            R.string.dropbox_is_not_accessible_please_grant_access), e), executionContext);
                } catch (StopRequestedException e) {
                    // A stop request is logged only at FINE and handed to the flow as is, not
                    // wrapped.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, DropboxCreateDirectoriesAction.this), e);
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxCreateDirectoriesAction.this, e, executionContext);
                } catch (Throwable e) {
                    // Any other failure is logged as SEVERE and handed on wrapped in a new
                    // ActionException that carries its message.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, DropboxCreateDirectoriesAction.this), e);
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, DropboxCreateDirectoriesAction.this, new ActionException(e.getMessage(), e), executionContext);
                }
            }
        }.start();
    }

    /**
     * Looks up metadata for one path and turns a not-found AuthException into null so the caller
     * creates the folder. Any other AuthException is rethrown, and ApiException and IOException
     * pass through unchanged.
     */
    private static DropboxFile findMetadata(DropboxClient client, String path) throws AuthException, ApiException, IOException {
        DropboxFile md;

        try {
            md = client.getMetadata(path);
        } catch (AuthException e) {
            if (e.isNotFound()) {
                md = null;
            } else {
                throw e;
            }
        }
        return md;
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportForCloud) throws IOException {
        // Writes the three fields as sibling elements; readXml matches these exact tag names, so
        // renaming one here stops stored actions from loading that field.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "dropboxDirectories").text(directories).endTag("", "dropboxDirectories");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Names the element whose text is expected; it is null between elements, so whitespace
        // after an end tag is not assigned to a field.
        String currentTagName = null;
        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                // Reading stops at the end of the document or at the closing action tag, consuming
                // events up to and including that tag.
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    // Unknown tags are ignored, and an element with no text leaves its field at
                    // its current value.
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("dropboxDirectories".equals(currentTagName)) {
                            directories = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    currentTagName = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup viewGroup, ActionConfig forView) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_dropbox_create_directories, viewGroup);

        final Button authenticationButton = viewGroup.findViewById(R.id.dropbox_authentication_button);
        final EditText directoriesEditText = viewGroup.findViewById(R.id.dropbox_directories_edit_text);
        final Button fileSelectButton = viewGroup.findViewById(R.id.dropbox_file_picker_button);

        // The field is filled from forView only when it is this same action type; anything else,
        // including null, gives an empty field.
        if (forView instanceof DropboxCreateDirectoriesAction) {
            DropboxCreateDirectoriesAction castedAction = (DropboxCreateDirectoriesAction) forView;

            directoriesEditText.setText(castedAction.directories);
        } else {
            directoriesEditText.setText("");
        }

        ScriptHelper.attach(activity.getApplicationContext(), directoriesEditText);

        // The listener is added after the initial setText, so it does not fire for the preloaded
        // value; the last line of this method sets the name once for that value.
        directoriesEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(getDefaultName(activity, directoriesEditText.getText().toString()));
            }
        });

        fileSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // verified is inherited state; the picker is refused with a toast until the token
                // check has set it.
                if (!verified) {
                    Toast.makeText(activity, R.string.dropbox_authentication_request_label, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(activity, DropboxFilePickerActivity.class);
                String currentDir = directoriesEditText.getText().toString();
                // Only a non-blank value is passed as the starting selection, and the whole text
                // is passed even if it holds several entries.
                if (!"".equals(currentDir.trim())) {
                    intent.putExtra("selectedFile", currentDir);
                }
                intent.putExtra("selectDirectories", true);
                // Request code 10 must match the check in onActivityResult.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 10);
            }
        });

        authenticationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOAuth(activity);
            }
        });

        // Token verification runs only when credentials are stored.
        if (hasStoredCredentials(activity)) {
            verifyToken(activity, authenticationButton, fileSelectButton);
        }

        activity.setDefaultName(getDefaultName(activity, directoriesEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup viewGroup, int requestCode, int resultCode, Intent data) {
        // Only a successful result with request code 10 and a non-null "selectedFile" extra
        // changes the field; the picked path replaces the whole text, and the text watcher then
        // updates the default name.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                if (data != null) {
                    final String newValue = data.getStringExtra("selectedFile");
                    if (newValue != null) {
                        EditText directoriesEditText = viewGroup.findViewById(R.id.dropbox_directories_edit_text);
                        directoriesEditText.setText(newValue);
                    }
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        EditText directoriesEditText = viewGroup.findViewById(R.id.dropbox_directories_edit_text);

        // Copies the raw text with no trimming or validation; all checks happen in execute.
        directories = directoriesEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DropboxCreateDirectoriesAction that = (DropboxCreateDirectoriesAction) o;

        // Adds directories on top of the base equality; hashCode combines the same field, so equal
        // actions hash alike.
        return directories.equals(that.directories);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + directories.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher m) {
        // Both the name and the raw directories text are passed to the matcher.
        return m.matches(getName(), directories);
    }
}
