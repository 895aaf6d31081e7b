/*
 * Defines an action that does nothing but report itself finished, so a flow passes straight
 * through it.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class DoNothingAction extends Action {

    public DoNothingAction() {
        // Unlike DeleteHttpRequestCookiesAction, which leaves the name untouched in its
        // constructor, this action starts with an empty name.
        setName("");
    }

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.action_do_nothing_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext context, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        // Finishes at once with no error, on the calling thread, without any background task.
        flow.actionFinished(context, connection, (ActionElement) item, this, null, executionContext);
    }

    /**
     * There is no setting to save, so writeXml writes no elements and readXml reads none, leaving
     * the parser where it is.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean exportAsTemplate) {
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) {
    }

}
