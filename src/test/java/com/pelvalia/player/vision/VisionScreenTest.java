/*
 * Runs the vision screen the way a host app does, through the Driver helper. launch initializes
 * the SDK, starts its screen with a recording Host as menu holder and listener, and follows the
 * started intent to the activity. Tests then scan pictures, wait for the layer, feed tracked
 * frames and read which POIs are drawn with what content. They check the Host's recorded calls,
 * the scan state and private fields read by reflection. A local HTTP server with a Site handler,
 * which answers each path's first request with 404, is used for the reload and cookie checks.
 */
package com.pelvalia.player.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelvalia.data.POI;
import com.pelvalia.example.Driver;
import com.pelvalia.overlay.ContentManager;
import com.pelvalia.overlay.ContentType;
import com.pelvalia.overlay.ImageRenderable;
import com.pelvalia.overlay.LayerContainer;
import com.pelvalia.overlay.ObjModel;
import com.pelvalia.overlay.Renderable;
import com.pelvalia.overlay.ThrobberOverlay;
import com.pelvalia.overlay.VideoRenderable;
import com.pelvalia.overlay.WebOverlay;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.player.R;
import com.pelvalia.player.ServerEnvironment;
import com.pelvalia.player.menu.MenuDialog;
import com.pelvalia.player.vision.core.ContentPOIRenderer;
import com.pelvalia.render.PoiRenderer;
import com.pelvalia.sdk.LayarSDKListener;
import com.pelvalia.sdk.LayarVisionActivity;
import com.pelvalia.sdk.LayarVisionSDK;
import com.pelvalia.sdk.OptionsMenuHolder;
import com.pelvalia.tracking.TrackingManager;
import com.pelvalia.util.SdkReset;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

/** J2-J4: a host app launches the vision screen, the user scans a picture, its layer loads, is tracked and drawn. */
@RunWith(RobolectricTestRunner.class)
public class VisionScreenTest {

    /**
     * Reference pictures from the stub data. Scanning FRONT finds the sneakers layer, and tracking
     * each picture draws its own POIs.
     */
    static final File FRONT = new File("stubs/data/files/sneakers/front.jpg");
    static final File SIDE = new File("stubs/data/files/sneakers/side.jpg");

    /** A host app's menu holder and listener that remember what reached them. */
    static class Host implements OptionsMenuHolder, LayarSDKListener {
        /**
         * Each callback appends one line, so a test can compare the whole list as a string such as
         * [selected 7].
         */
        final List<String> calls = new ArrayList<String>();

        public boolean onCreateOptionsMenu(Context context, Menu menu) {
            // Item id 7 is the id the launch test taps and expects back in the host's calls.
            menu.add(0, 7, 0, "Host item");
            return true;
        }

        public boolean onPrepareOptionsMenu(Context context, Menu menu) {
            return true;
        }

        public boolean onOptionsItemSelected(Context context, MenuItem item) {
            calls.add("selected " + item.getItemId());
            return true;
        }

        public void onLayerLaunched(String layerId, String layerName) {
            calls.add("launched " + layerId + " " + layerName);
        }

        public void onReferenceImageTracked(String layerId, String layerName, String imageKey) {
            calls.add("tracked " + layerId + " " + layerName + " " + imageKey);
        }
    }

    final Host host = new Host();
    Driver driver;

    @Before
    public void setUp() throws Exception {
        // Clears SDK state so each test starts uninitialized; the launch test relies on that to
        // see the refusal.
        SdkReset.reset();
        driver = new Driver(null, null);
    }

    /** Initializes the SDK and starts its screen the way a host app does. */
    VisionActivity launch() throws Exception {
        // A plain activity plays the host. The SDK starts its screen from it, and driver.follow
        // resolves the started intent to the VisionActivity instance.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        LayarVisionSDK.initialize(app.getApplicationContext(), "example-key", "example-secret");
        LayarVisionSDK.startLayarVisionActivity(app, host, host);
        return (VisionActivity) driver.follow(app);
    }

    @Test
    public void launchShowsTapToScanAndTheHostsMenuItem() throws Exception {
        try {
            // Starting the screen right after the reset, with no initialize, must throw.
            Robolectric.buildActivity(LayarVisionActivity.class).setup();
            fail("started before initialize");
        } catch (RuntimeException expected) {
            // the SDK refuses to start uninitialized
        }
        // A device without a menu key, where the SDK shows its own menu button.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        VisionActivity vision = launch();
        assertEquals(ScanState.TAP_TO_SCAN, vision.uiState);
        assertTrue(vision.findViewById(R.id.scan_button).isShown());

        ((ViewGroup) vision.findViewById(R.id.top_bar)).getChildAt(0).performClick();
        MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
        // Only the host's item is listed.
        assertEquals(1, list.getAdapter().getCount());
        // Position 0 is id 7. The selection reaches the host once the main looper runs.
        list.performItemClick(null, 0, 7);
        ShadowLooper.idleMainLooper();
        assertEquals("[selected 7]", host.calls.toString());
    }

