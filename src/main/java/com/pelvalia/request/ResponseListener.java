/*
 * Callback that receives a request's response, called by RequestTask on the main thread.
 */
package com.pelvalia.request;

public interface ResponseListener {
    void handleResponse(BaseResponse response);
}
