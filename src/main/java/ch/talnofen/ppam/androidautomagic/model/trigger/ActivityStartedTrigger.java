package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.ComponentName;
import android.content.Context;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;

/**
 * Fires when an activity matching the package and class filters comes to the foreground: the
 * counterpart of ActivityEndedTrigger, which matches the activity that left the foreground. Its
 * settings, their storage and the editor are the same.
 */
public class ActivityStartedTrigger extends ActivityEndedTrigger {

    @Override
    protected String buildDefaultName(Context context, String packageNameFilter, String classNameFilter) {
        // Same filters as the ended trigger, joined into the started template.
        return context.getResources().getString(R.string.trigger_activity_started_default_name, ComponentLabels.joinComponentName(packageNameFilter, classNameFilter));
    }

    /**
     * The activity matched is the new one, so the names are passed on the other way round.
     */
    @Override
    public void onActivityChanged(ActionManagerService actionManagerService, ComponentName oldComponentName, ComponentName newComponentName) {
        // For a change from A to B the superclass gets B as its old component, so its filters
        // match B, the activity that has just started.
        super.onActivityChanged(actionManagerService, newComponentName, oldComponentName);
    }
}
