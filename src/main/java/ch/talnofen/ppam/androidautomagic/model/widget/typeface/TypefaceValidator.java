package ch.talnofen.ppam.androidautomagic.model.widget.typeface;

import ch.talnofen.ppam.androidautomagic.model.widget.TypefaceCache;

import java.io.IOException;

/**
 * Checks that a text element can use the typeface: a built-in family name or a font file that
 * loads.
 */
public final class TypefaceValidator {

    private TypefaceValidator() {
    }

    /**
     * Throws when the typeface cannot be loaded, for example because the file does not exist.
     */
    public static void validate(String typeface) throws IOException {
        // The loaded typeface is not used; only whether this call throws matters.
        TypefaceCache.INSTANCE.loadTypeface(typeface);
    }
}
