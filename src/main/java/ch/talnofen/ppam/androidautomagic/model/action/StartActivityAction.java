/*
 * Launches an Android activity as a step of an automation flow, built on the intent-building base
 * class it extends, and also supplies the editor's description text, default field values and a
 * long list of ready-made intent presets. Without waiting, startActivity fires the intent and
 * reports the action finished at once. When waiting for a result, the intent is handed to
 * ActivityResultProxyActivity under a fresh request code, and the returned result code, result
 * intent fields and an optional user script over the result extras are written into the flow's
 * variables before the flow continues. A stop listener and a shared handled flag make sure the
 * flow hears about the outcome only once. getVariables declares the same result variables, plus
 * those the script assigns, so the editor can offer them.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActivityResultProxyActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.CharStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptParser;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.BuiltinFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FlowElementHolder;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Interpreter;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.IntentExtraFunctions;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.VariableCollector;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Most behaviour comes from StartIntentAction; this subclass fills in the activity-specific hooks
 * and the result-waiting logic. It reads the inherited waitForResult and accessResultExtras
 * settings, which must already be set before startActivity or getVariables runs.
 */
public class StartActivityAction extends StartIntentAction {

    /**
     * One logger shared by all instances; every call checks the level first so that message
     * strings, including the bundle dump, are built only when the record will really be written.
     */
    private static final Logger LOGGER = Logger.getLogger(StartActivityAction.class.getName());

    /**
     * Source of request codes for waiting starts, shared by all instances for the life of the
     * process. Each waiting start takes the current value and then bumps it, so the first request
     * uses 1000, the next 1001, and so on. Callbacks compare against their own captured copy, so a
     * later start never changes the code an earlier callback waits for.
     */
    private static int requestCodeCounter = 1000;

    /**
     * Builds the human-readable default name from the intent settings, with each optional part
     * included only when its use flag is set. The action is always written, even when it is empty.
     */
    @Override
    protected String formatDescription(Context context, String action, boolean useType, String type, boolean useCategories, String categories, boolean useData, String data, boolean useComponent, String packageName, String className) {
        // 100 is only a starting capacity; the builder grows if the parts are longer.
        StringBuilder stringBuilder = new StringBuilder(100);
        // Each part is followed by one space, so the assembled text always ends with a trailing
        // space. For example, action android.intent.action.VIEW with useData true and data
        // sms:1234567 and all other flags false gives "android.intent.action.VIEW sms:1234567 ".
        stringBuilder.append(action);
        stringBuilder.append(' ');
        if (useType) {
            stringBuilder.append(type);
            stringBuilder.append(' ');
        }
        if (useCategories) {
            stringBuilder.append(categories);
            stringBuilder.append(' ');
        }
        if (useData) {
            stringBuilder.append(data);
            stringBuilder.append(' ');
        }
        // The component is written as package/class; with useComponent true, packageName
        // com.example and an empty class name it yields "com.example/ ", so an empty class name
        // still leaves the slash.
        if (useComponent) {
            stringBuilder.append(packageName);
            stringBuilder.append('/');
            stringBuilder.append(className);
            stringBuilder.append(' ');
        }
        // The assembled parts are put into the localized action_start_activity_default_name format
        // string as its single argument, so the wording around them comes from the resources.
        return context.getResources().getString(R.string.action_start_activity_default_name, stringBuilder.toString());
    }

