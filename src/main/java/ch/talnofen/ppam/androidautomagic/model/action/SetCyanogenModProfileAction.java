/*
 * Switches the device's active ROM profile to one chosen by name. The single field profileName is
 * shared by every part of the class: the editor view fills and reads it, writeXml and readXml
 * persist it, equals, hashCode and matchesFilter compare it, and execute uses it. At run time
 * execute checks profile support on a background task, expands flow variables in the stored name,
 * sets that profile, and then reports success or the thrown error back to the flow in onFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.ProfileSupportUtil;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType.WARNING;

/**
 * Action to set Cyanogen Mod Profile
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class SetCyanogenModProfileAction extends Action {

    /**
     * Used only to log a failed run from onFinished.
     */
    private static final Logger LOGGER = Logger.getLogger(SetCyanogenModProfileAction.class.getName());

    /**
     * Starts as an empty string rather than null, because equals, hashCode and writeXml use it
     * directly without a null check.
     */
    private String profileName = "";

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Warns at configuration time when profiles are unsupported, and returns null when they
        // are supported.
        if (!ProfileSupportUtil.isSupported(context)) {
            return new Disclaimer(WARNING, context.getResources().getString(R.string.cyanogen_mod_profiles_not_supported_on_this_rom));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        // Built from the saved profile name, while the editor passes its live text to the same
        // helper instead.
        return buildDefaultName(context, profileName);
    }

    /**
     * Takes the name as a parameter so the editor can build a name from unsaved text without
     * changing the field.
     */
    private String buildDefaultName(Context context, String profileName) {
        return context.getResources().getString(R.string.action_set_cyanogen_mod_profile_default_name, profileName);
    }

    /**
     * Returns at once after starting the background task, and the flow hears the outcome only
     * later through onFinished.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        //noinspection Convert2Diamond
        new BackgroundTask2() {
            @Override
            public Object doInBackground() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
                return runAction();
            }

            // Has no value to return, so it returns null, and a failure shows up only as an
            // exception.
            public Void runAction() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
                ActionManagerService actionManagerService = executionContext.getActionManager();

                if (!ProfileSupportUtil.isSupported(actionManagerService)) {
                    // Thrown rather than returned so that onFinished picks it up through
                    // getResult and reports it to the flow as a failure.
                    throw new ActionException(actionManagerService.getResources().getString(R.string.cyanogen_mod_profiles_not_supported_on_this_rom));
                }

                // Variables are expanded against this run's flow context each time, while the
                // stored field keeps the raw text, so one action can target different profiles on
                // different runs.
                ProfileSupportUtil.setActiveProfile(actionManagerService, VariableResolver.formatWithFlowContext(flowContext, profileName));
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called first so that, if the background work threw, control jumps to the
                    // catch and success is never reported.
                    getResult();
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SetCyanogenModProfileAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, SetCyanogenModProfileAction.this) + " failed", e);
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SetCyanogenModProfileAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, @SuppressWarnings("NullableProblems") XmlSerializer xmlSerializer, boolean forExportOnly) throws IOException {
        // readXml matches these elements by tag name, so their order does not matter to it.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");

        xmlSerializer.startTag("", "profileName").text(profileName).endTag("", "profileName");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, @SuppressWarnings("NullableProblems") XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the element whose text is being read, and is null between elements.
        String tagName = null;
        while (true) {
            //noinspection ResourceType
            int eventType = xmlPullParser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = xmlPullParser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Stops at the closing action tag, so the parser does not read into whatever
                    // follows this action.
                    if ("action".equals(xmlPullParser.getName())) {
                        return;
                    }
                    // Clearing the tag name at every end tag keeps whitespace between elements
                    // from being stored in the last field.
                    tagName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    // Unknown tags are skipped, and for example <profileName>Work</profileName>
                    // sets profileName to "Work".
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            // Any text other than "true" in any case gives false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("profileName".equals(tagName)) {
                            profileName = text;
                        }
                    }
                    break;
                // Ends the loop on truncated input that has no closing action tag.
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup actionDetailsViewGroup, ActionConfig config) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_set_cyanogen_mod_profile, actionDetailsViewGroup);

        final EditText profileNameEditText = (EditText) actionDetailsViewGroup.findViewById(R.id.profile_name_edit_text);
        Button profileNamePickerButton = (Button) actionDetailsViewGroup.findViewById(R.id.profile_name_picker_button);

        if (config instanceof SetCyanogenModProfileAction) {
            SetCyanogenModProfileAction action = (SetCyanogenModProfileAction) config;
            profileNameEditText.setText(action.profileName);
        }

        // Attached before the watcher is added, so setting the field's text above does not fire
        // the watcher.
        ScriptHelper.attach(actionActivity, profileNameEditText);

        // Keeps the suggested default name in step with the text as the user types.
        profileNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(SetCyanogenModProfileAction.this.buildDefaultName(actionActivity, profileNameEditText.getText().toString()));
            }
        });

        profileNamePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Support is checked before the names are listed, and any exception while listing
                // or showing the dialog produces the same "not supported" message.
                if (ProfileSupportUtil.isSupported(actionActivity)) {
                    try {
                        SelectionDialogs.showSingleSelectDialog(
                                actionActivity,
                                profileNameEditText,
                                actionActivity.getString(R.string.pick_profile),
                                Arrays.asList(ProfileSupportUtil.getProfileNames(actionActivity)),
                                profileNameEditText.getText().toString());
                    } catch (Exception e) {
                        DialogUtils.showValidationDialog(actionActivity, actionActivity.getResources().getString(R.string.cyanogen_mod_profiles_not_supported_on_this_rom));
                    }
                } else {
                    DialogUtils.showValidationDialog(actionActivity, actionActivity.getResources().getString(R.string.cyanogen_mod_profiles_not_supported_on_this_rom));
                }
            }
        });

        // Set once here because the watcher was added after the field was filled and so never saw
        // the initial text.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, profileNameEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup actionDetailsViewGroup) {
        // Stores the raw text, and variables are left for execute to expand.
        profileName = ((EditText) actionDetailsViewGroup.findViewById(R.id.profile_name_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // Besides the base class fields, two actions are equal only when their profile names match
        // exactly, case included.
        if (!super.equals(o)) {
            return false;
        }

        SetCyanogenModProfileAction that = (SetCyanogenModProfileAction) o;

        if (!profileName.equals(that.profileName)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes in profileName in the same way equals compares it, so equal actions get equal hash
        // codes.
        result = 31 * result + profileName.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Lets a search match either the action's name or its profile name.
        return stringMatcher.matches(getName(), profileName);
    }
}
