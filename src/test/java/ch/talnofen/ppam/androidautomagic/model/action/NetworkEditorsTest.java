package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.trigger.HttpRequestTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each network action, and the HTTP request trigger, opens in its editor with its form, is saved
 * from there, and reads back equal from the data file after a restart of the service.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkEditorsTest {

    private static final List<Class<? extends Action>> TYPES = Arrays.asList(
            FtpUploadFileAction.class, FtpUploadFilesAction.class, FtpDownloadFilesAction.class, FtpDeleteFilesAction.class,
            FtpCreateDirectoriesAction.class, FtpInitVariableFileListAction.class, ExecuteSshCommandAction.class,
            HttpRequestAction.class, WriteHttpResponseTextAction.class, WriteHttpResponseFileAction.class,
            DeleteHttpRequestCookiesAction.class, DownloadUrlAction.class, OpenBrowserUrlAction.class, SendWakeOnLanPacketAction.class,
            MailGmailAction.class, DropboxUploadFileAction.class, DropboxUploadFilesAction.class, DropboxDownloadFilesAction.class,
            DropboxDeleteFilesAction.class, DropboxCreateDirectoriesAction.class, DropboxInitVariableFileListAction.class,
            GoogleDriveUploadFilesAction.class, GoogleDriveDownloadFilesAction.class, GoogleDriveDeleteFilesAction.class,
            GoogleDriveCreateDirectoriesAction.class, GoogleDriveInitVariableFileListAction.class, PostTweetAction.class,
            PostTwitterDirectMessageAction.class);

    private static List<ActionConfig> networkActions(ActionManagerService service) {
        List<ActionConfig> actions = new ArrayList<>();
        for (Class<? extends Action> type : TYPES) {
            for (ActionConfig action : service.getActionMap().values()) {
                if (action.getClass() == type) {
                    actions.add(action);
                }
            }
        }
        return actions;
    }

    @Test
    public void eachActionIsSavedFromItsEditorAndReadBack() {
        ServiceController<ActionManagerService> controller = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        for (Class<? extends Action> type : TYPES) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionActivity.class).putExtra("preselectedActionType", type.getName());
            ActionActivity editor = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
            editor.findViewById(R.id.save_button).performClick();
            assertTrue(type.getSimpleName(), editor.isFinishing());
        }
        Intent triggerIntent = new Intent(RuntimeEnvironment.getApplication(), TriggerActivity.class).putExtra("preselectedTriggerType", HttpRequestTrigger.class.getName());
        TriggerActivity triggerEditor = Robolectric.buildActivity(TriggerActivity.class, triggerIntent).setup().get();
        triggerEditor.findViewById(R.id.save_button).performClick();
        assertTrue(triggerEditor.isFinishing());
        ActionManagerService service = controller.get();
        List<ActionConfig> saved = networkActions(service);
        assertEquals(TYPES.size(), saved.size());
        Trigger2 trigger = httpRequestTrigger(service);
        assertNotNull(trigger);
        service.saveData();

        controller.destroy();
        Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        assertEquals(saved, networkActions(ActionManagerHolder.getService()));
        assertEquals(trigger, httpRequestTrigger(ActionManagerHolder.getService()));
    }

    private static Trigger2 httpRequestTrigger(ActionManagerService service) {
        for (Trigger2 trigger : service.getTriggerMap().values()) {
            if (trigger instanceof HttpRequestTrigger) {
                return trigger;
            }
        }
        return null;
    }
}
