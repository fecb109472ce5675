/*
 * Plain mutable settings that the host fills in before Glink.start. GlinkSdk keeps this same
 * object rather than a copy, so fields changed after start are seen by later reads, including
 * request paths built from the cafe and lounge ids.
 */
package com.naver.glink.android.sdk;

/**
 * What the host fills in before {@link Glink#start}: where the server is, which community or lounge to
 * show, who signs in, and the few display flags.
 */
public class GlinkSettings {
    public String apiUrl;
    public int cafeId;
    public String loungeId;
    public String channelId;
    public String userId;
    public boolean global;
    /** Home menu of the community; -1 = none set. */
    public int menuId = -1;
    /**
     * Read through GlinkSdk.isPlugMode; together with an Activity context it makes dialogs hide
     * while another Activity is in front.
     */
    public boolean plugMode;
    public boolean boardSelectable;
    public boolean rotationEnabled;

    public String getApiUrl() {
        return apiUrl;
    }

    public int getCafeId() {
        return cafeId;
    }

    public String getLoungeId() {
        return loungeId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isGlobal() {
        return global;
    }

    public int getMenuId() {
        return menuId;
    }
}
