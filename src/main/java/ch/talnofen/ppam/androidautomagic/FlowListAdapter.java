/*
 * Builds and draws a two-level expandable list of flows. populate filters the flows by a search
 * string, collects their distinct group names in sorted order, puts each flow into a per-group
 * list sorted by name, and then notifies the list. The group and child callbacks read groupNames
 * and groupedFlows by position, so the two must stay in step; both are assigned only inside
 * populate. Row views are recycled through holder objects stored as view tags. A holder keeps
 * looked-up child views, theme drawables and listeners created once per row view, and gets the
 * current group name or flow on each bind, which its menu and switch listeners read when fired.
 */
package ch.talnofen.ppam.androidautomagic;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.util.HtmlCompat;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ExpandedTouchDelegate;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.logging.Logger;

public class FlowListAdapter extends BaseExpandableListAdapter {

    private static final Logger LOGGER = Logger.getLogger(FlowListAdapter.class.getName());

    // sorts group names case-insensitively, with the null group last
    public static class CaseInsensitiveComparator implements Comparator<String> {

        /**
         * Delegates to compareStrings so a subclass can override compare and still reuse the
         * null-last ordering, as the TreeSet comparator in populate does.
         */
        public int compare(String s1, String s2) {
            return compareStrings(s1, s2);
        }

        /**
         * Returns 0 when both are null and a positive value when only s1 is null, so null sorts
         * after every name; otherwise compareToIgnoreCase decides, e.g. "apple" vs "Banana" is
         * negative although plain compareTo would put "Banana" first.
         */
        public int compareStrings(String s1, String s2) {
            if (s1 == null && s2 == null) {
                return 0;
            }
            if (s1 == null) {
                return +1;
            }
            if (s2 == null) {
                return -1;
            }
            return s1.compareToIgnoreCase(s2);
        }
    }

    private FlowListActivity activity;
    /**
     * Sorted distinct group names, possibly including null for flows without a group; a name's
     * index is the group position used by every group callback.
     */
    private ArrayList<String> groupNames;
    /**
     * Maps each name in groupNames, null included, to that group's flows sorted by name; the keys
     * match groupNames exactly.
     */
    private HashMap<String, ArrayList<Flow>> groupedFlows;
    /**
     * Label shown for the null group.
     */
    private String noGroupText;
    /**
     * Resolved color values for flow names, picked for the light or dark theme in populate.
     */
    private int enabledTextColor;
    private int disabledTextColor;

    /**
     * All state is set up by populate, so counts and views are available as soon as the
     * constructor returns.
     */
    public FlowListAdapter(FlowListActivity activity, Collection<Flow> flows, String searchString) {
        populate(activity, flows, searchString);
    }

