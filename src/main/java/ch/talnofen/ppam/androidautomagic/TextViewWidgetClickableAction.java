package ch.talnofen.ppam.androidautomagic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of an editor that shows the name of the action a button runs, with one image to choose an
 * existing action and one to edit it.
 */
public class TextViewWidgetClickableAction extends LinearLayout {

    private final TextView textView;
    private final ImageView selectImageView;
    private final ImageView editImageView;

    public TextViewWidgetClickableAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        textView = new TextView(context);
        // Width 0 with weight 1 lets the name take the space that the two images leave.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        selectImageView = new ImageView(context);
        selectImageView.setImageResource(android.R.drawable.ic_menu_search);
        addView(selectImageView);
        editImageView = new ImageView(context);
        editImageView.setImageResource(android.R.drawable.ic_menu_edit);
        addView(editImageView);
    }

    /** Shows the name of the referenced action; no reference or no name shows an empty text. */
    public void setClickableAction(ActionReference actionReference) {
        String name = actionReference == null ? null : actionReference.getName();
        textView.setText(name == null ? "" : name);
        // The edit image is disabled without a name; the select image stays enabled.
        editImageView.setEnabled(name != null);
    }

    /**
     * These getters let the hosting editor attach click listeners and read the text.
     */
    public TextView getTextView() {
        return textView;
    }

    public ImageView getSelectImageView() {
        return selectImageView;
    }

    public ImageView getEditImageView() {
        return editImageView;
    }
}
