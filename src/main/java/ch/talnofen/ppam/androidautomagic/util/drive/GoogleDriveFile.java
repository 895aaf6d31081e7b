/*
 * Holds one Drive v2 file metadata map together with the fields that listing, path resolution,
 * downloading and content updates read from it. The constructor extracts and converts those fields
 * once and keeps the map itself, which updateFileContent sends back as its request body. parseList
 * builds many instances from a listing page and skips entries whose parsing raises ParseException.
 */
package ch.talnofen.ppam.androidautomagic.util.drive;

import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GoogleDriveFile {

    private static final Logger LOGGER = Logger.getLogger(GoogleDriveFile.class.getName());

    private Map<String, Object> metadata;
    private String id;
    private String title;
    private String mimeType;
    private String downloadUrl;
    private Long fileSize;
    private String modifiedDateText;
    private long modifiedMillis;
    private boolean explicitlyTrashed;
    private String md5Checksum;

    /**
     * Entries that throw ParseException are logged at FINE and left out, so the result can be
     * shorter than the input. Only ParseException is caught here.
     */
    public static ArrayList<GoogleDriveFile> parseList(ArrayList<Map<String, Object>> files) {
        ArrayList<GoogleDriveFile> googleDriveFiles = new ArrayList<>();

        for (Map<String, Object> file : files) {
            try {
                googleDriveFiles.add(new GoogleDriveFile(file));
            } catch (ParseException e) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Could not process drive file " + file);
                }
            }
        }

        return googleDriveFiles;
    }

    /**
     * Null counts the same as a folder.
     */
    public static boolean isNullOrFolder(GoogleDriveFile googleDriveFile) {
        return googleDriveFile == null || googleDriveFile.isFolder();
    }

    /**
     * id is required. title and mimeType default to empty strings. downloadUrl, fileSize and
     * md5Checksum stay null when absent, and modifiedMillis stays 0 without a modifiedDate.
     * fileSize goes through Values.asNumber instead of a cast, and a malformed modifiedDate raises
     * ParseException.
     */
    public GoogleDriveFile(Map<String, Object> metadata) throws ParseException {
        this.metadata = metadata;

        id = Preconditions.requireNonNull((String) metadata.get("id"));
        title = Preconditions.firstNonNull((String) metadata.get("title"), "");
        mimeType = Preconditions.firstNonNull((String) metadata.get("mimeType"), "");
        downloadUrl = (String) metadata.get("downloadUrl");
        Object fileSizeObj = metadata.get("fileSize");
        if (fileSizeObj != null) {
            fileSize = Values.asNumber(fileSizeObj).longValue();
        }
        modifiedDateText = (String) metadata.get("modifiedDate");
        if (modifiedDateText != null) {
            modifiedMillis = DateFormatUtil.parseDate(modifiedDateText);
        }
        // Only a Boolean true counts as trashed; a missing key or any other value means not
        // trashed.
        explicitlyTrashed = Boolean.TRUE.equals(metadata.get("explicitlyTrashed"));
        md5Checksum = (String) metadata.get("md5Checksum");
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFolder() {
        // Depends only on mimeType, so an item without one counts as a file.
        return "application/vnd.google-apps.folder".equals(mimeType);
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public Long getFileSize() {
        return fileSize;
    }

    /**
     * Returns 0 when the metadata had no fileSize.
     */
    public long getFileSizeOrZero() {
        return fileSize == null ? 0 : fileSize;
    }

    public long getModifiedMillis() {
        return modifiedMillis;
    }

    public boolean isExplicitlyTrashed() {
        return explicitlyTrashed;
    }

    public String getMd5Checksum() {
        return md5Checksum;
    }

    @Override
    public String toString() {
        return "DriveFile{" +
                "title='" + title + '\'' +
                ", id='" + id + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", modifiedDate='" + modifiedDateText + '\'' +
                ", modifiedMillis=" + modifiedMillis +
                ", explicitlyTrashed=" + explicitlyTrashed +
                '}';
    }
}
