package ch.talnofen.ppam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import ch.talnofen.ppam.androidautomagic.model.action.ScriptAction;
import ch.talnofen.ppam.androidautomagic.model.action.NotificationScreenAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetSpeakerphoneStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.VibrateAction;
import ch.talnofen.ppam.androidautomagic.model.condition.ScreenOnCondition;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowListener;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.parse.FlowDataXml;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptEditorActivity;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * The screens as a user goes through them: the launcher lists the flows, the flow editor and the
 * element editors create a flow and change, remove and undo its elements, the list switches and
 * deletes it, exported flows come back through the import, and a failing flow's notification opens
 * it from the open list.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowScreensTest {

    /** Opens the editor of the kind with a preselected type from the flow editor. */
    private static Activity openEditor(Activity flowActivity, Class<? extends Activity> editor, String typeExtra, Class<?> type,
                                       int requestCode) {
        flowActivity.startActivityForResult(new Intent(flowActivity, editor).putExtra(typeExtra, type.getName()), requestCode);
        return startedEditor(flowActivity, editor);
    }

    /** The editor that the flow editor started. */
    private static Activity startedEditor(Activity flowActivity, Class<? extends Activity> editor) {
        return Robolectric.buildActivity(editor, shadowOf(flowActivity).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Opens the editor of the kind with a preselected type, saves it and hands its result back. */
    private static void createInEditor(Activity flowActivity, Class<? extends Activity> editor, String typeExtra, Class<?> type,
                                       int requestCode) {
        saveInEditor(flowActivity, openEditor(flowActivity, editor, typeExtra, type, requestCode), null);
    }

    /** Types the text into the editor's text field if given, saves it and hands its result back to the flow editor. */
    private static void saveInEditor(Activity flowActivity, Activity editorActivity, String text) {
        if (text != null) {
            ((EditText) editorActivity.findViewById(R.id.text_edit_text)).setText(text);
        }
        editorActivity.findViewById(R.id.save_button).performClick();
        assertTrue(editorActivity.isFinishing());
        shadowOf(flowActivity).receiveResult(editorActivity.getIntent(), Activity.RESULT_OK, shadowOf(editorActivity).getResultIntent());
    }

    /** Creates a text notification on screen in the action editor; it is attached below the selected element. */
    private static void addToast(Activity flowActivity, String text) {
        saveInEditor(flowActivity, openEditor(flowActivity, ActionActivity.class, "preselectedActionType", NotificationScreenAction.class, 4), text);
    }

    /** Opens a new flow in the flow editor from the launcher's menu. */
    private static FlowActivity newFlow(FlowListActivity list) {
        shadowOf(list).clickMenuItem(R.id.menu_add_flow);
        return Robolectric.buildActivity(FlowActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Opens the first listed flow in the flow editor with a tap on its row. */
    private static FlowActivity openFromList(FlowListActivity list) {
        showList(list);
        ExpandableListView flows = list.findViewById(R.id.flow_list_view);
        // row 0 is the group header, row 1 its first flow
        flows.performItemClick(flows.getChildAt(1), 1, 0);
        return Robolectric.buildActivity(FlowActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Taps the element in the flow editor's view, which draws the flow 20 dp in from its edges. */
    private static void tap(FlowActivity flowActivity, FlowItem item) {
        View view = flowActivity.findViewById(R.id.flow_edit_view);
        float density = view.getResources().getDisplayMetrics().density;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (item.getBounds().centerX() + 20) * density,
                (item.getBounds().centerY() + 20) * density, 0));
    }

    /** Names and saves the flow in the editor, then lets the screen go off and be unlocked with the flow enabled. */
    private static void saveAndUnlock(FlowActivity flowActivity, String name) throws InterruptedException {
        ((EditText) flowActivity.findViewById(R.id.flow_name_edit_text)).setText(name);
        flowActivity.findViewById(R.id.save_button).performClick();
        ActionManagerService service = ActionManagerHolder.getService();
        Flow flow = service.getFlow(name);
        service.setFlowEnabled(flow, true);
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        service.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppStart.waitUntil(() -> flow.getRunningExecutions().isEmpty());
        AppStart.settle();
    }

    private static Flow createFlowInEditors(FlowListActivity list) {
        FlowActivity flowActivity = newFlow(list);

        createInEditor(flowActivity, TriggerActivity.class, "preselectedTriggerType", UserPresentTrigger.class, 3);
        createInEditor(flowActivity, ConditionActivity.class, "preselectedConditionType", ScreenOnCondition.class, 6);
        createInEditor(flowActivity, ActionActivity.class, "preselectedActionType", SetSpeakerphoneStateAction.class, 4);
        ((EditText) flowActivity.findViewById(R.id.flow_name_edit_text)).setText("Unlock");
        flowActivity.findViewById(R.id.save_button).performClick();

        Flow flow = ActionManagerHolder.getService().getFlow("Unlock");
        assertNotNull(flow);
        return flow;
    }

    /** Lists the flows again and lets the list lay out its rows. */
    private static void showList(FlowListActivity list) {
        list.refresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherShowsTheFlowList() {
        FlowListActivity list = AppStart.launch().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_text_view).getVisibility());

        createFlowInEditors(list);
        showList(list);
        ArrayList<String> texts = new ArrayList<>();
        AppStart.collectTexts(list.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Unlock"));
    }

    @Test
    public void flowIsCreatedWithTriggerConditionAndActionInTheEditors() {
        Flow flow = createFlowInEditors(AppStart.launch().get());

        ActionManagerService service = ActionManagerHolder.getService();
        assertTrue(flow.getTriggerContainer().getTriggers().get(0) instanceof UserPresentTrigger);
        assertTrue(service.getTriggers().containsValue(flow.getTriggerContainer().getTriggers().get(0)));
        ConditionElement condition = (ConditionElement) flow.getTriggerContainer().getConnections().get(0).getTarget();
        assertTrue(condition.getCondition() instanceof ScreenOnCondition);
        // the first element below a condition is its true branch
        assertEquals(ConnectionType.TRUE, condition.getConnections().get(0).getType());
        assertTrue(((ActionElement) condition.getConnections().get(0).getTarget()).getAction() instanceof SetSpeakerphoneStateAction);
    }

    @Test
    public void editorRefusesANameInUse() {
        FlowListActivity list = AppStart.launch().get();
        createFlowInEditors(list);
        shadowOf(list).clickMenuItem(R.id.menu_add_flow);
        FlowActivity second = Robolectric.buildActivity(FlowActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) second.findViewById(R.id.flow_name_edit_text)).setText("Unlock");

        assertFalse(second.save());
        assertFalse(second.isFinishing());
        assertEquals(1, ActionManagerHolder.getService().getFlows().size());
    }

    @Test
    public void flowIsEnabledDisabledAndDeletedFromTheList() {
        FlowListActivity list = AppStart.launch().get();
        Flow flow = createFlowInEditors(list);
        showList(list);

        View stateSwitch = list.findViewById(R.id.flow_state_button);
        stateSwitch.performClick();
        assertTrue(flow.isEnabled());
        stateSwitch.performClick();
        assertFalse(flow.isEnabled());

        list.showFlowMenu(flow, (ImageButton) list.findViewById(R.id.menu_button));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete_flow));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ActionManagerHolder.getService().getFlow("Unlock"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_text_view).getVisibility());
    }

    @Test
    public void exportedFlowIsImportedBack() throws Exception {
        FlowListActivity list = AppStart.launch().get();
        Flow flow = createFlowInEditors(list);
        ActionManagerService service = ActionManagerHolder.getService();
        Set<Flow> flows = Collections.singleton(flow);

        VirtualFile file = FlowExporter.createExportFile(service, flows, Collections.<Widget>emptySet());
        assertTrue(file.getName(), file.getName().startsWith("flow_Unlock_"));
        try (OutputStream out = file.openFileOutputStream()) {
            FlowDataXml.exportFlows(service, out, flows, Collections.<Widget>emptySet());
        }
        service.removeFlow(flow, true, false);
        assertNull(service.getTrigger(flow.getTriggerContainer().getTriggers().get(0).getName()));

        try (FileInputStream in = new FileInputStream(file.toFile())) {
            list.importFlows(in);
        }
        Flow imported = service.getFlow("Unlock");
        assertNotNull(imported);
        assertFalse(imported.isEnabled());
        assertEquals(3, imported.getContainers().size());
    }

    @Test
    public void countLoopAddedInTheFlowEditorRunsItsBodyThatManyTimes() throws Exception {
        FlowActivity flowActivity = newFlow(AppStart.launch().get());
        createInEditor(flowActivity, TriggerActivity.class, "preselectedTriggerType", UserPresentTrigger.class, 3);
        shadowOf(flowActivity).clickMenuItem(2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) flowActivity.findViewById(R.id.flow_name_edit_text)).setText("Loop");
        flowActivity.findViewById(R.id.save_button).performClick();

        ActionManagerService service = ActionManagerHolder.getService();
        Flow flow = service.getFlow("Loop");
        service.setFlowEnabled(flow, true);
        final int[] vibrations = {0};
        flow.addFlowExecutionListener((FlowListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{FlowListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onActionExecuted") && args[3] instanceof VibrateAction) {
                        vibrations[0]++;
                    }
                    return null;
                }));
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        service.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // the expression condition is evaluated in the background
        AppStart.waitUntil(() -> flow.getRunningExecutions().isEmpty());
        assertEquals(2, vibrations[0]);
    }

    @Test
    public void scriptEditorOpensFromTheScriptActionAndReturnsTheEditedScript() {
        FlowListActivity list = AppStart.launch().get();
        FlowActivity flowActivity = newFlow(list);
        Activity actionEditor = openEditor(flowActivity, ActionActivity.class, "preselectedActionType", ScriptAction.class, 4);
        actionEditor.findViewById(R.id.script_text_view).performClick();

        Intent intent = shadowOf(actionEditor).getNextStartedActivityForResult().intent;
        assertNotNull(list.getPackageManager().resolveActivity(intent, 0));
        ScriptEditorActivity scriptEditor = Robolectric.buildActivity(ScriptEditorActivity.class, intent).setup().get();
        ((EditText) scriptEditor.findViewById(R.id.script_edit_text)).setText("a = 2");
        scriptEditor.findViewById(R.id.ok_button).performClick();
        shadowOf(actionEditor).receiveResult(intent, Activity.RESULT_OK, shadowOf(scriptEditor).getResultIntent());
        assertEquals("a = 2", ((EditText) actionEditor.findViewById(R.id.script_edit_text)).getText().toString());
    }

    @Test
    public void globalVariableIsChangedInItsEditorAndKeptOverARestart() {
        FlowListActivity list = AppStart.launch().get();
        ActionManagerHolder.getService().getGlobalVariables().set("global_name", "Anna");
        shadowOf(list).clickMenuItem(R.id.menu_global_variables);
        Activity variables = Robolectric.buildActivity(GlobalVariablesActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((ListView) variables.findViewById(R.id.variables_list_view)).performItemClick(null, 0, 0);
        ValueEditDialog dialog = (ValueEditDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.string_edit_text)).setText("Bob");
        dialog.getOkButton().performClick();

        // the service starts again after its process ended, reading what was stored
        Robolectric.buildService(ActionManagerService.class).create();
        assertEquals("Bob", ActionManagerHolder.getService().getGlobalVariables().get("global_name"));
    }

    @Test
    public void dateVariableStaysADateWhenSavedInItsEditor() {
        FlowListActivity list = AppStart.launch().get();
        ActionManagerHolder.getService().getGlobalVariables().set("global_time", 1699999980000L);
        shadowOf(list).clickMenuItem(R.id.menu_global_variables);
        Activity variables = Robolectric.buildActivity(GlobalVariablesActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((ListView) variables.findViewById(R.id.variables_list_view)).performItemClick(null, 0, 0);
        ((ValueEditDialog) ShadowDialog.getLatestDialog()).getOkButton().performClick();
        assertEquals(1699999980000L, ActionManagerHolder.getService().getGlobalVariables().get("global_time"));
    }

    @Test
    public void flowsOfGroupsSpelledInAnotherCaseAreAllListed() {
        FlowListActivity list = AppStart.launch().get();
        for (String group : new String[]{"Home", "home"}) {
            Flow flow = new Flow();
            flow.setName(group + " flow");
            flow.setGroup(group);
            ActionManagerHolder.getService().addFlow(flow);
        }
        showList(list);
        FlowListAdapter adapter = (FlowListAdapter) ((ExpandableListView) list.findViewById(R.id.flow_list_view)).getExpandableListAdapter();
        int listed = 0;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listed += adapter.getChildrenCount(i);
        }
        assertEquals(2, listed);
    }

    @Test
    public void editedFlowKeepsItsGroup() {
        FlowListActivity list = AppStart.launch().get();
        createFlowInEditors(list);
        FlowActivity flowActivity = openFromList(list);
        ((EditText) flowActivity.findViewById(R.id.flow_group_edit_text)).setText("Power");
        flowActivity.findViewById(R.id.save_button).performClick();

        openFromList(list).findViewById(R.id.save_button).performClick();
        assertEquals("Power", ActionManagerHolder.getService().getFlow("Unlock").getGroup());
    }

    @Test
    public void actionEditedInTheFlowRunsOnceWithItsNewText() throws Exception {
        FlowListActivity list = AppStart.launch().get();
        FlowActivity flowActivity = newFlow(list);
        createInEditor(flowActivity, TriggerActivity.class, "preselectedTriggerType", UserPresentTrigger.class, 3);
        addToast(flowActivity, "Old");
        ((EditText) flowActivity.findViewById(R.id.flow_name_edit_text)).setText("Toast");
        flowActivity.findViewById(R.id.save_button).performClick();

        FlowActivity editor = openFromList(list);
        tap(editor, editor.getFlow().getContainers().get(1));
        shadowOf(editor).clickMenuItem(3); // Edit
        saveInEditor(editor, startedEditor(editor, ActionActivity.class), "New");
        saveAndUnlock(editor, "Toast");

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("New", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removedElementDoesNotRun() throws Exception {
        FlowActivity flowActivity = newFlow(AppStart.launch().get());
        createInEditor(flowActivity, TriggerActivity.class, "preselectedTriggerType", UserPresentTrigger.class, 3);
        addToast(flowActivity, "A");
        addToast(flowActivity, "B");
        tap(flowActivity, flowActivity.getFlow().getContainers().get(2));
        shadowOf(flowActivity).clickMenuItem(4); // Delete
        saveAndUnlock(flowActivity, "Toasts");

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("A", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addedElementIsUndoneAndRedone() {
        FlowActivity flowActivity = newFlow(AppStart.launch().get());
        createInEditor(flowActivity, TriggerActivity.class, "preselectedTriggerType", UserPresentTrigger.class, 3);
        addToast(flowActivity, "A");
        Flow flow = flowActivity.getFlow();

        shadowOf(flowActivity).clickMenuItem(5); // Undo
        assertEquals(1, flow.getContainers().size());
        assertTrue(flow.getTriggerContainer().getConnections().isEmpty());

        shadowOf(flowActivity).clickMenuItem(6); // Redo
        assertEquals(2, flow.getContainers().size());
        assertTrue(((ActionElement) flow.getTriggerContainer().getConnections().get(0).getTarget()).getAction() instanceof NotificationScreenAction);
    }

    /** Creates the flow "Broken", whose script fails when the screen is unlocked, and returns the intent of a tap on its error notification. */
    private static Intent brokenFlowsNotificationTap(FlowListActivity list) throws InterruptedException {
        FlowActivity flowActivity = newFlow(list);
        createInEditor(flowActivity, TriggerActivity.class, "preselectedTriggerType", UserPresentTrigger.class, 3);
        Activity script = openEditor(flowActivity, ActionActivity.class, "preselectedActionType", ScriptAction.class, 4);
        ((EditText) script.findViewById(R.id.script_edit_text)).setText("a = join(1, \",\")");
        saveInEditor(flowActivity, script, null);
        saveAndUnlock(flowActivity, "Broken");

        Notification error = shadowOf((NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .filter(n -> list.getString(R.string.flow_ended_with_an_error_title, "Broken").equals(n.extras.getString(Notification.EXTRA_TITLE)))
                .findFirst().get();
        return shadowOf(error.contentIntent).getSavedIntent();
    }

    @Test
    public void tappingAFailingFlowsNotificationWhileTheListIsOpenOpensThatFlow() throws Exception {
        ActivityController<FlowListActivity> controller = AppStart.launch();
        FlowListActivity list = controller.get();
        Intent tap = brokenFlowsNotificationTap(list);
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, tap.getFlags() & flags);
        // the list is on top of the running task again, and a SINGLE_TOP activity on top gets the intent
        controller.newIntent(tap);
        FlowActivity opened = Robolectric.buildActivity(FlowActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Broken", ((EditText) opened.findViewById(R.id.flow_name_edit_text)).getText().toString());
    }

    @Test
    public void listOpenedFromAFailingFlowsNotificationDoesNotOpenTheFlowAgainWhenRecreated() throws Exception {
        Intent tap = brokenFlowsNotificationTap(AppStart.launch().get());
        // a tap while the app is closed starts a new list, which opens the flow
        ActivityController<FlowListActivity> controller = Robolectric.buildActivity(FlowListActivity.class, tap).setup();
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void elementAddedInTheWidgetEditorIsUndoneAndRedone() {
        FlowListActivity list = AppStart.launch().get();
        shadowOf(list).clickMenuItem(R.id.menu_widgets);
        WidgetListActivity widgets = Robolectric.buildActivity(WidgetListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(widgets).clickMenuItem(R.id.menu_add_widget);
        WidgetActivity editor = Robolectric.buildActivity(WidgetActivity.class, shadowOf(widgets).getNextStartedActivity()).setup().get();
        int elements = editor.getWidget().getElements().size();
        editor.findViewById(R.id.add_text_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf(editor).clickMenuItem(1); // Undo
        assertEquals(elements, editor.getWidget().getElements().size());
        shadowOf(editor).clickMenuItem(2); // Redo
        assertEquals(elements + 1, editor.getWidget().getElements().size());
    }
}
