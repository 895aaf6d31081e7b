/*
 * Decides per child whether VirtualFile.listFiltered keeps it in the list.
 */
package ch.talnofen.ppam.androidautomagiclib.util.files;

public interface VirtualFileFilter {

    boolean accept(VirtualFile pathname);

}
