/*
 * Each constant's folderName is the subfolder CacheStorageManager builds under glink/.
 */
package com.naver.plug.cafe.util.storage;

/**
 * Kinds of cached files, each in its own folder under the app's cache directory.
 */
public enum CacheStorageType {
    IMAGE("image");

    final String folderName;

    CacheStorageType(String folderName) {
        this.folderName = folderName;
    }
}
