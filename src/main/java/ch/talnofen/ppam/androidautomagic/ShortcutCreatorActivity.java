package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Creates home-screen shortcuts; its icon helpers also serve the app pickers.
 */
public class ShortcutCreatorActivity extends Activity {

    /**
     * The platform's generic app icon, as a fallback for entries that have no icon of their own.
     */
    public static Drawable getDefaultAppIcon(Resources resources) {
        return resources.getDrawable(android.R.drawable.sym_def_app_icon, null);
    }

    /** Draws the icon into a square bitmap of the given size. */
    public static Drawable scaleIcon(Resources resources, Drawable icon, int size, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, config);
        // A mutated copy from the constant state is drawn so that setBounds leaves the caller's
        // icon untouched. An icon without constant state is drawn itself and keeps the new square
        // bounds.
        Drawable copy = icon.getConstantState() != null ? icon.getConstantState().newDrawable(resources).mutate() : icon;
        copy.setBounds(0, 0, size, size);
        copy.draw(new Canvas(bitmap));
        return new BitmapDrawable(resources, bitmap);
    }
}
