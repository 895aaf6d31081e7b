/*
 * Callbacks for recursive copies: told when each entry starts, then of its percentage progress.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

public interface CopyListener {
    public void onFileStart(VirtualFile fileEntry);

    public void onProgress(VirtualFile fileEntry, int progressInPercent);
}
