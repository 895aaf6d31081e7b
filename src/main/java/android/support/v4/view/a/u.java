package android.support.v4.view.a;

import android.os.Build;
import android.os.Bundle;

import java.util.List;

public class u {

    private static v a;

    static {
        if (Build.VERSION.SDK_INT >= 19) {
            a = new y();
        } else if (Build.VERSION.SDK_INT >= 16) {
            a = new w();
        } else {
            a = new aa();
        }
    }

    private final Object b;

    /**
     * Hands itself to the version-chosen helper; its result becomes the fixed wrapped object.
     */
    public u() {
        b = a.a(this);
    }

    public u(final Object provider) {
        this.b = provider;
    }

    public Object a() {
        return b;
    }

    /**
     * These base versions always return null or false.
     */
    public e a(int virtualViewId) {
        return null;
    }

    public boolean a(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    public List a(String text, int virtualViewId) {
        return null;
    }

    public e b(int focused) {
        return null;
    }
}
