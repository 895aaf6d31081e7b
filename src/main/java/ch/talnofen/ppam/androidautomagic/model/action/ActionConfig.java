/*
 * Defines the contract every configurable flow action meets: persistence and description, editor
 * building and reading, naming, filtering and execution. In the implementations shown,
 * createEditorView fills an inflated layout from an existing configuration of the same type.
 * readEditorView later copies the edited views back into the action's fields. onActivityResult
 * receives results of pickers the editor launched. getDefaultName derives a name from the current
 * settings for when isUseDefaultName is true.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.model.ActionConfiguration;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.FlowAction;
import ch.talnofen.ppam.androidautomagic.model.LayoutProvider;
import ch.talnofen.ppam.androidautomagic.model.Nameable;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.Describable;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

public interface ActionConfig extends Describable, LayoutProvider, FlowAction, ActionConfiguration, Nameable {

    Disclaimer createDefaultSettings(Context context);

    /**
     * Called with the requestCode of a picker started from the editor, so an implementation can
     * tell which of its fields the result belongs to.
     */
    void onActivityResult(ActionActivity activity, ViewGroup viewGroup, int requestCode, int resultCode, Intent data);

    /**
     * actionConfig is the configuration being edited; implementations pre-fill their views from it
     * only when it is of their own type.
     */
    void createEditorView(ActionActivity activity, ViewGroup viewGroup, ActionConfig actionConfig);

    void createEditor(ActionActivity activity, LinearLayout linearLayout);

    void createEditorWithSettings(ActionActivity activity, LinearLayout linearLayout, ActionConfig actionConfigToEdit);

    void setUseDefaultName(boolean useDefaultName);

    /**
     * Implementations pass the action name together with their own text settings, so a search
     * matches either.
     */
    boolean matchesFilter(StringMatcher stringMatcher);

    /**
     * Built from the current settings rather than a stored name, so it changes as the settings
     * change.
     */
    String getDefaultName(Context context);

    /**
     * Reads views by the same ids createEditorView filled, writing their contents into this
     * action's fields.
     */
    void readEditorView(ViewGroup viewGroup);

    void updateEditor(ActionActivity actionActivity, LinearLayout linearLayout);

    void updateEditorWithSettings(ActionActivity actionActivity, LinearLayout linearLayout, ActionConfig actionConfig);

    void onServiceBound(ActionManagerService actionManagerService);

    boolean isUseDefaultName();

    /**
     * True for actions that check their own permissions, so the flow runs them through
     * executeUnchecked instead of checking the permissions of getRequiredPermissions first.
     */
    boolean skipsPermissionCheck();

    void executeUnchecked(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item,
                          ExecutionContext executionContext);
}
