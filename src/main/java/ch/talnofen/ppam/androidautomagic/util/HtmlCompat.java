/*
 * Converts HTML text to a Spanned. On API 24 and later it uses the Html.fromHtml overloads that
 * take flags, and before that the older deprecated ones. Each public overload hands the newer call
 * to a private method marked for API 24, so that call is only reached behind the version check.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

@SuppressWarnings("WeakerAccess")
public class HtmlCompat {

    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return fromHtmlLegacy(source);
        } else {
            //noinspection deprecation
            return Html.fromHtml(source);
        }
    }

    public static Spanned fromHtml(String source, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return fromHtmlLegacy(source, imageGetter, tagHandler);
        } else {
            //noinspection deprecation
            return Html.fromHtml(source, imageGetter, tagHandler);
        }
    }

    @TargetApi(24)
    private static Spanned fromHtmlLegacy(String text) {
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    }

    @TargetApi(24)
    private static Spanned fromHtmlLegacy(String text, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        // The image-getter overload uses compact mode, so block elements are separated by single
        // line breaks, unlike the legacy mode used by the one-argument overload.
        int flags = Html.FROM_HTML_MODE_COMPACT;
        return Html.fromHtml(text, flags, imageGetter, tagHandler);
    }

}
