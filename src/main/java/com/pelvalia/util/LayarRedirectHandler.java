package com.pelvalia.util;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Does not follow redirects whose location uses the app's own URL scheme.
 */
final class LayarRedirectHandler extends DefaultRedirectHandler {

    /**
     * For a layar-scheme Location, returns the 3xx response itself instead of following it. All
     * other cases use the default rules.
     */
    @Override
    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {

        try {
            // If the Location header cannot be turned into a URI, the exception is swallowed and
            // the default handler decides.
            URI location = getLocationURI(response, context);
            if ("layar".equals(location.getScheme())) {
                return false;
            }
        } catch (ProtocolException eater) {
            // location could not be determined; fall back to the default handling
        }

        return super.isRedirectRequested(response, context);
    }

}
