package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.LayoutProvider;
import ch.talnofen.ppam.androidautomagic.model.Nameable;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.HelpDialogs;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The editor shared by actions, triggers and conditions. The user picks a type, the new element of
 * that type fills the settings area with its own editor view and names itself through
 * setDefaultName; save reads the view back into the element and stores it in the service. The
 * intent names the element to edit ("kind.name"), asks for a copy ("copy") or preselects a type
 * ("preselectedKindType", a class name). The result intent carries the stored name under
 * "kind.name".
 */
public abstract class ElementEditorActivity<T extends Nameable & LayoutProvider> extends Activity {

    private static final Logger LOGGER = Logger.getLogger(ElementEditorActivity.class.getName());

    /** The element opened for editing, null for a new one. */
    protected T original;
    /** The element of the chosen type that owns the settings view. */
    protected T element;
    /**
     * A copy is saved as a new element and may not keep the name of the element it was copied
     * from.
     */
    protected boolean copy;

    private ActionManagerService service;
    private Button typeButton;
    private CheckBox useDefaultNameCheckBox;
    private EditText nameEditText;
    private TextView disclaimerTextView;
    private LinearLayout permissionsLayout;
    private View progressBar;
    private LinearLayout settingsLayout;
    /**
     * Starts empty, so the name field has a value before any type has named itself.
     */
    private String defaultName = "";

    /** "action", "trigger" or "condition": the prefix of the intent extras. */
    protected abstract String getKind();

    protected abstract T findElement(ActionManagerService service, String name);

    protected abstract String getTypeName(Class<?> type);

    protected abstract void showTypePicker(Class<?> currentType);

    protected abstract void createEditorView(T element, ViewGroup settings, T previous);

    protected abstract void readEditorView(T element, ViewGroup settings);

    protected abstract void forwardActivityResult(T element, ViewGroup settings, int requestCode, int resultCode, Intent data);

    protected abstract Disclaimer getDisclaimer(T element);

    protected abstract boolean isUsingDefaultName(T element);

    protected abstract void setUsingDefaultName(T element, boolean useDefaultName);

