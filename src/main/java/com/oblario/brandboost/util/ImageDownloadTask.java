package com.oblario.brandboost.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes one bitmap per URL in the background; an image that fails to load is null
 * in the result handed to the callback on the main thread.
 */
public final class ImageDownloadTask extends AsyncTask<URL, Void, Bitmap[]> {

    private static final String logTag = "com.oblario.brandboost__" + ImageDownloadTask.class.getSimpleName();

    private Callback callback;

    public interface Callback {
        void onComplete(Bitmap[] result);
    }

    public ImageDownloadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap[] doInBackground(URL... urls) {
        // One slot per URL, in the same order, so result[i] belongs to urls[i].
        Bitmap[] images = new Bitmap[urls.length];
        for (int i = 0; i < urls.length; i++) {
            try (InputStream in = urls[i].openStream()) {
                // decodeStream answers null for data it cannot decode, so a non-image also leaves
                // null.
                images[i] = BitmapFactory.decodeStream(in);
            } catch (Exception ex) {
                // One failed image does not stop the rest of the downloads.
                BrandBoostLog.error(logTag, "Image download failed: " + ex.getMessage());
            }
        }
        return images;
    }

    @Override
    protected void onPostExecute(Bitmap[] images) {
        // Runs on the main thread, with every URL already tried.
        callback.onComplete(images);
    }
}
