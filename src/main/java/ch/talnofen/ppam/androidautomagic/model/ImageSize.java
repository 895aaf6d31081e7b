/*
 * Target image sizes, either a divisor of the source (1, 2 or 4) or a fixed 1920x1080 or 1280x720
 * box, with -1 marking the unused fields.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum ImageSize {

    FULL(1, -1, -1),
    HALF(2, -1, -1),
    QUARTER(4, -1, -1),
    HD_FULL(-1, 1920, 1080),
    HD_720P(-1, 1280, 720);

    private int divisor;
    private int width;
    private int height;

    ImageSize(int divisor, int width, int height) {
        this.divisor = divisor;
        this.width = width;
        this.height = height;
    }

    public int scaleWidth(int sourceWidth, int sourceHeight) {
        if (width != -1) {
            // Landscape and square sources keep the box as declared, while portrait sources swap
            // it, so HD_720P on a 600x800 source gives width 720.
            if (sourceWidth >= sourceHeight) {
                return width;
            } else if (sourceWidth < sourceHeight) {
                return height;
            }
        }

        // Square sources at a fixed size get the fixed size above, so only scaled sizes reach
        // here.
        return sourceWidth / divisor;
    }

    public int scaleHeight(int sourceWidth, int sourceHeight) {
        if (height != -1) {
            if (sourceWidth >= sourceHeight) {
                return height;
            } else if (sourceWidth < sourceHeight) {
                return width;
            }
        }

        // HALF on 1000x750 gives 750 / 2 = 375, and integer division truncates odd sizes.
        return sourceHeight / divisor;
    }
}