    /**
     * Rebuilds every field from scratch, so it can be called again with a new flow collection or
     * search string; the activity reference and theme colors are refreshed as well.
     */
    public void populate(FlowListActivity activity, Collection<Flow> flows, String searchString) {
        this.activity = activity;
        enabledTextColor = activity.getResources().getColor(AutomagicApplication.isLightTheme(activity) ? R.color.flow_name_enabled_color_light : R.color.flow_name_enabled_color);
        disabledTextColor = activity.getResources().getColor(AutomagicApplication.isLightTheme(activity) ? R.color.flow_name_disabled_color_light : R.color.flow_name_disabled_color);
        // Filtering happens before grouping, so a group with no matching flow never appears in the
        // list.
        ArrayList<Flow> filteredFlows = filterFlows(flows, searchString);
        noGroupText = activity.getString(R.string.no_group_text);
        // The TreeSet both removes duplicate group names and orders them. Names are ordered
        // ignoring case, but "Home" and "home" stay separate entries.
        TreeSet<String> rawGroupNames = new TreeSet<>(new CaseInsensitiveComparator() {
            @Override
            public int compare(String s1, String s2) {
                int result = compareStrings(s1, s2);
                // A tie from the case-insensitive compare falls back to case-sensitive compareTo,
                // e.g. "Home" vs "home" first gives 0, then "Home".compareTo("home") is negative,
                // so "Home" comes first. A 0 result with a null argument only happens when both
                // are null, so compareTo is never called on null.
                return (result != 0 || s1 == null || s2 == null) ? result : s1.compareTo(s2);
            }
        });
        for (Flow flow : filteredFlows) {
            String group = flow.getGroup();
            rawGroupNames.add(group);
        }

        // Copying into a list gives index access by group position while keeping the TreeSet
        // order.
        groupNames = new ArrayList<>(10);
        groupNames.addAll(rawGroupNames);

        groupedFlows = new HashMap<>();
        // Every group gets an empty list first, so each name in groupNames has a list that
        // getChildrenCount and getGroupView can rely on.
        for (String groupName : groupNames) {
            groupedFlows.put(groupName, new ArrayList<Flow>());
        }

        // Lookup is an exact, case-sensitive HashMap lookup; every spelling has its own list.
        for (Flow flow : filteredFlows) {
            String group = flow.getGroup();
            ArrayList<Flow> flowsOfGroup = groupedFlows.get(group);
            // Every flow's group was added to the names above from the same filtered list, so the
            // lookup finds a list for each flow.
            if (flowsOfGroup != null) {
                flowsOfGroup.add(flow);
            }
        }

        for (ArrayList<Flow> flowsOfGroup : groupedFlows.values()) {
            // Flows within a group are ordered by name ignoring case; because Collections.sort is
            // stable, equal names keep their filtered order.
            Collections.sort(flowsOfGroup, new Comparator<Flow>() {
                public int compare(Flow flow1, Flow flow2) {
                    return flow1.getName().compareToIgnoreCase(flow2
                            .getName());
                }
            });
        }

        // Makes the attached list ask again for counts and views after the data has been replaced.
        notifyDataSetChanged();
    }

    private ArrayList<Flow> filterFlows(Collection<Flow> flows, String searchString) {
        // An empty search string returns a copy of all flows. Otherwise each flow is tested
        // through matchesSearch with a case-insensitive contains matcher built from the lowercased
        // string.
        if ("".equals(searchString)) {
            return new ArrayList<>(flows);
        }

        ArrayList<Flow> foundFlows = new ArrayList<>();
        String normalizedSearchString = searchString.toLowerCase();
        StringMatcher.IgnoreCaseContainsMatcher stringMatcher = new StringMatcher.IgnoreCaseContainsMatcher(normalizedSearchString);
        for (Flow flow : flows) {
            if (flow.matchesSearch(stringMatcher)) {
                foundFlows.add(flow);
            }
        }
        return foundFlows;
    }

    public ArrayList<String> getGroupNames() {
        // Returns the live list rather than a copy, so changes to it shift the adapter's group
        // positions.
        return groupNames;
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks up the group's list by name; every name has a list, so any position inside
        // groupNames finds one.
        return groupedFlows.get(groupNames.get(groupPosition)).size();
    }

    public String getGroupName(int groupPosition) {
        // MathUtils.clamp bounds the position to 0..size-1 before the lookup, e.g. position 5 with
        // 3 groups reads index 2.
        int index = MathUtils.clamp(groupPosition, 0, groupNames.size() - 1);
        return groupNames.get(index);
    }