    /**
     * Fills the editor with starting values for a new action. Every use checkbox is left
     * unchecked, so the prefilled action, category and type are shown but not applied until the
     * user ticks the matching box. The package name field is not touched here.
     */
    @Override
    protected void bindExtraViews(EditText actionEdit, CheckBox useActionCheckBox, EditText categoriesEdit, CheckBox useCategoriesCheckBox, EditText dataEdit, CheckBox
            useDataCheckBox, EditText typeEdit, CheckBox useTypeCheckBox, EditText packageNameEdit, TextView classNameEdit, EditText resultExtras) {
        // ACTION_VIEW is the prefilled action, and Intent.CATEGORY_DEFAULT below is the prefilled
        // category, both only suggestions while their boxes stay unchecked.
        actionEdit.setText(Intent.ACTION_VIEW);
        useActionCheckBox.setChecked(false);

        categoriesEdit.setText(Intent.CATEGORY_DEFAULT);
        useCategoriesCheckBox.setChecked(false);

        dataEdit.setText("");
        useDataCheckBox.setChecked(false);

        typeEdit.setText("text/plain");
        useTypeCheckBox.setChecked(false);

        // The view passed in as classNameEdit receives the flag text FLAG_ACTIVITY_NEW_TASK, the
        // same string that getFlagsHint returns.
        classNameEdit.setText("FLAG_ACTIVITY_NEW_TASK");

        // An empty result-extras script means no script is run after a result arrives, since
        // startActivity only parses it when its trimmed text is non-empty.
        resultExtras.setText("");
    }

