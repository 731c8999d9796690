/*
 * Sends one share to the server as an OAuth-signed multipart POST and turns the JSON reply into a
 * ShareResult. It checks connectivity first, then builds a path-only URL whose host comes from
 * PlayerConfig's server environment. It adds the screenshot and only the non-null text fields as
 * parts, and copies the cookies for params.cookieUrl into two headers. Failures come back as
 * ShareResult error codes rather than exceptions.
 */
package com.pelvalia.share;

import android.net.Uri;
import android.text.TextUtils;

import com.pelvalia.player.PlayerConfig;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.CookieHelper;
import com.pelvalia.util.LayarHttpClient;
import com.pelvalia.util.LogTags;
import com.pelvalia.util.RequestParamBuilder;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload utility class that sends a share (image + text) to the share server.
 */
public class ShareUploader {

	/**
	 * Logging tag.
	 */
	public static final String TAG = LogTags.tagFor(ShareUploader.class);

	/**
	 * Uploads a share together with its related information.
	 * 
	 * @param shareId
	 *            Share type sent to the server.
	 * @param Services
	 *            Services to which this share should be uploaded; omitted
	 *            from the request when empty.
	 * @param params
	 *            Share details sent along with the upload.
	 * @returns ShareResult containing response from server.
	 */
	public static ShareResult uploadShare(
	        String shareId,
	        String Services,
	        ShareParams params)
	{
		String url = null;
		try
		{
		    // Returns error code -10 without any network call when no connection is reported.
		    if (!AppEnvironment.requireInstance().isNetworkConnected()) {
                return new ShareResult(-10);
            }

		    Uri.Builder builder = new Uri.Builder();
		    // The path uses params.shareId, e.g. "abc" gives /api/social/share/abc/, and a null
		    // field becomes the text "null". The builder has no scheme or host, so url is
		    // relative.
		    builder.path("/api/social/share/" + params.shareId + "/");
            RequestParamBuilder.getInstance().appendParams(builder);
		    url = builder.build().toString();

			// Creates the upload request
			HttpPost request;
			MultipartEntity entity = new MultipartEntity();

			String screenshotPath = params.screenshotPath;
            // The screenshot part is added only when a path is given and the file exists;
            // otherwise the upload goes without it.
            if (!TextUtils.isEmpty(screenshotPath)
					&& new File(screenshotPath).exists()) {
				// Attach screenshot file as part of the request.
				entity.addPart("screenshot", new FileBody(new File(
						screenshotPath), "image/jpeg"));
			}

			// Add list of Services to process.
			if (!TextUtils.isEmpty(Services)) {
				entity.addPart("services", new StringBody(Services));
			}

            request = new HttpPost(url);

            // share_type comes from the shareId argument, not from the params.shareId used in the
            // path.
            entity.addPart("share_type", new StringBody(shareId));

            if (null != params.message)
                entity.addPart("message", new StringBody(params.message));
            if (null != params.location) {
                // Coordinates are narrowed to float before formatting, so they carry only about
                // seven significant digits.
                entity.addPart("lat", new StringBody(String.valueOf((float)params.location.getLatitude())));
                entity.addPart("lon", new StringBody(String.valueOf((float)params.location.getLongitude())));
            }
            if (null != params.locationName)
                entity.addPart("location_name", new StringBody(params.locationName));
            if (null != params.title)
                entity.addPart("title", new StringBody(params.title));
            if (null != params.description)
                entity.addPart("description", new StringBody(params.description));
            if (null != params.icon)
                entity.addPart("icon", new StringBody(params.icon));
            if (null != params.link)
                entity.addPart("link", new StringBody(params.link));
			request.setEntity(entity);

            if (params.cookieUrl != null) {
                CookieHelper cookieHelper = CookieHelper.getInstance();
                String cookies =  cookieHelper.getCookieHeader(params.cookieUrl);
                if (cookies != null && !cookies.isEmpty()) {
                    // The same cookie string goes into a custom header, replacing any earlier
                    // value, and into the standard Cookie header.
                    request.setHeader("X-Layar-Dev-Cookies", cookies);
                    request.addHeader("Cookie", cookies);
                }
            }

			// The host is read at call time, so a setEnvironment call affects later uploads.
			HttpHost target = new HttpHost(PlayerConfig.getInstance().getServerHost());
			HttpResponse response = LayarHttpClient.executeOAuth(target, request);
			String result = LayarHttpClient.readResponseBody(url.toString(), response);

			JSONObject obj = new JSONObject(result);
			return ShareResult.fromJson(obj);
		} catch (JSONException e) {
			return new ShareResult(-5);
		} catch (HttpResponseException e) {
			return new ShareResult(-1);
		} catch (IOException e) {
			return new ShareResult(-2);
		}
	}
}