    public Flow getFlowAt(int groupPosition, int childPosition) {
        // Group and child positions are both bounded to their list ranges before lookup; groups
        // are never empty, so the child range always has at least one flow.
        int groupIndex = MathUtils.clamp(groupPosition, 0, groupNames.size() - 1);
        String groupName = groupNames.get(groupIndex);

        ArrayList<Flow> flows = groupedFlows.get(groupName);
        int flowIndex = MathUtils.clamp(childPosition, 0, flows.size() - 1);

        return flows.get(flowIndex);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getFlowAt(groupPosition, childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupName(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false: after populate the
        // same id can refer to a different flow.
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        View v;
        // Reuses the recycled row when one is given; otherwise it inflates the layout for the
        // current theme without attaching it to the parent.
        if (view == null) {
            v = activity.getLayoutInflater().inflate(AutomagicApplication.isLightTheme(activity) ? R.layout.flow_group_list_row_light : R.layout.flow_group_list_row, null);
        } else {
            v = view;
        }
        if (v != null) {
            GroupViewHolder holder = (GroupViewHolder) v.getTag();

            // A fresh view has no tag yet, so the holder is built once per view and caches the
            // looked-up children, the theme backgrounds and the menu listener.
            if (holder == null) {
                holder = new GroupViewHolder();
                v.setTag(holder);

                holder.groupIndicator = (GroupIndicatorView) v.findViewById(R.id.group_indicator_group_indicator_view);
                holder.groupNameView = (TextView) v.findViewById(R.id.group_name_text_view);
                holder.detailsView = (TextView) v.findViewById(R.id.group_details_text_view);
                holder.lastExecutionView = (TextView) v.findViewById(R.id.last_execution_text_view);
                holder.menuButton = (ImageButton) v.findViewById(R.id.menu_button);

                if (AutomagicApplication.isLightTheme(activity)) {
                    holder.enabledBackground = activity.getResources().getDrawable(R.drawable.group_cell_enabled_state_light);
                    holder.disabledBackground = activity.getResources().getDrawable(R.drawable.group_cell_enabled_no_shadow_state_light);
                } else {
                    holder.enabledBackground = activity.getResources().getDrawable(R.drawable.group_cell_enabled_state);
                    holder.disabledBackground = activity.getResources().getDrawable(R.drawable.group_cell_enabled_no_shadow_state);
                }

                // The button is made non-focusable so the row itself can still take clicks in the
                // list. The listener reads viewHolder.groupName when clicked, so it uses whichever
                // group was last bound to this recycled view. On older SDKs no menu listener is
                // installed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.menuButton.setFocusable(false);
                    final GroupViewHolder viewHolder = holder;
                    holder.menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.showGroupMenu(viewHolder.groupName, viewHolder.menuButton);
                        }
                    });
                }
            }

            // Set on every bind because the same view may be reused for another group.
            holder.groupName = getGroupName(groupPosition);

            if (isExpanded) {
                v.setBackgroundDrawable(holder.enabledBackground);
            } else {
                v.setBackgroundDrawable(holder.disabledBackground);
            }

            holder.groupIndicator.setOpen(isExpanded);
            holder.groupNameView.setText((holder.groupName == null) ? noGroupText : holder.groupName);
            ArrayList<Flow> flowsOfGroup = groupedFlows.get(holder.groupName);
            // Starts at -1, which is not a time from today, so a group whose flows report no later
            // start leaves the time blank.
            long latestStartTime = -1;
            int enabledFlowCount = 0;
            int allFlowsCount = flowsOfGroup.size();
            for (Flow flowOfGroup : flowsOfGroup) {
                latestStartTime = Math.max(latestStartTime, flowOfGroup.getLastExecutionStartTime());
                if (flowOfGroup.isEnabled()) {
                    enabledFlowCount++;
                }
            }

            // The plural form is chosen by the total count, while the formatted argument is
            // enabled/total, e.g. 2 of 5 flows enabled passes 5 and "2/5".
            holder.detailsView.setText(v.getContext().getResources().getQuantityString(R.plurals.group_flow_count, allFlowsCount, enabledFlowCount + "/" + allFlowsCount));

