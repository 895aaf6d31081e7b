package ch.talnofen.ppam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.common.gesture.GestureType;
import ch.talnofen.ppam.androidautomagic.model.action.Action;
import ch.talnofen.ppam.androidautomagic.model.action.CloseSystemDialogsAction;
import ch.talnofen.ppam.androidautomagic.model.action.HideCustomWidgetOverlayAction;
import ch.talnofen.ppam.androidautomagic.model.action.SaveWidgetImageFileAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetSpeakerphoneStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.ShowCustomWidgetOverlayAction;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.trigger.GlobalVariableTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.model.widget.ExtendedElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ShapeElement;
import ch.talnofen.ppam.androidautomagic.model.widget.TextPropertyKey;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.model.widget.WidgetElement2;
import ch.talnofen.ppam.androidautomagic.parse.Describable;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Custom widgets as the user makes and uses them: edited in their screens and stored with the
 * flows, shown and hidden as overlay by the actions, placed on the home screen where a click runs
 * the cell's action, the toggle app widget and the quick settings tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomWidgetTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private ServiceController<ActionManagerService> controller;

    @After
    public void stopService() {
        WidgetOverlayManager.instance.removeAllOverlays(context);
        if (controller != null) {
            controller.destroy();
        }
    }

    private ActionManagerService start() {
        controller = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /** Lets the background work finish on the main looper. */
    private static void settle() throws InterruptedException {
        AppStart.settle();
    }

    /** Hands the intents that were sent to the service to it, as the system does. */
    private void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            controller.withIntent(intent).startCommand(0, 2);
        }
    }

    private static SetSpeakerphoneStateAction speakerOnAction() {
        SetSpeakerphoneStateAction speakerOn = new SetSpeakerphoneStateAction();
        speakerOn.setName("Speaker on");
        return speakerOn;
    }

    private boolean speakerphoneOn() {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
    }

    private static Widget widgetWithSpeakerCell(ActionManagerService service) {
        SetSpeakerphoneStateAction speakerOn = speakerOnAction();
        service.addAction(speakerOn);
        Widget widget = new Widget("Clock");
        ArrayList<Widget.ClickableActions> row = new ArrayList<Widget.ClickableActions>();
        row.add(new Widget.ClickableActions());
        row.get(0).putAction(GestureType.CLICK, new Widget.ClickableAction(speakerOn));
        widget.addClickableRow(row);
        service.addWidget(widget);
        return widget;
    }

    /** Opens the editor of a new widget from the widget list's menu. */
    private static WidgetActivity newWidget() {
        WidgetListActivity list = Robolectric.buildActivity(WidgetListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_add_widget);
        return Robolectric.buildActivity(WidgetActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Adds an element with the editor's button and closes the properties dialog that opens. */
    private static void addElement(WidgetActivity editor, int button) {
        editor.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    @Test
    public void widgetMadeInItsScreensIsStoredWithTheFlows() {
        ActionManagerService service = start();
        WidgetActivity editor = newWidget();

        ((EditText) editor.findViewById(R.id.name_edit_text)).setText("Clock");
        ((EditText) editor.findViewById(R.id.width_edit_text)).setText("300");
        addElement(editor, R.id.add_text_button);
        WidgetElement2 text = editor.getWidget().getElements().get(1);
        editor.setProperty(text, TextPropertyKey.TEXT.getKey(), "Hello");
        editor.findViewById(R.id.save_button).performClick();
        assertTrue(editor.isFinishing());

        service.saveData();
        controller.destroy();
        start();
        Widget widget = ActionManagerHolder.getService().getWidgets().get("Clock");
        assertNotNull(widget);
        assertEquals(300, widget.getWidth());
        assertEquals(2, widget.getElements().size());
        assertEquals("Hello", widget.getElements().get(1).getProperties().getString(TextPropertyKey.TEXT));
    }

    @Test
    public void twoAddedElementsAreTakenBackByTwoUndosAndBroughtBackByTwoRedos() {
        start();
        WidgetActivity editor = newWidget();
        addElement(editor, R.id.add_text_button);
        addElement(editor, R.id.add_ellipse_button);
        List<WidgetElement2> elements = editor.getWidget().getElements();

        shadowOf(editor).clickMenuItem(1); // Undo
        shadowOf(editor).clickMenuItem(1);
        assertEquals(1, elements.size());
        shadowOf(editor).clickMenuItem(2); // Redo
        shadowOf(editor).clickMenuItem(2);
        assertEquals(3, elements.size());
        assertTrue(elements.get(1) instanceof ExtendedElement);
        assertTrue(elements.get(2) instanceof ShapeElement);
    }

    @Test
    public void editorRefusesAWidgetNameInUse() {
        start().addWidget(new Widget("Clock"));
        WidgetActivity editor = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.name_edit_text)).setText("Clock");

        assertFalse(editor.save());
        assertFalse(editor.isFinishing());
    }

    /** Unlocked -> action, and on its error: close system dialogs. */
    private void runOnUnlock(ActionManagerService service, Action action) throws InterruptedException {
        UserPresentTrigger trigger = new UserPresentTrigger();
        trigger.setName("Unlocked " + action.getName());
        Flow flow = addFlow(service, trigger, action);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        service.setFlowEnabled(flow, false);
    }

    /** Trigger -> action, and on its error: close system dialogs; enabled. */
    private static Flow addFlow(ActionManagerService service, Trigger2 trigger, Action action) {
        CloseSystemDialogsAction onError = new CloseSystemDialogsAction();
        onError.setName("On error");
        service.addTrigger(trigger);
        service.addAction(action);
        service.addAction(onError);
        Flow flow = new Flow();
        flow.setName(action.getName());
        flow.getTriggerContainer().addTrigger(trigger);
        ActionElement element = new ActionElement(flow, action);
        flow.addConnection(flow.getTriggerContainer(), new FlowConnection(element, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
        flow.addConnection(element, new FlowConnection(new ActionElement(flow, onError), ConnectionType.EXCEPTION, Side.EAST, Side.NORTH));
        service.addFlow(flow);
        service.setFlowEnabled(flow, true);
        return flow;
    }

    private boolean errorBranchRan() {
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The action's or trigger's settings as its flow file entry holds them. */
    private static void configure(ActionManagerService service, Describable action, String settings) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<action>" + settings + "</action>"));
        parser.next();
        action.readXml(service, parser, new ImportState());
    }

    /** The text that the element draws. */
    private static String drawnText(Widget widget, WidgetElement2 element) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888));
        element.drawFill(canvas, widget);
        ShadowCanvas shadow = shadowOf(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            text.append(shadow.getDrawnTextEvent(i).text);
        }
        return text.toString();
    }

    private ShowCustomWidgetOverlayAction showAction() {
        ShowCustomWidgetOverlayAction show = new ShowCustomWidgetOverlayAction();
        show.setName("Show clock");
        return show;
    }

    @Test
    public void showActionShowsTheWidgetAsOverlayAndHideActionRemovesIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActionManagerService service = start();
        Widget widget = new Widget("Clock");
        service.addWidget(widget);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Intent edit = new Intent(context, ActionActivity.class).putExtra("preselectedActionType", ShowCustomWidgetOverlayAction.class.getName());
        ActionActivity editor = Robolectric.buildActivity(ActionActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.overlay_name_edit_text)).setText("Clock overlay");
        ((EditText) editor.findViewById(R.id.widget_name_edit_text)).setText("Clock");
        editor.findViewById(R.id.save_button).performClick();
        ShowCustomWidgetOverlayAction show = (ShowCustomWidgetOverlayAction) service.getAction(shadowOf(editor).getResultIntent().getStringExtra("action.name"));
        assertEquals("Clock overlay", show.getOverlayName());

        runOnUnlock(service, show);
        assertTrue(WidgetOverlayManager.instance.hasOverlay("", "Clock overlay"));
        ImageView image = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (window.findViewById(R.id.image_view) != null) {
                image = (ImageView) window.findViewById(R.id.image_view);
            }
        }
        assertEquals(widget.getWidth(), image.getDrawable().getIntrinsicWidth());
        assertFalse(errorBranchRan());

        HideCustomWidgetOverlayAction hide = new HideCustomWidgetOverlayAction();
        hide.setName("Hide clock");
        configure(service, hide, "<overlayNames>Clock overlay</overlayNames>");
        runOnUnlock(service, hide);
        assertFalse(WidgetOverlayManager.instance.hasOverlay("", "Clock overlay"));
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            assertEquals(null, window.findViewById(R.id.image_view));
        }
    }

    @Test
    public void rightSwipeOnAnOverlayCellRunsItsSwipeRightAction() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActionManagerService service = start();
        Widget.ClickableActions cell = widgetWithSpeakerCell(service).getClickableRows().get(0).get(0);
        cell.putAction(GestureType.SWIPE_RIGHT, cell.getActions().remove(GestureType.CLICK));
        ShowCustomWidgetOverlayAction show = showAction();
        configure(service, show, "<overlayName>Clock overlay</overlayName><widgetName>Clock</widgetName><clickable>true</clickable>");
        runOnUnlock(service, show);

        View view = overlayCell(R.id.b_1);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 1 + 40 * i, 5, 0));
        }
        deliverServiceIntents();
        settle();
        assertTrue(speakerphoneOn());
    }

    @Test
    public void showActionWithoutOverlayPermissionTakesTheErrorBranch() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        ActionManagerService service = start();
        service.addWidget(new Widget("Clock"));

        runOnUnlock(service, showAction());
        assertTrue(errorBranchRan());
        assertTrue(WidgetOverlayManager.instance.getOverlayNames().isEmpty());
    }

    @Test
    public void widgetImageIsSavedToAFile() throws Exception {
        ActionManagerService service = start();
        service.addWidget(new Widget("Clock"));
        File file = new File(context.getFilesDir(), "clock.png");
        SaveWidgetImageFileAction save = new SaveWidgetImageFileAction();
        save.setName("Save clock");
        configure(service, save, "<path>" + file + "</path><widgetName>Clock</widgetName>");

        runOnUnlock(service, save);
        assertTrue(file.length() > 0);
        assertFalse(errorBranchRan());
    }

    @Test
    public void homeScreenWidgetRunsTheActionOfTheClickedCell() throws Exception {
        ActionManagerService service = start();
        widgetWithSpeakerCell(service);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int appWidgetId = shadowOf(appWidgetManager).createWidget(CustomAppWidgetProvider.class, R.layout.custom_appwidget);

        Intent configure = new Intent(context, CustomAppWidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        CustomAppWidgetConfigureActivity picker = Robolectric.buildActivity(CustomAppWidgetConfigureActivity.class, configure).setup().get();
        picker.pick("Clock");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        settle();
        assertTrue(service.getWidgets().get("Clock").getWidgetIds().contains(appWidgetId));

        View homeScreenView = shadowOf(appWidgetManager).getViewFor(appWidgetId);
        assertNotNull(((BitmapDrawable) ((ImageView) homeScreenView.findViewById(R.id.image_view)).getDrawable()).getBitmap());
        ViewGroup rows = (ViewGroup) homeScreenView.findViewById(R.id.click_rows_linear_layout);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.b_1).performClick();
        deliverServiceIntents();
        settle();
        assertTrue(speakerphoneOn());
    }

    @Test
    public void homeScreenWidgetIsRedrawnWhenItsRefreshAlarmGoesOff() throws Exception {
        ActionManagerService service = start();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int appWidgetId = shadowOf(appWidgetManager).createWidget(CustomAppWidgetProvider.class, R.layout.custom_appwidget);
        Widget widget = new Widget("Counter");
        widget.getWidgetIds().add(appWidgetId);
        widget.setAutoRefresh(true);
        service.addWidget(widget);
        ImageView image = (ImageView) shadowOf(appWidgetManager).getViewFor(appWidgetId).findViewById(R.id.image_view);
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        deliverServiceIntents();
        settle();
        image = (ImageView) shadowOf(appWidgetManager).getViewFor(appWidgetId).findViewById(R.id.image_view);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void clickOutsideTheCellsRunsNothing() {
        ActionManagerService service = start();
        widgetWithSpeakerCell(service);
        Intent click = new Intent(context, ActionManagerService.class).setAction("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_CLICK_CELL")
                .putExtra("widget.source", "Clock").putExtra("x", 3).putExtra("y", 0);
        controller.withIntent(click).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(speakerphoneOn());
    }

    @Test
    public void toggleAppWidgetConfiguredInItsScreenSwitchesItsGlobalVariableAndRunsItsFlow() throws Exception {
        ActionManagerService service = start();
        service.getGlobalVariables().set("global_away", false);
        GlobalVariableTrigger trigger = new GlobalVariableTrigger();
        trigger.setName("Away changed");
        configure(service, trigger, "<variable>global_away</variable>");
        addFlow(service, trigger, speakerOnAction());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int appWidgetId = shadowOf(appWidgetManager).createWidget(ToggleAppWidgetProvider.class, R.layout.toggle_appwidget);

        Intent configure = new Intent(context, ToggleAppWidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        ToggleAppWidgetConfigureActivity screen = Robolectric.buildActivity(ToggleAppWidgetConfigureActivity.class, configure).setup().get();
        ((EditText) screen.findViewById(R.id.label_edit_text)).setText("Away");
        ListView variables = (ListView) screen.findViewById(R.id.global_variable_list_view);
        for (int i = 0; i < variables.getCount(); i++) {
            if ("global_away".equals(variables.getItemAtPosition(i))) {
                variables.performItemClick(null, i, i);
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(appWidgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View view = shadowOf(appWidgetManager).getViewFor(appWidgetId);
        assertEquals("Away", ((TextView) view.findViewById(R.id.button)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.state_disabled_image_view).getVisibility());
        view.findViewById(R.id.button).performClick();
        deliverServiceIntents();
        assertEquals(Boolean.TRUE, service.getGlobalVariables().get("global_away"));

        // the trigger runs its flow 100 ms after the change
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
        assertTrue(speakerphoneOn());
        view = shadowOf(appWidgetManager).getViewFor(appWidgetId);
        assertEquals(View.VISIBLE, view.findViewById(R.id.state_enabled_image_view).getVisibility());
    }

    @Test
    public void toggleAppWidgetShowsThatTheServiceIsUnavailable() {
        start();
        controller.destroy();
        controller = null;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int appWidgetId = shadowOf(appWidgetManager).createWidget(ToggleAppWidgetProvider.class, R.layout.toggle_appwidget);
        ToggleAppWidgetProvider.refreshWidget(context, appWidgetManager, appWidgetId);
        View view = shadowOf(appWidgetManager).getViewFor(appWidgetId);
        assertEquals(context.getString(R.string.unavailable_message), ((TextView) view.findViewById(R.id.button)).getText().toString());
    }

    @Test
    public void textElementShowsTheValueOfItsVariable() {
        ActionManagerService service = start();
        service.getGlobalVariables().set("global_greeting", "Good morning");
        Widget widget = new Widget("Greeting");
        ExtendedElement text = new ExtendedElement();
        text.getProperties().setString(TextPropertyKey.TEXT, "{global_greeting}!");
        widget.addElement(text);

        assertTrue(widget.collectElementNames().contains("global_greeting"));
        assertEquals("Good morning!", drawnText(widget, text));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newImageElementShowsThePictureWhosePathIsSetInTheEditor() throws Exception {
        start();
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File file = new File(context.getFilesDir(), "red.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final WidgetActivity editor = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        editor.findViewById(R.id.add_image_button).performClick();
        clickItem("path: ");
        AlertDialog value = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(value).getView()).setText(file.getPath());
        value.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the image, fitted into the element's 150 x 100 box at the top left, covers its middle
        final int scale = editor.getWidget().getBitmapScalingFactor();
        AppStart.waitUntil(() -> editor.getWidget().renderToBitmap(null).getPixel(75 * scale, 50 * scale) == Color.RED);
        assertEquals(Color.RED, editor.getWidget().renderToBitmap(null).getPixel(75 * scale, 50 * scale));
    }

    /** Clicks the item of the dialog shown last that reads the text. */
    private static void clickItem(String text) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(text));
    }

    private void clickCellsItem(WidgetActivity editor, int text, Object... arguments) {
        editor.findViewById(R.id.clickable_cells_button).performClick();
        clickItem(context.getString(text, arguments));
    }

    /** The cell view of the shown overlay, or null. */
    private View overlayCell(int id) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (window.findViewById(id) != null) {
                return window.findViewById(id);
            }
        }
        return null;
    }

    /** Holds a finger on the view for the long press time; a click would come only on lifting it. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
    }

    @Test
    public void cellBoundToALongClickInTheEditorRunsItsActionOnALongClickUntilItIsRemoved() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActionManagerService service = start();
        service.addAction(speakerOnAction());
        WidgetActivity editor = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.name_edit_text)).setText("Clock");
        clickCellsItem(editor, R.string.widget_add_clickable_row);
        clickCellsItem(editor, R.string.widget_add_clickable_cell);
        clickCellsItem(editor, R.string.widget_clickable_cell, 1, 2, "");
        clickItem(LocalizedLabels.getLabel("GestureType.LONG_CLICK") + ": ");
        clickItem("Speaker on");
        editor.findViewById(R.id.save_button).performClick();
        ShowCustomWidgetOverlayAction show = showAction();
        configure(service, show, "<overlayName>Clock overlay</overlayName><widgetName>Clock</widgetName><clickable>true</clickable>");
        runOnUnlock(service, show);

        longPress(overlayCell(R.id.b_2));
        deliverServiceIntents();
        settle();
        assertTrue(speakerphoneOn());

        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
        editor = Robolectric.buildActivity(WidgetActivity.class, new Intent().putExtra(WidgetActivity.EXTRA_WIDGET_NAME, "Clock")).setup().get();
        clickCellsItem(editor, R.string.widget_remove_last_clickable_cell);
        editor.findViewById(R.id.save_button).performClick();
        assertNull(overlayCell(R.id.b_2));
        longPress(overlayCell(R.id.b_1));
        deliverServiceIntents();
        settle();
        assertFalse(speakerphoneOn());
    }
}
