/*
 * Defines a flow action that creates one or more directories from a comma-separated list of
 * absolute paths, after resolving variables in it. The editor fills pathList, seeding a new action
 * with a sample folder under external storage. A file picker is launched with request code 9, and
 * onActivityResult adds or replaces the chosen directory in the list. At run time doInBackground
 * checks and creates each path in turn. onFinished reports the outcome to flow.actionFinished,
 * wrapping any failure in an ActionException.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.ArrayList;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CreateDirectoriesAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(CreateDirectoriesAction.class.getName());

    /**
     * Raw list text in ListParser's format, possibly holding variables; starts empty so equals and
     * hashCode never see null.
     */
    private String pathList = "";

    @Override
    public String getDefaultName(final Context context) {
        return formatDefaultName(context, pathList);
    }

    private String formatDefaultName(final Context context, final String pathList) {
        Resources r = context.getResources();
        return r.getString(R.string.action_create_directories_default_name, pathList);
    }

    @Override
    public void execute(final Flow flow,
            final FlowContext flowContext,
            final FlowConnection conn,
            final FlowItem endFlowItem,
            final ExecutionContext context) {

        // Taken before the task starts so doInBackground can read error strings from its
        // resources.
        final ActionManagerService actionManagerService = context.getActionManager();

        new BackgroundTask2<String>() {

            @Override
            public String doInBackground() throws IOException {
                String resolvedPathList = VariableResolver.formatWithFlowContext(flowContext, pathList);

                // An input that resolves to nothing, for example a variable that is empty at run
                // time, fails before any parsing.
                if ("".equals(resolvedPathList)) {
                    throw new ActionException(actionManagerService.getResources()
                            .getString(R.string.directory_path_list_must_not_be_empty));
                }

                // Splits the resolved text into separate path strings; each is trimmed and checked
                // below before use.
                ArrayList<String> paths = ListParser.parseLine(resolvedPathList, true);

                for (String s : paths) {
                    String path = s.trim();

                    // An entry that is blank after trimming fails the whole action with the same
                    // message as an empty list.
                    if ("".equals(path)) {
                        throw new ActionException(actionManagerService.getResources()
                                .getString(R.string.directory_path_list_must_not_be_empty));
                    }

                    // Only absolute paths are accepted: "/sdcard/a" passes, while "sdcard/a"
                    // throws with that path in the message.
                    if (!path.startsWith("/")) {
                        throw new ActionException(
                                actionManagerService.getResources().getString(R.string.path_must_be_absolute, path));
                    }

                    VirtualFile dir = new VirtualFile(path);

                    // Directories are created one entry at a time, so if a later entry fails,
                    // those created for earlier entries stay in place.
                    FileUtils.mkdirs(dir);
                }

                return null;
            }

            @Override
            protected void onFinished() {
                Throwable throwable = null;
                try {
                    // Called so that an exception from doInBackground reaches one of the catches
                    // below.
                    getResult();

                    flow.actionFinished(flowContext, conn, (ActionElement) endFlowItem, CreateDirectoriesAction.this,
                            null, context);
                } catch (StopRequestedException e) {
                    // A stop request is wrapped like any other failure but logged at INFO with
                    // only its message, keeping it apart from real errors.
                    throwable = new ActionException(e.getMessage(), e);

                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, LogFormatter.format(flow, CreateDirectoriesAction.this) + " " +
                                e.getMessage());
                    }

                    flow.actionFinished(flowContext, conn, (ActionElement) endFlowItem, CreateDirectoriesAction.this,
                            throwable, context);
                } catch (Throwable e) {
                    // Other failures are wrapped with their own message as cause and logged with
                    // the stack trace only at FINE.
                    throwable = new ActionException(e.getMessage(), e);

                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(flow, CreateDirectoriesAction.this), e);
                    }

                    flow.actionFinished(flowContext, conn, (ActionElement) endFlowItem, CreateDirectoriesAction.this,
                            throwable, context);
                }

            }
        }.start();
    }

    @Override
    public void writeXml(final ActionManagerService actionManagerService, final XmlSerializer out,
            final boolean duplicate) throws IOException {
        out.startTag("", "useDefaultName")
                .text(String.valueOf(useDefaultName))
                .endTag("", "useDefaultName");

        out.startTag("", "name")
                .text(name)
                .endTag("", "name");

        // Writes the raw, unresolved list; readXml reads it back by tag name.
        out.startTag("", "pathList")
                .text(pathList)
                .endTag("", "pathList");
    }

    @Override
    public void readXml(final ActionManagerService actionManagerService, final XmlPullParser in,
            final ImportState importState) throws IOException, XmlPullParserException {

        // Holds the element whose text is being read and is reset on each END_TAG, so text between
        // elements is ignored.
        String currentTag = null;

        loop:
        while (true) {
            int eventType = in.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = in.getName();
                    break;
                case XmlPullParser.END_TAG:
                    currentTag = null;

                    String endTag = in.getName();
                    // Stops at the closing action tag so the caller's parser continues from there;
                    // END_DOCUMENT also ends the loop.
                    if ("action".equals(endTag)) {
                        break loop;
                    }
                    break;
                case XmlPullParser.TEXT:
                    String text = in.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // Boolean.parseBoolean gives false for anything other than "true" in
                            // any case.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("pathList".equals(currentTag)) {
                            pathList = text;
                        }
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break loop;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup layout, final ActionConfig config) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_create_directories, layout);

        final EditText pathListEdit = (EditText) layout.findViewById(R.id.path_list_edit_text);
        Button filePickerButton = (Button) layout.findViewById(R.id.file_picker_button);

        // An existing action of this type restores its list; a new one gets a sample folder under
        // external storage as a starting value.
        if (config instanceof CreateDirectoriesAction) {
            CreateDirectoriesAction dca = (CreateDirectoriesAction) config;
            pathListEdit.setText(dca.pathList);
        } else {
            pathListEdit.setText(new VirtualFile(Environment.getExternalStorageDirectory(),
                    actionActivity.getString(R.string.sample_file_source_folder)).getPath());
        }

        ScriptHelper.attach(actionActivity.getApplicationContext(), pathListEdit);

        final ActionActivity activity = actionActivity;
        pathListEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                activity.setDefaultName(formatDefaultName(activity, pathListEdit.getText().toString()));
            }
        });

        // The picker starts at the last path in the list and is asked for directories; request
        // code 9 is the value onActivityResult checks.
        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(actionActivity, FilePickerActivity.class);
                // lastField picks out the final entry, so with "/a,/b" the picker opens at "/b".
                intent.putExtra("selectedFile", ListParser.lastField(pathListEdit.getText()
                        .toString()));
                intent.putExtra("selectDirectories", true);
                ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 9);
            }
        });

        // Sets the initial default name, because the watcher fires only on later edits.
        actionActivity.setDefaultName(formatDefaultName(actionActivity, pathListEdit.getText().toString()));
    }

    @Override
    public void onActivityResult(final ActionActivity actionActivity, final ViewGroup layout, final int requestCode,
            final int resultCode, final Intent data) {
        // Results are used only when the picker returned RESULT_OK for request code 9 with a
        // non-null selectedFile; anything else leaves the field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9) {
                if (data != null) {
                    String path = data.getStringExtra("selectedFile");
                    if (path != null) {
                        EditText pathList = (EditText) layout.findViewById(R.id.path_list_edit_text);

                        String currentValue = pathList.getText().toString();

                        // A trailing comma means the user wants to add an entry: "/a," plus "/b"
                        // gives "/a,/b". Otherwise the whole field is replaced, so "/a" becomes
                        // "/b".
                        if (currentValue.trim().endsWith(",")) {
                            // The path is escaped so that characters such as commas inside it are
                            // not read as list separators.
                            pathList.setText(currentValue + ListParser.escape(path));
                        } else {
                            pathList.setText(ListParser.escape(path));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void readEditorView(final ViewGroup layout) {
        EditText pathListEdit = (EditText) layout.findViewById(R.id.path_list_edit_text);
        // Stores the raw text; validation and resolution happen only in execute.
        pathList = pathListEdit.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        CreateDirectoriesAction action = (CreateDirectoriesAction) o;

        // Equality adds the raw path list to the superclass comparison; hashCode combines the same
        // values.
        if (!pathList.equals(action.pathList)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + pathList.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // The action matches a filter by its name or by its raw path list.
        return stringMatcher.matches(getName(), pathList);
    }

}
