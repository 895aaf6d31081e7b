/*
 * Brings up the home screen with an ACTION_MAIN/CATEGORY_HOME intent, optionally adding a page
 * number extra. The two settings, pageEnabled and page, are kept consistent across
 * writeXml/readXml, createEditorView/readEditorView, equals, hashCode and the default name.
 * execute builds the intent on a BackgroundTask2, resolving flow variables in page. It then starts
 * the activity in onFinished and reports success or the caught throwable through
 * flow.actionFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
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
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ShowHomeScreenAction extends Action {

    /**
     * Used only to log SEVERE when building or starting the home intent fails.
     */
    private static final Logger logger = Logger.getLogger(ShowHomeScreenAction.class.getName());

    private boolean pageEnabled = false;
    /**
     * Kept as text so it can hold flow variables; it is only parsed to a number when the action
     * runs. It defaults to "1".
     */
    private String page = "1";

    @Override
    public String getDefaultName(Context context) {
        return getDisplayName(context, pageEnabled, page);
    }

    /**
     * Takes the values as parameters so the editor can compute the name from unsaved widget state
     * as well as from the saved fields.
     */
    private String getDisplayName(Context context, boolean pageEnabled, String page) {
        if (pageEnabled) {
            return context.getResources().getString(R.string.action_show_home_screen_page_default_name, page);
        } else {
            return context.getResources().getString(R.string.action_show_home_screen_default_name);
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection conflictedFlowConnection, final FlowItem source, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        new BackgroundTask2<Intent>() {

            @Override
            public Intent doInBackground() {
                // The intent is started from the ActionManagerService, and Android requires
                // FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity context.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The page extra is only added when enabled; otherwise the plain home intent is
                // sent.
                if (pageEnabled) {
                    // The page is resolved, parsed as a number and truncated by intValue, so a
                    // resolved "2.7" sends 2.
                    intent.putExtra("net.dinglisch.android.tasker.extras.HOME_PAGE", Values.asNumber(VariableResolver.formatWithFlowContext(flowContext, page)).intValue());
                }

                return intent;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult sits inside the try, so a parse or resolution failure in
                    // doInBackground ends the action with that error.
                    Intent intent = Preconditions.requireNonNull(getResult());
                    service.startActivity(intent);

                    flow.actionFinished(flowContext, conflictedFlowConnection, (ActionElement) source, ShowHomeScreenAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, ShowHomeScreenAction.this) + " failed", t);
                    }
                    flow.actionFinished(flowContext, conflictedFlowConnection, (ActionElement) source, ShowHomeScreenAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public final void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean includeDaoInformation) throws IOException {
        // Tags are written flat and in a fixed order. readXml matches them by name, so it does not
        // depend on that order.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "pageEnabled").text(String.valueOf(pageEnabled)).endTag("", "pageEnabled");
        serializer.startTag("", "page").text(page).endTag("", "page");
    }

    @Override
    public final void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // tagName holds the element whose text is expected next. Only TEXT events while it is set
        // are assigned, and unknown tag names are ignored.
        String tagName = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Returning at the closing "action" tag leaves the parser positioned after
                    // this action's element for the caller.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text between elements belongs to no tag
                    tagName = null;
                    break;
                // An empty element such as an empty page tag yields no TEXT event, so the field
                // keeps its previous value.
                case XmlPullParser.TEXT: {
                    String text = parser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("pageEnabled".equals(tagName)) {
                            pageEnabled = Boolean.parseBoolean(text);
                        } else if ("page".equals(tagName)) {
                            page = text;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup target, ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_show_home_screen, target);

        final CheckBox pageEnabledCheckBox = (CheckBox) target.findViewById(R.id.page_enabled_check_box);
        final EditText pageEditText = (EditText) target.findViewById(R.id.page_edit_text);

        // With no config of this type (for example a new action), the editor starts disabled with
        // page "1".
        if (actionConfig instanceof ShowHomeScreenAction) {
            ShowHomeScreenAction showHomeScreenAction = (ShowHomeScreenAction) actionConfig;
            pageEnabledCheckBox.setChecked(showHomeScreenAction.pageEnabled);
            pageEditText.setText(showHomeScreenAction.page);
        } else {
            pageEnabledCheckBox.setChecked(false);
            pageEditText.setText("1");
        }
        // The field's enabled state is set once before the listeners exist, so the initial view
        // matches the checkbox.
        updateTextEnabled(pageEnabledCheckBox, pageEditText);

        ScriptHelper.attach(actionActivity, pageEditText);
        // Text edits and checkbox toggles both refresh the enabled state and the default name. The
        // name uses the value returned by EditTextValidator.validateIntField instead of the raw
        // text.
        pageEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateTextEnabled(pageEnabledCheckBox, pageEditText);
                actionActivity.setDefaultName(getDisplayName(actionActivity, pageEnabledCheckBox.isChecked(), EditTextValidator.validateIntField(pageEditText, 0, 100, 1, true)));
            }
        });
        pageEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTextEnabled(pageEnabledCheckBox, pageEditText);
                actionActivity.setDefaultName(getDisplayName(actionActivity, pageEnabledCheckBox.isChecked(), EditTextValidator.validateIntField(pageEditText, 0, 100, 1, true)));
            }
        });

        // Sets the default name once up front so it matches the loaded settings before the user
        // edits anything.
        actionActivity.setDefaultName(getDisplayName(actionActivity, pageEnabledCheckBox.isChecked(), EditTextValidator.validateIntField(pageEditText, 0, 100, 1, true)));
    }

    private void updateTextEnabled(CheckBox pageEnabledCheckBox, EditText pageEditText) {
        pageEditText.setEnabled(pageEnabledCheckBox.isChecked());
    }

    @Override
    public void readEditorView(ViewGroup target) {
        pageEnabled = ((CheckBox) target.findViewById(R.id.page_enabled_check_box)).isChecked();
        // The raw text is stored without validation, so variable expressions stay intact until
        // execution.
        page = ((EditText) target.findViewById(R.id.page_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality also requires the base class's fields to match, then compares both page
        // settings.
        if (!super.equals(o)) return false;

        ShowHomeScreenAction that = (ShowHomeScreenAction) o;

        if (pageEnabled != that.pageEnabled) return false;
        if (!page.equals(that.page)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiply-by-31 scheme, so equal
        // actions hash alike.
        int result = super.hashCode();
        result = 31 * result + (pageEnabled ? 1 : 0);
        result = 31 * result + page.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Filtering matches either the action name or the page text.
        return stringMatcher.matches(getName(), page);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup actionEditFragment) {
        // The first flag is always false; the second is true only on API 29 (Q) and newer.
        return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }
}
