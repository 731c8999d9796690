/*
 * Each environment holds a host and an analytics host that code in the same package reads. RELEASE
 * and PRODUCTION share the host and differ only in the analytics host.
 */
package com.pelvalia.player;

/**
 * Each constant pairs the server host with the analytics host. PlayerConfig defaults to
 * PRODUCTION.
 */
public enum ServerEnvironment
{

    RELEASE("dev.example", "stats.example"),
    PRODUCTION("dev.example", "analytics-test.example"),
    PREPROD("preprod.example", "analytics-test.example"),
    TEST("thisisnotatest.example", "analytics-test.example");

    final String host;
    final String analyticsHost;

    ServerEnvironment(String host, String analyticsHost)
    {
        this.host = host;
        this.analyticsHost = analyticsHost;
    }

}