    /**
     * Returns a new list on every call, so values read at call time, such as the external storage
     * directory and the locale check, reflect the device state at that moment. Each preset sits in
     * its own braced block and picks a Chinese label when LocalizedLabels reports a Chinese
     * locale, otherwise an English one.
     */
    @Override
    protected ArrayList<Preset> getPresets(Context context) {
        ArrayList<Preset> presets = new ArrayList<>();

        //noinspection ConstantConditions
        {
            // A send preset with a text/plain type whose extras are given as a script of put
            // calls; string-array extras are built with newList, one value per argument.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "编辑邮件" : "Compose Mail",
                    Intent.ACTION_SEND,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    true,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"android.intent.extra.SUBJECT\", \"Subject text\");\n" +
                            "putString(\"android.intent.extra.TEXT\", \"Mail body\");\n" +
                            "putStringArray(\"android.intent.extra.EMAIL\", newList(\"user1@test.com\", \"user2@test.com\"));\n" +
                            "putStringArray(\"android.intent.extra.CC\", newList(\"user3@test.com\", \"user4@test.com\"));\n" +
                            "putStringArray(\"android.intent.extra.BCC\", newList(\"user5@test.com\", \"user6@test.com\"));\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "编辑邮件(带附件)" : "Compose Mail with Attachment",
                    Intent.ACTION_SEND,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    true,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"android.intent.extra.SUBJECT\", \"Subject text\");\n" +
                            "putString(\"android.intent.extra.TEXT\", \"Mail body\");\n" +
                            "putStringArray(\"android.intent.extra.EMAIL\", newList(\"user1@test.com\", \"user2@test.com\"));\n" +
                            "putUri(\"android.intent.extra.STREAM\", \"file://" + Environment.getExternalStorageDirectory() + "/file.txt" + "\");\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Addressing is carried in the data URI while the message text goes in an extra, so
            // only the data flag is enabled and the type stays unused.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "编辑短信" : "Compose SMS",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    "sms:1234567",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"sms_body\", \"SMS text to send\");\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // The three presets from here on rely only on the data URI; their query part selects
            // the kind of session, and they pass no extras.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "Skype：语音电话" : "Skype: Audio call",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    "skype:echo123?call",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "Skype：视频电话" : "Skype: Video call",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    "skype:echo123?call&video=true",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "Skype：聊天" : "Skype: Chat",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    "skype:echo123?chat",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "Evernote：创建笔记(带文件)" : "Evernote: Create note with file",
                    Intent.ACTION_SEND,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    true,
                    "application/*",
                    true,
                    "com.evernote",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"android.intent.extra.TITLE\", \"Note title\");\n" +
                            "putUri(\"android.intent.extra.STREAM\", \"file://" + Environment.getExternalStorageDirectory() + "/file.txt" + "\");\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "Evernote：创建笔记" : "Evernote: Create note",
                    Intent.ACTION_SEND,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    true,
                    "text/plain",
                    true,
                    "com.evernote",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"android.intent.extra.TITLE\", \"Note title\");\n" +
                            "putString(\"android.intent.extra.TEXT\", \"Note text\");\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "Evernote：创建笔记(带标记)" : "Evernote: Create note with tags",
                    Intent.ACTION_SEND,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    true,
                    "text/plain",
                    true,
                    "com.evernote",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"android.intent.extra.TITLE\", \"Note title\");\n" +
                            "putString(\"android.intent.extra.TEXT\", \"Note text\");\n" +
                            "putStringArrayList(\"TAG_NAME_LIST\", newList(\"Tag1\", \"Tag2\"));\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // A custom action string is used together with the package restriction, and the search
            // text is passed in the query extra.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "Evernote：搜索笔记" : "Evernote: Search notes",
                    "com.evernote.action.SEARCH_NOTES",
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    true,
                    "com.evernote",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"query\", \"search term\");\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // No data, type or component is enabled here, so the activity is found from the action
            // and the default category alone.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "Evernote：创建快照" : "Evernote: Create cam snapshot",
                    "com.evernote.action.NEW_SNAPSHOT",
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "Evernote：打开搜索" : "Evernote: Open search",
                    "com.evernote.action.SEARCH",
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // The data URI uses the package: scheme to say which app's details page to open;
            // changing the text after the colon targets another package.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "启动应用信息页面" : "Launch app-info page",
                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    "package:com.android.vending",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // The search text travels in the query extra rather than in the data URI, so the data
            // flag stays off.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "搜索" : "Search",
                    Intent.ACTION_SEARCH,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"query\", \"Search term\");\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "网络搜索" : "Search web",
                    "android.intent.action.WEB_SEARCH",
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"query\", \"Search term\");\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // The geo URI carries the position and a z parameter in its query, and the component
            // flag restricts the target to one package with no class named.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "Google Maps：带坐标" : "Google Maps: with coordinates",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    "geo:48.858231,2.294462?z=13",
                    false,
                    "text/plain",
                    true,
                    "com.google.android.apps.maps",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Here the position moves into the q parameter with a URL-encoded label in
            // parentheses, while the leading 0,0 is left as the base coordinates.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "Google Maps：带坐标和标签" : "Google Maps: with coordinates and label",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    "geo:0,0?q=48.858231,2.294462(label%20name)&z=13",
                    false,
                    "text/plain",
                    true,
                    "com.google.android.apps.maps",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Free-text search goes in the q parameter and must be URL-encoded, as %20 for each
            // space shows.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "Google Maps：搜索" : "Google Maps: search",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    "geo:0,0?q=The%20Eiffel%20Tower,%20Avenue%20Anatole%20France",
                    false,
                    "text/plain",
                    true,
                    "com.google.android.apps.maps",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Uses a custom URI scheme with no component, so any activity that handles that scheme
            // can be chosen.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "打开导航" : "Open Navigation",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    "google.navigation:q=48.858231,2.294462",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Unlike the attachment presets, these file presets build the data URI through
            // VirtualFile.toUri, and both data and type are enabled so that the MIME type picks
            // the handling app.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "打开MP3文件" : "Open mp3 File",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    new VirtualFile(Environment.getExternalStorageDirectory(), "file.mp3").toUri().toString(),
                    true,
                    "audio/*",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "打开图片" : "Open Image",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    new VirtualFile(Environment.getExternalStorageDirectory(), "file.jpg").toUri().toString(),
                    true,
                    "image/*",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Same file pattern with the package-archive MIME type, so the handler chosen is the
            // one registered for that type rather than for the file extension.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "打开软件包" : "Open Package Installer",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    new VirtualFile(Environment.getExternalStorageDirectory(), "file.apk").toUri().toString(),
                    true,
                    "application/vnd.android.package-archive",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Enables only the type, a cursor item type, so the edit action is resolved by type
            // with no data URI.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "创建日历条目" : "Create calendar entry",
                    Intent.ACTION_EDIT,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    true,
                    "vnd.android.cursor.item/event",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // The data URI ends in the literal text {event_id}, left in place of a real event id,
            // and no type is set.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "编辑日历条目" : "Edit calendar entry",
                    Intent.ACTION_EDIT,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    "content://com.android.calendar/events/{event_id}",
                    false,
                    "",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Same URI as the edit preset, but with ACTION_VIEW, so the entry is shown rather than
            // edited.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "打开日历条目" : "Open calendar entry",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    "content://com.android.calendar/events/{event_id}",
                    false,
                    "",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Pick presets set the second-to-last flag and leave the flags text empty; the data is
            // a contacts content URI, checked non-null with Preconditions before toString is
            // called on it.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "选择电话号码" : "Pick phone number",
                    Intent.ACTION_PICK,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    Preconditions.requireNonNull(ContactsContract.CommonDataKinds.Phone.CONTENT_URI).toString(),
                    false,
                    "",
                    false,
                    "",
                    "",
                    "",
                    "",
                    true,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Same pick pattern as the phone-number preset, differing only in the content URI of
            // the data kind being chosen.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "选择地址" : "Pick address",
                    Intent.ACTION_PICK,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    Preconditions.requireNonNull(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI).toString(),
                    false,
                    "",
                    false,
                    "",
                    "",
                    "",
                    "",
                    true,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "选择邮箱" : "Pick email",
                    Intent.ACTION_PICK,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    Preconditions.requireNonNull(ContactsContract.CommonDataKinds.Email.CONTENT_URI).toString(),
                    false,
                    "",
                    false,
                    "",
                    "",
                    "",
                    "",
                    true,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Picks a whole contact row rather than one data kind, so it uses the top-level
            // contacts content URI.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "选择联系人" : "Pick contact",
                    Intent.ACTION_PICK,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    true,
                    Preconditions.requireNonNull(ContactsContract.Contacts.CONTENT_URI).toString(),
                    false,
                    "",
                    false,
                    "",
                    "",
                    "",
                    "",
                    true,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // An insert preset driven by a cursor directory type, with the new contact's fields
            // supplied as string extras; like the pick presets it sets the second-to-last flag and
            // no flags text.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "选择联系人" : "Create contact",
                    Intent.ACTION_INSERT,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    true,
                    "vnd.android.cursor.dir/contact",
                    false,
                    "",
                    "",
                    "",
                    "putString(\"name\", \"name\");\n" +
                            "putString(\"phone\", \"phone number\");\n" +
                            "putString(\"email\", \"email address\");\n"
                    ,
                    true,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Only a custom action is given; no data, type, component, flags or extras are
            // enabled.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "显示常用联系人" : "Show favored contacts",
                    "com.android.contacts.action.LIST_STARRED",
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "",
                    false,
                    "",
                    "",
                    "",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Both package and class are filled in, so the component flag names one exact
            // activity.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "显示联系人群组" : "Show contact groups",
                    "com.android.contacts.action.LIST_GROUP",
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "",
                    true,
                    "com.android.contacts",
                    "com.android.contacts.activities.PeopleActivity",
                    "",
                    "",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "选择文件" : "Pick file",
                    Intent.ACTION_GET_CONTENT,
                    true,
                    Intent.CATEGORY_OPENABLE,
                    false,
                    "",
                    true,
                    "*/*",
                    false,
                    "",
                    "",
                    "",
                    "",
                    true,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "选择图片" : "Pick image",
                    Intent.ACTION_GET_CONTENT,
                    true,
                    Intent.CATEGORY_OPENABLE,
                    false,
                    "",
                    true,
                    "image/*",
                    false,
                    "",
                    "",
                    "",
                    "",
                    true,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Uses a MediaStore action constant and passes the search text in the query extra.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "搜索音乐" : "Search music",
                    MediaStore.INTENT_ACTION_MEDIA_SEARCH,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"query\", \"Search term\");\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Same query extra with the play-from-search action constant, so the receiving app is
            // asked to play what it finds rather than list it.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "搜索并播放音乐" : "Search and play music",
                    MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"query\", \"Search term\");\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Names an exact package and class; the extras script keeps its own // comment telling
            // the user to replace the <name> placeholder with a connection name.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "VPNcilla 连接开关" : "VPNcilla connection toggle",
                    Intent.ACTION_MAIN,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    true,
                    "com.gmail.mjm4456.vpncilla",
                    "com.gmail.mjm4456.vpncilla.VpncList",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"android.intent.extra.shortcut.NAME\",\"<name>\"); // For <name> use the name of the connection in VPNcilla\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Same target as the toggle preset, plus a second string extra whose value connect
            // selects the direction.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "开启VPNcilla连接" : "VPNcilla connection on",
                    Intent.ACTION_MAIN,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    true,
                    "com.gmail.mjm4456.vpncilla",
                    "com.gmail.mjm4456.vpncilla.VpncList",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"android.intent.extra.shortcut.NAME\",\"<name>\"); // For <name> use the name of the connection in VPNcilla\n" +
                            "putString(\"vpncilla.extra.FORCE\",\"connect\");\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Identical to the preceding preset except that the second extra carries disconnect.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "关闭VPNcilla连接" : "VPNcilla connection off",
                    Intent.ACTION_MAIN,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    true,
                    "com.gmail.mjm4456.vpncilla",
                    "com.gmail.mjm4456.vpncilla.VpncList",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"android.intent.extra.shortcut.NAME\",\"<name>\"); // For <name> use the name of the connection in VPNcilla\n" +
                            "putString(\"vpncilla.extra.FORCE\",\"disconnect\");\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // Starts a named class with ACTION_VIEW and passes a profile name as a string extra.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "打开VPN连接" : "OpenVPN Connect",
                    Intent.ACTION_VIEW,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    true,
                    "net.openvpn.openvpn",
                    "net.openvpn.openvpn.OpenVPNClient",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putString(\"net.openvpn.openvpn.AUTOSTART_PROFILE_NAME\",\"example.com/autologin\");\n",
                    false,
                    ""
            ));
        }

