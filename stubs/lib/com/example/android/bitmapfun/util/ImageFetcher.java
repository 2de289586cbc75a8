/*
 * Stand-in replacement for the outside image-loading library (com.example.android.bitmapfun.util),
 * which cannot be had. Written from the app's callers: loads the image at a URL into an ImageView,
 * fetching and decoding it off the main thread, scaled down to the requested size, through ImageCache.
 */
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fetches images over HTTP(S). loadImage and the result delivery run on the main thread; a result
 * is dropped when its view has since been given another URL.
 */
public class ImageFetcher {

    private static final int FADE_IN_TIME = 200;

    private final int mImageWidth;
    private final int mImageHeight;
    private ImageCache mImageCache;
    private boolean mFadeInBitmap = true;
    /** The URL each view is waiting for; touched only on the main thread. */
    private final Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();

    /**
     * The context is ignored here; the library uses it for resources and its HTTP cache.
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * Shows the image at data (its toString() is the URL) in imageView: at once when in the memory
     * cache, otherwise after it is fetched; the view is cleared meanwhile.
     */
    public void loadImage(Object data, final ImageView imageView) {
        if (data == null) {
            mPending.remove(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        final String url = String.valueOf(data);
        Bitmap cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(url);
        if (cached != null) {
            mPending.remove(imageView);
            imageView.setImageBitmap(cached);
            return;
        }
        mPending.put(imageView, url);
        // The view is blanked while fetching; the library shows its loading image instead.
        imageView.setImageDrawable(null);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return fetchBitmap(url);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (!url.equals(mPending.get(imageView))) {
                    return;
                }
                mPending.remove(imageView);
                if (bitmap == null) {
                    return;
                }
                imageView.setImageBitmap(bitmap);
                if (mFadeInBitmap) {
                    imageView.setAlpha(0f);
                    // Fades by view alpha; the library crossfades from its loading image with a
                    // TransitionDrawable.
                    imageView.animate().alpha(1f).setDuration(FADE_IN_TIME);
                }
            }
        }.execute();
    }

    private Bitmap fetchBitmap(String url) {
        byte[] bytes = mImageCache == null ? null : mImageCache.getBytesFromDiskCache(url);
        if (bytes == null) {
            bytes = download(url);
            if (bytes == null) {
                return null;
            }
            if (mImageCache != null) {
                mImageCache.addBytesToDiskCache(url, bytes);
            }
        }
        Bitmap bitmap = decodeSampledBitmap(bytes, mImageWidth, mImageHeight);
        if (bitmap != null && mImageCache != null) {
            mImageCache.addBitmapToMemCache(url, bitmap);
        }
        return bitmap;
    }

    private static byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return readFully(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least the
     * requested size.
     */
    private static Bitmap decodeSampledBitmap(byte[] bytes, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

}
