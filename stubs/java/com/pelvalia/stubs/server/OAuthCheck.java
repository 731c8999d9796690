/*
 * Stand-in: part of the replacement for the SDK's server (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks a two-legged OAuth 1.0 HMAC-SHA1 signature carried in the query string, computed the way
 * the SDK's OAuthSigner computes it: the query sorted by name (raw, still encoded values; the last
 * of a repeated name wins), base string METHOD&enc(http://host+path)&enc(params) with Android's
 * Uri.encode, key enc(secret)+"&", Base64 without line breaks.
 */
final class OAuthCheck {
    private OAuthCheck() {
    }

    /** Whether the request is signed with the key and secret of the server's settings. */
    static boolean verify(HttpExchange exchange, StubData data) {
        return verify(exchange.getRequestMethod(), Http.host(exchange), exchange.getRequestURI().getRawPath(),
                exchange.getRequestURI().getRawQuery(), data.setting("oauthKey"), data.setting("oauthSecret"));
    }

    static boolean verify(String method, String host, String rawPath, String rawQuery,
            String consumerKey, String consumerSecret) {
        Map<String, String> parameters = new TreeMap<String, String>();
        String signature = null;
        for (String[] pair : Http.rawPairs(rawQuery)) {
            if (pair[0].equals("oauth_signature")) {
                signature = Http.decodeKeepPlus(pair[1]);
            } else {
                parameters.put(pair[0], pair[1]);
            }
        }
        String key = parameters.get("oauth_consumer_key");
        if (signature == null || key == null || !consumerKey.equals(Http.decodeKeepPlus(key))) {
            return false;
        }
        String expected = sign(method, host, rawPath, parameters, consumerSecret);
        return expected != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(String method, String host, String rawPath, Map<String, String> parameters,
            String consumerSecret) {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (joined.length() > 0) {
                joined.append('&');
            }
            joined.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // The signer decodes the already decoded path once more before encoding it.
        String path = Http.decodeKeepPlus(Http.decodeKeepPlus(rawPath));
        String base = method + "&" + Http.uriEncode("http://" + host + path) + "&" + Http.uriEncode(joined.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((Http.uriEncode(consumerSecret) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
