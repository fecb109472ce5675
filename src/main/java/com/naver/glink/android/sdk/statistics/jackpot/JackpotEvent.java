/*
 * Groups analytics events into enums by kind. The empty marker interface Event lets a single
 * method accept a constant from any of the groups.
 */
package com.naver.glink.android.sdk.statistics.jackpot;

/**
 * Analytics events, grouped by kind. AnalyticsLogger takes any of them through {@link Event}.
 */
public final class JackpotEvent {
    public interface Event {
    }

    public enum SCENE_ENTER implements Event {
        INFO, ARTICLE_OTHERS, STREAMING_LIST
    }

    public enum CLICK implements Event {
        ARTICLE_OTHERS_POST
    }

    public enum OCCUR implements Event {
        ARTICLE_LIST_OTHERS
    }

    private JackpotEvent() {
    }
}
