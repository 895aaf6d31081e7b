package ch.talnofen.ppam.androidautomagic;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ComponentRegistry;

/**
 * Editor of one trigger: its type, its name and the settings that the type's settings view shows.
 */
public class TriggerActivity extends ElementEditorActivity<Trigger2> {

    @Override
    protected String getKind() {
        return "trigger";
    }

    @Override
    protected Trigger2 findElement(ActionManagerService service, String name) {
        return service.getTriggers().get(name);
    }

    @Override
    protected String getTypeName(Class<?> type) {
        return ComponentRegistry.INSTANCE.getLocalizedTriggerNamesByClass().get(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void showTypePicker(Class<?> currentType) {
        TriggerDialogs.showTriggerTypeSelectionDialog(this, (Class<? extends Trigger2>) currentType, new TriggerDialogs.TriggerTypeCallback() {
            @Override
            public void onTypeSelected(Class<? extends Trigger2> type) {
                selectType(type);
            }

            @Override
            public void onCancelled() {
                if (element == null) {
                    finish();
                }
            }
        });
    }

    /**
     * The trigger's settings view lets go of what it listens to while open, such as the live
     * sensor readings it shows.
     */
    @Override
    protected void onDestroy() {
        if (element != null) {
            element.createSettingsView(this, (LinearLayout) findViewById(R.id.settings_layout));
        }
        super.onDestroy();
    }

    @Override
    protected void createEditorView(Trigger2 element, ViewGroup settings, Trigger2 previous) {
        element.initSettingsView(this, settings, previous);
    }

    @Override
    protected void readEditorView(Trigger2 element, ViewGroup settings) {
        element.saveSettingsView(settings);
    }

    @Override
    protected void forwardActivityResult(Trigger2 element, ViewGroup settings, int requestCode, int resultCode, Intent data) {
        element.handleActivityResult(this, settings, requestCode, resultCode, data);
    }

    @Override
    protected Disclaimer getDisclaimer(Trigger2 element) {
        return element.checkCompatibility(this);
    }

    @Override
    protected boolean isUsingDefaultName(Trigger2 element) {
        return element.isUseDefaultName();
    }

    @Override
    protected void setUsingDefaultName(Trigger2 element, boolean useDefaultName) {
        element.setUseDefaultName(useDefaultName);
    }

    @Override
    protected void store(ActionManagerService service, Trigger2 original, Trigger2 element) {
        if (original == null) {
            service.addTrigger(element);
        } else {
            service.replaceTrigger(original, element, true);
        }
    }
}
