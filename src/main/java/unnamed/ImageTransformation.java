package unnamed;

import android.graphics.Bitmap;

/**
 * Turns a loaded bitmap into the one that ImageLoader shows.
 */
public interface ImageTransformation {
    Bitmap transform(Bitmap source);
}
