/*
 * Stand-in: part of the replacement for the SDK's server (see StubServer). Not shipped with the SDK.
 */
package com.pelvalia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Sends each request to its handler: everything for the analytics host to the stats handler,
 * otherwise by path to files, actions or the API; failures answer 500 with their message.
 */
final class Router implements HttpHandler {
    private final StubData data;
    private final HttpHandler files;
    private final HttpHandler actions;
    private final HttpHandler api;
    private final HttpHandler stats;
    private final boolean verbose;

    Router(StubData data, UploadStore store, boolean verbose) {
        this.data = data;
        this.files = new FileHandler(data);
        this.actions = new ActionHandler(data);
        this.api = new ApiHandler(data, store);
        this.stats = new StatsHandler(store);
        this.verbose = verbose;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = Http.host(exchange);
        String path = exchange.getRequestURI().getPath();
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " http://" + host + exchange.getRequestURI());
        }
        try {
            if (host.equals(data.setting("analyticsHost"))) {
                stats.handle(exchange);
            } else if (path.startsWith("/files/") || path.startsWith("/images/")) {
                files.handle(exchange);
            } else if (path.startsWith(ActionHandler.PREFIX)) {
                actions.handle(exchange);
            } else {
                api.handle(exchange);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            try {
                Http.sendText(exchange, 500, "Stand-in server failed: " + e);
            } catch (IOException | RuntimeException ignored) {
                exchange.close();
            }
        }
    }
}
