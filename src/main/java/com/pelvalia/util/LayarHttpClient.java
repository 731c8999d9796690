package com.pelvalia.util;

import com.pelvalia.analytics.AnalyticsHelper;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.request.BaseResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Low-level HTTP helper built around a single shared, thread-safe http client.
 */
public class LayarHttpClient {

    /**
     * Always null, because LogTags.tagFor returns null for every class.
     */
    private static final String TAG = LogTags.tagFor(LayarHttpClient.class);

    /**
     * Shared by every request from this class and replaced by setReferer. When null, no Referer
     * header is sent.
     */
    private static Header refererHeader = null;

    /**
     * One immutable header instance, reused on every OAuth request and on GET requests that ask
     * for compression.
     */
    private static final Header ACCEPT_ENCODING_HEADER = new BasicHeader("Accept-Encoding", "gzip");

    /**
     * Built once in the static initializer below, so all requests share one connection pool.
     */
    private static final DefaultHttpClient httpClient;

    private LayarHttpClient() {
    }

    /**
     * Adds the headers to the HttpUriRequest.
     * Signs the HttpUriRequest with OAuth.
     * Executes the request.
     *
     * @param host the http host to execute the request on
     * @param oauthRequest the HttpUriRequest to add headers to, sign with OAuth, and then execute
     * @return the {@link HttpResponse}
     * @throws IOException if the request fails
     * @throws IllegalStateException if the OAuth key or secret is not set
     */
    public static HttpResponse executeOAuth(HttpHost host, HttpUriRequest oauthRequest) throws IOException {
        // addHeader appends rather than replaces, so a header with the same name that the caller
        // already set is sent twice.
        Map<String, String> headers = PlayerConfig.getInstance().getHeaders();
        for (String key : headers.keySet()) {
            oauthRequest.addHeader(key, headers.get(key));
        }
        oauthRequest.addHeader(new BasicHeader("X-Layar-Session-Id", AnalyticsHelper.getSessionKey()));
        oauthRequest.addHeader(ACCEPT_ENCODING_HEADER);

        if (refererHeader != null) {
            oauthRequest.addHeader(refererHeader);
        }

        // The configured headers are already on the request when this check runs, so the request
        // stays modified even if it throws.
        String oauthKey = PlayerConfig.getInstance().getOauthKey();
        String oauthSecret = PlayerConfig.getInstance().getOauthSecret();

        if (oauthKey == null || oauthSecret == null) {
            throw new IllegalStateException("OAuth key and secret was not set!");
        }

        // sign the HttpUriRequest that is added above with OAuth authentication
        HttpUriRequest signedRequest = OAuthSigner.sign(host, oauthRequest, oauthKey, oauthSecret);

        // build the ElapsedTimer for tracing
        ElapsedTimer reqTrace = createTrace("D: " + signedRequest.getURI().toString());

        // make the request
        HttpResponse response = httpClient.execute(host, signedRequest);

        // end the ElapsedTimer and log the url
        endTrace(reqTrace);
        // Logs host plus request URI. logRequestUrl does nothing, so this only builds the string.
        logRequestUrl(host.toString() + signedRequest.getURI());

        return response;
    }

    /**
     * Adds the headers to the HttpGet request and executes it.
     *
     * @param httpGet the http get request
     * @param compressed whether or not to accept a gzip-compressed response
     * @return the {@link HttpResponse}
     * @throws IOException if the request fails
     */
    public static HttpResponse executeGet(HttpGet httpGet, boolean compressed) throws IOException {

        // Same header setup as executeOAuth, but the request is not signed, and gzip is requested
        // only when compressed is true.
        Map<String, String> headers = PlayerConfig.getInstance().getHeaders();
        for (String key : headers.keySet()) {
            httpGet.addHeader(key, headers.get(key));
        }

        httpGet.addHeader(new BasicHeader("X-Layar-Session-Id", AnalyticsHelper.getSessionKey()));
        if (compressed) {
            httpGet.addHeader(ACCEPT_ENCODING_HEADER);
        }
        if (refererHeader != null) {
            httpGet.addHeader(refererHeader);
        }

        // build the ElapsedTimer for tracing
        ElapsedTimer reqTrace = createTrace("D: " + httpGet.getURI().toString());

        // make the request
        HttpResponse response = httpClient.execute(httpGet);

        // end the ElapsedTimer for tracing and log request url
        endTrace(reqTrace);
        // The caller owns the response. Its entity must be consumed or closed to give the pooled
        // connection back.
        logRequestUrl(httpGet.getURI().toString());

        return response;
    }

