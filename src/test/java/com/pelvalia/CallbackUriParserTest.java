/*
 * Robolectric test of CallbackUriParser.getCallbackResultCode on three URIs.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web screen's social callbacks map to the result codes the share chooser reads. */
@RunWith(RobolectricTestRunner.class)
public class CallbackUriParserTest {

    @Test
    public void socialCallbacksGiveTheirResultCodes() {
        // Success and fail paths under different social hosts give different codes here, 6 and 5.
        assertEquals(6, CallbackUriParser.getCallbackResultCode(Uri.parse("layarinternal://twitter_callback/success")));
        assertEquals(5, CallbackUriParser.getCallbackResultCode(Uri.parse("layarinternal://facebook_callback/fail")));
        // The same host under http gives 0, so only the internal scheme counts as a callback.
        assertEquals(0, CallbackUriParser.getCallbackResultCode(Uri.parse("http://twitter_callback/success")));
    }
}
