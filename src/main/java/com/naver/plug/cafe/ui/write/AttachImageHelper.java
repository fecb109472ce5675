/*
 * Turns a picked image into a local file ready to attach. load starts a new thread, where prepare
 * copies the Uri's bytes into a temporary source file in the image cache folder, decodes a scaled
 * bitmap from it and deletes the copy. It then removes the previous prepared image and saves the
 * new one under a fresh name kept in imageName. imageName is the only state prepare and release
 * share, so release deletes whichever name prepare set last.
 */
package com.naver.plug.cafe.ui.write;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.naver.plug.cafe.util.ImageHelper;
import com.naver.plug.cafe.util.storage.CacheStorageManager;
import com.naver.plug.cafe.util.storage.CacheStorageType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares a picked image for attaching: a scaled JPEG copy in the image cache, kept until the
 * next load or release. Each copy gets a new name, as Glide caches images by path.
 */
public class AttachImageHelper {
    private static final String SOURCE_NAME = "attach_source";
    private static final String IMAGE_NAME = "attach_image.jpg";
    /**
     * Starts as the plain name, so a release before any load deletes attach_image.jpg in the image
     * folder.
     */
    private static String imageName = IMAGE_NAME;

    public interface OnLoadedListener {
        void onLoaded(Uri loadedUri);
    }

    /**
     * Reads the image behind uri, decodes it about size px wide (turned upright from its EXIF data
     * when checkExif) and saves it in the cache, all on a background thread. The listener gets the
     * saved file's Uri on the main thread; an image that cannot be read never calls it back.
     */
    public static void load(Context context, final Uri uri, final OnLoadedListener listener, final int size,
                            final boolean checkExif) {
        // The background thread keeps only the application context, never the caller's screen.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final String path = prepare(appContext, uri, size, checkExif);
            if (path != null) {
                mainHandler.post(() -> listener.onLoaded(Uri.fromFile(new File(path))));
            }
        }, "AttachImageHelper").start();
    }

    private static String prepare(Context context, Uri uri, int size, boolean checkExif) {
        File directory = CacheStorageManager.getInstance().getDirectory(CacheStorageType.IMAGE);
        File source = new File(directory, SOURCE_NAME);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // A null stream ends the load like a read failure: the listener is not called.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(source);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        } finally {
            ImageHelper.closeQuietly(in);
            ImageHelper.closeQuietly(out);
        }

        Bitmap bitmap = ImageHelper.decodeScaledBitmap(source.getAbsolutePath(), size, checkExif);
        // The raw copy is deleted whether decoding worked or not; only the scaled image is kept.
        source.delete();
        if (bitmap == null) {
            return null;
        }
        // The earlier image is removed before imageName is replaced, since afterwards its name
        // would be lost and the file left in the cache.
        release(context);
        imageName = System.currentTimeMillis() + "_" + IMAGE_NAME;
        return ImageHelper.saveBitmap(bitmap, imageName, ImageHelper.HIGH_QUALITY);
    }

    /**
     * Deletes the image the last load prepared.
     */
    public static void release(Context context) {
        new File(CacheStorageManager.getInstance().getDirectory(CacheStorageType.IMAGE), imageName).delete();
    }
}
