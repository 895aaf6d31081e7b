/*
 * Changes the device's system locale as a flow action, reaching the hidden activity manager
 * through reflection and writing an edited Configuration back to it. execute first requires root
 * or the CHANGE_CONFIGURATION permission, then runs the change on a BackgroundTask2 and reports
 * success or the thrown error to the flow in onFinished. The configured locale string goes through
 * the editor view, XML persistence and variable resolution before it is parsed. Its shape depends
 * on the platform: a comma-separated list on Android N and later, and a single locale on older
 * releases.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.LocalePickers;
import ch.talnofen.ppam.androidautomagic.util.LocaleUtils;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHints;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.MessageException;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * API 17 in the second hint is the same level as the JELLY_BEAN_MR1 checks below, where the
 * permission or root requirement starts.
 */
@SupportHints({@SupportHint(SupportHintType.UNOFFICIAL), @SupportHint(value = SupportHintType.ROOT_OR_ADB_PERMISSION, fromAPI = 17)})
public class SetSystemLocaleAction extends Action {
    private static final Logger LOG = Logger.getLogger(SetSystemLocaleAction.class.getName());

    // Raw locale text such as "en_US", or "de_CH, fr_CH" on N and later; it may hold flow
    // variables, which are only resolved at execution, and it is not validated until then.
    private String locale = Locale.getDefault().toString();

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Before API 17 no check is made and no disclaimer is shown; with root enabled the missing
        // permission is granted later inside execute.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && !RootUtils.isRootEnabled(context)) {
            if (context.getPackageManager().checkPermission("android.permission.CHANGE_CONFIGURATION", "ch.talnofen.ppam.androidautomagic") != PackageManager.PERMISSION_GRANTED) {
                return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.root_must_be_enabled_or_change_configuration_granted_with_adb), PreferencesActivity.createIntent(context));
            }
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        // The default name tracks the stored locale text, so changing the locale changes the name
        // shown when useDefaultName is set.
        return getLocaleName(context, locale);
    }

    private String getLocaleName(Context context, String locale) {
        return context.getResources().getString(R.string.action_set_system_locale_default_name, locale);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // Without root, a denied permission ends the action right away with a MessageException, so
        // the background task is never started.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && !RootUtils.isRootEnabled(service)) {
            if (service.getPackageManager().checkPermission("android.permission.CHANGE_CONFIGURATION", "ch.talnofen.ppam.androidautomagic") == PackageManager.PERMISSION_DENIED) {
                flow.actionFinished(flowContext, connection, (ActionElement) item, this, new MessageException(service.getString(R.string.root_must_be_enabled_or_change_configuration_granted_with_adb)), executionContext);
                return;
            }
        }

        new BackgroundTask2() {
            @Override
            public Object doInBackground() throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
                // With root, the permission is granted before the reflective calls, which need it
                // from API 17 on.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && RootUtils.isRootEnabled(service)) {
                    PackageManager pm = service.getPackageManager();
                    if (pm.checkPermission("android.permission.CHANGE_CONFIGURATION", "ch.talnofen.ppam.androidautomagic") == PackageManager.PERMISSION_DENIED) {
                        RootUtils.grantPermissions("ch.talnofen.ppam.androidautomagic", new ArrayList<>(Arrays.asList("android.permission.CHANGE_CONFIGURATION")));
                    }
                }

                // Resolves variables against the current flow context; the local shadows the field
                // so the stored template stays unchanged for later runs.
                String locale = VariableResolver.formatWithFlowContext(flowContext, SetSystemLocaleAction.this.locale);

                // ActivityManagerNative is a hidden platform class, so it is loaded and invoked by
                // name; any missing class or method is thrown out of doInBackground and ends up in
                // onFinished's catch branch.
                final Class atnClass = Class.forName("android.app.ActivityManagerNative");
                final Method getDefault = atnClass.getDeclaredMethod("getDefault");

                // getDefault is static, hence the null receiver.
                Object am = getDefault.invoke(null);

                // The current configuration is fetched so that only its locale part is changed
                // before it is written back.
                Configuration config = (Configuration) ReflectionUtils.findPublicMethod(am.getClass(), "getConfiguration").invoke(am);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setLocales(locale, config);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Between API 17 and N the resolved text must exactly match a key of the
                    // locale map; for example "de_AT" is rejected if the map only has "de_DE",
                    // unlike the language fallback of setLocales.
                    LinkedHashMap<String, String> appLocales = LocalePickers.buildLocaleMap();
                    if (!appLocales.containsKey(locale)) {
                        throw new MessageException("Locale " + locale + " is not supported");
                    }
                    applyLocale(locale, config);
                } else {
                    LinkedHashMap<String, String> appLocales = LocalePickers.buildLocaleMap();
                    if (!appLocales.containsKey(locale)) {
                        throw new MessageException("Locale " + locale + " is not supported");
                    }

                    // Below API 17 the locale is set on the public field, and userSetLocale is set
                    // by reflection so the configuration is marked as chosen by the user.
                    Locale loc = LocaleUtils.parseLocaleWithUnderscores(locale);
                    config.locale = loc;

                    Field userSetLocale = config.getClass().getField("userSetLocale");
                    userSetLocale.set(config, Boolean.TRUE);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On N and later the persistent update is used; older releases call
                    // updateConfiguration with the same edited object.
                    ReflectionUtils.findPublicMethod(am.getClass(), "updatePersistentConfiguration", Configuration.class).invoke(am, config);
                } else {
                    ReflectionUtils.findPublicMethod(am.getClass(), "updateConfiguration", Configuration.class).invoke(am, config);
                }

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is called inside the try so that any failure it reports takes the
                    // catch branch and is passed to actionFinished instead of null.
                    getResult();
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetSystemLocaleAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, LogFormatter.format(flow, SetSystemLocaleAction.this) + " failed", e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetSystemLocaleAction.this, e, executionContext);
                }
            }
        }.start();
    }

    // Builds a LocaleList from a comma-separated string, keeping the given order, so the first
    // entry is the most preferred locale.
    private void setLocales(String locale, Configuration config) {
        String[] localeNames = locale.split(",");
        // String.split drops trailing empty strings, so input made only of commas, such as ",",
        // yields zero names and is rejected here.
        if (localeNames.length == 0) {
            throw new MessageException("At least one locale must be supplied");
        }

        LinkedHashMap<String, String> appLocales = LocalePickers.buildLocaleMap();
        // Collects the language part of each supported locale so that a region not in the map is
        // still accepted when its language is.
        Set<String> languages = new HashSet<>();
        for (String appLocale : appLocales.keySet()) {
            Locale locale1 = LocaleUtils.parseLocaleWithUnderscores(appLocale);
            languages.add(locale1.getLanguage());
        }

        Locale[] locales = new Locale[localeNames.length];
        for (int i = 0; i < localeNames.length; i++) {
            String localeName = localeNames[i].trim();
            Locale loc = LocaleUtils.parseLocaleWithUnderscores(localeName);
            // Accepted if the exact trimmed name is a map key or its language is supported: with
            // "de_DE" in the map, " de_AT" trims to "de_AT", fails the key test, and passes
            // through language "de".
            if (!appLocales.containsKey(localeName) && !languages.contains(loc.getLanguage())) {
                throw new MessageException("Locale " + localeName + " is not supported");
            }
            locales[i] = loc;
        }

        LocaleList localeList = new LocaleList(locales);
        config.setLocales(localeList);
    }

    // Used for API 17 up to, but not including, N, where one locale is set through
    // Configuration.setLocale.
    private void applyLocale(String locale, Configuration config) {
        Locale loc = LocaleUtils.parseLocaleWithUnderscores(locale);
        config.setLocale(loc);
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportDisplayInfo) throws IOException {
        // Writes the same three element names that readXml recognises.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "locale").text(locale).endTag("", "locale");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                final String text = parser.getText();

                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        // Any text other than "true", ignoring case, parses as false.
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("locale".equals(currentTag)) {
                        locale = text;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(parser.getName())) {
                    return;
                }
                // text between elements must not be assigned to the previous tag
                currentTag = null;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup container, final ActionConfig config) {
        final LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        inflater.inflate(R.layout.action_set_system_locale, container);

        final EditText localeEditText = (EditText) container.findViewById(R.id.locale_edit_text);
        Button localePickerButton = (Button) container.findViewById(R.id.locale_picker_button);

        if (config instanceof SetSystemLocaleAction) {
            // Editing an existing action of this type shows its stored text unresolved, variables
            // included.
            localeEditText.setText(((SetSystemLocaleAction) config).locale);
        } else {
            // For a new action the field stays empty unless the device default is a map key or a
            // prefix of one; for example device "en" and key "en_US" match by prefix, and the text
            // set is "en".
            LinkedHashMap<String, String> appLocales = LocalePickers.buildLocaleMap();

            String deviceDefaultLocale = Locale.getDefault().toString();
            if (appLocales.containsKey(deviceDefaultLocale)) {
                localeEditText.setText(deviceDefaultLocale);
            } else {
                for (String appLocale : appLocales.keySet()) {
                    if (appLocale.startsWith(deviceDefaultLocale)) {
                        localeEditText.setText(deviceDefaultLocale);
                        break;
                    }
                }
            }
        }

        // ScriptHelper is attached to the same field, so the text may contain script or variable
        // input that execute resolves later.
        ScriptHelper.attach(actionActivity, localeEditText);

        localeEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the default name in step with each edit of the locale field.
                actionActivity.setDefaultName(getLocaleName(actionActivity, localeEditText.getText().toString()));
            }
        });

        localePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On N and later the multi-picker is offered, matching the comma-separated list
                // that setLocales accepts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    LocalePickers.showLocaleMultiPicker(actionActivity, localeEditText);
                } else {
                    LocalePickers.showLocalePicker(actionActivity, localeEditText);
                }
            }
        });

        // Sets the name once for the initial text, since the watcher only reacts to later changes.
        actionActivity.setDefaultName(getLocaleName(actionActivity, localeEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup container) {
        EditText localeEditText = (EditText) container.findViewById(R.id.locale_edit_text);
        // Stores the raw text without trimming or validation; checks happen only when the action
        // runs.
        locale = localeEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SetSystemLocaleAction that = (SetSystemLocaleAction) o;

        //noinspection RedundantIfStatement
        if (!locale.equals(that.locale)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes in the same locale field that equals compares, keeping hashCode consistent with
        // equals.
        result = 31 * result + locale.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        // Hands both the action name and the raw locale text to the matcher, so a filter can find
        // the action by either.
        return filter.matches(getName(), locale);
    }
}
