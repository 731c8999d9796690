/*
 * Adds paging to a request. Each execute fetches the next page, remembers the page key from the
 * reply, and sends it with the following call. pageCount counts the pages fetched so far and lets
 * the task number them.
 */
package com.pelvalia.request;

import android.os.AsyncTask;
import android.os.Build;

import java.util.Map;

public abstract class PagedRequest extends BaseRequest {
    private String pageKey = null;
    int pageCount = 0;

    @Override
    protected String buildUrl(String url, Map params) {
        // The key is written into the caller's params map, replacing the previous page's key.
        if (pageKey != null) {
            params.put("pageKey", pageKey);
        }
        return super.buildUrl(url, params);
    }

    public PagedResponse nextPage() {
        // A fresh request, with pageCount 0, always fetches; after that a null key means the last
        // page was reached, and null is returned without a request.
        if (pageCount > 0 && pageKey == null) {
            return null;
        } else {
            pageCount++;
            // doRequest must return a PagedResponse or this cast throws ClassCastException;
            // observers are notified through the base execute.
            PagedResponse response = (PagedResponse) super.execute();
            
            // An error response carries no page key, so paging stops after it.
            if (response.hasMorePages()) {
                pageKey = response.getNextPageKey();
            } else {
                pageKey = null;
            }

            return response;
        }
    }

    @Override
    public RequestTask executeAsync(ResponseListener listener) {
        // With no limit given, pages are fetched until the server reports no more.
        return executeAsync(listener, Integer.MAX_VALUE);
    }

    public RequestTask executeAsync(ResponseListener listener, int maxPages) {
        this.listener = listener;
        RequestTask task = new PagedRequestTask(this, maxPages);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
        return task;
    }

    @Override
    public BaseResponse execute() {
        return nextPage();
    }
}
