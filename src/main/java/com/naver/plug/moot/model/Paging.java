/*
 * Tracks how far a post list has paged and which params to send next. putCustomParams and initNext
 * build the next request's map from page. The FirstPage subclass overrides every mutator, so the
 * shared FIRST_PAGE never touches page or nextParams. It keeps only a pending map, which each read
 * hands out once.
 */
package com.naver.plug.moot.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Paging of a post list. A list starts from FIRST_PAGE and then takes the paging of each answer,
 * whose nextParams ask for the page after it (null on the last page).
 * FIRST_PAGE is shared by every list, so it keeps no state: its params are always page 1, and
 * custom params put on it only go with the next getNextPageParams() call.
 */
public class Paging {
    public static final Paging FIRST_PAGE = new FirstPage();

    public int page;
    public Map<String, String> nextParams;

    public Map<String, String> getNextPageParams() {
        return nextParams;
    }

    public boolean hasNextPage() {
        return nextParams != null;
    }

    /**
     * Asks for the page after this one (page 1 after a reset), even on the last page.
     */
    public void initNext() {
        // Replaces any earlier map, so custom params put before this call are dropped. A Paging
        // with page 4 gets {page=5}.
        nextParams = new LinkedHashMap<>();
        nextParams.put("page", String.valueOf(page + 1));
    }

    public void reset() {
        // After a reset, initNext asks for page 0 + 1 = 1, and hasNextPage is false until
        // something sets nextParams again.
        page = 0;
        nextParams = null;
    }

    /**
     * Adds a param to the next request; an existing value is only replaced when overwrite is set.
     */
    public void putCustomParams(boolean overwrite, String key, String value) {
        // The first custom param on a last page creates the map through initNext, so it also
        // schedules page + 1.
        if (nextParams == null) {
            initNext();
        }
        // With overwrite false, the value already present wins: put "sort"="top" and then (false,
        // "sort", "new"), and "top" stays.
        if (overwrite || !nextParams.containsKey(key)) {
            nextParams.put(key, value);
        }
    }

    private static class FirstPage extends Paging {
        /**
         * Custom params waiting for the next read of the first page's params; it is the shared
         * instance's only state.
         */
        private final Map<String, String> pending = new LinkedHashMap<>();

        @Override
        public Map<String, String> getNextPageParams() {
            // A new map is built on each call, so a caller can change what it gets without
            // affecting the shared instance. Page 1 goes in first, and pending params with the key
            // "page" replace it.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("page", "1");
            params.putAll(pending);
            pending.clear();
            return params;
        }

        @Override
        public boolean hasNextPage() {
            // Always true, so a list started from FIRST_PAGE always makes its first request.
            return true;
        }

        @Override
        public void initNext() {
        }

        @Override
        public void reset() {
            pending.clear();
        }

        @Override
        public void putCustomParams(boolean overwrite, String key, String value) {
            // Ignores overwrite: here the latest value for a key always wins, unlike the base
            // class.
            pending.put(key, value);
        }
    }
}
