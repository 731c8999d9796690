/*
 * Response type for share uploads, built through BaseResponse either from a server JSON object or
 * from an integer error code.
 */
package com.pelvalia.share;

import com.pelvalia.request.BaseResponse;

import org.json.JSONObject;

public class ShareResult extends BaseResponse
{
    public static ShareResult fromJson(JSONObject json)
    {
        return new ShareResult(json);
    }

    public ShareResult(int error)
    {
        super(error);
    }

    public ShareResult(JSONObject json)
    {
        super(json);
    }
}