        //noinspection ConstantConditions
        {
            // The extra keys are concatenated in from RingtoneManager constants rather than
            // spelled out, and the second-to-last flag is set. The final argument is a script that
            // assigns ringtone_uri from the PICKED_URI extra via getParcelableAsString, the same
            // script form that startActivity runs against the result intent.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "选择铃声" : "Select ringtone",
                    RingtoneManager.ACTION_RINGTONE_PICKER,
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    false,
                    "",
                    "",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "// type: 1=ringtone, 2=notification, 4=alarm, 7=all\n" +
                            "putInt(\"" + RingtoneManager.EXTRA_RINGTONE_TYPE + "\", 1);\n" +
                            "\n" +
                            "putString(\"" + RingtoneManager.EXTRA_RINGTONE_TITLE + "\", \"Select Ringtone\");\n",
                    true,
                    "ringtone_uri=getParcelableAsString(\"android.intent.extra.ringtone.PICKED_URI\");\n"
            ));
        }

        //noinspection ConstantConditions
        {
            // Names an exact package and class with a custom action and sets one boolean extra
            // through putBoolean.
            presets.add(new Preset(
                    LocalizedLabels.isChineseLocale() ? "更新所有应用(Google Play)" : "Update all apps in Google Play",
                    "com.google.android.finsky.VIEW_MY_DOWNLOADS",
                    false,
                    Intent.CATEGORY_DEFAULT,
                    false,
                    "",
                    false,
                    "text/plain",
                    true,
                    "com.android.vending",
                    "com.google.android.finsky.activities.MainActivity",
                    "FLAG_ACTIVITY_NEW_TASK",
                    "putBoolean(\"" + "trigger_update_all" + "\", true);\n",
                    false,
                    ""
            ));
        }

        // The list holds one entry for each block above, in the order they were added.
        return presets;
    }

    /**
     * addFlags ORs the bit into the existing flags, so flags already set on the intent are kept.
     * The waiting branch of startActivity clears this bit again, because the existing comment
     * there notes that a result needs the activity not to start as a new task.
     */
    @Override
    protected void configureIntent(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Starts the built intent and reports completion to the flow. Without waiting it finishes
     * right away. With waiting, completion is reported from exactly one of three places: the stop
     * callback, the result callback or the error callback, whichever runs first, with the handled
     * flag blocking the others.
     */
    @Override
    protected void startActivity(ActionManagerService actionManagerService, final Intent intent, Bundle options, final Flow flow, final FlowContext flowContext, final FlowConnection
            flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {

        // The non-waiting branch leaves any FLAG_ACTIVITY_NEW_TASK on the intent as it is; only
        // the waiting branch strips that one bit, so for example NEW_TASK together with CLEAR_TOP
        // becomes CLEAR_TOP alone.
        if (!waitForResult) {
            // Options are passed only on JELLY_BEAN or later, through the helper that holds the
            // newer call; on older devices, or when options is null, the intent starts without
            // them.
            if (options != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                startActivityWithOptions(actionManagerService, intent, options);
            } else {
                // If either start call throws, actionFinished below is not reached and the
                // exception goes to the caller of this method.
                actionManagerService.startActivity(intent);
            }

            //noinspection ConstantConditions
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, this, null, executionContext);
        } else {
            // a result is only delivered when the activity is not started as a new task
            intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);

            // One-element arrays let the anonymous callbacks share and change state. handled[0]
            // turns true on the first completion so actionFinished runs at most once, and
            // stopCallbacks[0] lets the stop callback, and the others, unregister that same
            // callback object.
            final boolean[] handled = new boolean[1];
            final FlowContext.StopCallback[] stopCallbacks = new FlowContext.StopCallback[1];
            // Runs when the flow context is stopped while the activity is still pending. It sets
            // RESULT to cancel, finishes the action with no error and removes itself, unless a
            // result or error has already been handled.
            stopCallbacks[0] = new FlowContext.StopCallback() {
                @Override
                public void onStop() {
                    if (!handled[0]) {
                        handled[0] = true;
                        flowContext.getVariables().set(Variables.RESULT, "cancel");
                        //noinspection ConstantConditions
                        flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, StartActivityAction.this, null, executionContext);
                        flowContext.removeStopListener(stopCallbacks[0]);
                    }
                }
            };
            // The listener is registered before the activity is started, so a stop that comes at
            // any point during the wait still finishes the action; each completion path removes it
            // again.
            flowContext.addStopListener(stopCallbacks[0]);

            // The code is read into a local before the counter moves, so the result callback below
            // compares against this start's own value.
            int requestCode = requestCodeCounter;
            requestCodeCounter++;

            // Receives the result from the proxy activity. Any completion path sets handled and
            // removes the stop listener, so after the first outcome the others do nothing.
            final ActivityResultProxyActivity.ResultCallback activityResultProxyActivityCallback = new ActivityResultProxyActivity.ResultCallback() {

                @Override
                public void onActivityResult(final int activityRequestCode, final int resultCode, final Intent resultIntent) {
                    // Results carrying any other request code are ignored here, so this callback
                    // reacts only to the request it was registered with.
                    if (requestCode == activityRequestCode) {

                        // The raw result code is stored on every matching result, even when there
                        // is no result intent and before the script runs.
                        flowContext.getVariables().set(Variables.RESULT_CODE, resultCode);
                        // A null result intent skips both the intent variables and the script,
                        // going straight to the plain completion in the else branch below.
                        if (resultIntent != null) {
                            if (LOGGER.isLoggable(Level.INFO)) {
                                // The extras are dumped only one level deep and only when INFO
                                // logging is enabled.
                                LOGGER.log(Level.INFO, LogFormatter.format(flow, StartActivityAction.this) + " intent bundle " + ObjectDumper.describeBundleShallow(resultIntent.getExtras()));
                            }

                            flowContext.getVariables().set(Variables.RESULT_INTENT_ACTION, resultIntent.getAction());
                            flowContext.getVariables().set(Variables.RESULT_INTENT_DATA, resultIntent.getDataString());
                            // Categories are copied into a new ArrayList only when present; with
                            // no categories the variable is not set, so it keeps whatever value it
                            // had before.
                            if (resultIntent.getCategories() != null) {
                                flowContext.getVariables().set(Variables.RESULT_INTENT_CATEGORIES, new ArrayList<>(resultIntent.getCategories()));
                            }
                            flowContext.getVariables().set(Variables.RESULT_INTENT_SCHEME, resultIntent.getScheme());
                            flowContext.getVariables().set(Variables.RESULT_INTENT_TYPE, resultIntent.getType());
                        }

                        // The script runs only when there is a result intent and the trimmed
                        // script text is non-empty; a script made only of spaces or blank lines
                        // counts as empty and leads to the plain completion.
                        if (resultIntent != null && !"".equals(accessResultExtras.trim())) {
                            // Parsing and interpreting run in a BackgroundTask2 worker, and the
                            // flow is told of completion from onFinished once that work is done.
                            new BackgroundTask2() {

                                @Override
                                public Object doInBackground() {
                                    return evaluateScript();
                                }

                                // Parses the script into a tree and, only when the parse reports
                                // no errors, walks it with an Interpreter. With parse errors
                                // nothing is executed and no error is reported from here, so the
                                // action still finishes with ok or cancel.
                                public Void evaluateScript() {
                                    final ScriptParser scriptParser = new ScriptParser();
                                    final CharStream charStream = new CharStream(new StringReader(accessResultExtras));
                                    scriptParser.setInput(new TokenStream(charStream));

                                    @SuppressWarnings("unchecked")
                                    final ParseResult<Node2> parseResult = scriptParser.parse();

                                    if (parseResult.getErrors().isEmpty()) {
                                        // acquire is paired with release in the finally block, so
                                        // release runs even when interpreting throws.
                                        Values.acquire(getName());
                                        try {
                                            // The interpreter writes into the flow context's own
                                            // variables, and IntentExtraFunctions wraps the
                                            // builtin functions with access to resultIntent, which
                                            // is what lets a script read the returned extras.
                                            final Interpreter interpreter = new Interpreter(
                                                    new FlowElementHolder(null, StartActivityAction.this),
                                                    executionContext,
                                                    flowContext.getVariables(),
                                                    new IntentExtraFunctions(new BuiltinFunctions(), resultIntent)
                                            );
                                            parseResult.getRoot().accept(interpreter);
                                        } finally {
                                            Values.release();
                                        }
                                    }

                                    return null;
                                }

                                // getResult is called first, so any Throwable it or the steps
                                // after it raise goes to the catch branch and the action finishes
                                // with that error instead of a result string.
                                @Override
                                protected void onFinished() {
                                    try {
                                        getResult();

                                        if (!handled[0]) {
                                            handled[0] = true;
                                            // RESULT is ok only when the code equals
                                            // Activity.RESULT_OK; RESULT_CANCELED or any custom
                                            // code an activity returns gives cancel.
                                            flowContext.getVariables().set(Variables.RESULT, resultCode == Activity.RESULT_OK ? "ok" : "cancel");
                                            //noinspection ConstantConditions
                                            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, StartActivityAction.this, null, executionContext);
                                            flowContext.removeStopListener(stopCallbacks[0]);
                                        }
                                    } catch (Throwable e) {
                                        // On failure the error is logged at SEVERE and passed to
                                        // actionFinished, and RESULT is not set on this path.
                                        if (LOGGER.isLoggable(Level.SEVERE)) {
                                            LOGGER.log(Level.SEVERE, LogFormatter.format(flow, StartActivityAction.this) + " failed", e);
                                        }

                                        if (!handled[0]) {
                                            handled[0] = true;
                                            //noinspection ConstantConditions
                                            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, StartActivityAction.this, e, executionContext);
                                            flowContext.removeStopListener(stopCallbacks[0]);
                                        }
                                    }
                                }
                            }.start();
                        } else {
                            // Plain completion when there is no result intent or no script to run;
                            // RESULT follows the same ok and cancel rule as after the script.
                            if (!handled[0]) {
                                handled[0] = true;
                                flowContext.getVariables().set(Variables.RESULT, resultCode == Activity.RESULT_OK ? "ok" : "cancel");
                                //noinspection ConstantConditions
                                flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, StartActivityAction.this, null, executionContext);
                                flowContext.removeStopListener(stopCallbacks[0]);
                            }
                        }
                    }
                }

                // Reports a failure from the proxy as the action's error, unless a stop or result
                // has already finished it; RESULT is not set on this path.
                @Override
                public void onError(Exception e) {
                    if (!handled[0]) {
                        handled[0] = true;
                        //noinspection ConstantConditions
                        flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, StartActivityAction.this, e, executionContext);
                        flowContext.removeStopListener(stopCallbacks[0]);
                    }
                }
            };

            // The request is registered with its code, callback, intent and options before the
            // proxy activity is started.
            ActivityResultProxyActivity.addRequest(requestCode, activityResultProxyActivityCallback, intent, options);

            // The caller returns right after this start; the flow continues only through one of
            // the callbacks above.
            ActivityResultProxyActivity.start(actionManagerService);
        }
    }

    /**
     * Holds the two-argument startActivity call in its own method marked for JELLY_BEAN.
     * startActivity above calls it only after checking the SDK level.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void startActivityWithOptions(ActionManagerService actionManagerService, Intent intent, Bundle options) {
        actionManagerService.startActivity(intent, options);
    }

    /**
     * Adds to the inherited variable set only when waiting for a result, since only the waiting
     * path writes these variables. The names listed match those set in startActivity, so the
     * editor can offer them to later steps.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();

        if (waitForResult) {
            variables.add(Variables.RESULT_CODE);
            variables.add(Variables.RESULT);
            variables.add(Variables.RESULT_INTENT_ACTION);
            variables.add(Variables.RESULT_INTENT_DATA);
            variables.add(Variables.RESULT_INTENT_CATEGORIES);
            variables.add(Variables.RESULT_INTENT_SCHEME);
            variables.add(Variables.RESULT_INTENT_TYPE);
            // The script is parsed here only to find the variables it assigns; it is not run.
            if (!"".equals(accessResultExtras.trim())) {
                try {
                    ScriptParser scriptParser = new ScriptParser();
                    CharStream charStream = new CharStream(new StringReader(accessResultExtras));
                    TokenStream tokenStream = new TokenStream(charStream);
                    scriptParser.setInput(tokenStream);
                    //noinspection unchecked
                    final ParseResult<Node2> parseResult = scriptParser.parse();

                    // An empty Intent stands in for the result because none exists while editing,
                    // which lets the same IntentExtraFunctions set be used to resolve function
                    // names in the script.
                    final VariableCollector variableCollector = new VariableCollector(new IntentExtraFunctions(new BuiltinFunctions(), new Intent()), Integer.MAX_VALUE);
                    parseResult.getRoot().accept(variableCollector);
                    variables.addAll(variableCollector.getVariables());
                } catch (Exception e) {
                    // A script that cannot be parsed or walked is logged at FINE and skipped, so
                    // the fixed result variables above are still returned.
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(this) + " Could not evaluate script " + accessResultExtras, e);
                    }
                }
            }
        }

        return variables;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        // No permissions are listed; the second flag is true only on Android Q and later.
        return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, new Permission[0]);
    }

    /**
     * Always true, so the wait-for-result option is offered for this action and waitForResult can
     * be turned on.
     */
    @Override
    protected boolean supportsWaitForResult() {
        return true;
    }

    /**
     * Names the string resource used as the label of that wait option.
     */
    @Override
    protected int getWaitLabelResId() {
        return R.string.wait_for_result_check_box;
    }

    @Override
    protected boolean supportsLaunchBounds() {
        return true;
    }

    /**
     * The same flag text that bindExtraViews prefills, so the hint matches the default value.
     */
    @Override
    protected String getFlagsHint() {
        return "FLAG_ACTIVITY_NEW_TASK";
    }

    @Override
    protected boolean showsPickTemplateButton() {
        return true;
    }
}
