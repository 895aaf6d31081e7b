package ch.talnofen.ppam.androidautomagic;

import ch.talnofen.ppam.androidautomagic.util.dropbox.AuthException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxClient;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxFile;

import java.util.List;

/**
 * Picks a file (or, with "selectDirectories", a folder) in Dropbox, with the token that the Dropbox
 * actions stored in the "Dropbox" preferences.
 */
public class DropboxFilePickerActivity extends RemoteFilePickerActivity {

    @Override
    protected String list(String path, List<Entry> entries) throws Exception {
        // The token is empty when the Dropbox actions stored none.
        DropboxClient client = new DropboxClient(getSharedPreferences("Dropbox", 0).getString("token", ""));
        String dir;
        try {
            // A path that names a file lists its folder, so the picker opens where the file is.
            dir = client.getMetadata(path).isFolder() ? path : parentOf(path);
        } catch (AuthException notFound) {
            // a folder's pattern (/Receipts/*) names no entry: its folder is listed, as the FTP picker does
            dir = parentOf(path);
        }
        for (DropboxFile file : client.listFolder(dir)) {
            entries.add(new Entry(file.getName(), file.isFolder()));
        }
        // The folder actually listed, which can be the parent of the path given.
        return dir;
    }
}
