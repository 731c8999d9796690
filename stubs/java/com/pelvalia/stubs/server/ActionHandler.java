/*
 * Stand-in: replaces the hosts that POI actions call (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The endpoints that the data's HTTP actions call, signed like the API: /actions/echo/ answers
 * plain text made of the request's parameters (query and form), and /actions/redirect/ answers a
 * 302 to layar://TO?rest, where TO is the "to" parameter and rest the other parameters.
 */
final class ActionHandler implements HttpHandler {
    static final String PREFIX = "/actions/";

    private final StubData data;

    ActionHandler(StubData data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!OAuthCheck.verify(exchange, data)) {
            Http.sendJson(exchange, 200, Http.envelope(ApiHandler.BAD_SIGNATURE, "OAuth signature verification failed"));
            return;
        }
        Map<String, String> params = new TreeMap<String, String>(Http.params(exchange.getRequestURI().getRawQuery()));
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(Http.params(new String(Http.readBody(exchange), StandardCharsets.UTF_8)));
        }
        params.keySet().removeIf(new OAuthParam());
        String path = exchange.getRequestURI().getPath();
        if (path.equals(PREFIX + "echo/")) {
            String name = params.containsKey("name") ? params.remove("name") : "Action";
            StringBuilder text = new StringBuilder(name + " (" + exchange.getRequestMethod() + ")");
            String separator = ": ";
            for (Map.Entry<String, String> param : params.entrySet()) {
                text.append(separator).append(param.getKey()).append('=').append(param.getValue());
                separator = ", ";
            }
            Http.sendText(exchange, 200, text.toString());
        } else if (path.equals(PREFIX + "redirect/") && params.containsKey("to")) {
            StringBuilder location = new StringBuilder("layar://" + params.remove("to"));
            char separator = '?';
            for (Map.Entry<String, String> param : params.entrySet()) {
                location.append(separator).append(Http.uriEncode(param.getKey())).append('=').append(Http.uriEncode(param.getValue()));
                separator = '&';
            }
            exchange.getResponseHeaders().set("Location", location.toString());
            Http.sendText(exchange, 302, "Opening " + location);
        } else {
            Http.sendText(exchange, 404, "No such action: " + path);
        }
    }

    /** Matches the oauth_ parameters, which are the signature's, not the action's. */
    static final class OAuthParam implements java.util.function.Predicate<String> {
        @Override
        public boolean test(String name) {
            return name.startsWith("oauth_");
        }
    }
}
