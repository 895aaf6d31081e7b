package ch.talnofen.ppam.androidautomagic;

import ch.talnofen.ppam.androidautomagic.util.drive.ContentLengthUtils;
import ch.talnofen.ppam.androidautomagic.util.drive.GoogleDriveFile;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Picks a file (or, with "selectDirectories", a folder) in the Google Drive of the Google account
 * named by the extra "account".
 */
public class GoogleDriveFilePickerActivity extends RemoteFilePickerActivity {

    @Override
    protected String list(String path, List<Entry> entries) throws Exception {
        ContentLengthUtils drive = new ContentLengthUtils(this, getIntent().getStringExtra("account"));
        String dir;
        try {
            dir = "/".equals(path) || GoogleDriveFile.isNullOrFolder(drive.getFileByPath(path)) ? path : parentOf(path);
        } catch (FileNotFoundException notFound) {
            // a folder's pattern (/Receipts/*) names no file: its folder is listed, as the FTP picker does
            dir = parentOf(path);
        }
        for (GoogleDriveFile file : drive.listByPath("/".equals(dir) ? "" : dir)) {
            entries.add(new Entry(file.getTitle(), file.isFolder()));
        }
        return dir;
    }
}