            // Only a group run from today is shown, as a time of day; older runs leave the field
            // empty.
            if (DateUtils.isToday(latestStartTime)) {
                holder.lastExecutionView.setText(DateUtils.formatDateTime(activity, latestStartTime, DateUtils.FORMAT_SHOW_TIME));
            } else {
                holder.lastExecutionView.setText("");
            }
        }

        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isExpanded, View view, ViewGroup parent) {
        View v;
        if (view == null) {
            // Reuses the recycled row or inflates the theme's flow row layout.
            v = activity.getLayoutInflater().inflate(AutomagicApplication.isLightTheme(activity) ? R.layout.flow_list_row_light : R.layout.flow_list_row, null);
        } else {
            v = view;
        }
        if (v != null) {
            ChildViewHolder holder = (ChildViewHolder) v.getTag();

            // Built once per row view; the drawables, looked-up children and both listeners are
            // reused on every later bind of this view.
            if (holder == null) {
                holder = new ChildViewHolder();
                v.setTag(holder);

                if (AutomagicApplication.isLightTheme(activity)) {
                    holder.executingDrawable = activity.getApplicationContext().getResources().getDrawable(R.drawable.list_cell_executing_state_light);
                    holder.enabledDrawable = activity.getApplicationContext().getResources().getDrawable(R.drawable.list_cell_enabled_state_light);
                    holder.disabledDrawable = activity.getApplicationContext().getResources().getDrawable(R.drawable.list_cell_disabled_state_light);
                } else {
                    holder.executingDrawable = activity.getApplicationContext().getResources().getDrawable(R.drawable.list_cell_executing_state);
                    holder.enabledDrawable = activity.getApplicationContext().getResources().getDrawable(R.drawable.list_cell_enabled_state);
                    holder.disabledDrawable = activity.getApplicationContext().getResources().getDrawable(R.drawable.list_cell_disabled_state);
                }

                holder.nameView = (TextView) v.findViewById(R.id.name);
                holder.stateButton = (CompoundButton) v.findViewById(R.id.flow_state_button);
                holder.lastExecutionView = (TextView) v.findViewById(R.id.last_execution_text_view);
                holder.triggersLayout = (LinearLayout) v.findViewById(R.id.triggers_linear_layout);
                holder.triggerNamesView = (TextView) v.findViewById(R.id.trigger_names_text_view);
                holder.conditionsLayout = (LinearLayout) v.findViewById(R.id.conditions_linear_layout);
                holder.conditionNamesView = (TextView) v.findViewById(R.id.condition_names_text_view);
                holder.actionsLayout = (LinearLayout) v.findViewById(R.id.actions_linear_layout);
                holder.actionNamesView = (TextView) v.findViewById(R.id.action_names_text_view);
                holder.descriptionLayout = (LinearLayout) v.findViewById(R.id.description_linear_layout);
                holder.descriptionView = (TextView) v.findViewById(R.id.description_text_view);
                holder.permissionsLayout = (LinearLayout) v.findViewById(R.id.permissions_linear_layout);
                holder.permissionsView = (TextView) v.findViewById(R.id.permissions_text_view);
                holder.menuButton = (ImageButton) v.findViewById(R.id.menu_button);

                final ChildViewHolder viewHolder = holder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.menuButton.setFocusable(false);
                    holder.menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.showFlowMenu(viewHolder.flow, viewHolder.menuButton);
                        }
                    });
                    // The row is cast to LinearLayout here, so the root of both row layouts must
                    // be a LinearLayout.
                    ExpandedTouchDelegate.install((LinearLayout) v, holder.menuButton, 0, 100, 0, 100);
                }

                // Writes the switch state through the action manager service for whatever flow the
                // holder holds when the switch changes.
                holder.checkedListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ActionManagerHolder.getService().setFlowEnabled(viewHolder.flow, isChecked);
                    }
                };
            }

            Flow flow = getFlowAt(groupPosition, childPosition);
            // holder.flow must be set on every bind, because the menu and switch listeners read it
            // when they fire.
            holder.flow = Preconditions.requireNonNull(flow);

            holder.nameView.setText(flow.getName());
            TextView lastExecutionView = (TextView) v.findViewById(R.id.last_execution_text_view);
            // A start time of 0 or less means there is no run to show. A run from today shows only
            // the time; older runs show an abbreviated month, the day and the time, without the
            // year.
            if (flow.getLastExecutionStartTime() > 0) {
                if (DateUtils.isToday(flow.getLastExecutionStartTime())) {
                    lastExecutionView.setText(DateUtils.formatDateTime(activity, flow.getLastExecutionStartTime(), DateUtils.FORMAT_SHOW_TIME));
                } else {
                    lastExecutionView.setText(DateUtils.formatDateTime(activity, flow.getLastExecutionStartTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME));
                }
            } else {
                lastExecutionView.setText("");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The listener is detached before setChecked, so showing the bound flow's state on
                // a recycled row does not call setFlowEnabled. jumpDrawablesToCurrentState then
                // skips the toggle animation before the listener is reattached.
                holder.stateButton.setOnCheckedChangeListener(null);
                holder.stateButton.setChecked(flow.isEnabled());
                jumpToCurrentState(holder);
                holder.stateButton.setOnCheckedChangeListener(holder.checkedListener);
            }

            // A flow with an empty description shows its trigger label and its condition and
            // action summaries, with 300 passed to both describe methods. Otherwise only the
            // description row is visible.
            if ("".equals(flow.getDescription())) {
                holder.triggersLayout.setVisibility(View.VISIBLE);
                holder.triggerNamesView.setText(flow.getTriggerContainer().getLabel());
                holder.conditionsLayout.setVisibility(View.VISIBLE);
                holder.conditionNamesView.setText(flow.describeConditions(300));
                holder.actionsLayout.setVisibility(View.VISIBLE);
                holder.actionNamesView.setText(flow.describeActions(300));
                holder.descriptionLayout.setVisibility(View.GONE);
            } else {
                holder.triggersLayout.setVisibility(View.GONE);
                holder.conditionsLayout.setVisibility(View.GONE);
                holder.actionsLayout.setVisibility(View.GONE);
                holder.descriptionLayout.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(flow.getDescription());
            }

            // An empty missing-permissions text hides the row and clears it. Otherwise the text is
            // inserted into the permission_missing_no_click_text format and rendered through
            // HtmlCompat.
            String missingPermissionsText = PermissionUtils.getMissingPermissionsText(activity, true, flow.getRequiredPermissions((ViewGroup) null));
            if (missingPermissionsText.length() == 0) {
                holder.permissionsLayout.setVisibility(View.GONE);
                holder.permissionsView.setText("");
            } else {
                holder.permissionsView.setText(HtmlCompat.fromHtml(holder.permissionsView.getResources().getString(R.string.permission_missing_no_click_text, missingPermissionsText)));
                holder.permissionsLayout.setVisibility(View.VISIBLE);
            }

            // Activity within the last 1000 ms takes precedence and shows the executing
            // background, while the name color still follows the enabled state. Otherwise both the
            // color and the background follow the enabled state.
            if (flow.hasRecentActivity(1000L)) {
                holder.nameView.setTextColor(flow.isEnabled() ? enabledTextColor : disabledTextColor);
                v.setBackgroundDrawable(holder.executingDrawable);
            } else {
                if (flow.isEnabled()) {
                    holder.nameView.setTextColor(enabledTextColor);
                    v.setBackgroundDrawable(holder.enabledDrawable);
                } else {
                    holder.nameView.setTextColor(disabledTextColor);
                    v.setBackgroundDrawable(holder.disabledDrawable);
                }
            }
        }

        return v;
    }

    private void jumpToCurrentState(ChildViewHolder holder) {
        // Called only on the HONEYCOMB-or-later path in getChildView.
        holder.stateButton.jumpDrawablesToCurrentState();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Linear search using exact, case-sensitive equality, where a null name matches the null
     * group; returns -1 when absent, e.g. "home" is not found when only "Home" exists.
     */
    public int indexOfGroup(String groupname) {
        int length = groupNames.size();
        for (int i = 0; i < length; i++) {
            String name = groupNames.get(i);
            if (name == null && groupname == null) {
                return i;
            } else if (name != null && name.equals(groupname)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfGroupOf(Flow flow) {
        return indexOfGroup(flow.getGroup());
    }

    public int indexOfFlow(Flow flow) {
        // Matches by List.indexOf within the flow's own group list, so it expects that group to be
        // present in groupedFlows.
        return groupedFlows.get(flow.getGroup()).indexOf(flow);
    }

    /**
     * Per group-row cache; groupName is replaced on each bind and read by the menu listener.
     */
    private static class GroupViewHolder {
        GroupIndicatorView groupIndicator;
        TextView groupNameView;
        TextView detailsView;
        TextView lastExecutionView;
        ImageButton menuButton;
        String groupName;
        Drawable enabledBackground;
        Drawable disabledBackground;
    }

    /**
     * Per flow-row cache created once per row view; flow is replaced on each bind and read by both
     * listeners.
     */
    private static class ChildViewHolder {
        Flow flow;
        CompoundButton.OnCheckedChangeListener checkedListener;
        Drawable executingDrawable;
        Drawable enabledDrawable;
        Drawable disabledDrawable;
        TextView nameView;
        CompoundButton stateButton;
        ImageButton menuButton;
        TextView lastExecutionView;
        LinearLayout triggersLayout;
        TextView triggerNamesView;
        LinearLayout conditionsLayout;
        TextView conditionNamesView;
        LinearLayout actionsLayout;
        TextView actionNamesView;
        LinearLayout descriptionLayout;
        TextView descriptionView;
        LinearLayout permissionsLayout;
        TextView permissionsView;
    }
}
