/*
 * Maps each lounge image kind to the pixel width to ask for; MootUrlBuilder adds that width as the
 * image URL's width param.
 */
package com.naver.plug.moot.util;

/**
 * The kinds of lounge images, each with the pixel width the image server is asked for.
 */
public enum MootAccount {
    USER_PROFILE(140),
    COMMUNITY_INFO_LANDSCAPE_ICON(192),
    COMMUNITY_INFO_PORTRAIT_ICON(288),
    COMMUNITY_INFO_LANDSCAPE_BG(1280),
    COMMUNITY_INFO_PORTRAIT_BG(720);

    final int width;

    MootAccount(int width) {
        this.width = width;
    }
}
