/*
 * Abstract base for flow conditions. It holds the user-visible name and the useDefaultName flag,
 * and fills in the Condition2 contract with defaults that subclasses override as needed.
 * Subclasses still supply getDefaultName and execute. The base createView pushes getDefaultName
 * into the activity, and executeUnchecked forwards to execute. Equality and hashing use the
 * concrete class plus the two fields, and subclasses extend them by calling super first.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.AffixWrapper;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class Condition implements Condition2 {

    /**
     * Must stay non-null: equals and hashCode call methods on it, so a null passed to setName
     * would throw there.
     */
    protected String name = "";
    protected boolean useDefaultName = true;

    protected Condition() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isUseDefaultName() {
        return useDefaultName;
    }

    @Override
    public void setUseDefaultName(boolean useDefaultName) {
        this.useDefaultName = useDefaultName;
    }

    /**
     * Does not run the condition. It reports it to the flow as evaluated false, with an
     * ActionException attached. The item must be a ConditionElement or the cast throws
     * ClassCastException.
     */
    @Override
    public void undo(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem flowItem, ExecutionContext context) {
        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem,
                this, false, new ActionException("Can not execute condition remote"), context);
    }

    /**
     * Only sets the activity's default name; subclasses with settings inflate their own layout and
     * call setDefaultName themselves.
     */
    @Override
    public void createView(ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition) {
        conditionActivity.setDefaultName(getDefaultName(conditionActivity));
    }

    /**
     * Classes must match exactly, so instances of two different subclasses with the same name and
     * flag are never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        Condition that = (Condition) o;

        //noinspection RedundantIfStatement
        if (useDefaultName != that.useDefaultName) return false;
        if (!name.equals(that.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: name "" and useDefaultName true give 31 * 0 + 1 = 1.
        int result = name.hashCode();
        result = 31 * result + (useDefaultName ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // A new set is built on each call, so a subclass can add to super's result without
        // affecting any other instance.
        return new LinkedHashSet<>();
    }

    @Override
    public ArrayList<AffixWrapper> getEntries() {
        // Returns null rather than an empty list, so callers of this default must check for null;
        // getVariableNames below does the same.
        return null;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup root) {
        return EMPTY_RESULT;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void addView(ConditionActivity conditionActivity, LinearLayout root) {
    }

    @Override
    public void addViewForEdit(ConditionActivity conditionActivity, LinearLayout root, Condition2 condition) {
    }

    @Override
    public void updateView(ConditionActivity conditionActivity, LinearLayout root, Condition2 condition) {
    }

    @Override
    public void onActivityResult(ConditionActivity conditionActivity, ViewGroup root, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void readFromView(ViewGroup root) {
    }

    @Override
    public boolean matches(StringMatcher stringMatcher) {
        // Only the name is searched; subclasses pass their text settings as well.
        return stringMatcher.matches(name);
    }

    @Override
    public void onServiceBound(ActionManagerService service) {
    }

    @Override
    public Set<String> getVariableNames() {
        return null;
    }

    @Override
    public Disclaimer getWarning(Context context) {
        return null;
    }

    @Override
    public boolean skipsPermissionCheck() {
        return false;
    }

    /**
     * Takes exactly the path of execute; nothing extra happens here.
     */
    @Override
    public void executeUnchecked(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        execute(flow, flowContext, connection, item, executionContext);
    }
}
