/*
 * Shows a bitmap inside a widget element and carries that bitmap through export and import. A
 * change of the path property calls reset, which queues loadImage on one shared background thread.
 * That thread decodes the image downsampled to the widget size, stores it in bitmap and schedules
 * a widget refresh through postRedraw. drawFill reads the current bitmap on every draw and
 * stretches, fits or center-crops it; for ellipse it routes the image through
 * BitmapUtils.drawCircularBitmap into a reused scratch bitmap. writeExtras embeds the loaded
 * bitmap as Base64 PNG in an export tag, and readExtras writes such data to a cache file and
 * points the path at it.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.BitmapUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Digests;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ImageElement extends WidgetElement {
    private static final Logger LOG = Logger.getLogger(ImageElement.class.getName());

    /**
     * Shared by every ImageElement: no core threads, at most one worker and an unbounded queue, so
     * image loads run one at a time in submission order and the worker ends after one idle second.
     */
    private static ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Both rectangles are reused by drawFill and set anew in each drawing branch before use.
     */
    private Rect srcRect = new Rect();
    private RectF destRect = new RectF();

    /**
     * Decoded source image, written by the loader thread and by setBitmap; null until a load
     * succeeds.
     */
    private Bitmap bitmap;
    /**
     * Scratch target for elliptical drawing, handed out by getScratchBitmap; null whenever it must
     * be allocated again.
     */
    private Bitmap scaledBitmap;
    private Paint paint;

    public ImageElement(String name) {
        super(name);

        // Filtering smooths the image when drawBitmap scales it.
        paint = new Paint();
        paint.setFilterBitmap(true);

        // Defaults for a new element: keep the aspect ratio, fit the image rather than center-crop
        // it, and do not take the ellipse path.
        getProperties().setBoolean(ImageProperty.KEEPASPECTRATIO, true);
        getProperties().setBoolean(ImageProperty.EXTRACTCROPCENTER, false);
        getProperties().setBoolean(ImageProperty.ELLIPSE, false);
    }

    public ImageElement() {
        this("");
        paint = new Paint();
        paint.setFilterBitmap(true);
    }

    @Override
    public WidgetElement2 copy() {
        // The new element listens to its own default properties. That listener is detached before
        // the properties are replaced by ones built from this element's, then attached to the new
        // set, so later edits on the copy still reach its onPropertyChanged.
        ImageElement newElement = new ImageElement(getName());
        newElement.properties.removeListener(newElement);
        newElement.properties = new ElementProperties(newElement, properties);
        newElement.properties.addListener(newElement);
        return newElement;
    }

    @Override
    public HashSet<String> getLinks() {
        return null;
    }

    @Override
    protected void onPropertyChanged(String propertyName) {
        // Position changes need nothing dropped. Width, height and ellipse recycle the scratch
        // bitmap so the next elliptical draw allocates a new one. A path change reloads the image;
        // any other property is simply read again on the next draw.
        if ("x".equals(propertyName) || "y".equals(propertyName)) {
            // nothing to do
        } else if ("width".equals(propertyName) || "height".equals(propertyName) || "ellipse".equals(propertyName)) {
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
                scaledBitmap = null;
            }
        } else if ("path".equals(propertyName)) {
            reset();
        }
    }

    @Override
    public void writeExtras(ActionManagerService actionManagerService, XmlSerializer serializer) throws IOException {
        // Only a loaded bitmap is exported, and paths containing "://" are written without image
        // data.
        if (bitmap != null && !getProperties().getStringOrDefault(ImageProperty.PATH, "").contains("://")) {
            serializer.startTag("", "export");
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 does not change the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            serializer.startTag("", "image")
                    .attribute("", "type", "png")
                    .text(Base64.encodeToString(stream.toByteArray(), 0))
                    .endTag("", "image");
            serializer.endTag("", "export");
        }
    }

    @Override
    public void readExtras(ActionManagerService service, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
        // Consumes events until the closing export tag or the end of the document. currentName
        // holds the most recently opened tag and is cleared at any other closing tag, so text
        // outside an open tag is ignored.
        String currentName = null;
        while (true) {
            final int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("export".equals(parser.getName())) {
                        return;
                    }
                    currentName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentName != null) {
                        // image data
                        if ("image".equals(currentName)) {
                            // A null result leaves the path property unchanged: the old path still
                            // names an existing file, contains "://", or extraction failed.
                            String mimeType = extractImage(service, text);
                            if (mimeType != null) {
                                getProperties().setString(ImageProperty.PATH, mimeType);
                            }
                        }
                    }

                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    /**
     * Writes Base64 image data into an images folder under the cache directory and returns the
     * written file's path. It returns null without writing when the current path names an existing
     * file or contains "://". The file keeps the file name of the old path; when that path has no
     * file name, a name is made from the data with Digests.sha1 and toHex applied twice plus
     * ".png", so the same data gets the same name. Any failure is logged and yields null.
     */
    private String extractImage(ActionManagerService actionManagerService, String imageData) {
        String path = getProperties().getStringOrDefault(ImageProperty.PATH, "");
        VirtualFile imageFile = new VirtualFile(path);
        if (imageFile.exists()) {
            return null;
        }

        if (!path.contains("://")) {
            String imagePath = "";
            VirtualFile extractedFile = null;
            try {
                VirtualFile cacheDir = ActionManagerService.getCacheDirectory(actionManagerService);
                VirtualFile imagesDir = new VirtualFile(cacheDir, "images");
                // Creates the images folder on first use.
                if (!imagesDir.exists()) {
                    FileUtils.mkdirs(imagesDir);
                }
                imagePath = getProperties().getStringOrDefault(ImageProperty.PATH, "");
                String fileName = PathUtils.getFileName(imagePath);
                if ("".equals(fileName)) {
                    fileName = Digests.toHex(Digests.sha1(Digests.toHex(Digests.sha1(imageData)))) + ".png";
                }
                extractedFile = new VirtualFile(imagesDir, fileName);

                // Flag 0 is Base64.DEFAULT; the decoded bytes are written as they are, without
                // being decoded as an image.
                byte[] pngBytes = Base64.decode(imageData, 0);
                FileUtils.writeStreamToFile(new ByteArrayInputStream(pngBytes), extractedFile);
                return extractedFile.getPath();
            } catch (Exception e) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, "Could not extract image " + imagePath + " to " + (extractedFile != null ? extractedFile : "") + ". Using original path " + imagePath + " in widget.", e);
                }
            }
        }
        return null;
    }

    /**
     * Drops both bitmaps without recycling them, so drawFill shows no image until the background
     * load finishes, then starts that load.
     */
    public void reset() {
        bitmap = null;
        scaledBitmap = null;
        loadImage();
    }

    /**
     * Does nothing when the element has no parent widget or bitmap is null. Otherwise the argument
     * is copied into a new mutable ARGB_8888 bitmap, the scratch bitmap is dropped so it is
     * allocated again at the new size, and a redraw is scheduled.
     */
    public void setBitmap(Bitmap bitmap) {
        Widget widget = getParent();
        if (widget == null) {
            return;
        }

        if (bitmap != null) {
            this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            scaledBitmap = null;
            postRedraw(widget);
        }
    }

    /**
     * Reads the path and the target size on the calling thread, then decodes on EXECUTOR. Without
     * a parent widget nothing is loaded. The target size is the widget size times its bitmap
     * scaling factor.
     */
    private void loadImage() {
        final Widget widget = getParent();
        if (widget == null) {
            return;
        }

        final String path = getProperties().getString(ImageProperty.PATH);
        final int height = widget.getHeight() * widget.getBitmapScalingFactor();
        final int width = widget.getWidth() * widget.getBitmapScalingFactor();

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                InputStream inputStream2 = null;
                try {
                    ActionManagerService actionManagerService = ActionManagerHolder.getService();
                    // Without the service no stream can be opened; the task ends without a redraw.
                    if (actionManagerService == null) {
                        return;
                    }

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;

                    if (path != null) {
                        // Two streams are opened because the bounds-only decode consumes the first
                        // one.
                        inputStream = BitmapUtils.openImageStream(actionManagerService, path);
                        inputStream2 = BitmapUtils.openImageStream(actionManagerService, path);
                        // first pass only reads the image dimensions
                        BitmapFactory.decodeStream(inputStream, null, opts);
                        inputStream.close();

                        int inSampleSize = 1;

                        // Downsampling happens only when the image is larger than the target in
                        // both directions. The sample size is the power of two nearest, on a log
                        // scale, to the ratio of the larger target side to the larger image side.
                        // Example: target 200x100, image 1600x1200: 200 / 1600 = 0.125, log(0.125)
                        // / log(0.5) = 3, so inSampleSize = 8 and the decode yields 200x150.
                        if (opts.outHeight > height && opts.outWidth > width) {
                            inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(Math.max(width, height) / (double) Math.max(opts.outHeight, opts.outWidth)) / Math.log(0.5)));
                        }

                        opts = new BitmapFactory.Options();
                        opts.inSampleSize = inSampleSize;
                        opts.inInputShareable = true;
                        opts.inPurgeable = true;

                        // Assigned on the loader thread; a failed decode returns null, which
                        // clears the image.
                        bitmap = BitmapFactory.decodeStream(inputStream2, null, opts);
                        inputStream2.close();
                    }

                    // Also runs when path is null, refreshing without touching bitmap.
                    postRedraw(widget);
                } catch (FileNotFoundException e) {
                    // A missing file is logged at FINE without the exception; other failures at
                    // WARNING with it.
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, "Could not load image with path " + path + " in widget element " + widget.getName() + "/" + getName());
                    }
                } catch (Exception e) {
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.log(Level.WARNING, "Could not load image with path " + path + " in widget element " + widget.getName() + "/" + getName(), e);
                    }
                } finally {
                    // Closed again here so a stream left open by an exception is still released.
                    FileUtils.closeQuietly(inputStream);
                    FileUtils.closeQuietly(inputStream2);
                }
            }

        });
    }

    /**
     * Any pending post of the refresh task is removed first, so repeated calls within 500 ms lead
     * to one refresh, 500 ms after the last call.
     */
    private void postRedraw(Widget widget) {
        Runnable refreshTask = widget.getRefreshTask();
        AutomagicApplication.handler.removeCallbacks(refreshTask);
        AutomagicApplication.handler.postDelayed(refreshTask, 500);
    }

    @Override
    public void drawFill(Canvas canvas, Widget widget) {
        // Invisible elements draw nothing and leave bounds as they were.
        if (!getProperties().getBooleanOrDefault(CommonProperty.VISIBLE, true)) {
            return;
        }
        bounds = getProperties().readBounds(bounds);

        float rotation = (float) getProperties().getDoubleOrDefault(CommonProperty.ROTATION, 0.0d);
        boolean keepaspectratio = getProperties().getBooleanOrDefault(ImageProperty.KEEPASPECTRATIO, true);
        boolean extractcropcenter = getProperties().getBooleanOrDefault(ImageProperty.EXTRACTCROPCENTER, false);
        boolean ellipse = getProperties().getBooleanOrDefault(ImageProperty.ELLIPSE, false);

        // save and restore confine the rotation to this element; it pivots on the top-left corner
        // of bounds shifted by ROTATIONX and ROTATIONY.
        canvas.save();
        if (!MathUtils.isZero(rotation)) {
            float rotationx = (float) getProperties().getDoubleOrDefault(CommonProperty.ROTATIONX, 0.0d);
            float rotationy = (float) getProperties().getDoubleOrDefault(CommonProperty.ROTATIONY, 0.0d);
            canvas.rotate(rotation, bounds.left + rotationx, bounds.top + rotationy);
        }
        // Read once, because the loader thread may replace bitmap during the draw.
        Bitmap localBitmap = bitmap;
        if (localBitmap != null) {
            if (keepaspectratio) {
                if (extractcropcenter) {
                    // srcRect receives the part of the bitmap to show for the bounds' width and
                    // height, and that part is stretched onto bounds.
                    BitmapUtils.computeCenterCropRect(localBitmap, srcRect, (int) bounds.width(), (int) bounds.height());

                    if (ellipse) {
                        Bitmap scratchBitmap = getScratchBitmap(localBitmap);
                        // The whole bitmap area is the destination, so the scratch bitmap, sized
                        // like the source, is then drawn whole onto bounds.
                        BitmapUtils.drawCircularBitmap(localBitmap, scratchBitmap, srcRect, new RectF(0, 0, localBitmap.getWidth(), localBitmap.getHeight()), new Rect(0, 0, localBitmap.getWidth(), localBitmap.getHeight()));
                        srcRect.set(0, 0, scratchBitmap.getWidth(), scratchBitmap.getHeight());
                        canvas.drawBitmap(scratchBitmap, srcRect, bounds, paint);
                    } else {
                        canvas.drawBitmap(localBitmap, srcRect, bounds, paint);
                    }
                } else {
                    // Fit inside bounds: the smaller scale factor wins, so the whole image shows,
                    // centred, with empty bands on the other axis. Example: bounds 200x100, bitmap
                    // 400x400 give scaleByHeight 0.5 and scaleByWidth 0.25, so scalingFactor is
                    // 0.25 and a 100x100 image is placed at left + 50, top + 0.
                    float scaleByHeight = bounds.width() / localBitmap.getWidth();
                    float scaleByWidth = bounds.height() / localBitmap.getHeight();

                    float bitmapHeightToRenderWidth;
                    float bitmapWidthToRenderWidth;
                    float scalingFactor;

                    if (scaleByWidth > scaleByHeight) {
                        scalingFactor = scaleByHeight;
                        bitmapWidthToRenderWidth = localBitmap.getWidth() * scaleByHeight;
                        bitmapHeightToRenderWidth = localBitmap.getHeight() * scaleByHeight;
                    } else {
                        scalingFactor = scaleByWidth;
                        bitmapWidthToRenderWidth = localBitmap.getWidth() * scaleByWidth;
                        bitmapHeightToRenderWidth = localBitmap.getHeight() * scaleByWidth;
                    }

                    destRect.left = bounds.left + (bounds.width() - bitmapWidthToRenderWidth) / 2;
                    destRect.top = bounds.top + (bounds.height() - bitmapHeightToRenderWidth) / 2;
                    destRect.right = destRect.left + bitmapWidthToRenderWidth;
                    destRect.bottom = destRect.top + bitmapHeightToRenderWidth;

                    if (ellipse) {
                        srcRect.set(0, 0, localBitmap.getWidth(), localBitmap.getHeight());
                        Bitmap scratchBitmap = getScratchBitmap(localBitmap);

                        // dstBounds is bounds expressed in bitmap pixels and centred on the
                        // bitmap. Continuing the example: 200x100 divided by 0.25 gives 800x400,
                        // shifted left by (800 - 400) / 2 to (-200, 0, 600, 400).
                        RectF dstBounds = new RectF(0, 0, bounds.width(), bounds.height());
                        if (scaleByWidth > scaleByHeight) {
                            dstBounds.right /= scalingFactor;
                            dstBounds.bottom /= scalingFactor;

                            dstBounds.offset(0, -(dstBounds.bottom - localBitmap.getHeight()) / 2);
                        } else {
                            dstBounds.right /= scalingFactor;
                            dstBounds.bottom /= scalingFactor;

                            dstBounds.offset(-(dstBounds.right - localBitmap.getWidth()) / 2, 0);
                        }

                        BitmapUtils.drawCircularBitmap(localBitmap, scratchBitmap, srcRect, dstBounds, srcRect);

                        // The scratch bitmap has the source size, so srcRect still covers it
                        // fully.
                        canvas.drawBitmap(scratchBitmap, srcRect, destRect, paint);
                    } else {
                        srcRect.set(0, 0, localBitmap.getWidth(), localBitmap.getHeight());
                        canvas.drawBitmap(localBitmap, srcRect, destRect, paint);
                    }
                }
            } else {
                // Without aspect ratio the whole bitmap is stretched onto bounds.
                srcRect.set(0, 0, localBitmap.getWidth(), localBitmap.getHeight());
                if (ellipse) {
                    Bitmap scratchBitmap = getScratchBitmap(localBitmap);
                    BitmapUtils.drawCircularBitmap(localBitmap, scratchBitmap, srcRect, new RectF(srcRect), srcRect);
                    canvas.drawBitmap(scratchBitmap, srcRect, bounds, paint);
                } else {
                    canvas.drawBitmap(localBitmap, srcRect, bounds, paint);
                }
            }
        }
        canvas.restore();
    }

    /**
     * The scratch bitmap is reused and cleared to transparent between draws. It stays the size of
     * the first bitmap it was created for until onPropertyChanged, reset or setBitmap discards it.
     */
    private Bitmap getScratchBitmap(Bitmap localBitmap) {
        if (scaledBitmap != null) {
            scaledBitmap.eraseColor(0x00000000);
        } else {
            scaledBitmap = Bitmap.createBitmap(localBitmap.getWidth(), localBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        return scaledBitmap;
    }

    @Override
    public boolean matches(StringMatcher matcher) {
        // Searches match on the element name and its image path.
        return matcher.matches(getName(), getProperties().getStringOrDefault(ImageProperty.PATH, ""));
    }
}
