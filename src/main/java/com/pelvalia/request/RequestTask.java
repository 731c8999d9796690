/*
 * Runs a request's execute on AsyncTask's background thread and passes the result to the request's
 * listener on the main thread unless cancelled. runRequest and deliverResult are hooks that
 * PagedRequestTask overrides.
 */
package com.pelvalia.request;

import android.os.AsyncTask;

public class RequestTask extends AsyncTask<Void, BaseResponse, BaseResponse> {
    final BaseRequest request;
    
    public RequestTask(BaseRequest request) {
        this.request = request;
    }
    
    protected BaseResponse runRequest(Void... params) {
        return request.execute();
    }
    
    protected void deliverResult(BaseResponse result) {
        if (!isCancelled()) {
            // The listener was set by executeAsync before the task started.
            request.listener.handleResponse(result);
        }
    }
    
    @Override
    protected BaseResponse doInBackground(Void... params) {
        return runRequest(params);
    }

    @Override
    protected void onPostExecute(BaseResponse result) {
        deliverResult(result);
    }
}
