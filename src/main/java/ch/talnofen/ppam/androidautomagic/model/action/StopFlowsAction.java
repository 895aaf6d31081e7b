/*
 * Stops the running executions of every registered flow whose name fully matches one of the
 * include glob patterns and none of the exclude glob patterns. Both pattern lists are kept as raw
 * text, filled from the editor view, saved and loaded as XML, and also used for equality, search
 * filtering, flow renaming and option lookup. On execution, variables in the lists are resolved
 * inside a BackgroundTask2's doInBackground. The resolved text is parsed, matched against the
 * flows and reported to flow.actionFinished later in onFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ActionType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.FlowNamePickers;
import ch.talnofen.ppam.androidautomagic.util.FlowUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class StopFlowsAction extends Action implements ActionType {

  private static final Logger logger = Logger.getLogger(StopFlowsAction.class.getName());

  /**
   * Raw include list text, possibly containing variable expressions that are only resolved at
   * execution. It is also the only value shown in the default name.
   */
  @NonNull
  private String includeFlowNamePatternList = "";
  /**
   * Raw exclude list text; a flow matching any of these patterns is left running even when an
   * include pattern matches it.
   */
  @NonNull
  private String excludeFlowNamePatternList = "";

  @Override
  @NonNull
  public String getDefaultName(@NonNull Context context) {
    return buildName(context, includeFlowNamePatternList);
  }

  /**
   * Builds the default name from the include list alone, so editing only the exclude list never
   * changes the generated name.
   */
  @NonNull
  private String buildName(@NonNull Context context,
                           @NonNull String includeFlowNamePatternList) {
    return context.getResources().getString(R.string.action_stop_flows_default_name, includeFlowNamePatternList);
  }

  /**
   * Returns as soon as the task is started; the flow only continues when onFinished calls
   * flow.actionFinished.
   */
  @Override
  public void execute(@NonNull final Flow flow, @NonNull final FlowContext flowContext, @Nullable final FlowConnection previousFlowElementConnection,
                      @NonNull final FlowItem flowElement, @NonNull final ExecutionContext executionContext) {
    final ActionManagerService actionManager = executionContext.getActionManager();

    final BackgroundTask2 task = new BackgroundTask2() {
      // Resolved list strings handed from doInBackground to onFinished; they stay null if
      // resolution never completed.
      @Nullable
      private String includeFlowNames;
      @Nullable
      private String excludeFlowNames;

      @Override
      @Nullable
      public Void doInBackground() {
        // Resolves variables against the calling flow's context, so an entry such as the
        // getFlowNamesByGroup expression offered by getVariableNames can expand to several names.
        includeFlowNames = VariableResolver.formatWithFlowContext(flowContext, includeFlowNamePatternList);
        excludeFlowNames = VariableResolver.formatWithFlowContext(flowContext, excludeFlowNamePatternList);

        return null;
      }

      @Override
      protected void onFinished() {
        try {
          // The returned value is discarded. The call stays ahead of parsing so anything it throws
          // lands in the catch block and ends the action with that error.
          getResult();

          // Each parsed entry is turned from a glob into a regex and compiled; a malformed entry
          // makes Pattern.compile throw, which fails the whole action before any flow is stopped.
          ArrayList<String> includeFlowNamePatternList = ListParser.parseLine(includeFlowNames);
          ArrayList<Pattern> includePatterns = new ArrayList<>();
          for (String includeFlowNamePattern : includeFlowNamePatternList) {
            String globNameMatcherPattern = GlobUtils.globToRegex(includeFlowNamePattern);
            Pattern pattern = Pattern.compile(globNameMatcherPattern);
            includePatterns.add(pattern);
          }

          ArrayList<String> excludeFlowNamePatternList = ListParser.parseLine(excludeFlowNames);
          ArrayList<Pattern> excludePatterns = new ArrayList<>();
          for (String excludeFlowNamePattern : excludeFlowNamePatternList) {
            String globNameMatcherPattern = GlobUtils.globToRegex(excludeFlowNamePattern);
            final Pattern pattern = Pattern.compile(globNameMatcherPattern);
            excludePatterns.add(pattern);
          }

          // Only the include list is validated against the existing flows; exclude entries that
          // match nothing are accepted silently.
          FlowUtils.validateFlowPatternsMatch(actionManager, includeFlowNamePatternList, includePatterns);

          // All registered flows are checked, the calling flow included, so an include pattern
          // matching its own name also marks the current execution stopped.
          Collection<Flow> flows = actionManager.getFlows().values();
          for (Flow otherFlow : flows) {
            // The break below ends this inner loop once a flow is stopped, so a flow matched by
            // several include patterns is handled only once. An excluded flow has no break and
            // logs its skip message once per matching include pattern.
            for (Pattern includePattern : includePatterns) {
              // matches() needs the whole name to match, so a pattern equal to Alarm does not
              // select a flow named Alarm morning.
              if (includePattern.matcher(otherFlow.getName()).matches()) {
                if (matchesAnyPattern(otherFlow, excludePatterns)) {
                  if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(flow, StopFlowsAction.this) + " Not stopping Flow '" + otherFlow.getName() + "', an exclude pattern matches");
                  }
                } else {
                  if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(flow, StopFlowsAction.this) + " stopping Flow '" + otherFlow.getName() + "', includePattern '" +
                        includePattern.toString() + "' matches.");
                  }
                  // The policy is applied on otherFlow, once for each flow being stopped.
                  otherFlow.getExecutionPolicy().resume();
                  // Copies the running executions so the loop does not walk the flow's live
                  // collection while executions are being flagged.
                  ArrayList<FlowContext> runningExecutions = new ArrayList<>(otherFlow.getRunningExecutions());
                  if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(flow, StopFlowsAction.this) + " flow is executing " + runningExecutions.size() + " times");
                  }
                  for (FlowContext runningFlowContext : runningExecutions) {
                    // Only sets the stopped flag on each execution; nothing here waits for them to
                    // end before the action finishes.
                    runningFlowContext.setStopped(true);
                  }
                  break;
                }
              }
            }
          }

          // A null error reports success, even when no flow matched.
          flow.actionFinished(flowContext, previousFlowElementConnection, (ActionElement) flowElement, StopFlowsAction.this, null, executionContext);
        } catch (Throwable e) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, StopFlowsAction.this) + " failed", e);
          }
          flow.actionFinished(flowContext, previousFlowElementConnection, (ActionElement) flowElement, StopFlowsAction.this, e, executionContext);
        }
      }
    };

    task.start();
  }

  /**
   * Returns false for an empty list, so with no exclude patterns every included flow is stopped.
   */
  private boolean matchesAnyPattern(@NonNull Flow flow, @NonNull ArrayList<Pattern> excludePatterns) {
    for (Pattern excludePattern : excludePatterns) {
      if (excludePattern.matcher(flow.getName()).matches()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes the same four element names that readXml recognises; the pattern lists are stored
   * unresolved.
   */
  @Override
  public void writeXml(@NonNull ActionManagerService actionManager, @NonNull XmlSerializer serializer, boolean isRoot) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");

    serializer.startTag("", "includeFlowNamePatternList").text(includeFlowNamePatternList).endTag("", "includeFlowNamePatternList");
    serializer.startTag("", "excludeFlowNamePatternList").text(excludeFlowNamePatternList).endTag("", "excludeFlowNamePatternList");
  }

  /**
   * Reads until the closing action tag or the end of the document. Each text event is assigned by
   * the most recent start tag, and unknown tags are ignored. An empty element produces no text
   * event, so that field keeps its current value.
   */
  @Override
  public void readXml(@NonNull ActionManagerService actionManager, @NonNull XmlPullParser parser, @NonNull ImportState importState)
      throws IOException, XmlPullParserException {

    String currentTag = null;
    while (true) {
      int next = parser.next();
      switch (next) {
        case XmlPullParser.END_DOCUMENT:
          return;
        case XmlPullParser.START_TAG:
          currentTag = parser.getName();
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(currentTag)) {
              name = text;
            } else if ("includeFlowNamePatternList".equals(currentTag)) {
              includeFlowNamePatternList = text;
            } else if ("excludeFlowNamePatternList".equals(currentTag)) {
              excludeFlowNamePatternList = text;
            }
          }
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          }
          // Clearing the tag after each end tag keeps whitespace between elements from overwriting
          // the last field read.
          currentTag = null;
          break;
      }
    }
  }

  /**
   * Fills both fields from oldAction only when it is also a StopFlowsAction, otherwise leaves them
   * empty. Pickers and script help are bound to both fields, the flow validator only to the
   * include field.
   */
  @Override
  public void createEditorView(@NonNull final ActionActivity actionActivity, @NonNull ViewGroup layout, @NonNull ActionConfig oldAction) {
    final LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    //noinspection ConstantConditions
    inflater.inflate(R.layout.action_stop_flows, layout);

    final EditText includeFlowNamePatternEditText = (EditText) layout.findViewById(R.id.include_flow_name_pattern_list_edit_text);
    final Button pickIncludeFlowName = (Button) layout.findViewById(R.id.pick_include_flow_name_button);
    final EditText excludeFlowNamePatternEditText = (EditText) layout.findViewById(R.id.exclude_flow_name_pattern_list_edit_text);
    final Button pickExcludeFlowName = (Button) layout.findViewById(R.id.pick_exclude_flow_name_button);

    if (oldAction instanceof StopFlowsAction) {
      StopFlowsAction stopFlowsAction = (StopFlowsAction) oldAction;
      includeFlowNamePatternEditText.setText(stopFlowsAction.includeFlowNamePatternList);
      excludeFlowNamePatternEditText.setText(stopFlowsAction.excludeFlowNamePatternList);
    } else {
      includeFlowNamePatternEditText.setText("");
      excludeFlowNamePatternEditText.setText("");
    }

    FlowNamePickers.bindFlowNamesPicker(actionActivity, actionActivity.getActionManagerService(), includeFlowNamePatternEditText, pickIncludeFlowName);
    FlowNamePickers.bindFlowNamesPicker(actionActivity, actionActivity.getActionManagerService(), excludeFlowNamePatternEditText, pickExcludeFlowName);
    ScriptHelper.attach(actionActivity.getApplicationContext(), includeFlowNamePatternEditText);
    ScriptHelper.attach(actionActivity.getApplicationContext(), excludeFlowNamePatternEditText);

    FlowUtils.attachFlowValidator(actionActivity.getActionManagerService(), includeFlowNamePatternEditText);

    // Registered on both fields, yet it always rebuilds the name from the include text, so exclude
    // edits leave the name unchanged.
    final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(@Nullable Editable s) {
        actionActivity.setDefaultName(buildName(actionActivity, includeFlowNamePatternEditText.getText().toString()));
      }
    };
    includeFlowNamePatternEditText.addTextChangedListener(textWatcher);
    excludeFlowNamePatternEditText.addTextChangedListener(textWatcher);
    // Sets the default name once up front so it matches the prefilled text before the user types
    // anything.
    actionActivity.setDefaultName(buildName(actionActivity, includeFlowNamePatternEditText.getText().toString()));
  }

  /**
   * Stores the field text exactly as typed; variable resolution and glob parsing wait until
   * execute.
   */
  @Override
  public void readEditorView(@NonNull ViewGroup layout) {
    EditText includeFlowNamePatternList = (EditText) layout.findViewById(R.id.include_flow_name_pattern_list_edit_text);
    this.includeFlowNamePatternList = includeFlowNamePatternList.getText().toString();

    EditText excludeFlowNamePatternList = (EditText) layout.findViewById(R.id.exclude_flow_name_pattern_list_edit_text);
    this.excludeFlowNamePatternList = excludeFlowNamePatternList.getText().toString();
  }

  /**
   * Requires the exact same class, equal base fields and equal raw texts for both lists.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    StopFlowsAction that = (StopFlowsAction) o;

    return excludeFlowNamePatternList.equals(that.excludeFlowNamePatternList) &&
        includeFlowNamePatternList.equals(that.includeFlowNamePatternList);
  }

  @Override
  public int hashCode() {
    // Combines the base hash with both list texts, matching the fields compared in equals.
    int result = super.hashCode();
    result = 31 * result + includeFlowNamePatternList.hashCode();
    result = 31 * result + excludeFlowNamePatternList.hashCode();
    return result;
  }

  @Override
  public boolean matchesFilter(@NonNull StringMatcher textMatcher) {
    // Lets a search hit the action by its name or by either pattern list.
    return textMatcher.matches(getName(), includeFlowNamePatternList, excludeFlowNamePatternList);
  }

  @Override
  @NonNull
  public Set<String> getVariableNames() {
    // Supplies one help entry showing how a group expression can produce the name list.
    HashSet<String> helpSet = new HashSet<>();
    helpSet.add("{getFlowNamesByGroup(\"Group name\"),listformat,comma}");
    return helpSet;
  }

  @Override
  public ActionType createInstance(@NonNull ActionManagerService actionManagerService, @NonNull String oldFlowName, @NonNull String newFlowName) {
    final String s = FlowUtils.replaceItem(oldFlowName, newFlowName, includeFlowNamePatternList);
    final String s2 = FlowUtils.replaceItem(oldFlowName, newFlowName, excludeFlowNamePatternList);
    if (includeFlowNamePatternList.equals(s) && excludeFlowNamePatternList.equals(s2)) {
      return null;
    }

    // The copy carries only the two lists and the name settings; a default name is rebuilt from
    // the new include list, and a custom name is kept.
    final StopFlowsAction copyAction = new StopFlowsAction();
    copyAction.includeFlowNamePatternList = s;
    copyAction.excludeFlowNamePatternList = s2;
    if (isUseDefaultName()) {
      copyAction.setUseDefaultName(true);
      // The service is passed where getDefaultName expects a Context.
      copyAction.setName(copyAction.getDefaultName(actionManagerService));
    } else {
      copyAction.setUseDefaultName(false);
      copyAction.setName(getName());
    }

    return copyAction;
  }

  @Override
  public boolean isAvailable(@NonNull ActionManagerService actionManagerService, @NonNull String name) {
    // Delegates to the shared include/exclude name filter using the raw, unresolved lists.
    return FlowUtils.matchesFilters(name, includeFlowNamePatternList, excludeFlowNamePatternList);
  }

  @NonNull
  @Override
  public LinkedHashSet<String> getOptions(@NonNull ActionManagerService actionManagerService) {
    // Returns the currently registered flows that match the raw lists, without resolving
    // variables.
    return FlowUtils.findMatchingFlows(actionManagerService, includeFlowNamePatternList, excludeFlowNamePatternList);
  }
}
