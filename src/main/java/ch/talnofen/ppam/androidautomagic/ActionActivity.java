package ch.talnofen.ppam.androidautomagic;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ComponentRegistry;

/**
 * Editor of one action: its type, its name and the settings that the type's editor view shows.
 */
public class ActionActivity extends ElementEditorActivity<ActionConfig> {

    @Override
    protected String getKind() {
        return "action";
    }

    @Override
    protected ActionConfig findElement(ActionManagerService service, String name) {
        return service.getActions().get(name);
    }

    @Override
    protected String getTypeName(Class<?> type) {
        return ComponentRegistry.INSTANCE.getLocalizedActionNamesByClass().get(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void showTypePicker(Class<?> currentType) {
        ActionDialogs.showActionTypeDialog(this, (Class<? extends ActionConfig>) currentType, new ActionDialogs.ActionTypeSelectionListener() {
            @Override
            public void onActionTypeSelected(Class<? extends ActionConfig> actionType) {
                selectType(actionType);
            }

            @Override
            public void onCancel() {
                if (element == null) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void createEditorView(ActionConfig element, ViewGroup settings, ActionConfig previous) {
        element.createEditorView(this, settings, previous);
    }

    @Override
    protected void readEditorView(ActionConfig element, ViewGroup settings) {
        element.readEditorView(settings);
    }

    @Override
    protected void forwardActivityResult(ActionConfig element, ViewGroup settings, int requestCode, int resultCode, Intent data) {
        element.onActivityResult(this, settings, requestCode, resultCode, data);
    }

    @Override
    protected Disclaimer getDisclaimer(ActionConfig element) {
        return element.createDefaultSettings(this);
    }

    @Override
    protected boolean isUsingDefaultName(ActionConfig element) {
        return element.isUseDefaultName();
    }

    @Override
    protected void setUsingDefaultName(ActionConfig element, boolean useDefaultName) {
        element.setUseDefaultName(useDefaultName);
    }

    @Override
    protected void store(ActionManagerService service, ActionConfig original, ActionConfig element) {
        if (original == null) {
            service.addAction(element);
        } else {
            service.replaceAction(original, element, true);
        }
    }
}
