/*
 * Loads one PNG from a fixed path on external storage and adds up its pixel values in two ways,
 * once with a getPixel call for each pixel and once with a single bulk getPixels copy. It logs
 * both sums, the first pixel, the size and the premultiplied flag. If the file cannot be decoded
 * it logs a warning and stops.
 */
package ch.talnofen.ppam.androidautomagic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageTest {

    private static final Logger logger = Logger.getLogger(ImageTest.class.getName());

    private static final double[] scratchDoubles = new double[80000];
    private static final byte[] scratchBytes = new byte[160000];

    public static void runImageTest(FlowListActivity flowListActivity) {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Going to load image");
        }
        final Bitmap bitmap = BitmapFactory.decodeFile("/storage/emulated/0/Download/image1.png");
        if (bitmap == null) {
            logger.log(Level.WARNING, "Could not load image");
            return;
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Loaded image");
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Tests.test size = " + width + "/" + height);
        }

        // Each pixel is a packed ARGB int, so an opaque pixel counts as a negative number. A long
        // keeps the running total from overflowing an int range.
        long sum1 = 0;
        // The outer loop walks rows and the inner loop walks columns, which gives row-major order.
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                final int pixel = bitmap.getPixel(i, j);
                sum1 += pixel;
            }
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Tests.test pixel = " + bitmap.getPixel(0, 0));
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Tests.test sum1 = " + sum1);
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Tests.test isPremultiplied = " + bitmap.isPremultiplied());
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Tests.test size = " + width + "/" + height);
        }

        long sum2 = 0;
        final int[] scratchData = new int[width * height];
        // With stride equal to width the array is filled row by row, the same order as the nested
        // loop above. sum2 should therefore equal sum1 and pixel 0 should match getPixel(0, 0).
        bitmap.getPixels(scratchData, 0, width, 0, 0, width, height);
        for (int i = 0; i < scratchData.length; i++) {
            final int pixel = scratchData[i];
            if (i == 0 && logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Tests.test pixel = " + pixel);
            }
            sum2 += pixel;
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Tests.test sum2 = " + sum2);
        }
    }

}
