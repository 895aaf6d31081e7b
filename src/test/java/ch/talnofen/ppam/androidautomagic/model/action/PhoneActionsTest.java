package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/**
 * Phone actions: a call is started through the system's call activity (from the background this
 * needs the overlay permission too); without the phone permissions the action takes the error
 * branch instead. The phone's telephony state and its contacts are read into variables.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneActionsTest {

    /** The contacts provider with two visible contacts in no group. */
    public static class Contacts extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name"});
            // Only a URI ending in "contacts" gets rows; every other query gets an empty cursor
            // with the same column, so no contact is in a group.
            if ("contacts".equals(uri.getLastPathSegment())) {
                // The rows are unsorted, and sortOrder is ignored, so the sorted list asserted
                // below comes from the action itself.
                cursor.addRow(new Object[]{"Ben"});
                cursor.addRow(new Object[]{"Anna"});
            }
            return cursor;
        }
    }

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private void callFlow() throws Exception {
        runner.flow("Call", true, runner.action(new CallNumberAction(), "call", "<sim></sim><number>123</number><directlyInitiateCall>true</directlyInitiateCall>"));
    }

    @Test
    public void numberIsCalled() throws Exception {
        shadowOf((Application) runner.context).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        // The call is started from the background, which needs the overlay permission as well as
        // the phone permissions.
        ShadowSettings.setCanDrawOverlays(true);
        callFlow();

        runner.unlock();

        Intent call = shadowOf((Application) runner.context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:123", call.getDataString());
        // Nothing reached the clipboard, so the error branch did not run.
        assertNull(runner.clipboard());
    }

    @Test
    public void missingPermissionTakesTheErrorBranch() throws Exception {
        // Only CALL_PHONE is denied; that alone is enough to take the error branch.
        shadowOf((Application) runner.context).denyPermissions(Manifest.permission.CALL_PHONE);
        callFlow();

        runner.unlock();

        // No call activity is started when the permission is missing.
        assertNull(shadowOf((Application) runner.context).getNextStartedActivity());
        assertEquals("error", runner.clipboard());
    }

    @Test
    public void phoneInfoIsStoredInVariables() throws Exception {
        shadowOf((Application) runner.context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The shadow's operator name is what the action reads into the variable "operator".
        shadowOf((TelephonyManager) runner.context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Operator");
        runner.flow("Info", true,
                runner.action(new InitVariablesPhoneInfoAction(), "info", "<sim></sim><isVariableNetworkOperatorName>true</isVariableNetworkOperatorName>"
                        + "<variableNetworkOperatorName>operator</variableNetworkOperatorName>"),
                runner.action(new CopyTextToClipboardAction(), "show", "<text>{operator}</text>"));

        runner.unlock();

        assertEquals("Operator", runner.clipboard());
    }

    @Test
    public void contactNamesAreListed() throws Exception {
        shadowOf((Application) runner.context).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registered under the contacts authority, so the action's queries reach Contacts instead
        // of a real provider.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        runner.flow("Contacts", true,
                runner.action(new InitVariableContactListAction(), "contacts", "<all>true</all><groupNames></groupNames><variable>names</variable>"),
                runner.action(new CopyTextToClipboardAction(), "show", "<text>{names}</text>"));

        runner.unlock();

        // Sorted by name ("Anna" before "Ben") and written as a list.
        assertEquals("[Anna, Ben]", runner.clipboard());
    }
}
