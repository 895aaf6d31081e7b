package ch.talnofen.ppam.androidautomagic.model.widget.font;

import android.os.Environment;

import java.io.File;
import java.util.Locale;
import java.util.TreeSet;

/**
 * The font files of the device that a text element can use as its typeface. A name is the path of
 * the file, the key that TypefaceCache loads it by.
 */
public final class Fonts {

    private Fonts() {
    }

    /**
     * Returns a new sorted set, which the caller may change.
     */
    public static TreeSet<String> getFontNames() {
        TreeSet<String> names = new TreeSet<String>();
        // listFiles returns null when the fonts directory is missing or cannot be read; the set
        // then stays empty.
        File[] files = new File(Environment.getRootDirectory(), "fonts").listFiles();
        if (files != null) {
            for (File file : files) {
                // Lower-cased with Locale.US so the extension check also accepts upper-case names
                // such as "A.TTF", and the result does not depend on the device's locale.
                String name = file.getName().toLowerCase(Locale.US);
                if (file.isFile() && (name.endsWith(".ttf") || name.endsWith(".otf"))) {
                    // The full path is stored, with its case kept, because the path is what
                    // TypefaceCache loads by.
                    names.add(file.getPath());
                }
            }
        }
        return names;
    }
}
