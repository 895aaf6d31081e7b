package ch.talnofen.ppam.androidautomagic.simplelang;

/**
 * The one class of the script language that scripts may reach through the Java functions
 * (callJavaStaticMethod and its kin); ReflectionUtils.checkAllowedClassName lets it through
 * where it refuses every other class of the app.
 */
public final class SimpleLangRuntime {

    private SimpleLangRuntime() {
    }
}