    @Test
    public void scanOfAReferencePictureLaunchesItsLayerWithItsPois() throws Exception {
        VisionActivity vision = launch();
        // The launch callback arrives when the scan finds the layer. The layer's POIs are awaited
        // separately.
        driver.scan(vision, FRONT);
        assertEquals("[launched l1 sneakers]", host.calls.toString());
        driver.awaitLayer(vision);
        // All five POIs of the layer, whichever picture is tracked later.
        assertEquals(5, vision.getPoiDataManager().getPois().size());
    }

    @Test
    public void scanShowsNothingFoundAndServerErrors() throws Exception {
        VisionActivity vision = launch();
        File wall = File.createTempFile("wall", ".png");
        // A 320 by 240 picture with its left half filled and its right half left black. It matches
        // no reference picture, so no layer controller is made.
        BufferedImage plain = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        plain.getGraphics().fillRect(0, 0, 160, 240);
        ImageIO.write(plain, "png", wall);
        driver.scan(vision, wall);
        assertEquals(ScanState.NOTHING_FOUND, vision.uiState);
        assertNull(vision.layerController);

        // Returns to the scan state, then scans FRONT against the TEST environment. That scan must
        // end in the generic error toast, back at tap to scan, with no launch reported.
        vision.cancel(null);
        PlayerConfig.getInstance().setEnvironment(ServerEnvironment.TEST);
        driver.scan(vision, FRONT);
        assertEquals(ScanState.TAP_TO_SCAN, vision.uiState);
        assertEquals(vision.getString(R.string.status_something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(host.calls.isEmpty());
    }

    @Test
    public void trackedPicturesDrawTheirPoisAndALostOneSchedulesANewScan() throws Exception {
        VisionActivity vision = launch();
        driver.scan(vision, FRONT);
        driver.awaitLayer(vision);

        // Draws frames of FRONT for 1500 ms. Tracking reports the image key to the host.
        driver.trackAndDraw(vision, FRONT, 1500);
        assertEquals("sneakers_front", vision.trackedTargetId);
        assertTrue(host.calls.contains("tracked l1 sneakers sneakers_front"));
        awaitContent(vision, FRONT);
        // Only the POIs of the tracked picture are drawn, each with the class of its loaded
        // content.
        assertEquals("[s-image ImageRenderable, s-model ObjModel, s-deal ImageRenderable]", drawn(vision));

        driver.trackAndDraw(vision, SIDE, 1500);
        awaitContent(vision, SIDE);
        assertEquals("[s-html WebOverlay, s-video VideoRenderable]", drawn(vision));

        // Frames with no picture lose tracking. About three seconds later the screen is back at
        // tap to scan.
        driver.trackAndDraw(vision, null, 1000);
        assertEquals(0, vision.trackedTargetCount);
        Driver.settle(3100);
        assertEquals(ScanState.TAP_TO_SCAN, vision.uiState);

        // Back closes the layer.
        vision.onBackPressed();
        assertNull(vision.layerController);
    }

    @Test
    public void aClosedScreenLeavesTheTrackersQrListeners() throws Exception {
        LayarVisionSDK.initialize(RuntimeEnvironment.getApplication(), "example-key", "example-secret");
        ActivityController<VisionActivity> screen = Robolectric.buildActivity(VisionActivity.class).setup();
        // Read by reflection once. The same set object is checked before and after, so a removal
        // from it shows.
        Set<?> listeners = (Set<?>) Driver.field(TrackingManager.getInstance(), "qrCodeListeners");
        Object qr = Driver.field(screen.get().renderer, "qrRenderer");
        assertTrue(listeners.contains(qr));
        // Destroying the screen must remove its QR renderer from the tracker's listeners.
        screen.pause().stop().destroy();
        assertFalse(listeners.contains(qr));
    }

    @Test
    public void contentThatFailedToLoadLoadsForTheNextRequest() throws Exception {
        String site = serve(new Site());
        ContentManager manager = new ContentManager(launch());
        // Pausing before any layer is set must not throw.
        manager.pauseAll(); // before any layer is set
        Slot first = new Slot();
        Slot second = new Slot();
        // Site answers this URL's first request with 404, so the first load fails.
        manager.loadRenderable(ContentType.IMAGE, site + "/image.png", first, 0, null);
        // Waits up to 5000 ms until no URL is pending. The second request therefore starts a new
        // load instead of joining the failed one.
        Driver.settleUntil(manager, "pendingUrls", new HashSet<String>(), 5000);
        manager.loadRenderable(ContentType.IMAGE, site + "/image.png", second, 0, null);
        // Up to 500 rounds of 10 ms.
        for (int i = 0; i < 500 && second.content == null; i++) {
            Driver.settle(10);
        }
        assertTrue(second.content instanceof ImageRenderable);
        // The first slot also received the content from the second load, as the very same
        // renderable.
        assertSame(second.content, first.content);
    }

    @Test
    public void webOverlaySendsItsCookiesAsksBeforeLocationAndIsDestroyedOnRelease() throws Exception {
        Site site = new Site();
        POI poi = new POI();
        poi.poiObject = new POI.POIObject();
        poi.poiObject.url = serve(site) + "/page.html";
        // The cookie is set before the overlay exists, so its first page request must carry it.
        CookieManager.getInstance().setCookie(poi.poiObject.url, "token=YWJj==");
        Activity app = launch();
        WebOverlay overlay = new WebOverlay(app, new Handler(), poi, new ThrobberOverlay(app));
        // Waits up to 5 s for a request. Site records the Cookie header even on the 404 answer.
        for (int i = 0; i < 500 && site.cookies.isEmpty(); i++) {
            Driver.settle(10);
        }
        assertEquals("[token=YWJj==]", site.cookies.toString());

        WebView page = (WebView) Driver.field(overlay, "webView");
        Answer answer = new Answer();
        // The page asks for location. No answer is given until the user confirms the dialog.
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", answer);
        assertNull(answer.allowed);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, answer.allowed);

        overlay.release();
        // release must destroy the web view after a short settle.
        Driver.settle(10);
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    /** Serves the handler on a port of its own and gives its address. */
    static String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A web site that answers each path's first request with 404 and then with the image, keeping the cookies sent. */
    static class Site implements HttpHandler {
        final Set<String> seen = new HashSet<String>();
        final List<String> cookies = new ArrayList<String>();

        public void handle(HttpExchange exchange) throws IOException {
            // The header is recorded even when absent, as null.
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = Files.readAllBytes(new File("stubs/data/files/image.png").toPath());
            // HashSet.add is true only for a path not seen before. Each path's first request
            // therefore gets 404 and later ones get 200, both with the same image body.
            exchange.sendResponseHeaders(seen.add(exchange.getRequestURI().getPath()) ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }
    }

    /** A POI's place for content, keeping what the manager delivers. */
    static class Slot implements LayerContainer {
        Renderable content;

        /**
         * Keeps only the latest renderable; zOrder is not used.
         */
        public void addLayer(int zOrder, Renderable renderable) {
            content = renderable;
        }

        public void draw(GL10 gl, float alpha, float scope, int inScope) {
        }

        public boolean isClickable() {
            return false;
        }
    }

    /** Keeps the answer to a page's location request. */
    static class Answer implements GeolocationPermissions.Callback {
        /**
         * Stays null until the callback runs, so a test can tell no answer from a refusal.
         */
        Boolean allowed;

        public void invoke(String origin, boolean allow, boolean retain) {
            allowed = allow;
        }
    }

    /** Draws frames of the picture until every POI drawn for it has its content. */
    void awaitContent(VisionActivity vision, File picture) throws Exception {
        // A drawn POI whose content has not arrived shows as null. Tracked frames are drawn for up
        // to 60 rounds of 500 ms until none is left.
        for (int i = 0; i < 60 && drawn(vision).contains("null"); i++) {
            driver.trackAndDraw(vision, picture, 500);
        }
    }

    /** Each drawn POI with the class of the content it draws. */
    String drawn(VisionActivity vision) {
        List<String> drawn = new ArrayList<String>();
        for (PoiRenderer renderer : driver.drawnPois(vision)) {
            // The renderer's content field is read through Driver.field, giving entries such as
            // s-model ObjModel.
            Object content = Driver.field(renderer, "content");
            drawn.add(renderer.poi.id + " " + (content == null ? "null" : content.getClass().getSimpleName()));
        }
        return drawn.toString();
    }
}
