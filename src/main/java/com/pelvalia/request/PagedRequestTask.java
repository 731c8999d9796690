/*
 * Replaces RequestTask's hooks so the background step calls the owner's nextPage repeatedly. Each
 * response is tagged with a zero-based page index taken from the owner's pageCount. Loading stops
 * at maxPages, at an error or when no further page key exists.
 */
package com.pelvalia.request;

/**
 * Loads pages in the background. Every page except the last goes to the listener as progress; the
 * last arrives through onPostExecute. A run after the request's last page loads and delivers
 * nothing.
 */
class PagedRequestTask extends RequestTask {
    final PagedRequest owner;
    private final int maxPages;
    /**
     * Counts only this task's pages, while the owner's pageCount also includes pages from earlier
     * runs.
     */
    private int pagesLoaded;
    
    public PagedRequestTask(PagedRequest request, int maxPages) {
        super(request);
        this.owner = request;
        this.maxPages = maxPages;
    }
    
    protected PagedResponse loadPages(Void... params) {
        PagedResponse response = this.owner.nextPage();
        if (response == null) {
            return null;
        }
        // nextPage has already incremented pageCount, so subtracting one gives a zero-based index:
        // the first page gets 0.
        response.pageIndex = owner.pageCount - 1;
        pagesLoaded++;
        
        // With maxPages 3 and a server offering five pages, pages 0 and 1 are published as
        // progress and page 2 is returned, with pagesLoaded at 3.
        while (pagesLoaded < maxPages && response.isSuccess() && response.hasMorePages()) {
            publishProgress(new PagedResponse[]{response});
            // hasMorePages guarantees a key, so this nextPage call fetches instead of returning
            // null.
            response = this.owner.nextPage();
            response.pageIndex = owner.pageCount - 1;
            pagesLoaded++;
        }
        return response;
    }
    
    protected void updateProgress(PagedResponse... progress) {
        if (!isCancelled()) {
            owner.listener.handleResponse(progress[0]);
        }
    }
    
    protected void deliverResult(PagedResponse result) {
        // A null result from an exhausted request is not delivered.
        if (!isCancelled() && result != null) {
            owner.listener.handleResponse(result);
        }
    }
    
    @Override
    protected BaseResponse runRequest(Void[] params) {
        return this.loadPages(params);
    }

    @Override
    protected void onProgressUpdate(BaseResponse... progress) {
        // The cast succeeds because loadPages publishes a PagedResponse[] array.
        updateProgress((PagedResponse[]) progress);
    }
    
    @Override
    protected void onPostExecute(BaseResponse result) {
        deliverResult((PagedResponse) result);
    }
}
