/*
 * Has no state of its own; a listener uses it to see each BaseResponse and to add query
 * parameters.
 */
package com.pelvalia.request;

import java.util.Map;

/**
 * Sees every response of BaseRequest.execute and adds its own query parameters to every URL.
 */
public interface RequestObserver {
    void onResponse(BaseResponse response);

    Map<String, String> getParams();
}
