package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.FileObserver;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A trigger fired by a file event
 *
 * @see android.os.FileObserver
 */
public class FileObserverTrigger extends Trigger {

    private static final Logger logger = Logger.getLogger(FileObserverTrigger.class.getName());

    private String pathList = "";

    private boolean watchAccess;
    private boolean watchAttrib;
    private boolean watchCloseNowrite;
    private boolean watchCloseWrite;
    private boolean watchCreate;
    private boolean watchDelete;
    private boolean watchDeleteSelf;
    private boolean watchModify = true;
    private boolean watchMovedFrom;
    private boolean watchMovedTo;
    private boolean watchMoveSelf;
    private boolean watchOpen;

    private Handler handler;

    private ArrayList<FileWatcher> watchers = new ArrayList<FileWatcher>();

    @Override
    public String getDefaultName(Context context) {
        return buildDescription(context,
                pathList,
                watchAccess,
                watchAttrib,
                watchCloseNowrite,
                watchCloseWrite,
                watchCreate,
                watchDelete,
                watchDeleteSelf,
                watchModify,
                watchMovedFrom,
                watchMovedTo,
                watchMoveSelf,
                watchOpen);
    }

    /**
     * Takes the values as parameters rather than reading the fields, so the editor can show a
     * default name from unsaved view state. Example: with "/sdcard" and only modify and create
     * checked, the event list is the create and modify strings joined by a comma, in this fixed
     * order and not in click order.
     */
    private String buildDescription(Context c, String path, boolean access, boolean attrib, boolean closeNowrite, boolean closeWrite, boolean create,
                                    boolean delete, boolean deleteSelf, boolean modify, boolean movedFrom, boolean movedTo, boolean moveSelf, boolean open) {
        Resources resources = c.getResources();

        final StringBuilder eventTypesDescription = new StringBuilder(100);

        if (access) {
            eventTypesDescription.append(resources.getString(R.string.file_event_type_access)).append(',');
        }
        if (attrib) {
            eventTypesDescription.append(resources.getString(R.string.file_event_type_attrib)).append(',');
        }
        if (closeNowrite) {
            eventTypesDescription.append(resources.getString(R.string.file_event_type_close_nowrite)).append(',');
        }
        if (closeWrite) {
            eventTypesDescription.append(resources.getString(R.string.file_event_type_close_write)).append(',');
        }
        if (create) {
            eventTypesDescription.append(resources.getString(R.string.file_event_type_create)).append(',');
        }
        if (delete) {
            eventTypesDescription.append(resources.getString(R.string.file_event_type_delete)).append(',');
        }
        if (deleteSelf) {
            eventTypesDescription.append(resources.getString(R.string.file_event_type_delete_self)).append(',');
        }
        if (modify) {
            eventTypesDescription.append(resources.getString(R.string.file_event_type_modify)).append(',');
        }
        if (movedFrom) {
            eventTypesDescription.append(resources.getString(R.string.file_event_type_moved_from)).append(',');
        }
        if (movedTo) {
            eventTypesDescription.append(resources.getString(R.string.file_event_type_moved_to)).append(',');
        }
        if (moveSelf) {
            eventTypesDescription.append(resources.getString(R.string.file_event_type_move_self)).append(',');
        }
        if (open) {
            eventTypesDescription.append(resources.getString(R.string.file_event_type_open)).append(',');
        }

        // An empty list means no type is selected and gets the "never" text; otherwise the
        // trailing comma from the last append is removed.
        if (eventTypesDescription.length() == 0) {
            eventTypesDescription.append(c.getString(R.string.file_event_type_never));
        } else {
            eventTypesDescription.deleteCharAt(eventTypesDescription.length() - 1);
        }

        return resources.getString(R.string.trigger_file_observer_default_name, path, eventTypesDescription.toString());
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {

        // Variables in the path list are resolved only once here; later changes to those variables
        // take effect only after the trigger is registered again.
        String resolvedPathList = VariableResolver.formatWithService(actionManagerService, this, pathList);

        ArrayList<String> paths = ListParser.parseLine(resolvedPathList);

        // Builds the FileObserver mask from the selected event types. With none selected the mask
        // stays 0, and watchers are still created for every path.
        int mask = 0;

        if (watchAccess) {
            mask |= FileObserver.ACCESS;
        }
        if (watchAttrib) {
            mask |= FileObserver.ATTRIB;
        }
        if (watchModify) {
            mask |= FileObserver.MODIFY;
        }
        if (watchCloseNowrite) {
            mask |= FileObserver.CLOSE_NOWRITE;
        }
        if (watchCloseWrite) {
            mask |= FileObserver.CLOSE_WRITE;
        }
        if (watchCreate) {
            mask |= FileObserver.CREATE;
        }
        if (watchDelete) {
            mask |= FileObserver.DELETE;
        }
        if (watchDeleteSelf) {
            mask |= FileObserver.DELETE_SELF;
        }
        if (watchOpen) {
            mask |= FileObserver.OPEN;
        }
        if (watchMovedFrom) {
            mask |= FileObserver.MOVED_FROM;
        }
        if (watchMovedTo) {
            mask |= FileObserver.MOVED_TO;
        }
        if (watchMoveSelf) {
            mask |= FileObserver.MOVE_SELF;
        }

        ArrayList<FileWatcher> newWatchers = new ArrayList<FileWatcher>();

        for (String path : paths) {

            // Paths are normalized before use, so the path reported to flows is the normalized
            // form and not the text as entered.
            path = PathUtils.normalizePath(path);

            VirtualFile fileEntry = new VirtualFile(path);
            // A missing path is only logged; a watcher is still created for it, and register still
            // returns true.
            if (!fileEntry.exists()) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, LogFormatter.format(this) + " File does not exist: '" + path + "'.");
                }
            }

