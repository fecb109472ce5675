package com.naver.plug.moot.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Paging of a post list. A list starts from FIRST_PAGE and then takes the paging of each answer,
 * whose nextParams ask for the page after it (null on the last page).
 */
public class Paging {
    public static final Paging FIRST_PAGE = new Paging();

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
        nextParams = new LinkedHashMap<>();
        nextParams.put("page", String.valueOf(page + 1));
    }

    public void reset() {
        page = 0;
        nextParams = null;
    }

    /**
     * Adds a param to the next request; an existing value is only replaced when overwrite is set.
     */
    public void putCustomParams(boolean overwrite, String key, String value) {
        if (nextParams == null) {
            initNext();
        }
        if (overwrite || !nextParams.containsKey(key)) {
            nextParams.put(key, value);
        }
    }
}