    /**
     * Reads the {@link org.apache.http.HttpEntity} of the provided response into a String,
     * decompressing it if it is gzip-encoded. Line breaks are dropped.
     * The contents of the response must not be too large to fit into memory as a String. If it is, use getResponseStream.
     *
     * @param urlStr the requested url, used for tracing
     * @param response the HttpRequestBase response
     * @return the response body, or an error json on 401
     * @throws IOException if the status code is not 200 or 302, or the body could not be read
     */
    public static String readResponseBody(String urlStr, HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        final int statusCode = response.getStatusLine().getStatusCode();

            // Throw an HttpResponseException if we don't get a successful status code.
            if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
                // A 401 is not thrown. Its body is consumed and it becomes an error JSON with code
                // 30, so callers parse it like any other body.
                if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    EntityUtils.consume(entity);
                    return BaseResponse.buildErrorJson(30);
                }

                // Every other status throws, including 2xx codes other than 200 and 3xx codes
                // other than 302. The body is consumed first, so the connection goes back to the pool.
                EntityUtils.consume(entity);
                throw new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase());
            }

            // build the ElapsedTimer for tracing
            ElapsedTimer dataTrace = createTrace("R: " + urlStr);

            InputStream responseStream = entity.getContent();
        try {
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // The body is decompressed only when the server declares gzip. The value is compared
            // case-insensitively.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                responseStream = new GZIPInputStream(responseStream);
            }
            // No charset is given, so bytes are decoded with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(responseStream), 8 * 1024);
            String line;
            StringBuilder totalOutput = new StringBuilder();
            // readLine strips line terminators and nothing is put back, so "a\nb" becomes "ab".
            while ((line = br.readLine()) != null) {
                totalOutput.append(line);
            }
            // end the ElapsedTimer
            endTrace(dataTrace);
            // A gzip reader stops at the trailer without reading the stream's end, so the rest is
            // consumed here to hand the connection back to the pool.
            EntityUtils.consume(entity);
            return totalOutput.toString();
        } finally {
            // Also when reading or decoding fails partway: closing the stream hands the
            // connection back to the pool.
            responseStream.close();
        }
    }

    /**
     * Returns a stream to read the HTTP response.
     * Will handle gzip decompression.
     * Caller must call close on the stream returned by this method.
     * If streaming large amounts of data, should set the priority of the thread.
     * @param response the response to read the stream from
     * @throws IOException if the stream could not be opened
     */
    public static InputStream getResponseStream(HttpResponse response) throws IOException {
        // The caller closes what this returns. Closing the gzip wrapper also closes the entity
        // stream it wraps.
        InputStream responseStream = response.getEntity().getContent();

        Header contentEncoding = response.getFirstHeader("Content-Encoding");

        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            responseStream = new GZIPInputStream(responseStream);
        }

        return responseStream;
    }

    /**
     * Tracks http requests. Currently does nothing.
     */
    private static void logRequestUrl(String urlStr) {
    }

    /**
     * Creates a trace. Currently does nothing and returns null.
     */
    private static ElapsedTimer createTrace(String name) {
        // Because this returns null, endTrace never calls measure.
        return null;
    }

    private static void endTrace(ElapsedTimer trace) {
        if (trace != null) {
            trace.measure();
        }
    }

    /**
     * Sets http referrer for all requests. Pass in a null or empty value to clear.
     */
    public static void setReferer(String referer) {
        // An empty string clears the header, the same as null.
        if (referer == null || referer.equals("")) {
            refererHeader = null;
        } else {
            refererHeader = new BasicHeader("Referer", referer);
        }
    }

    static {
        // Runs on first use of the class. It reads the user agent from PlayerConfig, so
        // PlayerConfig must be ready by then.
        HttpParams httpParams = new BasicHttpParams();

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
        HttpProtocolParams.setUserAgent(httpParams, PlayerConfig.getInstance().getUserAgent());

        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
        // Connect timeout and read timeout are both 20 s (20 * 1000 ms).
        HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

        HttpClientParams.setRedirecting(httpParams, true);

        // At most 12 pooled connections to one route and 20 in total. Further requests wait for a
        // free connection.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(12));
        ConnManagerParams.setMaxTotalConnections(httpParams, 20);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, httpParams);
        // A redirect back to an already visited URL is followed instead of being rejected as
        // circular.
        httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);

        // Any redirect whose Location uses the layar scheme is handed back to the caller
        // unfollowed.
        httpClient.setRedirectHandler(new LayarRedirectHandler());
    }

}
