/*
 * Creates a DropboxClient by passing the given string straight to its constructor.
 */
package ch.talnofen.ppam.androidautomagic.util;

import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxClient;

public final class StringWrapperFactory
{

    public static DropboxClient create(final String string)
    {
        return new DropboxClient(string);
    }
}
