/*
 * Loads, transforms and caches images for actions. Each loader gets its bytes from
 * openImageStream, which turns a URI string into an InputStream according to its scheme prefix.
 * loadSampledBitmap reads the image twice: first for its size only, to enforce the memory limit
 * and pick a power-of-two sample size, then for the pixels, which decodeOrientedBitmap turns
 * upright. cacheImageFile copies the raw bytes into an images folder under the app's external
 * files dir. The remaining methods are stateless pixel helpers for cropping, center-cropping,
 * converting drawables and masking a bitmap to a circle.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.OrientationInputStream;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

public final class BitmapUtils {

    /**
     * Decodes the stream, then queries the orientation the stream reports and applies the matching
     * transform: 2 mirrors horizontally, 3 rotates 180 degrees, 4 flips vertically, 6 and 8 rotate
     * 90 and 270 degrees, and 5 and 7 rotate 90 degrees and then mirror. Each transform builds a
     * new filtered bitmap from the decoded one. The values -1 and 1, and any unlisted value,
     * return the decoded bitmap unchanged.
     */
    public static Bitmap decodeOrientedBitmap(OrientationInputStream is, Rect outPadding, BitmapFactory.Options opts) {
        Bitmap bmp = BitmapFactory.decodeStream(is, outPadding, opts);
        switch (is.getOrientation()) {
            case -1:
                return bmp;
            case 1:
                return bmp;
            case 2: {
                Matrix matrix = new Matrix();
                matrix.postScale(-1, 1);
                return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            case 3: {
                Matrix matrix = new Matrix();
                matrix.postRotate(180);
                return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            case 4: {
                Matrix matrix = new Matrix();
                matrix.postScale(1, -1);
                return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            case 5: {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // postScale is applied after the rotation, so the mirror acts on the already
                // rotated image.
                matrix.postScale(-1, 1);
                return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            case 6: {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            case 7: {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                matrix.postScale(1, -1);
                return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            case 8: {
                Matrix matrix = new Matrix();
                matrix.postRotate(270);
                return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
        }
        return bmp;
    }

    /**
     * Tries to load a bitmap from a URI into memory
     *
     * @param uri the URI of the bitmap
     * @return the loaded Bitmap
     * @throws IOException if loading the bitmap fails
     */
    public static Bitmap loadBitmap(String uri, ActionManagerService actionManagerService, long maxMemorySize)
            throws IOException {
        // A target of Integer.MAX_VALUE in both dimensions can never be exceeded, so no
        // subsampling happens and the image is decoded at full size, still subject to
        // maxMemorySize.
        return loadSampledBitmap(uri, actionManagerService, maxMemorySize, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Tries to load a scaled bitmap from a URI into memory
     *
     * @param uri        the URI of the bitmap
     * @param dstWidth   the desired destination width
     * @param dstHeight  the desired destination height
     * @return the loaded Bitmap
     * @throws IOException if loading the bitmap fails
     */
    public static Bitmap loadSampledBitmap(String uri, Context context, long maxMemorySize, int dstWidth, int dstHeight)
            throws IOException {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // In this mode only outWidth, outHeight and outMimeType are filled in and no pixel memory
        // is allocated. The stream is consumed by this pass and closed, which is why a second one
        // is opened later.
        options.inJustDecodeBounds = true;

        InputStream is = openImageStream(context, uri);
        try {
            BitmapFactory.decodeStream(is, null, options);
        } finally {
            FileUtils.closeQuietly(is);
        }

        // The check assumes four bytes per pixel at full resolution, before any subsampling. For
        // example, a 4000*3000 image counts as 48,000,000 bytes and is rejected when maxMemorySize
        // is smaller, even if it would later be sampled down.
        int byteCount = options.outWidth * options.outHeight * 4;
        if (byteCount > maxMemorySize) {
            throw new ActionException("Could not read the file " + uri + ". The image is too large to load ("
                    + options.outWidth + "*" + options.outHeight + ").");

        }

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Subsampling only happens when the image is larger than the target in both dimensions; if
        // either side already fits, inSampleSize stays 1.
        if (height > dstHeight && width > dstWidth) {

            // Scale of the larger requested dimension to the larger image dimension
            double scale = (double) Math.max(dstWidth, dstHeight) / Math.max(height, width);

            // Round the downscale factor to the nearest power of two
            double ln05 = Math.log(0.5d);
            // The factor is rounded to a power of two in log space. A 4000*3000 image with a
            // 1000*1000 target gives scale 0.25, a log ratio of 2 and inSampleSize 4. With a 1200
            // target the scale is 0.3, the ratio 1.74 rounds to 2, and the result is 1000*750,
            // smaller than requested.
            double ratioLn = Math.log(scale);
            int ratio = (int) Math.round(ratioLn / ln05);
            inSampleSize = (int) Math.pow(2, ratio);
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // inSampleSize divides each dimension, so a value of 4 keeps one sixteenth of the pixels.
        options.inSampleSize = inSampleSize;
        options.inInputShareable = true;
        options.inPurgeable = true;

        is = new OrientationInputStream(openImageStream(context, uri));
        try {
            // The fresh stream is wrapped in OrientationInputStream so that decodeOrientedBitmap
            // can ask it for the orientation after decoding.
            return decodeOrientedBitmap((OrientationInputStream) is, null, options);
        } finally {
            FileUtils.closeQuietly(is);
        }
    }

    /**
     * Returns the path of a local copy of the image at uri. The bounds-only decode serves just to
     * read outMimeType and choose .jpg, .png or the fallback .img. The bytes are then copied
     * unchanged from a second stream, so a remote URI is fetched twice.
     */
    public static String cacheImageFile(Context context, String uri) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream is = openImageStream(context, uri);
        try {
            BitmapFactory.decodeStream(is, null, options);
        } finally {
            FileUtils.closeQuietly(is);
        }

        String extension = ".img";
        if ("image/jpg".equals(options.outMimeType) || "image/jpeg".equals(options.outMimeType)) {
            extension = ".jpg";
        } else if ("image/png".equals(options.outMimeType)) {
            extension = ".png";
        }

        File cacheBaseDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available; that case is
        // reported as an IOException instead of being passed on to VirtualFile.
        if (cacheBaseDir == null) {
            throw new IOException("External files dir is not available");
        }

        VirtualFile cacheDir = new VirtualFile(cacheBaseDir, "images");
        if (!cacheDir.exists()) {
            FileUtils.mkdirs(cacheDir);
        }

        String fileName = URLEncoder.encode(uri, "UTF-8");
        if (!fileName.endsWith(extension)) {
            fileName += extension;
        }
        VirtualFile destFile = new VirtualFile(cacheDir, fileName);

        is = openImageStream(context, uri);
        try {
            // The output stream is opened inside the outer try, so the input stream is still
            // closed if creating the destination file fails.
            OutputStream os = destFile.openOutputStream();
            try {
                FileUtils.copyStream(is, os);
            } finally {
                FileUtils.closeQuietly(os);
            }
        } finally {
            FileUtils.closeQuietly(is);
        }

        return destFile.getPath();
    }

    public static InputStream openImageStream(Context context, String uri) throws IOException {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            return HttpConnectionUtils.openConnectionFollowingRedirects(new URL(uri));
        } else if (uri.startsWith("file://")) {
            // Uri.getPath() can return null, so "/" is given to firstNonNull as the alternative
            // path.
            String fileUri = Preconditions.firstNonNull(Uri.parse(uri).getPath(), "/");
            VirtualFile file = new VirtualFile(fileUri);
            return file.openInputStream();
        } else if (uri.startsWith("content://") || uri.startsWith("android.resource://")) {
            ContentResolver cr = context.getContentResolver();
            if (cr == null) {
                throw new IOException("No content resolver found to load '" + uri + "'");
            }
            InputStream inputStream = cr.openInputStream(Uri.parse(uri));
            // A null result from openInputStream is turned into an IOException, so this branch
            // does not hand back a null stream.
            if (inputStream == null) {
                throw new IOException("Content resolver can not load '" + uri + "'");
            } else {
                return inputStream;
            }
        } else if (uri.startsWith("app.icon://")) {
            Uri appIconUri = Uri.parse(uri);
            try {
                return toPngStream(drawableToBitmap(context.getPackageManager().getApplicationIcon(appIconUri.getAuthority())));
            } catch (PackageManager.NameNotFoundException e) {
                throw new IOException("Could not load app icon for uri " + uri, e);
            }
        } else {
            // Any string without a recognized scheme, such as an absolute path, falls through to
            // VirtualFile.
            VirtualFile imageFile = new VirtualFile(uri);
            return imageFile.openInputStream();
        }
    }

    public static InputStream toPngStream(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. The whole encoded image is held
        // in memory twice: once in the output buffer and once in the copied byte array.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return new ByteArrayInputStream(bos.toByteArray());
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable that already has a bitmap returns that same Bitmap instance rather than
        // a newly drawn one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        // Drawables with no positive intrinsic width or height, such as a ColorDrawable that
        // reports -1, fall through to the 1*1 bitmap below.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds are set to the canvas size so the drawable fills the whole bitmap; otherwise
        // it would draw into its current bounds, which may be empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Bitmap cropBitmap(Bitmap source, int offsetX, int offsetY, int width, int height) {
        // Bitmap.createBitmap throws IllegalArgumentException when the rectangle reaches outside
        // the source, so offset plus size must stay within the source's width and height.
        return Bitmap.createBitmap(source, offsetX, offsetY, width, height);
    }

    /**
     * Cuts the largest centered region with the target aspect ratio out of source and scales it to
     * width*height in a single createBitmap call. For a 400*200 source and a 100*100 target the
     * source is relatively wider, so a 200-wide slice starting at x=100 is kept.
     */
    public static Bitmap centerCropBitmap(Bitmap source, int width, int height) {
        double targetRatio = (double) width / (double) height;
        double srcRatio = (double) source.getWidth() / (double) source.getHeight();

        if (targetRatio < srcRatio) {
            double newWidth = targetRatio * source.getHeight();

            Matrix matrix = new Matrix();
            // The scale maps the kept height onto the target height; in this branch the kept
            // height is the full source height, so 100/200 gives 0.5 in the example.
            float scale = 1.0F / ((float) source.getHeight() / (float) height);
            matrix.preScale(scale, scale);

            return Bitmap.createBitmap(source, (int) ((source.getWidth() - newWidth) / 2), 0, (int) newWidth, source.getHeight(), matrix, true);
        } else {
            // For a 200*400 source and a 100*100 target, newHeight is 200, the slice starts at
            // y=100, and the scale is 100/200 = 0.5.
            double newHeight = source.getWidth() / targetRatio;

            Matrix matrix = new Matrix();
            float scale = 1.0F / ((float) newHeight / (float) height);
            matrix.preScale(scale, scale);

            return Bitmap.createBitmap(source, 0, (int) ((source.getHeight() - newHeight) / 2), source.getWidth(), (int) newHeight, matrix, true);
        }
    }

    /**
     * Computes the same centered crop as centerCropBitmap but only writes the source-pixel
     * rectangle into the caller's dstRect, without scaling or allocating a bitmap. For a 400*200
     * source and a square target it sets (100, 0, 300, 200).
     */
    public static void computeCenterCropRect(Bitmap source, Rect dstRect, int width, int height) {
        double targetRatio = (double) width / (double) height;
        double srcRatio = (double) source.getWidth() / (double) source.getHeight();

        if (targetRatio < srcRatio) {
            double newWidth = targetRatio * source.getHeight();
            int left = (int) ((source.getWidth() - newWidth) / 2);

            dstRect.set(left, 0, left + (int) newWidth, source.getHeight());
        } else {
            double newHeight = source.getWidth() / targetRatio;
            int top = (int) ((source.getHeight() - newHeight) / 2);

            dstRect.set(0, top, source.getWidth(), top + (int) newHeight);
        }
    }

    /**
     * Draws the srcRect part of source into dstRect of destination, masked to the oval given by
     * destinationCircle. The oval has to be drawn before the bitmap, because the mask comes from
     * the alpha that is already on the canvas.
     */
    public static void drawCircularBitmap(Bitmap source, Bitmap destination, Rect srcRect, RectF destinationCircle, Rect dstRect) {
        Canvas canvas = new Canvas(destination);

        final Paint paint = new Paint();
        final Rect rect = srcRect;
        final RectF rectF = destinationCircle;

        canvas.drawColor(Color.argb(0, 0, 0, 0));

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // With SRC_IN, the source pixels are kept only in proportion to the alpha already on the
        // canvas. Inside dstRect, anything outside the oval comes out transparent, and the
        // anti-aliased oval edge gives the circle soft borders.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Paint paint2 = new Paint();
        // Only the oval's alpha matters to the mask; opaque white lets the source show at full
        // opacity inside it.
        paint2.setColor(0xFFFFFFFF);
        paint2.setAntiAlias(true);
        canvas.drawOval(rectF, paint2);

        canvas.drawBitmap(source, rect, dstRect, paint);
    }

}
