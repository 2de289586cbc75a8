/*
 * Stand-in replacement for the outside image-loading library (com.example.android.bitmapfun.util),
 * which cannot be had. Written from the app's callers: a memory cache of decoded bitmaps and an
 * optional disk cache of fetched image bytes, used by ImageFetcher.
 */
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps are kept in memory by key; the raw bytes are kept as one file per key under the
 * context's cache directory / uniqueName.
 */
public class ImageCache {

    /**
     * Settings for one cache.
     */
    public static class ImageCacheParams {
        public boolean diskCacheEnabled = true;
        public boolean memoryCacheEnabled = true;
        /** Memory cache size in kilobytes. */
        private int memCacheSize = 5 * 1024;
        private final File diskCacheDir;

        public ImageCacheParams(Context context, String uniqueName) {
            // Always the internal cache directory; the library prefers external storage when it is
            // mounted.
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * Sizes the memory cache as a fraction (0.01 to 0.8) of the largest heap the VM allows.
         */
        public void setMemCacheSizePercent(Context context, float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    public ImageCache(ImageCacheParams params) {
        if (params.memoryCacheEnabled) {
            mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    int kilobytes = bitmap.getByteCount() / 1024;
                    return kilobytes == 0 ? 1 : kilobytes;
                }
            };
        } else {
            mMemoryCache = null;
        }
        mDiskCacheDir = params.diskCacheEnabled ? params.diskCacheDir : null;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache == null ? null : mMemoryCache.get(key);
    }

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        if (mMemoryCache != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Returns the stored bytes for the key, or null when absent or the disk cache is off.
     */
    public byte[] getBytesFromDiskCache(String key) {
        if (mDiskCacheDir == null) {
            return null;
        }
        File file = new File(mDiskCacheDir, hashKey(key));
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                return ImageFetcher.readFully(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void addBytesToDiskCache(String key, byte[] bytes) {
        if (mDiskCacheDir == null || bytes == null) {
            return;
        }
        mDiskCacheDir.mkdirs();
        try {
            // Files here are never evicted, unlike the library's size-limited disk cache.
            OutputStream out = new FileOutputStream(new File(mDiskCacheDir, hashKey(key)));
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // not cached
        }
    }

    private static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        } catch (IOException e) {
            return String.valueOf(key.hashCode());
        }
    }

}
