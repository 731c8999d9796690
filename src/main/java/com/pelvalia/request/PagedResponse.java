/*
 * Adds a next-page key to the base response; the key is set only when the server reports
 * morePages.
 */
package com.pelvalia.request;

import org.json.JSONObject;

public class PagedResponse extends BaseResponse {
    protected String nextPageKey;
    protected int pageIndex = 0;

    public PagedResponse(JSONObject json) {
        super(json);
        
        if (json.optBoolean("morePages")) {
            // morePages without a nextPageKey leaves the key null, which ends paging.
            nextPageKey = json.optString("nextPageKey", null);
        }
    }
    
    public PagedResponse(int error) {
        super(error);
    }

    public int getPageIndex() {
        return pageIndex;
    }
    
    public boolean hasMorePages() {
        return nextPageKey != null;
    }
    
    public String getNextPageKey() {
        return nextPageKey;
    }
}
