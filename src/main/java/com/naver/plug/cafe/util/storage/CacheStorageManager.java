/*
 * Maps each cache storage type to a folder, e.g. IMAGE to glink/image under getCacheDir.
 */
package com.naver.plug.cafe.util.storage;

import android.content.Context;

import com.naver.glink.android.sdk.GlinkSdk;

import java.io.File;

public final class CacheStorageManager {
    private static final CacheStorageManager INSTANCE = new CacheStorageManager();

    private CacheStorageManager() {
    }

    public static CacheStorageManager getInstance() {
        return INSTANCE;
    }

    /**
     * The folder for this type under the app's cache directory, created when missing.
     */
    public File getDirectory(CacheStorageType type) {
        Context context = GlinkSdk.getContext();
        File directory = new File(context.getCacheDir(), "glink/" + type.folderName);
        // mkdirs runs on every call, so a folder removed by a cache clear is recreated before use;
        // it does nothing when the folder exists.
        directory.mkdirs();
        return directory;
    }
}
