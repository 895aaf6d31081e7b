/*
 * Helpers around flow names, working on the flow map from ActionManagerService. They check that
 * named flows exist and that each glob pattern matches at least one flow. They validate an
 * EditText live with a 200 ms debounce, replace one entry in a delimited list, and test or collect
 * flows by include and exclude glob lists. Lists are split with ListParser, and each glob becomes
 * a regex through GlobUtils.globToRegex that must match the whole name.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.text.Editable;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.FieldErrors;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;
import ch.talnofen.ppam.androidautomagiclib.util.MessageException;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class FlowUtils {

  /**
   * Throws MessageException for names absent from the flow map, using a single-name message for
   * one and a joined list for several. For example, ["A","B","C"] against flows {A} gives "B, C";
   * a missing name listed twice appears twice.
   */
  public static void validateFlowNamesExist(ActionManagerService actionManagerService, ArrayList<String> flowNameList) {
    Map<String, Flow> flows = actionManagerService.getFlows();

    ArrayList<String> wrongFlowNames = new ArrayList<String>(flowNameList);
    wrongFlowNames.removeAll(flows.keySet());
    if (!wrongFlowNames.isEmpty()) {
      if (wrongFlowNames.size() == 1) {
        throw new MessageException(actionManagerService.getString(R.string.flow_does_not_exist, wrongFlowNames.get(0)));
      } else {
        throw new MessageException(actionManagerService.getString(R.string.flows_do_not_exist, StringUtils.join(wrongFlowNames, ", ")));
      }
    }
  }

  /**
   * The two lists are parallel by index, with pattern i compiled from string i. The check is
   * skipped when there are no flows, and a blank original string never raises an error. The first
   * pattern that matches no flow name throws.
   */
  public static void validateFlowPatternsMatch(ActionManagerService actionManagerService, ArrayList<String> flowPatternList, ArrayList<Pattern> flowPatternPatternList) {
    Map<String, Flow> flows = actionManagerService.getFlows();
    if(flows.isEmpty()) {
      return;
    }

    for (int i = 0; i < flowPatternPatternList.size(); i++) {
      Pattern flowNameMatchPattern = flowPatternPatternList.get(i);
      boolean patternFound = false;

      for (Flow flow : flows.values()) {
        String flowName = flow.getName();
        if (flowNameMatchPattern.matcher(flowName).matches()) {
          patternFound = true;
        }
      }

      String originalFlowName = flowPatternList.get(i);

      if (!patternFound && !"".equals(originalFlowName.trim())) {
        throw new MessageException(actionManagerService.getString(R.string.no_flow_matches_defined_pattern, flowPatternList.get(i)));
      }
    }
  }

  /**
   * On each edit the error is cleared and any pending check is cancelled. The check is posted 200
   * ms after the change, so it runs on the view's thread only once typing pauses for that long.
   */
  public static void attachFlowValidator(final ActionManagerService actionManagerService, final EditText flowEditText) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        validateText(actionManagerService, flowEditText);
      }
    };

    flowEditText.addTextChangedListener(new SimpleTextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        flowEditText.setError(null);
        flowEditText.removeCallbacks(runnable);
      }

      @Override
      public void afterTextChanged(Editable text) {
        flowEditText.postDelayed(runnable, 200);
      }
    });
  }

  /**
   * Empty text sets no error. A MessageException shows its message on the field, and any other
   * failure, such as an invalid generated regex, passes null to FieldErrors.
   */
  private static void validateText(ActionManagerService actionManagerService, EditText flowEditText) {
    String flowText = flowEditText.getText().toString();

    if (android.text.TextUtils.isEmpty(flowText)) {
      return;
    }

    try {
      ArrayList<String> flowNameList = ListParser.parseLine(flowText);
      ArrayList<Pattern> flowNamePatternList = new ArrayList<Pattern>();

      for (String flowName : flowNameList) {
        Pattern pattern = Pattern.compile(GlobUtils.globToRegex(flowName));
        flowNamePatternList.add(pattern);
      }

      FlowUtils.validateFlowPatternsMatch(actionManagerService, flowNameList, flowNamePatternList);
    } catch (MessageException e) {
      FieldErrors.setError(flowEditText, e.getMessage());
    } catch (Exception e) {
      FieldErrors.setError(flowEditText, null);
    }
  }

  /**
   * Every field exactly equal to oldValue is replaced. If none match, the original string is
   * returned unchanged instead of being rejoined. For example, fields A, B, A with oldValue A and
   * newValue C become C, B, C.
   */
  public static String replaceItem(String oldValue, String newValue, String value) {
    ArrayList<String> delimited = ListParser.parseLine(value);

    boolean changed = false;

    for (int i = 0; i < delimited.size(); i++) {
      String flowName = delimited.get(i);
      if (flowName.equals(oldValue)) {
        delimited.set(i, newValue);
        changed = true;
      }
    }

    if (changed) {
      return ListParser.joinFields(delimited);
    } else {
      return value;
    }
  }

  /**
   * A name passes when it matches at least one include pattern and no exclude pattern. An empty
   * include list therefore rejects every name; for example, includes "Alarm*" and excludes "*Test"
   * accept "Alarm Home" and reject "Alarm Test".
   */
  public static boolean matchesFilters(String flowName, String includePatterns, String excludePatterns) {
    ArrayList<String> includePatternStrings = ListParser.parseLine(includePatterns);
    ArrayList<Pattern> includePatternList = new ArrayList<Pattern>();
    for (String pattern : includePatternStrings) {
      includePatternList.add(Pattern.compile(GlobUtils.globToRegex(pattern)));
    }

    ArrayList<String> excludePatternStrings = ListParser.parseLine(excludePatterns);
    ArrayList<Pattern> excludePatternList = new ArrayList<Pattern>();
    for (String pattern : excludePatternStrings) {
      excludePatternList.add(Pattern.compile(GlobUtils.globToRegex(pattern)));
    }

    for (Pattern includePattern : includePatternList) {
      if (includePattern.matcher(flowName).matches()) {
        for (Pattern excludePattern : excludePatternList) {
          if (excludePattern.matcher(flowName).matches()) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  public static LinkedHashSet<String> findMatchingFlows(ActionManagerService actionManagerService, String includePatterns, String excludePatterns) {
    // The case-insensitive TreeSet sorts the names and treats names that differ only in case as
    // one entry. The LinkedHashSet returned keeps that sorted order.
    TreeSet<String> matchingFlows = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    ArrayList<String> includePatternStringList = ListParser.parseLine(includePatterns);
    ArrayList<Pattern> includePatternList = new ArrayList<Pattern>();
    for (String pattern : includePatternStringList) {
      includePatternList.add(Pattern.compile(GlobUtils.globToRegex(pattern)));
    }

    ArrayList<String> excludePatternStringList = ListParser.parseLine(excludePatterns);
    ArrayList<Pattern> excludePatternList = new ArrayList<Pattern>();
    for (String pattern : excludePatternStringList) {
      excludePatternList.add(Pattern.compile(GlobUtils.globToRegex(pattern)));
    }

    Map<String, Flow> flows = actionManagerService.getFlows();
    for (Flow flow : flows.values()) {
      if (matchesIncludeExclude(flow, includePatternList, excludePatternList)) {
        matchingFlows.add(flow.getName());
      }
    }

    return new LinkedHashSet<String>(matchingFlows);
  }

  /**
   * Applies the same include-then-exclude rule as matchesFilters, but to patterns compiled once
   * for all flows.
   */
  private static boolean matchesIncludeExclude(Flow flow, ArrayList<Pattern> includePatternList, ArrayList<Pattern> excludePatternList) {
    for (Pattern patternToFind : includePatternList) {
      if (patternToFind.matcher(flow.getName()).matches()) {
        if (!matchesAny(flow, excludePatternList)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean matchesAny(Flow flow, ArrayList<Pattern> excludePatternList) {
    for (Pattern patternToFind : excludePatternList) {
      if (patternToFind.matcher(flow.getName()).matches()) {
        return true;
      }
    }
    return false;
  }
}
