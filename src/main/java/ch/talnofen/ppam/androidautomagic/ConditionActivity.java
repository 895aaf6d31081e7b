package ch.talnofen.ppam.androidautomagic;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ComponentRegistry;

/**
 * Editor of one condition: its type, its name and the settings that the type's view shows.
 */
public class ConditionActivity extends ElementEditorActivity<Condition2> {

    @Override
    protected String getKind() {
        return "condition";
    }

    @Override
    protected Condition2 findElement(ActionManagerService service, String name) {
        return service.getConditions().get(name);
    }

    @Override
    protected String getTypeName(Class<?> type) {
        return ComponentRegistry.INSTANCE.getLocalizedConditionNamesByClass().get(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void showTypePicker(Class<?> currentType) {
        ConditionDialogs.showPreselectedConditionTypeDialog(this, (Class<? extends Condition2>) currentType, new ConditionDialogs.ConditionTypeListener() {
            @Override
            public void onTypeSelected(Class<? extends Condition2> type) {
                selectType(type);
            }

            @Override
            public void onCancel() {
                if (element == null) {
                    finish();
                }
            }
        });
    }

    /**
     * The condition's view lets go of what it listens to while open, such as the live readings it
     * shows.
     */
    @Override
    protected void onDestroy() {
        if (element != null) {
            element.addView(this, (LinearLayout) findViewById(R.id.settings_layout));
        }
        super.onDestroy();
    }

    @Override
    protected void createEditorView(Condition2 element, ViewGroup settings, Condition2 previous) {
        element.createView(this, settings, previous);
    }

    @Override
    protected void readEditorView(Condition2 element, ViewGroup settings) {
        element.readFromView(settings);
    }

    @Override
    protected void forwardActivityResult(Condition2 element, ViewGroup settings, int requestCode, int resultCode, Intent data) {
        element.onActivityResult(this, settings, requestCode, resultCode, data);
    }

    @Override
    protected Disclaimer getDisclaimer(Condition2 element) {
        return element.getWarning(this);
    }

    @Override
    protected boolean isUsingDefaultName(Condition2 element) {
        return element.isUseDefaultName();
    }

    @Override
    protected void setUsingDefaultName(Condition2 element, boolean useDefaultName) {
        element.setUseDefaultName(useDefaultName);
    }

    @Override
    protected void store(ActionManagerService service, Condition2 original, Condition2 element) {
        if (original == null) {
            service.addCondition(element);
        } else {
            service.replaceCondition(original, element, true);
        }
    }
}
