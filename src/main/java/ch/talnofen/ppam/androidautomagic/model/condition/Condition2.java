package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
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

/**
 * Contract of a condition. execute evaluates it inside a running flow and reports the result back
 * to the flow through conditionEvaluated; the view methods build and read its editor.
 */
public interface Condition2 extends Describable, LayoutProvider, FlowAction, ActionConfiguration, Nameable {

    /**
     * The name shown when the user keeps the default name, resolved from resources.
     */
    String getDefaultName(Context context);

    /**
     * Whether the name is generated (true) or chosen by the user.
     */
    boolean isUseDefaultName();

    void setUseDefaultName(boolean useDefaultName);

    Disclaimer getWarning(Context context);

    /**
     * existingCondition may be null or of another type; its values are taken only when the type
     * matches.
     */
    void createView(ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition);

    void addView(ConditionActivity conditionActivity, LinearLayout root);

    void addViewForEdit(ConditionActivity conditionActivity, LinearLayout root, Condition2 condition);

    void updateView(ConditionActivity conditionActivity, LinearLayout root, Condition2 condition);

    void onActivityResult(ConditionActivity conditionActivity, ViewGroup root, int requestCode, int resultCode, Intent data);

    /**
     * Must read the same view ids that createView inflated into root.
     */
    void readFromView(ViewGroup root);

    boolean matches(StringMatcher stringMatcher);

    void onServiceBound(ActionManagerService service);

    /**
     * True for conditions that check their own permissions, so the flow runs them through
     * executeUnchecked instead of checking the permissions of getRequiredPermissions first.
     */
    boolean skipsPermissionCheck();

    void executeUnchecked(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item,
                          ExecutionContext executionContext);
}
