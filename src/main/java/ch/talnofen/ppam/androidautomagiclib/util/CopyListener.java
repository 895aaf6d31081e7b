package ch.talnofen.ppam.androidautomagiclib.util;

import ch.talnofen.ppam.androidautomagiclib.util.FileEntry;

/**
 * Receives notifications while files are being copied.
 */
public interface CopyListener {
    public void onFileStart(FileEntry fileEntry);

    /**
     * Progress is reported only when the percentage changes and is above zero.
     */
    public void onProgress(FileEntry fileEntry, int progressInPercent);
}
