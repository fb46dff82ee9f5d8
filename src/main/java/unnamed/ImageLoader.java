package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from a URL off the main thread, applies the transformations in order and sets the
 * result on an ImageView. A failed load leaves the view as it was and logs the error.
 */
public class ImageLoader {

    private String url;
    private ImageTransformation[] transformations = new ImageTransformation[0];

    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public ImageLoader transform(ImageTransformation[] transformations) {
        this.transformations = transformations;
        return this;
    }

    public void into(final ImageView view) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        throw new IOException("not an image");
                    }
                    for (ImageTransformation transformation : transformations) {
                        bitmap = transformation.transform(bitmap);
                    }
                    return bitmap;
                } catch (IOException e) {
                    Log.e("ImageLoader", url, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }
}
