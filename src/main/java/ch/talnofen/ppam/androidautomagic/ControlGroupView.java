/*
 * Builds a collapsible group: a header inflated from a theme-dependent layout, followed by a
 * vertical content area that holds one content view. Clicking the header toggles between collapse
 * and expand, which change the header background, the content visibility and the open indicator
 * together, and then notify the optional ExpansionListener. Calling collapse or expand directly
 * does not notify the listener. Expanding also scrolls the nearest ScrollView ancestor toward the
 * group, and the visibility of the content area is the one state that isExpanded and the click
 * handler both read.
 */
package ch.talnofen.ppam.androidautomagic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagiclib.util.UnitConverter;

public class ControlGroupView extends LinearLayout {

    /**
     * Clickable root of the inflated header; collapse and expand swap its background between the
     * shadowless and the regular group cell drawable.
     */
    private final View layoutRoot;
    private TextView groupNameTextView;
    private GroupIndicatorView groupIndicator;
    private LinearLayout contentLayout;

    /**
     * The single view currently placed in contentLayout, kept so setContentView can remove it
     * before adding a replacement.
     */
    private View contentView;

    private ExpansionListener expansionListener;

    public ControlGroupView(Context pContext, String pGroupName) {
        super(pContext);

        setOrientation(LinearLayout.VERTICAL);
        final boolean lLightTheme = AutomagicApplication.isLightTheme(pContext);

        LayoutInflater lInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lInflater.inflate(lLightTheme ? R.layout.widget_control_group_header_light : R.layout.widget_control_group_header, this, true);

        layoutRoot = findViewById(R.id.layout_root);

        // Lets this layout take part in drawing, which a plain LinearLayout may otherwise skip.
        setWillNotDraw(false);
        if (!lLightTheme) {
            int lBackgroundColor = getResources().getColor(R.color.background_dark_gray);
            setBackgroundColor(lBackgroundColor);
        }

        // The listener reads contentLayout only when a click happens, so assigning that field
        // further down in this constructor is early enough.
        layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GONE is only ever set by collapse, so this branch opens a collapsed group and
                // the other branch closes an open one.
                if (contentLayout.getVisibility() == GONE) {
                    expand();

                    if (expansionListener != null) {
                        expansionListener.onExpanded();
                    }
                } else {
                    collapse();

                    if (expansionListener != null) {
                        expansionListener.onCollapsed();
                    }
                }
            }
        });

        groupNameTextView = (TextView) findViewById(R.id.group_name_text_view);
        groupIndicator = (GroupIndicatorView) findViewById(R.id.group_indicator_group_indicator_view);

        groupNameTextView.setText(pGroupName);

        contentLayout = new LinearLayout(pContext);
        contentLayout.setOrientation(VERTICAL);
        // Five dp of padding on the left and right, none on top, and ten dp below the last content
        // row.
        contentLayout.setPadding(UnitConverter.dpToPx(pContext, 5.0), 0,
                UnitConverter.dpToPx(pContext, 5.0), UnitConverter.dpToPx(pContext, 10.0));
        addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Has to stay last because collapse uses contentLayout and groupIndicator, which are only
        // assigned above.
        collapse();
    }

    public void collapse() {
        final boolean lLightTheme = AutomagicApplication.isLightTheme(getContext());
        layoutRoot.setBackgroundDrawable(getResources().getDrawable(
                lLightTheme ? R.drawable.group_cell_dark_enabled_no_shadow_state_light
                        : R.drawable.group_cell_dark_enabled_no_shadow_state));
        contentLayout.setVisibility(GONE);
        groupIndicator.setOpen(false);
    }

    public void expand() {
        final boolean lLightTheme = AutomagicApplication.isLightTheme(getContext());
        layoutRoot.setBackgroundDrawable(getResources().getDrawable(
                lLightTheme ? R.drawable.group_cell_dark_enabled_state_light
                        : R.drawable.group_cell_dark_enabled_state));
        contentLayout.setVisibility(VISIBLE);
        groupIndicator.setOpen(true);

        scrollIntoView();
    }

    /**
     * Expanded means the content area is VISIBLE; a group never expanded since construction
     * reports false.
     */
    public boolean isExpanded() {
        return contentLayout.getVisibility() == VISIBLE;
    }

    public ExpansionListener getExpansionListener() {
        return expansionListener;
    }

    public void setExpansionListener(ExpansionListener pExpansionListener) {
        expansionListener = pExpansionListener;
    }

    private void scrollIntoView() {
        // Deferred with post so the scroll runs after the current message, once the newly visible
        // content has had a chance to be laid out; the target is five dp above this view's top
        // edge.
        post(new Runnable() {
            @Override
            public void run() {
                final ScrollView lScrollParent = findScrollParent();
                if (lScrollParent != null) {
                    lScrollParent.smoothScrollTo(0, getTop() - UnitConverter.dpToPx(getContext(), 5.0));
                }
            }
        });
    }

    /**
     * Walks parent links upward starting from this view and returns the nearest ScrollView
     * ancestor, or null when the chain ends at a root without meeting one.
     */
    private ScrollView findScrollParent() {
        ViewParent lParent = this;

        while (true) {
            final ViewParent lNext = lParent.getParent();
            if (lNext == null) {
                return null;
            }

            if (lNext instanceof ScrollView) {
                return (ScrollView) lNext;
            }
            lParent = lNext;
        }
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Replaces any earlier content view, so the group holds at most one; the new view must be
     * non-null because setVisibility is called on it, and it is forced VISIBLE even while the
     * group itself is collapsed.
     */
    public void setContentView(View pContentView) {
        if (contentView != null) {
            contentLayout.removeView(contentView);
        }

        contentView = pContentView;

        contentLayout.addView(pContentView);
        pContentView.setVisibility(VISIBLE);
    }

    /**
     * Called only from the header click handler, after the toggle has already been applied.
     */
    public static interface ExpansionListener {
        void onExpanded();

        void onCollapsed();
    }
}
