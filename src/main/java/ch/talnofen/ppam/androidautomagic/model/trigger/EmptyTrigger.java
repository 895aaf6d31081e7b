/*
 * Defines a trigger that does nothing. Registering succeeds without listening for anything.
 * Unregistering, XML reading and XML writing have no effect, and its default name is always the
 * empty string.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * An empty trigger.
 */
public class EmptyTrigger extends Trigger {

    /**
     * The name is stored, but getDefaultName(Context) still returns "".
     */
    public EmptyTrigger(String name) {
        setName(name);
    }

    @Override
    public boolean register(final ActionManagerService service) {
        // Reports success, so callers treat the trigger as registered even though no listener is
        // added to the service.
        return true;
    }

    @Override
    public void unregister(final ActionManagerService service) {
        // nothing
    }

    @Override
    public void readXml(final ActionManagerService service, final XmlPullParser parser, final ImportState importState) {
        // nothing
    }

    @Override
    public void writeXml(final ActionManagerService service, final XmlSerializer serializer, final boolean allSettings) {
        // nothing
    }

    @Override
    public String getDefaultName(Context context) {
        return "";
    }
}
