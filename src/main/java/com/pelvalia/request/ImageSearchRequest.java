/*
 * Uploads a photo as a multipart POST to the visual search endpoint, with the device coordinates
 * when known, and parses the reply into an ImageSearchResponse. Upload progress goes to the given
 * listener through a ProgressEntity. doRequest runs the upload, so BaseRequest's execute and
 * executeAsync apply to it.
 */
package com.pelvalia.request;

import android.location.Location;
import android.text.TextUtils;

import com.pelvalia.data.ProgressEntity;
import com.pelvalia.data.ProgressListener;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.util.LayarHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageSearchRequest extends BaseRequest {
    static final String TAG = ImageSearchRequest.class.getSimpleName();
    private ProgressListener progressListener;
    private Location location;
    private String imagePath;
    
    public ImageSearchRequest(String path, Location location, ProgressListener progressListener) {
        this.imagePath = path;
        this.location = location;
        this.progressListener = progressListener;
    }
    
    protected ImageSearchResponse uploadImage() {       
        try {
            
            Map<String, String> params = new HashMap<String, String>();
            if (this.location != null) {
                // Coordinates are narrowed to float before formatting, so only about seven
                // significant digits are sent.
                params.put("lat", String.valueOf((float)this.location.getLatitude()));
                params.put("lon", String.valueOf((float)this.location.getLongitude()));
            }
            
            String url = buildUrl("/layer/api/list/relevant/visual/all/", params);
            MultipartEntity multiPartEntity = new ProgressEntity(progressListener);
            
            // With an empty path or no file at that path, the request is still sent, just without
            // an image part.
            if (!TextUtils.isEmpty(imagePath) && (new File(imagePath)).exists()) {
                multiPartEntity.addPart("image", new FileBody(new File(imagePath), "image/jpeg"));
            }

            HttpPost request = new HttpPost(url);
            request.setEntity(multiPartEntity);

            // buildUrl supplies only the path and query, so the server host is taken from
            // PlayerConfig.
            HttpResponse response = LayarHttpClient.executeOAuth(new HttpHost(PlayerConfig.getInstance().getServerHost()), request);
            // The HTTP status is not checked; a body that is not JSON ends in the JSONException
            // branch.
            String responseStr = LayarHttpClient.readResponseBody(url.toString(), response);
            JSONObject json = new JSONObject(responseStr);
            return new ImageSearchResponse(json);
            
        } catch (IOException e) {
            // I/O and JSON failures both produce -3.
            return new ImageSearchResponse(-3); 
        } catch (JSONException e) {
            return new ImageSearchResponse(-3);
        }
    }

    @Override
    protected BaseResponse doRequest() {
        return uploadImage();
    }
}
