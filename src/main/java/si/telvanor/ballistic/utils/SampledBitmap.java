/*
 * Loads a drawable resource as a bitmap of an exact requested width, keeping its aspect ratio and
 * limiting memory while decoding. The constructor first reads only the image bounds, derives a
 * power-of-two sample size from them, decodes the resource downsampled by that factor, then
 * rescales the result to the requested width. Each step fills or reads the shared bitmap field, so
 * the order must stay as is.
 */
package si.telvanor.ballistic.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;

public class SampledBitmap {

    private Bitmap bitmap;

    public SampledBitmap(Resources resources, int resId, int reqWidth) throws IOException {
        SampleParams params = computeSampling(resources, resId, reqWidth);
        decodeSampled(resources,resId, params);
        scaleToWidth(reqWidth);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private void scaleToWidth(int width) {
        int oldWidth = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();
        // Example: a 500x400 decode scaled to width 300 gives scale 1.667, newHeight 240, and
        // matrix factors 0.6 and 0.48.
        float scale = (float)bitmap.getWidth() / width;
        int newHeight = (int) (oldHeight / scale);
        float sy = (float)newHeight / oldHeight;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(width / (float) oldWidth, sy);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, scaleMatrix, true);
        bitmap = scaledBitmap;
    }

    private void decodeSampled(Resources resources, int resId, SampleParams params) {
        Matrix m = new Matrix();
        m.postScale(params.scale, params.scale);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = params.sampleSize;
        bitmap = BitmapFactory.decodeResource(resources,resId, options);
    }

    private SampleParams computeSampling(Resources resources, int resId, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeResource(resources,resId,options);
        return computeSampleSize(options.outWidth, options.outHeight, reqWidth);
    }

    private SampleParams computeSampleSize(int outWidth, int outHeight, int reqWidth) {
        SampleParams params = new SampleParams();
        // Integer division happens before the float store, so 1000 / 300 gives 3, not 3.33.
        params.scale = outWidth / reqWidth;
        params.sampleSize = 1;
        int reqHeight = (int) (outHeight / params.scale);
        int width = outWidth;
        int height = outHeight;
        // Halves while both halves still reach the target; for a 1000-wide image and width 300 the
        // loop stops at sample size 2, a 500-wide decode that scaleToWidth then shrinks.
        while(width / 2 >= reqWidth && height / 2 >= reqHeight) {
            width /= 2;
            height /= 2;
            params.sampleSize *= 2;
        }
        return params;
    }

    private static class SampleParams {
        float scale;
        int sampleSize;
    }
}
