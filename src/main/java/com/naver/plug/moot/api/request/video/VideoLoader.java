/*
 * Decides from the device's maker, model and API level whether still shots are supported, and
 * keeps one shared loader that tracks the current video key. The static checks join
 * Build.MANUFACTURER and Build.MODEL with a space and look for each list entry as a substring of
 * that text. Through the singleton, callers set, compare and clear the current key and toggle a
 * suppressed flag, both held in atomic fields. VideoKey bundles a key string, its precomputed hash
 * and its parts, is compared by that hash, and can be passed through a Parcel.
 */
package com.naver.plug.moot.api.request.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class VideoLoader {
    /**
     * Entries are matched as substrings of "MANUFACTURER MODEL", so an entry can name a whole
     * maker or one model; with the entry shown, a device reporting maker Xiaomi and model 2013022
     * is blacklisted.
     */
    private static final String[] BLACKLIST = {
            "Xiaomi 2013022"
    };


    /**
     * Read by isWhitelistedDevice; while the list is empty that method returns false on every
     * device.
     */
    private static final String[] WHITELIST = {

    };

    public static boolean isWhitelistedDevice() {
        String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
        if (WHITELIST != null && WHITELIST.length > 0) {
            for (String model : WHITELIST) {
                if (deviceInfo.contains(model)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isBlacklistedDevice() {
        String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
        if (BLACKLIST != null && BLACKLIST.length > 0) {
            for (String model : BLACKLIST) {
                if (deviceInfo.contains(model)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Still shots need API 16 or later and a device not on the blacklist; the whitelist plays no
     * part here.
     */
    public static boolean isStillShotSupported() {
        return !isBlacklistedDevice() && isJellyBeanOrLater();
    }

    public static final String VIDEO_KEY_ARG = "param_video_key";
    public static final String STILL_SHOT_ARG = "param_video_steel_shot";

    private static VideoLoader instance;

    /**
     * The shared loader, made on the first call.
     */
    public static VideoLoader getInstance() {
        if (instance == null) {
            instance = new VideoLoader();
        }
        return instance;
    }

    private Context context;
    private VideoStateListener listener;
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Key of the video treated as current; null means none is set, which is also the state
     * clearKey restores.
     */
    private AtomicReference<VideoKey> currentKey = new AtomicReference<>();
    private Class playerClass;
    private AtomicBoolean suppressed = new AtomicBoolean(false);

    private boolean enabledFlag = true;
    private boolean stillShotFlag = true;

    private HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap<>();

    public void setListener(VideoStateListener l) {
        listener = l;
    }

    public void clearListener() {
        listener = null;
    }

    public void suppress() {
        suppressed.set(true);
    }

    public void unsuppress() {
        suppressed.set(false);
    }

    public void clearKey() {
        currentKey.set(null);
    }

    public void setCurrentKey(VideoKey key) {
        // key must be non-null because equals is called on it; an equal key (same hash) leaves the
        // stored instance in place.
        if (!key.equals(currentKey.get())) {
            currentKey.set(key);
        }
    }

    public boolean hasDifferentKey(VideoKey key) {
        // With no current key nothing counts as different, so this returns false until
        // setCurrentKey has run; with current "a", key "b" gives true and key "a" gives false.
        if (currentKey.get() == null) {
            return false;
        }
        return !key.equals(currentKey.get());
    }

    public static class VideoInfo {
        String title;
        String extra;
        String label;
        boolean enabled = false;

        public VideoInfo(String title, String label, boolean enabled) {
            this.title = title;
            this.label = label;
            this.enabled = enabled;
        }

        public String getTitle() {
            return title;
        }

        public String getExtra() {
            return extra;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getDisplayTitle() {
            return title;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public boolean hasExtra() {
            return extra != null && !extra.isEmpty();
        }
    }

    /**
     * Identifies a video by a key string plus the parts it was built from; the key string's hash
     * is computed once and drives both equals and hashCode.
     */
    public static class VideoKey implements Parcelable {
        private String keyString;
        private int hash;
        private String[] parts;

        /**
         * A single String argument binds to this constructor rather than the varargs one, so new
         * VideoKey("a") has key "a", while new VideoKey("a", "b") builds "v-a-b".
         */
        public VideoKey(String videoKey) {
            keyString = videoKey;
            hash = videoKey.hashCode();
            parts = new String[] {videoKey};
        }

        public VideoKey(String... keySet) {
            // The parts are copied, so later changes to the caller's array don't alter the key.
            parts = Arrays.copyOf(keySet, keySet.length);
            // Each part is prefixed with a dash: parts {"a", "b"} give "v-a-b", and an empty array
            // gives just "v".
            StringBuilder key = new StringBuilder("v");
            for (String part : keySet) {
                key.append("-");
                key.append(part);
            }
            keyString = key.toString();
            hash = keyString.hashCode();
        }

        public String getKey() {
            return keyString;
        }

        public int getHash() {
            return hash;
        }

        public String[] getParts() {
            return parts;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof VideoKey) {
                // Only the stored hashes are compared, not the key strings or parts; any object
                // that isn't a VideoKey is unequal.
                return hash == ((VideoKey) other).getHash();
            }
            return false;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.keyString);
            // Fields go out in the order the Parcel constructor reads them back: key, hash, part
            // count, then parts.
            dest.writeInt(this.hash);
            dest.writeInt(this.parts.length);
            dest.writeStringArray(this.parts);
        }

        protected VideoKey(Parcel in) {
            this.keyString = in.readString();
            this.hash = in.readInt();
            // The count written ahead of the array sizes the array that readStringArray fills, and
            // that size must match the written array's length.
            int partsLength = in.readInt();
            this.parts = new String[partsLength];
            in.readStringArray(this.parts);
        }

        public static final Creator<VideoKey> CREATOR = new Creator<VideoKey>() {
            @Override
            public VideoKey createFromParcel(Parcel source) {
                return new VideoKey(source);
            }

            @Override
            public VideoKey[] newArray(int size) {
                return new VideoKey[size];
            }
        };
    }

    public interface VideoStateListener {
        public void onStateChanged(boolean enabled, int state);
    }

}
