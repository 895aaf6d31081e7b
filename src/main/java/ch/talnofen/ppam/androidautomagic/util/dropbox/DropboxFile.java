package ch.talnofen.ppam.androidautomagic.util.dropbox;

import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Typed view of one Dropbox v2 metadata object (".tag" file or folder, name, path_display, size,
 * server_modified).
 */
public class DropboxFile {

    private static final Logger LOGGER = Logger.getLogger(DropboxFile.class.getName());

    private final String tag;
    private final String name;
    private final String pathDisplay;
    private final long size;
    /**
     * Stays 0 when the metadata has no server_modified.
     */
    private long modifiedMillis;

    /**
     * Entries whose constructor throws ParseException are logged at FINE and dropped.
     */
    public static ArrayList<DropboxFile> fromMaps(ArrayList<Map<String, Object>> entries) {
        ArrayList<DropboxFile> files = new ArrayList<>();
        if (entries != null) {
            for (Map<String, Object> entry : entries) {
                try {
                    files.add(new DropboxFile(entry));
                } catch (ParseException e) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Could not process dropbox file " + entry);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Without ".tag" the entry counts as a file, and a missing name becomes "". path_display may
     * stay null. Only a server_modified that does not parse raises ParseException.
     */
    public DropboxFile(Map<String, Object> metadata) throws ParseException {
        tag = Preconditions.firstNonNull((String) metadata.get(".tag"), "file");
        name = Preconditions.firstNonNull((String) metadata.get("name"), "");
        pathDisplay = (String) metadata.get("path_display");
        Object sizeObj = metadata.get("size");
        // Any number type is accepted and truncated to long, e.g. 1024.0 gives 1024. A missing
        // size gives 0.
        size = sizeObj != null ? Values.asNumber(sizeObj).longValue() : 0;
        String modified = (String) metadata.get("server_modified");
        if (modified != null) {
            modifiedMillis = DateFormatUtil.parseDate(modified);
        }
    }

    public String getName() {
        return name;
    }

    public String getPathDisplay() {
        return pathDisplay;
    }

    public long getSize() {
        return size;
    }

    public long getModifiedTime() {
        return modifiedMillis;
    }

    public boolean isFolder() {
        return "folder".equals(tag);
    }

    public boolean isFile() {
        return "file".equals(tag);
    }

    @Override
    public String toString() {
        return "DropboxFile{" + tag + " " + pathDisplay + ", size=" + size + ", modified=" + modifiedMillis + '}';
    }
}