    /** Adds a new element or replaces the edited one in the service. */
    protected abstract void store(ActionManagerService service, T original, T element);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.element_editor);

        service = ActionManagerHolder.getService();

        typeButton = (Button) findViewById(R.id.type_button);
        useDefaultNameCheckBox = (CheckBox) findViewById(R.id.use_default_name_check_box);
        nameEditText = (EditText) findViewById(R.id.name_edit_text);
        disclaimerTextView = (TextView) findViewById(R.id.disclaimer_text_view);
        permissionsLayout = (LinearLayout) findViewById(R.id.permissions_layout);
        progressBar = findViewById(R.id.progress_bar);
        settingsLayout = (LinearLayout) findViewById(R.id.settings_layout);

        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePicker(element == null ? null : element.getClass());
            }
        });
        useDefaultNameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While the box is checked, the default name replaces the typed one and the field
                // cannot be edited.
                nameEditText.setEnabled(!isChecked);
                if (isChecked) {
                    nameEditText.setText(defaultName);
                }
            }
        });
        nameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                setTitle(s.toString());
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Intent intent = getIntent();
        String name = intent.getStringExtra(getKind() + ".name");
        copy = intent.getBooleanExtra("copy", false);
        // Without a service the original stays null and the editor starts as if for a new element.
        if (name != null && service != null) {
            original = findElement(service, name);
        }

        Class<?> type = null;
        // For example, the kind "action" reads the extra "preselectedActionType".
        String preselectedType = intent.getStringExtra("preselected" + Character.toUpperCase(getKind().charAt(0)) + getKind().substring(1) + "Type");
        if (preselectedType != null) {
            try {
                type = Class.forName(preselectedType);
            } catch (ClassNotFoundException e) {
                // An unknown class leaves no type, so the picker opens, even when editing. The
                // original's type is taken only when no type is preselected.
                LOGGER.log(Level.WARNING, "Unknown type " + preselectedType, e);
            }
        } else if (original != null) {
            type = original.getClass();
        }

        if (original != null) {
            // The box is checked before the name is set: its listener writes the still empty
            // default name, and the next line then puts back the stored name.
            useDefaultNameCheckBox.setChecked(isUsingDefaultName(original));
            nameEditText.setText(original.getName());
        }

        if (type != null) {
            selectType(type);
        } else {
            showTypePicker(null);
        }
    }

    /**
     * Replaces the settings area with the editor of a new element of the type. The values of the
     * edited element are handed to it, so a type switch keeps what fits the new type.
     */
    @SuppressWarnings("unchecked")
    protected void selectType(Class<?> type) {
        // The element of the last chosen type, else the edited one, so values carry across several
        // type switches.
        T previous = element != null ? element : original;
        try {
            // The type needs a public no-argument constructor. On failure the element, the type
            // button and the settings stay as they were.
            element = (T) type.newInstance();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not create " + type, e);
            showValidationMessage(this, e.toString());
            return;
        }
        typeButton.setText(getTypeName(type));
        settingsLayout.removeAllViews();
        createEditorView(element, settingsLayout, previous);
        // Runs after the new views are in place, so the help dialogs and the spinner workaround
        // attach to them.
        HelpDialogs.addHelpDialogs(this);
        SpinnerUtils.enableDragToOpenWorkaround(this, settingsLayout);
        refresh();
    }

    /** Tells the user why the input can not be used. */
    static void showValidationMessage(Activity activity, CharSequence message) {
        new AlertDialog.Builder(activity).setTitle(R.string.validation_title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public void setDefaultName(String name) {
        // Null becomes an empty name.
        defaultName = name == null ? "" : name;
        // The field follows the default only while the box is checked, so a name the user typed is
        // kept.
        if (useDefaultNameCheckBox.isChecked()) {
            nameEditText.setText(defaultName);
        }
    }

    public String getDefaultName() {
        return defaultName;
    }

    /** Shows the disclaimer and the missing permissions of the element as it is now. */
    public void refresh() {
        if (element == null) {
            return;
        }
        Disclaimer disclaimer = getDisclaimer(element);
        if (disclaimer == null) {
            disclaimerTextView.setVisibility(View.GONE);
        } else {
            disclaimerTextView.setText(disclaimer.getText());
            disclaimerTextView.setTextColor(getColor(disclaimer.getType() == Disclaimer.DisclaimerType.WARNING ? android.R.color.holo_red_dark : android.R.color.holo_blue_dark));
            // A note with an intent opens it on a tap, e.g. the settings it asks the user to change.
            disclaimerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (disclaimer.getIntent() != null) {
                        startActivity(disclaimer.getIntent());
                    }
                }
            });
            disclaimerTextView.setVisibility(View.VISIBLE);
        }
        PermissionUtils.showPermissionWarnings(this, settingsLayout, permissionsLayout, element);
    }

    public void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Save is disabled for as long as the progress bar shows.
        findViewById(R.id.save_button).setEnabled(!busy);
    }

    public ActionManagerService getActionManagerService() {
        return service;
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (element != null) {
            forwardActivityResult(element, settingsLayout, requestCode, resultCode, data);
            // Back from a permission's system screen the rows show what the user granted there.
            if (requestCode == 10001) {
                PermissionUtils.showPermissionWarnings(this, settingsLayout, permissionsLayout, element);
            }
        }
    }

    /** After the answer to a permission request, refreshes the permission rows and explains a refusal. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (element != null) {
            PermissionUtils.handlePermissionResults(this, settingsLayout, permissionsLayout, element, grantResults);
        }
    }

    /**
     * Reads the settings into the element, checks the name and stores the element. A name that
     * another element of the same kind already has is refused.
     */
    public boolean save() {
        // With no type chosen or no service there is nothing to store.
        if (element == null || service == null) {
            return false;
        }
        // Trimmed, so " Alarm " is saved as "Alarm", and a name of only spaces counts as empty.
        String name = nameEditText.getText().toString().trim();
        if (name.length() == 0) {
            showValidationMessage(this, getString(R.string.name_must_not_be_empty));
            return false;
        }
        T existing = findElement(service, name);
        // Editing "Alarm" and keeping the name finds the element itself and passes. A copy named
        // "Alarm", or a rename to another name already in use, is refused.
        if (existing != null && (existing != original || copy)) {
            showValidationMessage(this, getString(R.string.name_already_used, name));
            return false;
        }
        // The view is read only once the name passes, so a refused save leaves the element
        // untouched.
        readEditorView(element, settingsLayout);
        element.setName(name);
        setUsingDefaultName(element, useDefaultNameCheckBox.isChecked());
        // A copy passes no original, so store adds it and the element it came from stays as it
        // was.
        store(service, copy ? null : original, element);

        setResult(RESULT_OK, new Intent().putExtra(getKind() + ".name", name));
        finish();
        return true;
    }
}
