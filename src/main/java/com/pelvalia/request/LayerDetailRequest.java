/*
 * Fetches one layer's details by id and wraps them in a LayerResponse. Separate codes distinguish
 * no network, a non-200 status, an I/O failure and a parse failure.
 */
package com.pelvalia.request;

import com.pelvalia.player.PlayerConfig;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.LayarHttpClient;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class LayerDetailRequest extends BaseRequest {
    private String layerId;

    public LayerDetailRequest(String layerId) {
        this.layerId = layerId;
    }

    protected LayerResponse fetchDetail() {
        AppEnvironment app = AppEnvironment.requireInstance();
        
        // -10 is returned before any URL is built or request sent when the device has no network.
        if (!app.isNetworkConnected()) {
            return new LayerResponse(-10);
        }
        
        // layerId is inserted into the path as is.
        String url = buildUrl("/layer/api/detail/" + this.layerId + "/");
        HttpGet request = new HttpGet(url);
        try {
            HttpResponse response = LayarHttpClient.executeOAuth(new HttpHost(PlayerConfig.getInstance().getServerHost()), request);
            // Any status other than 200 gives -1 without reading the body.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseStr = LayarHttpClient.readResponseBody(url.toString(), response);
                JSONObject json = new JSONObject(responseStr);
                return new LayerResponse(json);
            } else {
                return new LayerResponse(-1);
            }
        } catch (IOException e) {
            // -2 for I/O errors and -3 for unparseable JSON.
            return new LayerResponse(-2);
        } catch (JSONException e) {
            return new LayerResponse(-3);
        }
    }
    
    @Override
    protected BaseResponse doRequest() {
        return fetchDetail();
    }
    
}
