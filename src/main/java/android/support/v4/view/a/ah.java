package android.support.v4.view.a;

import android.os.Build;

public class ah {
    
    private static ak a;
    
    static {
        // Chosen once at class load, newest level first, so a device at 16 or above never reaches
        // the lower branches.
        if (Build.VERSION.SDK_INT >= 16) {
            a = new al();
        } else if (Build.VERSION.SDK_INT >= 15) {
            a = new aj();
        } else if (Build.VERSION.SDK_INT >= 14) {
            a = new ai();
        } else {
            a = new am();
        }
    }
    
    private final Object b;

    /**
     * Wraps the given object as is; equality and hash follow it, so two wrappers of one object
     * compare equal.
     */
    public ah(final Object node) {
        this.b = node;
    }

    public static ah a() {
        return new ah(a.a());
    }

    public void a(boolean value) {
        a.a(b, value);
    }

    public void a(int index) {
        a.b(b, index);
    }

    public void b(int index) {
        a.a(b, index);
    }

    public void c(int index) {
        a.c(b, index);
    }

    @Override
    public int hashCode() {
        return b == null ? 0 : b.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ah other = (ah) obj;
        // A null wrapped object equals only another wrapper holding null.
        if (b == null) {
            if (other.b != null) return false;
        } else {
            if (!b.equals(other.b)) return false;
        }
        return true;
    }
}
