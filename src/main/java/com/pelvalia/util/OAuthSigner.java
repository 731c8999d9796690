/*
 * Signs an HTTP GET or POST request in the OAuth 1.0 HMAC-SHA1 style, using only a consumer key
 * and secret, and returns a new request with the OAuth parameters and signature in its query
 * string. sign runs the steps in order: it creates the oauth_ parameters, merges in the request's
 * own query parameters, joins them in sorted key order, builds the signature base string from the
 * method, host and path, computes the HMAC, and rebuilds the request. All methods are static and
 * keep no state between calls.
 */
package com.pelvalia.util;

import android.net.Uri;
import android.util.Base64;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class OAuthSigner
{
    private static final String TAG = OAuthSigner.class.getSimpleName();

    /**
     * The parameter map is a TreeMap, so both the signed string and the rebuilt query list keys in
     * ascending order. A query key with an oauth_ name replaces the generated value. The token
     * part of the signing key is empty (see hmacSha1).
     */
    public static HttpUriRequest sign(HttpHost target, HttpUriRequest request, String consumerKey, String consumerSecret)
    {
        Map<String, String> parameters = oauthParams(consumerKey);
        parseQuery(request, parameters);
        String parameterString = joinParams(parameters);
        String baseString = buildBaseString(target, request, parameterString);
        String key = consumerSecret;
        String signature = hmacSha1(baseString, key);
        return buildSignedRequest(request, parameters, signature);
    }

    /**
     * Builds a relative URI from the original path only, so the caller must run it against the
     * target host. appendQueryParameter encodes again, so the raw encoded keys and values are
     * decoded first. oauth_signature is appended after the sorted parameters. Headers are copied,
     * and for POST the original entity is reused, which requires an HttpPost. Any other method
     * throws UnsupportedOperationException.
     */
    private static HttpUriRequest buildSignedRequest(HttpUriRequest request, Map<String, String> parameters, String signature)
    {
        Uri.Builder builder = new Uri.Builder();
        builder.path(request.getURI().getPath());
        for(String key : parameters.keySet())
        {
            builder.appendQueryParameter(Uri.decode(key), Uri.decode(parameters.get(key)));
        }
        Header[] existingHeaders = request.getAllHeaders();

        builder.appendQueryParameter("oauth_signature", signature);
        if(request.getMethod().equals("GET"))
        {
            String url = builder.build().toString();
            HttpGet methodRequest = new HttpGet(url);
            if(existingHeaders != null && existingHeaders.length > 0)
                methodRequest.setHeaders(existingHeaders);
            return methodRequest;
        }
        else if(request.getMethod().equals("POST"))
        {
            HttpPost result = new HttpPost(builder.build().toString());
            result.setEntity(((HttpPost)request).getEntity());
            if(existingHeaders != null && existingHeaders.length > 0)
                result.setHeaders(existingHeaders);
            return result;
        }
        else
            throw new UnsupportedOperationException("We only support GET and POST, this request is a "+request.getMethod());
    }

    /**
     * The key is the encoded secret followed by '&'. The result is the Base64 of the raw MAC with
     * no line breaks, or null if any step throws. getBytes uses the platform default charset.
     */
    private static String hmacSha1(String data, String consumerSecret)
    {
        try
        {
            String keyString = Uri.encode(consumerSecret)+ "&";
            SecretKeySpec key = new SecretKeySpec((keyString).getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(key);

            byte[] bytes = mac.doFinal(data.getBytes());
            String sbytes = new String(Base64.encodeToString(bytes, Base64.NO_WRAP));
            return sbytes;
        }
        catch(Exception e)
        {
            return null;
        }

    }

    /**
     * Produces METHOD&encoded-URL&encoded-params. The URL always uses the http scheme and the
     * target host name with no port. The path is decoded before the whole URL is encoded once, so
     * GET on /a/b at host h starts "GET&http%3A%2F%2Fh%2Fa%2Fb&".
     */
    private static String buildBaseString(HttpHost target, HttpUriRequest request, String paramString)
    {
        StringBuilder result = new StringBuilder();
        result.append(request.getMethod()+ "&");
        result.append(Uri.encode("http://"+target.getHostName()+Uri.decode(request.getURI().getPath())));
        result.append("&");
        result.append(Uri.encode(paramString));
        return result.toString();
    }

    /**
     * Writes key=value pairs in map order. Values stay as given, so query values keep their raw
     * encoding. Removing the trailing '&' needs at least one entry, and the five oauth_ parameters
     * always provide it.
     */
    private static String joinParams(Map<String, String> parameters)
    {
        StringBuilder result = new StringBuilder();
        for(String key: parameters.keySet())
        {
            result.append(key+"="+parameters.get(key)+"&");
        }
        result.deleteCharAt(result.length() - 1);
        return result.toString();
    }

    /**
     * Splits the raw, still encoded query on '&' and each pair at its first '='. A pair without
     * '=' gets an empty value, and a repeated key keeps its last value: a=1&b=x=y&c gives a→1,
     * b→x=y, c→"".
     */
    private static void parseQuery(HttpUriRequest request, Map<String, String> parameters)
    {
        URI uri = request.getURI();
        if(uri.getRawQuery() != null)
        {
            String[] query = uri.getRawQuery().split("&");
            for(String parampair: query)
            {
                String[] p = parampair.split("=", 2);
                if(p.length == 2)
                    parameters.put(p[0], p[1]);
                else
                    parameters.put(p[0], "");
            }
        }
    }

    /**
     * The map is sorted by natural String order, which joinParams and buildSignedRequest both rely
     * on.
     */
    private static Map<String, String> oauthParams(String consumerKey)
    {
        Map<String, String> parameters = new TreeMap<String, String>();
        parameters.put("oauth_consumer_key", consumerKey);
        parameters.put("oauth_signature_method", "HMAC-SHA1");
        parameters.put("oauth_version", "1.0");
        parameters.put("oauth_nonce", nonce());
        parameters.put("oauth_timestamp", timestamp());
        return parameters;
    }

    /**
     * Whole seconds since the epoch, truncated: 1500000000123 ms gives "1500000000".
     */
    private static String timestamp()
    {
        long timeSecs = System.currentTimeMillis() / 1000L;
        String timeStamp = Long.toString(timeSecs);
        return timeStamp;
    }

    /**
     * A random UUID in upper case, new on each call.
     */
    private static String nonce()
    {
        return UUID.randomUUID().toString().toUpperCase();
    }
}