            FileWatcher fileWatcher = new FileWatcher(this, path, mask);
            newWatchers.add(fileWatcher);
        }

        // The list is replaced rather than appended to. Watchers from an earlier register that
        // were not stopped through unregister are no longer referenced here and cannot be stopped
        // by this trigger.
        this.watchers = newWatchers;

        // The Handler binds to the calling thread's Looper, so register must run on a thread that
        // has one.
        this.handler = new Handler();

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Every watcher is stopped and removed, leaving the list empty, so a second unregister
        // call does nothing.
        for (Iterator<FileWatcher> iterator = watchers.iterator(); iterator.hasNext();) {
            FileWatcher watcher = iterator.next();

            watcher.stop();

            iterator.remove();
        }
        // Clearing the handler makes any event still in flight return early in dispatchEvent.
        handler = null;
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    private void dispatchEvent(int event, final String path, final String name) {

        // Masks off flag bits outside ALL_EVENTS so that only the event type bits are exposed to
        // flows. For example, CREATE on a directory arrives with an extra high flag bit set, and
        // only the CREATE bit survives.
        int eventType = event & FileObserver.ALL_EVENTS;

        if (eventType == 0) {
            // none of the event type bits is set
            return;
        }

        // The handler is read once into a local because unregister may set the field to null from
        // another thread between the check and the post.
        Handler h = handler;
        if (h == null) {
            return;
        }

        final int finalEventType = eventType;

        // Events arrive on the FileObserver thread; posting moves flow execution onto the thread
        // that called register, which created the handler.
        h.post(new Runnable() {
            @Override
            public void run() {

                // The service may be gone by the time the posted runnable runs, in which case the
                // event is dropped.
                final ActionManagerService actionManagerService = ActionManagerHolder.getService();
                if (actionManagerService == null) {
                    return;
                }

                // Enabled state is checked at run time rather than at registration, so disabling
                // the trigger stops flows without removing the watchers.
                if (!isEnabled()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(FileObserverTrigger.this) + " not enabled -> not processing");
                    }
                    return;
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(FileObserverTrigger.this) + " action matches, executing flows");
                }
                ExecutionContext executionContext = new ExecutionContext(actionManagerService);

                Variables variables = new Variables(actionManagerService.getGlobalVariables(), FileObserverTrigger.this);
                variables.set(Variables.FILE_PATH, path);
                variables.set(Variables.FILE_NAME, name);
                // The stored event type is the masked bit set, so flows can test it against the
                // same constants used to build the watch mask.
                variables.set(Variables.EVENT_TYPE, Integer.valueOf(finalEventType));
                executeFlows(executionContext, FileObserverTrigger.this, variables);
            }
        });
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean complete) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "pathList").text(pathList).endTag("", "pathList");

        serializer.startTag("", "eventTypeAccess").text(String.valueOf(watchAccess)).endTag("", "eventTypeAccess");
        serializer.startTag("", "eventTypeAttrib").text(String.valueOf(watchAttrib)).endTag("", "eventTypeAttrib");
        serializer.startTag("", "eventTypeCloseNowrite").text(String.valueOf(watchCloseNowrite)).endTag("", "eventTypeCloseNowrite");
        serializer.startTag("", "eventTypeCloseWrite").text(String.valueOf(watchCloseWrite)).endTag("", "eventTypeCloseWrite");
        serializer.startTag("", "eventTypeCreate").text(String.valueOf(watchCreate)).endTag("", "eventTypeCreate");
        serializer.startTag("", "eventTypeDelete").text(String.valueOf(watchDelete)).endTag("", "eventTypeDelete");
        serializer.startTag("", "eventTypeDeleteSelf").text(String.valueOf(watchDeleteSelf)).endTag("", "eventTypeDeleteSelf");
        serializer.startTag("", "eventTypeModify").text(String.valueOf(watchModify)).endTag("", "eventTypeModify");
        serializer.startTag("", "eventTypeMovedFrom").text(String.valueOf(watchMovedFrom)).endTag("", "eventTypeMovedFrom");
        serializer.startTag("", "eventTypeMovedTo").text(String.valueOf(watchMovedTo)).endTag("", "eventTypeMovedTo");
        serializer.startTag("", "eventTypeMoveSelf").text(String.valueOf(watchMoveSelf)).endTag("", "eventTypeMoveSelf");
        serializer.startTag("", "eventTypeOpen").text(String.valueOf(watchOpen)).endTag("", "eventTypeOpen");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
        // Reads child elements until the closing trigger tag. Only text directly following a start
        // tag is kept, because any end tag clears lastTagName; unknown tags are ignored.
        int tag;
        String lastTagName = null;
        while ((tag = parser.next()) != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            switch (tag) {
                case XmlPullParser.START_TAG:
                    lastTagName = name;
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(name)) {
                        return;
                    }
                    lastTagName = null;
                    break;
                case XmlPullParser.TEXT:
                    final String text = parser.getText();
                    if (lastTagName != null) {
                        if ("useDefaultName".equals(lastTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(lastTagName)) {
                            // An empty element yields no TEXT event, so the matching field keeps
                            // its previous value; pathList keeps "" rather than becoming null.
                            this.name = text;
                        } else if ("enabled".equals(lastTagName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("pathList".equals(lastTagName)) {
                            pathList = text;
                        } else if ("eventTypeAccess".equals(lastTagName)) {
                            watchAccess = Boolean.parseBoolean(text);
                        } else if ("eventTypeAttrib".equals(lastTagName)) {
                            watchAttrib = Boolean.parseBoolean(text);
                        } else if ("eventTypeCloseNowrite".equals(lastTagName)) {
                            watchCloseNowrite = Boolean.parseBoolean(text);
                        } else if ("eventTypeCloseWrite".equals(lastTagName)) {
                            watchCloseWrite = Boolean.parseBoolean(text);
                        } else if ("eventTypeCreate".equals(lastTagName)) {
                            watchCreate = Boolean.parseBoolean(text);
                        } else if ("eventTypeDelete".equals(lastTagName)) {
                            watchDelete = Boolean.parseBoolean(text);
                        } else if ("eventTypeDeleteSelf".equals(lastTagName)) {
                            watchDeleteSelf = Boolean.parseBoolean(text);
                        } else if ("eventTypeModify".equals(lastTagName)) {
                            watchModify = Boolean.parseBoolean(text);
                        } else if ("eventTypeMovedFrom".equals(lastTagName)) {
                            watchMovedFrom = Boolean.parseBoolean(text);
                        } else if ("eventTypeMovedTo".equals(lastTagName)) {
                            watchMovedTo = Boolean.parseBoolean(text);
                        } else if ("eventTypeMoveSelf".equals(lastTagName)) {
                            watchMoveSelf = Boolean.parseBoolean(text);
                        } else if ("eventTypeOpen".equals(lastTagName)) {
                            watchOpen = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup editView, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_file_observer, editView);

        final EditText pathEdit = (EditText) editView.findViewById(R.id.path_list_edit_text);
        final Button filePickerButton = (Button) editView.findViewById(R.id.file_picker_button);
        final CheckBox eventTypeAccess = (CheckBox) editView.findViewById(R.id.file_event_type_access_check_box);
        final CheckBox eventTypeAttrib = (CheckBox) editView.findViewById(R.id.file_event_type_attrib_check_box);
        final CheckBox eventTypeCloseNowrite = (CheckBox) editView.findViewById(R.id.file_event_type_close_nowrite_check_box);
        final CheckBox eventTypeCloseWrite = (CheckBox) editView.findViewById(R.id.file_event_type_close_write_check_box);
        final CheckBox eventTypeCreate = (CheckBox) editView.findViewById(R.id.file_event_type_create_check_box);
        final CheckBox eventTypeDelete = (CheckBox) editView.findViewById(R.id.file_event_type_delete_check_box);
        final CheckBox eventTypeDeleteSelf = (CheckBox) editView.findViewById(R.id.file_event_type_delete_self_check_box);
        final CheckBox eventTypeModify = (CheckBox) editView.findViewById(R.id.file_event_type_modify_check_box);
        final CheckBox eventTypeMovedFrom = (CheckBox) editView.findViewById(R.id.file_event_type_moved_from_check_box);
        final CheckBox eventTypeMovedTo = (CheckBox) editView.findViewById(R.id.file_event_type_moved_to_check_box);
        final CheckBox eventTypeMoveSelf = (CheckBox) editView.findViewById(R.id.file_event_type_move_self_check_box);
        final CheckBox eventTypeOpen = (CheckBox) editView.findViewById(R.id.file_event_type_open_check_box);

        // When the editor opens for a different trigger type, or for a new trigger, only modify is
        // preselected, matching the field default.
        if (trigger instanceof FileObserverTrigger) {
            FileObserverTrigger fileObserverTrigger = (FileObserverTrigger) trigger;
            pathEdit.setText(fileObserverTrigger.pathList);
            eventTypeAccess.setChecked(fileObserverTrigger.watchAccess);
            eventTypeAttrib.setChecked(fileObserverTrigger.watchAttrib);
            eventTypeCloseNowrite.setChecked(fileObserverTrigger.watchCloseNowrite);
            eventTypeCloseWrite.setChecked(fileObserverTrigger.watchCloseWrite);
            eventTypeCreate.setChecked(fileObserverTrigger.watchCreate);
            eventTypeDelete.setChecked(fileObserverTrigger.watchDelete);
            eventTypeDeleteSelf.setChecked(fileObserverTrigger.watchDeleteSelf);
            eventTypeModify.setChecked(fileObserverTrigger.watchModify);
            eventTypeMovedFrom.setChecked(fileObserverTrigger.watchMovedFrom);
            eventTypeMovedTo.setChecked(fileObserverTrigger.watchMovedTo);
            eventTypeMoveSelf.setChecked(fileObserverTrigger.watchMoveSelf);
            eventTypeOpen.setChecked(fileObserverTrigger.watchOpen);
        } else {
            eventTypeModify.setChecked(true);
        }

        ScriptHelper.attach(triggerActivity, pathEdit);

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildDescription(triggerActivity,
                        pathEdit.getText().toString(),
                        eventTypeAccess.isChecked(),
                        eventTypeAttrib.isChecked(),
                        eventTypeCloseNowrite.isChecked(),
                        eventTypeCloseWrite.isChecked(),
                        eventTypeCreate.isChecked(),
                        eventTypeDelete.isChecked(),
                        eventTypeDeleteSelf.isChecked(),
                        eventTypeModify.isChecked(),
                        eventTypeMovedFrom.isChecked(),
                        eventTypeMovedTo.isChecked(),
                        eventTypeMoveSelf.isChecked(),
                        eventTypeOpen.isChecked()));
            }
        };

        final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                triggerActivity.setDefaultName(buildDescription(triggerActivity,
                        pathEdit.getText().toString(),
                        eventTypeAccess.isChecked(),
                        eventTypeAttrib.isChecked(),
                        eventTypeCloseNowrite.isChecked(),
                        eventTypeCloseWrite.isChecked(),
                        eventTypeCreate.isChecked(),
                        eventTypeDelete.isChecked(),
                        eventTypeDeleteSelf.isChecked(),
                        eventTypeModify.isChecked(),
                        eventTypeMovedFrom.isChecked(),
                        eventTypeMovedTo.isChecked(),
                        eventTypeMoveSelf.isChecked(),
                        eventTypeOpen.isChecked()));
            }
        };

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(triggerActivity, FilePickerActivity.class);
                // Request code 9 ties this picker launch to the check in onActivityResult; the two
                // values must stay the same.
                i.putExtra("selectedFile", ListParser.lastField(pathEdit.getText().toString()));
                i.putExtra("selectDirectories", true);
                ActivityLauncher.startActivityForResultSafely(triggerActivity, i, 9);
            }
        });
        pathEdit.addTextChangedListener(textWatcher);

        eventTypeAccess.setOnCheckedChangeListener(checkedChangeListener);
        eventTypeAttrib.setOnCheckedChangeListener(checkedChangeListener);
        eventTypeCloseNowrite.setOnCheckedChangeListener(checkedChangeListener);
        eventTypeCloseWrite.setOnCheckedChangeListener(checkedChangeListener);
        eventTypeCreate.setOnCheckedChangeListener(checkedChangeListener);
        eventTypeDelete.setOnCheckedChangeListener(checkedChangeListener);
        eventTypeDeleteSelf.setOnCheckedChangeListener(checkedChangeListener);
        eventTypeModify.setOnCheckedChangeListener(checkedChangeListener);
        eventTypeMovedFrom.setOnCheckedChangeListener(checkedChangeListener);
        eventTypeMovedTo.setOnCheckedChangeListener(checkedChangeListener);
        eventTypeMoveSelf.setOnCheckedChangeListener(checkedChangeListener);
        eventTypeOpen.setOnCheckedChangeListener(checkedChangeListener);

        // Sets the default name once for the initial state, because the listeners attached above
        // do not fire for values set before they were added.
        triggerActivity.setDefaultName(buildDescription(triggerActivity,
                pathEdit.getText().toString(),
                eventTypeAccess.isChecked(),
                eventTypeAttrib.isChecked(),
                eventTypeCloseNowrite.isChecked(),
                eventTypeCloseWrite.isChecked(),
                eventTypeCreate.isChecked(),
                eventTypeDelete.isChecked(),
                eventTypeDeleteSelf.isChecked(),
                eventTypeModify.isChecked(),
                eventTypeMovedFrom.isChecked(),
                eventTypeMovedTo.isChecked(),
                eventTypeMoveSelf.isChecked(),
                eventTypeOpen.isChecked()));
    }

    @Override
    public void handleActivityResult(TriggerActivity triggerActivity, ViewGroup editView, int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK
                || requestCode != 9) {
            return;
        }

        if (intent != null) {

            String filePath = intent.getStringExtra("selectedFile");

            if (filePath != null) {

                final EditText pathEdit = (EditText) editView.findViewById(R.id.path_list_edit_text);
                String pathList = pathEdit.getText().toString();

                // A picked entry is appended only when the current text ends with a comma;
                // otherwise it replaces the whole list.
                if (pathList.trim().endsWith(",")) {
                    pathEdit.setText(pathList + ListParser.escape(filePath));
                } else {
                    pathEdit.setText(ListParser.escape(filePath));
                }
            }
        }
    }

    @Override
    public void saveSettingsView(ViewGroup editView) {
        pathList = ((EditText) editView.findViewById(R.id.path_list_edit_text)).getText().toString();
        watchAccess = ((CheckBox) editView.findViewById(R.id.file_event_type_access_check_box)).isChecked();
        watchAttrib = ((CheckBox) editView.findViewById(R.id.file_event_type_attrib_check_box)).isChecked();
        watchCloseNowrite = ((CheckBox) editView.findViewById(R.id.file_event_type_close_nowrite_check_box)).isChecked();
        watchCloseWrite = ((CheckBox) editView.findViewById(R.id.file_event_type_close_write_check_box)).isChecked();
        watchCreate = ((CheckBox) editView.findViewById(R.id.file_event_type_create_check_box)).isChecked();
        watchDelete = ((CheckBox) editView.findViewById(R.id.file_event_type_delete_check_box)).isChecked();
        watchDeleteSelf = ((CheckBox) editView.findViewById(R.id.file_event_type_delete_self_check_box)).isChecked();
        watchModify = ((CheckBox) editView.findViewById(R.id.file_event_type_modify_check_box)).isChecked();
        watchMovedFrom = ((CheckBox) editView.findViewById(R.id.file_event_type_moved_from_check_box)).isChecked();
        watchMovedTo = ((CheckBox) editView.findViewById(R.id.file_event_type_moved_to_check_box)).isChecked();
        watchMoveSelf = ((CheckBox) editView.findViewById(R.id.file_event_type_move_self_check_box)).isChecked();
        watchOpen = ((CheckBox) editView.findViewById(R.id.file_event_type_open_check_box)).isChecked();
    }

    /**
     * Both pathList and every event flag take part in equality, and hashCode uses the same fields
     * so equal triggers hash alike.
     */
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

        FileObserverTrigger that = (FileObserverTrigger) o;

        if (this.watchAccess != that.watchAccess) {
            return false;
        }
        if (this.watchAttrib != that.watchAttrib) {
            return false;
        }
        if (this.watchCloseNowrite != that.watchCloseNowrite) {
            return false;
        }
        if (this.watchCloseWrite != that.watchCloseWrite) {
            return false;
        }
        if (this.watchCreate != that.watchCreate) {
            return false;
        }
        if (this.watchDelete != that.watchDelete) {
            return false;
        }
        if (this.watchDeleteSelf != that.watchDeleteSelf) {
            return false;
        }
        if (this.watchModify != that.watchModify) {
            return false;
        }
        if (this.watchMoveSelf != that.watchMoveSelf) {
            return false;
        }
        if (this.watchMovedFrom != that.watchMovedFrom) {
            return false;
        }
        if (this.watchMovedTo != that.watchMovedTo) {
            return false;
        }
        if (this.watchOpen != that.watchOpen) {
            return false;
        }
        if (!pathList.equals(that.pathList)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // pathList must never be null here; readXml and saveFromViews always assign it a string.
        result = 31 * result + pathList.hashCode();
        result = 31 * result + (watchAccess ? 1 : 0);
        result = 31 * result + (watchAttrib ? 1 : 0);
        result = 31 * result + (watchCloseNowrite ? 1 : 0);
        result = 31 * result + (watchCloseWrite ? 1 : 0);
        result = 31 * result + (watchCreate ? 1 : 0);
        result = 31 * result + (watchDelete ? 1 : 0);
        result = 31 * result + (watchDeleteSelf ? 1 : 0);
        result = 31 * result + (watchModify ? 1 : 0);
        result = 31 * result + (watchMovedFrom ? 1 : 0);
        result = 31 * result + (watchMovedTo ? 1 : 0);
        result = 31 * result + (watchMoveSelf ? 1 : 0);
        result = 31 * result + (watchOpen ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(this.getName(), pathList);
    }

    /**
     * Adds the three values that dispatchEvent puts into the flow's variables.
     */
    @Override
    public Set<SettingKey> getVariables() {
        final Set<SettingKey> parameterKeys = super.getVariables();
        parameterKeys.add(Variables.FILE_PATH);
        parameterKeys.add(Variables.FILE_NAME);
        parameterKeys.add(Variables.EVENT_TYPE);
        return parameterKeys;
    }

    /**
     * One FileObserver per watched path; it starts watching in its constructor, so creating one is
     * enough to begin receiving events and stop() must be called to end them.
     */
    private static class FileWatcher extends FileObserver {
        private FileObserverTrigger owner;
        private String path;
        /**
         * Volatile because stop() runs on the thread calling unregister while onEvent arrives on
         * the FileObserver's own thread; once set, late events already in flight are dropped.
         */
        private volatile boolean stopped;

        private FileWatcher(FileObserverTrigger owner, String path, int mask) {
            super(path, mask);

            this.owner = owner;
            this.path = path;
            this.stopped = false;

            // Watching begins before the watcher is added to the trigger's list, so events can
            // reach dispatchEvent before register has stored the new handler; dispatchEvent
            // returns early while the handler is still null.
            startWatching();
        }

        public void stop() {
            stopped = true;
            stopWatching();
        }

        /**
         * The second argument is the name relative to the watched path (or null for events on the
         * path itself); it is passed on as the file name while the watched path is passed as the
         * file path.
         */
        @Override
        public void onEvent(int event, final String path) {
            if (!stopped) {
                owner.dispatchEvent(event, this.path, path);
            }
        }
    }

}
