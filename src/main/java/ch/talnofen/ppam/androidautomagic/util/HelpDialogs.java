/*
 * Adds tap-to-show help to an activity's layout. It walks the view tree under R.id.layout_root,
 * collects leaf views whose tag equals one of four fixed strings, and gives each a click listener.
 * That listener opens a cancelable dialog with the matching HTML help text and a close button. It
 * must run after the content view containing layout_root has been set, because the search starts
 * from findViewById.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.R;

import java.util.ArrayList;

public final class HelpDialogs
{

    /**
     * Calling this again replaces each tagged view's click listener, since setOnClickListener
     * keeps only one listener per view.
     */
    public static void addHelpDialogs(final Activity activity)
    {
        attachHelp(activity, "audio_source", R.string.audio_source_help);
        attachHelp(activity, "duration", R.string.duration_help);
        attachHelp(activity, "shell_command", R.string.shell_command_help);
        attachHelp(activity, "byte_size", R.string.byte_size_help);
    }

    private static void attachHelp(final Activity activity, final String tag, final int stringResourceId)
    {
        final ArrayList<View> taggedViews = new ArrayList<View>();

        final View rootView = activity.findViewById(R.id.layout_root);
        collectTaggedViews(tag, rootView, taggedViews);

        for (final View view : taggedViews)
        {
            AutomagicApplication.initialize(activity);
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    new AlertDialog.Builder(activity)
                        .setMessage(HtmlCompat.fromHtml(activity.getString(stringResourceId)))
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
                        {
                            // Left empty because a positive button already dismisses the dialog;
                            // since the dialog is cancelable, the back key closes it too.
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        })
                        .setCancelable(true)
                        .create()
                        .show();
                }
            });
        }
    }

    /**
     * Searches depth-first in child order. Only non-ViewGroup views are tested, so a tag set on a
     * layout container is never matched, only tags on leaf views.
     */
    private static void collectTaggedViews(Object tag, View view, ArrayList<View> outputList)
    {
        if (view instanceof ViewGroup)
        {
            ViewGroup layout = (ViewGroup) view;
            for (int i = 0, j = layout.getChildCount(); i < j; i++)
            {
                collectTaggedViews(tag, layout.getChildAt(i), outputList);
            }
        }
        else
        {
            Object viewTag = view.getTag();
            if (tag.equals(viewTag))
            {
                outputList.add(view);
            }
        }
    }
}
