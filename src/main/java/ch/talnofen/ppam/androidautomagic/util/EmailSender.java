package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.util.ArrayList;

/**
 * Offers a mail with attached files to the apps that can send it, through the system chooser.
 * The files are shared as content URIs of the app's sharing file provider.
 */
public final class EmailSender {

    private EmailSender() {
    }

    /**
     * recipient may be null for no preset address. One attachment is sent with ACTION_SEND, more
     * with ACTION_SEND_MULTIPLE.
     */
    public static void send(Context context, String chooserTitle, String recipient, String mimeType, String subject, String text,
                            ArrayList<VirtualFile> attachments) {
        // With no attachments ACTION_SEND is used and no stream extra is set.
        Intent intent = new Intent(attachments.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(mimeType);
        if (recipient != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        ArrayList<Uri> uris = SharedFileUris.shareFiles(context, attachments, intent);
        // ACTION_SEND takes a single Uri extra, ACTION_SEND_MULTIPLE an ArrayList of them.
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (!uris.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Lets the receiving app read the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, chooserTitle);
        // Required because context need not be an Activity, for example a service.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
