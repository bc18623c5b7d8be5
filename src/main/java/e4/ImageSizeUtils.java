/*
 * Computes sizes and subsampling factors for decoding images so they fit a target view and never
 * exceed the largest bitmap the GPU can draw. The static block reads the maximum texture size once
 * into maxBitmapSize, which computeMinImageSampleSize and considerMaxTextureSize compare against.
 * computeImageSampleSize gives an integer divisor, and computeImageScale gives a float ratio for
 * final scaling.
 */
package e4;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class ImageSizeUtils {
    private static ImageSize maxBitmapSize;

    static { int[] textureSize = new int[1];
        int maxTextureSize;
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, textureSize, 0);
        // A reported size below 2048, such as 0, is raised to 2048, so the limit is never smaller
        // than that.
        maxTextureSize = Math.max(textureSize[0], 2048);
        maxBitmapSize = new ImageSize(maxTextureSize, maxTextureSize);
    }

    /**
     * A non-positive view width or height, such as from a view not yet laid out, falls back to the
     * matching dimension of maxSize.
     */
    public static ImageSize defineTargetSizeForView(ImageAware target, ImageSize maxSize) {
        int width = target.getWidth();
        if (width <= 0) {
            width = maxSize.getWidth();
        }
        int height = target.getHeight();
        if (height <= 0) {
            height = maxSize.getHeight();
        }
        return new ImageSize(width, height);
    }

    public static int computeImageSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOf2Scale) {
        int srcWidth = srcSize.getWidth();
        int srcHeight = srcSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        // Target dimensions must be positive because the non-power-of-2 branches divide by them. A
        // 4000x3000 source into 1000x1000 gives 2 for FIT_INSIDE and CROP with powers of 2.
        // Without powers of 2 it gives 4 for FIT_INSIDE and 3 for CROP.
        int scale = 1;
        switch (viewScaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    int halfWidth = srcWidth / 2;
                    int halfHeight = srcHeight / 2;
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight);
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    int halfWidth = srcWidth / 2;
                    int halfHeight = srcHeight / 2;
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight);
                }
                break;
        }

        // Covers sources smaller than the target, where integer division yields 0.
        if (scale < 1) {
            scale = 1;
        }
        scale = considerMaxTextureSize(srcWidth, srcHeight, scale, powerOf2Scale);
        return scale;
    }

    public static float computeImageScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOf2Scale) {
        int srcWidth = srcSize.getWidth();
        int srcHeight = srcSize.getHeight();
        int destWidth = targetSize.getWidth();
        int destHeight = targetSize.getHeight();

        // For 4000x3000 into 1000x1000 with FIT_INSIDE, widthScale is 4 and heightScale is 3, so
        // the height becomes 750 and the scale is 1000/4000 = 0.25. Without power-of-2 scaling, a
        // destination not smaller on both axes returns 1, so the image is never enlarged.
        float widthScale = (float) srcWidth / (float) destWidth;
        float heightScale = (float) srcHeight / (float) destHeight;

        if ((viewScaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale) || (viewScaleType == ViewScaleType.CROP && widthScale < heightScale)) {
            destHeight = (int) ((float) srcHeight / widthScale);
        } else {
            destWidth = (int) ((float) srcWidth / heightScale);
        }

        float scale = 1;
        if ((!powerOf2Scale && destWidth < srcWidth && destHeight < srcHeight) || (powerOf2Scale && destWidth != srcWidth && destHeight != srcHeight)) {
            scale = (float) destWidth / srcWidth;
        }

        return scale;
    }

    public static int computeMinImageSampleSize(ImageSize srcSize) {
        int srcWidth = srcSize.getWidth();
        int srcHeight = srcSize.getHeight();
        int destWidth = maxBitmapSize.getWidth();
        int destHeight = maxBitmapSize.getHeight();

        // Rounds each ratio up: 5000x3000 against a 2048 limit gives ceil(2.44)=3 and
        // ceil(1.46)=2, so the result is 3.
        int widthScale = (int) Math.ceil((float) srcWidth / destWidth);
        int heightScale = (int) Math.ceil((float) srcHeight / destHeight);

        return Math.max(widthScale, heightScale);
    }

    // Grows the sample size until the scaled image fits into the max texture size
    private static int considerMaxTextureSize(int srcWidth, int srcHeight, int scale, boolean powerOf2Scale) {
        int width = maxBitmapSize.getWidth();
        int height = maxBitmapSize.getHeight();

        // A 9000-pixel-wide source at scale 2 against a 4096 limit is 4500 wide, which is too
        // wide. Powers of 2 then move to 4 (2250 wide) and plain steps move to 3 (3000 wide).
        while (true) {
            if ((srcWidth / scale) <= width && (srcHeight / scale) <= height) {
                break;
            }
            if (powerOf2Scale) {
                scale *= 2;
            } else {
                scale++;
            }
        }
        return scale;
    }
}
