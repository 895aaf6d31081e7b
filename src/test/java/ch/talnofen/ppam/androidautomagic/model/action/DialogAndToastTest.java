package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.MessageDialogActivity;
import ch.talnofen.ppam.androidautomagic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Messages to the user: the message dialog holds the flow until its button is pressed, and a text
 * notification on screen is shown as a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogAndToastTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    @Test
    public void messageDialogHoldsTheFlowUntilItsButton() throws Exception {
        runner.flow("Message", true,
                runner.action(new MessageDialogAction(), "message", "<title>T</title><message>Hello {flow_name}</message><buttonLabel>OK</buttonLabel><timeoutEnabled>false</timeoutEnabled><timeout>60000</timeout>"),
                runner.action(new CopyTextToClipboardAction(), "after", "<text>closed</text>"));

        runner.unlock();
        // The flow is held by the open dialog, so the following clipboard action has not run yet.
        assertNull(runner.clipboard());

        // The dialog is started as an activity. Its intent is built into a live activity so the
        // button can be pressed.
        Intent shown = shadowOf((Application) runner.context).getNextStartedActivity();
        MessageDialogActivity dialog = Robolectric.buildActivity(MessageDialogActivity.class, shown).setup().get();
        // {flow_name} is replaced by the flow's name, so "Hello {flow_name}" becomes "Hello
        // Message".
        assertEquals("Hello Message", ((TextView) dialog.findViewById(R.id.message_text_view)).getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        runner.unlock();

        // The flow resumes only after the button press, so "closed" shows the second action ran
        // after the dialog.
        assertEquals("closed", runner.clipboard());
    }

    @Test
    public void textIsShownAsToast() throws Exception {
        runner.flow("Toast", true, runner.action(new NotificationScreenAction(), "toast", "<showText>true</showText><text>Hi {flow_name}</text><durationLong>false</durationLong><customPosition>false</customPosition>"));

        runner.unlock();

        // "Hi {flow_name}" in the flow "Toast" becomes "Hi Toast".
        assertEquals("Hi Toast", ShadowToast.getTextOfLatestToast());
        assertNull(runner.clipboard());
    }
}
