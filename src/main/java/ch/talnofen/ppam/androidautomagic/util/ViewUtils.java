package ch.talnofen.ppam.androidautomagic.util;

import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

public class ViewUtils {

    /**
     * Sets the view to a software layer on Android 3.0 and later.
     *
     * @param view the view to set to a software layer
     */
    public static void setSoftwareLayer(View view) {
        // setLayerType only exists from API 11; older releases keep their default layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            applySoftwareLayer(view);
        }
    }


    private static void applySoftwareLayer(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Sets the image tint mode on an image view in Android 6.0 or later.
     *
     * @param imageView the image view to set the tint mode on
     * @param mode      the tint mode the image view should apply
     */
    public static void setTintMode(ImageView imageView, PorterDuff.Mode mode) {
        // setImageTintMode only exists from API 23; on older releases this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            applyTintMode(imageView, mode);
        }
    }

    private static void applyTintMode(ImageView imageView, PorterDuff.Mode mode) {
        imageView.setImageTintMode(mode);
    }
}
