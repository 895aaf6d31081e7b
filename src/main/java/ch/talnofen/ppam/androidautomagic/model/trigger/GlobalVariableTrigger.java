/*
 * Runs flows when one named global variable changes. register stores the service and subscribes
 * this object to changes of variableName in the global variables; propertyChange checks the
 * enabled state and then posts a task to the main thread that runs the flows 100 ms later,
 * exposing the previous value as "old_<name>". The delayed task runs only while the stored service
 * is still set, and unregister clears it. variableName is set by readXml or saveSettingsView and
 * must not change between register and unregister, because the listener is removed under that same
 * name.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Trigger that watches a single global variable through the PropertyChangeListener interface
 * instead of intents.
 */
public class GlobalVariableTrigger extends Trigger implements PropertyChangeListener {

    private static final Logger logger = Logger.getLogger(GlobalVariableTrigger.class.getName());

    /**
     * Starts empty and is replaced only by parser or widget text; equals, hashCode and
     * getVariables use it directly, so it must not be null.
     */
    private String variableName = "";
    /**
     * Set by register and cleared by unregister; the delayed task in propertyChange reads it to
     * tell whether the trigger is still registered.
     */
    private ActionManagerService actionManager;

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, variableName);
    }

    private String buildDisplayName(Context context, String variableName) {
        return context.getResources().getString(R.string.trigger_global_variable_default_name, variableName);
    }

    public String getVariableName() {
        return variableName;
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // The service is stored before subscribing, so a change that arrives right after
        // subscription already finds it set.
        actionManager = actionManagerService;
        actionManagerService.getGlobalVariables().addListener(variableName, this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Clearing the reference first means a task that was already posted but has not yet run
        // does nothing.
        actionManager = null;
        actionManagerService.getGlobalVariables().removeListener(variableName, this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
        }

        // Instead of running the flows inside the listener callback, they run on the main looper
        // 100 ms after the change; a new Handler is created for each change.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the task runs, not when it was posted, so an unregister in
                // between cancels the run.
                if (actionManager != null) {
                    ExecutionContext executionContext = new ExecutionContext(actionManager);
                    Variables variables = new Variables(actionManager.getGlobalVariables(), GlobalVariableTrigger.this);
                    // the previous value is exposed as old_<variable>
                    variables.set("old_" + variableName, event.getOldValue());

                    executeFlows(executionContext, GlobalVariableTrigger.this, variables);
                }
            }
        }, 100);
    }

    /**
     * Unlike some triggers this one also writes the enabled flag; the tag names must match
     * readXml.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean zipped) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "variable").text(variableName).endTag("", "variable");
    }

    /**
     * Same loop as other triggers: text goes to the field of the last start tag, end tags clear
     * it, and reading stops at the closing "trigger" tag or the end of the document; unknown tags
     * are ignored.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                currentTag = null;
                if ("trigger".equals(parser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("enabled".equals(currentTag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("variable".equals(currentTag)) {
                        variableName = text;
                    }
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    /**
     * Existing triggers show their variable name, new ones start with "global_"; the cursor is
     * moved to the end so typing continues the prefix.
     */
    @Override
    public void initSettingsView(final TriggerActivity context, ViewGroup content, Trigger2 item) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_global_variable, content);

        final AutoCompleteTextView globalVariableAutoCompleteTextView = (AutoCompleteTextView) content.findViewById(R.id.global_variable_auto_complete_text_view);

        if (item instanceof GlobalVariableTrigger) {
            GlobalVariableTrigger globalVariableTrigger = (GlobalVariableTrigger) item;
            globalVariableAutoCompleteTextView.setText(globalVariableTrigger.variableName);
        } else {
            globalVariableAutoCompleteTextView.setText("global_");
        }

        globalVariableAutoCompleteTextView.setSelection(globalVariableAutoCompleteTextView.getText().length());

        // Suggestions come from the current global variable names and are offered only when the
        // service is available; clicking the field opens the list without typing.
        ActionManagerService actionManagerService = ActionManagerHolder.getService();
        if (actionManagerService != null) {
            globalVariableAutoCompleteTextView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(VariableResolver.getGlobalVariableNames(actionManagerService))));
            globalVariableAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    globalVariableAutoCompleteTextView.showDropDown();
                }
            });
        }

        // Rebuilds the default name from the typed text on every change; the call below sets it
        // once for the initial value.
        globalVariableAutoCompleteTextView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                context.setDefaultName(buildDisplayName(context, globalVariableAutoCompleteTextView.getText().toString()));
            }
        });

        context.setDefaultName(buildDisplayName(context, globalVariableAutoCompleteTextView.getText().toString()));
    }

    @Override
    public void saveSettingsView(ViewGroup content) {
        // The widget is an AutoCompleteTextView, which is an EditText, so the cast only needs the
        // text API.
        EditText globalVariableAutoCompleteTextView = (EditText) content.findViewById(R.id.global_variable_auto_complete_text_view);
        variableName = globalVariableAutoCompleteTextView.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GlobalVariableTrigger that = (GlobalVariableTrigger) o;

        // Two triggers of this class are equal when the base state and the variable name match;
        // hashCode combines the same two parts.
        return variableName.equals(that.variableName);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + variableName.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Search matches on the trigger name or the watched variable name.
        return stringMatcher.matches(getName(), variableName);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> settingKeys = super.getVariables();

        // Mirrors the key set in propertyChange: for a variable "global_x" the flows see
        // "old_global_x", declared as an OBJECT because the old value can be of any type.
        settingKeys.add(new SettingKey("old_" + variableName, SettingKey.ValueType.OBJECT));

        return settingKeys;
    }

}
