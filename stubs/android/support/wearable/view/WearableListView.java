package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the wearable support library's WearableListView: a vertical list whose item nearest to the middle is told that it is centred
 * (OnCenterProximityListener) and whose tapped items go to the ClickListener (onClick on an item).
 * Its Adapter is a RecyclerView adapter of ViewHolder.
 */
public class WearableListView extends RecyclerView {

    private ClickListener clickListener;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context));
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View item) {
                        if (clickListener != null) {
                            clickListener.onClick((ViewHolder) getChildViewHolder(item));
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        notifyCenterProximity(false);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        notifyCenterProximity(true);
    }

    private void notifyCenterProximity(boolean animate) {
        int middle = getHeight() / 2;
        View central = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            int distance = Math.abs((child.getTop() + child.getBottom()) / 2 - middle);
            if (distance < bestDistance) {
                bestDistance = distance;
                central = child;
            }
        }
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child instanceof OnCenterProximityListener) {
                if (child == central) {
                    ((OnCenterProximityListener) child).onCenterPosition(animate);
                } else {
                    ((OnCenterProximityListener) child).onNonCenterPosition(animate);
                }
            }
        }
    }

    public interface OnCenterProximityListener {

        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    /**
     * Click listener: onClick(holder) for a tapped item, onTopEmptyRegionClick() for a tap above the
     * first item.
     */
    public interface ClickListener {

        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
