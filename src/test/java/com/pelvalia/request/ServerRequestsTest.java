/*
 * Runs the request classes against the server that StubServer.ensureRunning starts, and takes the
 * expected values from files under stubs/data. Every request goes through executeAsync into
 * Responses, which keeps running the main looper because results reach handleResponse only through
 * it. setUp initializes LayarVisionSDK with the key and secret the server accepts before each
 * test. The error test changes the shared PlayerConfig singleton and puts the secret and
 * environment back in finally blocks, so a failed assertion does not spoil later requests.
 */
package com.pelvalia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.pelvalia.ErrorDialogs;
import com.pelvalia.analytics.AnalyticsActivity;
import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerParser;
import com.pelvalia.data.message.MessageBus;
import com.pelvalia.example.Driver;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.player.R;
import com.pelvalia.player.ServerEnvironment;
import com.pelvalia.sdk.LayarVisionSDK;
import com.pelvalia.stubs.server.StubServer;
import com.pelvalia.util.LayarHttpClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J3, J4, J11, J16: the server requests as the SDK's screens make them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    /**
     * Relative to the working directory; both the layer JSON and the pictures the tests upload are
     * read from here.
     */
    static final File DATA = new File("stubs/data");

    /** Collects what reaches the listener on the UI thread, as a screen would get it. */
    static class Responses implements ResponseListener {
        /**
         * Filled on the main looper by handleResponse and read by the test thread after idling it,
         * so no locking is used.
         */
        final List<BaseResponse> got = new ArrayList<BaseResponse>();

        public void handleResponse(BaseResponse response) {
            got.add(response);
        }

        /** Runs the UI thread until the last page (or the one response) has arrived. */
        List<BaseResponse> await() throws InterruptedException {
            // At most 1000 rounds with a 20 ms sleep each, so a request that never answers fails
            // after roughly 20 seconds with "no response".
            for (int i = 0; i < 1000; i++) {
                // Running the main looper is what delivers posted responses to handleResponse;
                // without it, got would stay empty.
                ShadowLooper.idleMainLooper();
                if (!got.isEmpty()) {
                    BaseResponse last = got.get(got.size() - 1);
                    // A response that is not paged ends the wait at once, while a PagedResponse
                    // ends it only when hasMorePages is false, so earlier pages pile up in got
                    // before the method returns.
                    if (!(last instanceof PagedResponse) || !((PagedResponse) last).hasMorePages()) {
                        return got;
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no response");
        }
    }

    @Before
    public void setUp() {
        StubServer.ensureRunning();
        LayarVisionSDK.initialize(RuntimeEnvironment.getApplication(), "example-key", "example-secret");
    }

    static Layer20 details(String name) throws Exception {
        Responses responses = new Responses();
        new LayerDetailRequest(name).executeAsync(responses);
        // Only the first response is used, and the cast fails if the server answered with anything
        // but a LayerResponse.
        return ((LayerResponse) responses.await().get(0)).getLayer();
    }

    /** The ids of the layer's hotspots in the server's data folder. */
    static List<String> serverPoiIds(String name) throws Exception {
        // Reads the layer file as UTF-8 and keeps, in file order, the ids of hotspots whose anchor
        // has a referenceImage, so the comparison below checks both which POIs arrived and their
        // order across pages.
        JSONArray hotspots = new JSONObject(new String(Files.readAllBytes(
                new File(DATA, "layers/" + name + ".json").toPath()), "UTF-8")).getJSONArray("hotspots");
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < hotspots.length(); i++) {
            JSONObject hotspot = hotspots.getJSONObject(i);
            if (hotspot.getJSONObject("anchor").has("referenceImage")) {
                ids.add(hotspot.getString("id"));
            }
        }
        return ids;
    }

    @Test
    public void layerDetailsAndEveryPoiPageOfAReferenceImageLayer() throws Exception {
        Layer20 layer = details("sneakers");
        assertEquals("l1", layer.getId());
        assertEquals("sneakers", layer.getName());
        assertEquals(2, layer.getReferenceImages().length);

        Responses pages = new Responses();
        // Asked with an empty parameter map and null as the third argument.
        LayerPoiRequest request = new LayerPoiRequest(layer, new HashMap(), null);
        request.executeAsync(pages);
        List<String> ids = new ArrayList<String>();
        // The loop condition calls await on every pass, but once all pages are in it returns the
        // same got list at once, so this walks every page received.
        for (int i = 0; i < pages.await().size(); i++) {
            PoiResponse page = (PoiResponse) pages.got.get(i);
            assertEquals(0, page.getErrorCode());
            // Pages count from 0, so the i-th response delivered must carry index i.
            assertEquals(i, page.getPageIndex());
            for (Object poi : page.pois) {
                ids.add(((POI) poi).id);
            }
        }
        assertEquals(2, pages.got.size());
        assertEquals(serverPoiIds("sneakers"), ids);
        // Run again after its last page, it has nothing left to load.
        assertNull(request.executeAsync(pages).get(10, TimeUnit.SECONDS));
        // Idling after the null future lets any callback that might have been posted run; got
        // staying at 2 shows none was delivered.
        ShadowLooper.idleMainLooper();
        assertEquals(2, pages.got.size());

        // A layer parsed from JSON that holds only an id the server lacks; its POI request must
        // end with error code 42 as the first and only response.
        Layer20 unknown = new LayerParser(new JSONObject("{\"id\": \"no-such-layer\"}")).parse();
        Responses missing = new Responses();
        new LayerPoiRequest(unknown, new HashMap(), null).executeAsync(missing);
        assertEquals(42, missing.await().get(0).getErrorCode());
    }

    /** Uploads the picture as the scanner does, a grayscale JPEG file. */
    static ImageSearchResponse search(BufferedImage picture) throws Exception {
        // Drawing the picture onto a TYPE_BYTE_GRAY image converts it to gray, and ImageIO then
        // writes it as JPEG to a temp file whose path is what ImageSearchRequest uploads.
        BufferedImage gray = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        gray.getGraphics().drawImage(picture, 0, 0, null);
        File scan = File.createTempFile("scan", ".jpg");
        ImageIO.write(gray, "jpg", scan);
        Responses responses = new Responses();
        new ImageSearchRequest(scan.getPath(), null, null).executeAsync(responses);
        return (ImageSearchResponse) responses.await().get(0);
    }

    @Test
    public void imageSearchFindsTheLayerWhosePictureMatches() throws Exception {
        ImageSearchResponse found = search(ImageIO.read(new File(DATA, "files/museum/poster.jpg")));
        // The error string is the assertion message, so a failure shows the server's reason.
        assertEquals(found.getErrorString(), 0, found.getErrorCode());
        assertEquals(1, found.layers.size());
        assertEquals("museum", found.layers.get(0).getName());
        // The match must be the museum layer, and its first reference image must have the key
        // "poster", the name of the uploaded file.
        assertEquals("poster", found.layers.get(0).getReferenceImages()[0].key);
    }

    @Test
    public void errorsReachTheirDialogs() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same singleton that setUp fills, so the secret set here is used by every request
        // signed until it is put back.
        PlayerConfig config = PlayerConfig.getInstance();
        config.setOauthSecret("wrong-secret");
        try {
            Responses responses = new Responses();
            new LayerDetailRequest("sneakers").executeAsync(responses);
            BaseResponse rejected = responses.await().get(0);
            // With the wrong secret the server's rejection comes back as 56; handleResponseError
            // returns true for it, and after the looper runs its toast shows the oauth
            // verification string.
            assertEquals(56, rejected.getErrorCode());
            assertTrue(ErrorDialogs.handleResponseError(activity, rejected, false, -1, false));
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.error_oauth_verification_failed),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            config.setOauthSecret("example-secret");
        }

        // The TEST environment's host is a loopback address where nothing listens.
        config.setEnvironment(ServerEnvironment.TEST);
        try {
            Responses responses = new Responses();
            new LayerDetailRequest("sneakers").executeAsync(responses);
            BaseResponse refused = responses.await().get(0);
            // With nothing listening, the request ends with error code -2, and the dialog code
            // shows the unable-to-connect toast for it.
            assertEquals(-2, refused.getErrorCode());
            ErrorDialogs.handleResponseError(activity, refused, false, -1, false);
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.unable_to_connect), ShadowToast.getTextOfLatestToast());
        } finally {
            // Set back in finally, so a failed assertion does not leave later tests under the TEST
            // environment.
            config.setEnvironment(ServerEnvironment.RELEASE);
        }

        // A 401 answer's body is consumed, so its pooled connection is given back.
        ClosingBody body = new ClosingBody();
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(body);
        BasicHttpResponse unauthorized = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_UNAUTHORIZED, "Unauthorized");
        unauthorized.setEntity(entity);
        // Given the request path and a 401 response with a two-byte body; the assertion shows that
        // readResponseBody closed the body stream.
        LayarHttpClient.readResponseBody("/layer/sneakers", unauthorized);
        assertTrue(body.closed);
    }

    /** A response body that remembers being closed. */
    static class ClosingBody extends ByteArrayInputStream {
        /**
         * Set only by close, so the test can see whether the stream was closed.
         */
        boolean closed;

        ClosingBody() {
            // Two bytes forming an empty JSON object, so the body has readable content.
            super(new byte[] {'{', '}'});
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    public void aServerMessageAnswersTheScanOfItsLayersPictureOverTheResumedActivity() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK starts its vision activity from the host, and Driver.follow returns that started
        // activity so scan can run on it.
        LayarVisionSDK.startLayarVisionActivity(host);
        Driver driver = new Driver(null, null);
        Activity vision = driver.follow(host);
        // Scanning the board picture must lead to the layer's server message appearing as the
        // latest AlertDialog.
        driver.scan(vision, new File(DATA, "files/notice/board.jpg"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("The exhibition is closed today.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog and running the looper must leave the vision activity running, as
        // isFinishing stays false.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(vision.isFinishing());

        // Paused, the activity is no longer there to show it.
        Robolectric.buildActivity(AnalyticsActivity.class).setup().pause();
        // The message is parsed from a one-field JSON object and passed with true; the false
        // return shows it was not shown.
        assertFalse(MessageBus.getInstance().showMessage(true, MessageBus.parse(new JSONObject("{\"text\": \"Closed\"}"))));
    }
}
