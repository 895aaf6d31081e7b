/*
 * Turns VirtualFiles into content URIs from the app's FileProvider so that other apps can read
 * them through an Intent. When the provider cannot map a file, it falls back to the file's own
 * URI. Below KitKat it also grants read permission on each URI to every package whose activity
 * resolves the intent. shareFile returns Uri.EMPTY when both ways fail, while shareFiles drops
 * such files, so its list can be shorter than the input and its positions may not match.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SharedFileUris
{

    private static final Logger logger = Logger.getLogger(SharedFileUris.class.getName());

    /**
     * getUriForFile needs the authority to match a FileProvider declared for the app. It throws,
     * for example, for a file outside the provider's configured paths, which leads to the fallback
     * below.
     */
    public static Uri shareFile(Context context, VirtualFile file, Intent intent)
    {
        try
        {
            final Uri fileToShareUri = android.support.v4.content.FileProvider
                .getUriForFile(context, "ch.talnofen.ppam.androidautomagic.sharing_file_provider", file.toFile());

            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE, "Sharing file with " + fileToShareUri);
            }

            // Before KitKat, the per-URI grant is done here for each resolving package; from
            // KitKat on, this method grants nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList)
                {
                    String packageName = Preconditions.requireNonNull(resolveInfo.activityInfo).packageName;
                    context.grantUriPermission(packageName, fileToShareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                if (logger.isLoggable(Level.FINE))
                {
                    logger.log(Level.FINE, "Granted access to " + resInfoList.size() + " packages");
                }
            }
            return fileToShareUri;
        }
        catch (final Exception e)
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.log(Level.SEVERE, "Could not convert file to uri for " + file.getPath(), e);
            }
            // Any exception in the provider path, including one raised while granting, falls back
            // to file.resolveUri(). If that also throws IOException, Uri.EMPTY is returned.
            try
            {
                return file.resolveUri();
            }
            catch (IOException e2)
            {
                if (logger.isLoggable(Level.SEVERE))
                {
                    logger.log(Level.SEVERE, "Could not convert file to uri for " + file.getPath(), e2);
                }
                return Uri.EMPTY;
            }
        }
    }

    public static ArrayList<Uri> shareFiles(Context context, ArrayList<VirtualFile> files, Intent intent)
    {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        List<ResolveInfo> resInfoList = new ArrayList<ResolveInfo>();
        // The resolving activities are looked up once and reused for every file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            resInfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        }

        for (VirtualFile file : files)
        {
            try
            {
                final Uri fileToShareUri = android.support.v4.content.FileProvider
                    .getUriForFile(context, "ch.talnofen.ppam.androidautomagic.sharing_file_provider", file.toFile());

                if (logger.isLoggable(Level.FINE))
                {
                    logger.log(Level.FINE, "Sharing file with " + fileToShareUri);
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                    for (ResolveInfo resolveInfo : resInfoList)
                    {
                        String packageName = Preconditions.requireNonNull(resolveInfo.activityInfo).packageName;
                        context.grantUriPermission(packageName, fileToShareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.log(Level.FINE, "Granted access to " + resInfoList.size() + " packages");
                    }
                }
                uris.add(fileToShareUri);
            }
            catch (final Exception e)
            {
                if (logger.isLoggable(Level.SEVERE))
                {
                    logger.log(Level.SEVERE, "Could not convert file to uri for " + file.getName() + " using regular file uri", e);
                }
                try
                {
                    uris.add(file.resolveUri());
                }
                catch (IOException e2)
                {
                    // A file whose provider URI and fallback both fail is only logged and left out
                    // of the result.
                    if (logger.isLoggable(Level.SEVERE))
                    {
                        logger.log(Level.SEVERE, "Could not convert file to uri for " + file.getName() + " using regular file uri", e2);
                    }
                }
            }
        }
        return uris;
    }
}
