/*
 * Marks cookies in the cookie store shared with HttpRequestAction as expired when their domain
 * matches a configured list, and keeps that list as the action's only setting. execute resolves
 * variables in domainList on a background task, then walks every stored cookie and sets max age 0
 * on each one whose domain matches a glob from the list or, failing that, an entry under
 * HttpCookie domain rules. It then reports completion to the flow. The same domainList field is
 * written and read as XML, edited through an EditText, and feeds the default name, equality, hash
 * and search filter.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DeleteHttpRequestCookiesAction extends Action {
    private static final Logger LOGGER = Logger.getLogger(DeleteHttpRequestCookiesAction.class.getName());

    /**
     * Raw domain list as typed, possibly holding variables; it starts as "*", the same value the
     * editor shows for a new action. equals and hashCode dereference it, so it must not be null.
     */
    private String domainList = "*";

    public DeleteHttpRequestCookiesAction() {
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, domainList);
    }

    /**
     * Takes the list as a parameter rather than reading the field, so the editor can show a name
     * for text not yet saved into domainList.
     */
    private String buildDefaultName(Context context, String domainList) {
        return context.getResources().getString(R.string.action_delete_http_request_cookies_default_name, domainList);
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection,
                        final FlowItem item, final ExecutionContext executionContext) {
        new BackgroundTask2<Void>() {
            private String pattern;

            @Override
            public Void doInBackground() {
                // Variables are resolved on each run, so the stored domainList keeps them
                // unresolved and each run may match a different set of domains.
                pattern = VariableResolver.formatWithFlowContext(context, domainList);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // The result value is ignored; the call is made so that anything it throws
                    // goes to the catch below and is reported to the flow as a failure.
                    getResult();

                    // The isLoggable guards skip building the message strings when the level is
                    // off.
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, LogFormatter.format(flow, DeleteHttpRequestCookiesAction.this)
                                + " Deleting cookies where domain matches '" + pattern + "'");
                    }


                    // setMaxAge(0) only marks a cookie as expired. The glob test runs first, so
                    // the domain test is reached only for cookies that no glob matched, and the
                    // two log messages tell which test hit.
                    for (HttpCookie cookie : HttpRequestAction.cookieManager.getCookieStore().getCookies()) {
                        if (GlobUtils.matchesAnyGlob(cookie.getDomain(), pattern)) {
                            cookie.setMaxAge(0);
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE, LogFormatter.format(flow, DeleteHttpRequestCookiesAction.this)
                                        + " Marked cookie with name " + cookie.getName() + " of domain " + cookie.getDomain() + " as expired (matched by pattern)");
                            }
                        } else if (matchesAnyDomain(cookie.getDomain(), pattern)) {
                            cookie.setMaxAge(0);
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE, LogFormatter.format(flow, DeleteHttpRequestCookiesAction.this)
                                        + " Marked cookie with name " + cookie.getName() + " of domain " + cookie.getDomain() + " as expired (matched by domain)");
                            }
                        }
                    }

                    // Success and failure both end in actionFinished, with null here and the
                    // throwable in the catch, so the flow continues from this action either way.
                    flow.actionFinished(context, connection, (ActionElement) item, DeleteHttpRequestCookiesAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, DeleteHttpRequestCookiesAction.this) + " failed", t);
                    }

                    flow.actionFinished(context, connection, (ActionElement) item, DeleteHttpRequestCookiesAction.this, t, executionContext);
                }
            }
        }.start();
    }

    public static boolean matchesAnyDomain(String domain, String domainList) {
        for (String pattern : ListParser.parseLine(domainList)) {
            if (HttpCookie.domainMatches(domain, pattern)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean exportAsTemplate) throws IOException {
        // Writes useDefaultName, name and domainList as sibling elements; readXml matches these
        // exact tag names, so renaming one here breaks loading of saved actions.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "domainList").text(domainList).endTag("", "domainList");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String attributeName = null;
        // Reads events until the closing action tag or the end of the document; each TEXT event
        // goes to the most recent start tag, and unknown tags are skipped.
        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    attributeName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text between elements belongs to no attribute
                    attributeName = null;
                    break;
                case XmlPullParser.TEXT:
                    String valueStr = parser.getText();
                    if (attributeName != null) {
                        if ("useDefaultName".equals(attributeName)) {
                            // parseBoolean gives true only for "true" in any letter case; any
                            // other text gives false.
                            useDefaultName = Boolean.parseBoolean(valueStr);
                        } else if ("name".equals(attributeName)) {
                            name = valueStr;
                        } else if ("domainList".equals(attributeName)) {
                            domainList = valueStr;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup infoLayout, ActionConfig existingAction) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        inflater.inflate(R.layout.action_delete_http_request_cookies, infoLayout);

        final EditText domainListEditText = (EditText) infoLayout.findViewById(R.id.domain_list_edit_text);
        // A new action, or an existing one of another type, gets "*" so the field starts filled.
        if (existingAction instanceof DeleteHttpRequestCookiesAction) {
            DeleteHttpRequestCookiesAction action = (DeleteHttpRequestCookiesAction) existingAction;

            domainListEditText.setText(action.domainList);
        } else {
            domainListEditText.setText("*");
        }

        ScriptHelper.attach(activity.getApplicationContext(), domainListEditText);

        // Updates the suggested name on every edit so it tracks the list as typed.
        domainListEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                activity.setDefaultName(buildDefaultName(activity, domainListEditText.getText().toString()));
            }
        });

        // setText ran before the watcher was attached, so the watcher never saw it; this call sets
        // the name once for the starting text.
        activity.setDefaultName(buildDefaultName(activity, domainListEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup infoLayout) {
        EditText domainListEditText = (EditText) infoLayout.findViewById(R.id.domain_list_edit_text);
        // Copies the edited text back; within the editor, this is the step that changes
        // domainList.
        domainList = domainListEditText.getText().toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        if (!super.equals(other)) {
            return false;
        }
        // domainList takes part in equality after the base fields checked by super.equals, and
        // hashCode folds it in the same way, so equal actions hash alike.
        DeleteHttpRequestCookiesAction otherAction = (DeleteHttpRequestCookiesAction) other;
        return (domainList.equals(otherAction.domainList));
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + domainList.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        // Search filters see both the name and the raw, unresolved domain list.
        return matcher.matches(getName(), domainList);
    }

}
