/*
 * Drives POI actions through the vision screen and checks where each one ends: a started activity,
 * a toast from the stub server, a dialog, playing audio or a reloaded POI list. setUp fetches the
 * sneakers layer from the stub server, opens the screen on it and waits for its POIs. tap looks up
 * a POI and an action by id and label in the screen's current list and hands them to
 * executeAction, the same path a user's tap takes. The Condition classes are polled by waitFor, so
 * asynchronous results are awaited rather than assumed. Several tests recreate the activity, and
 * vision is then reassigned to the new instance.
 */
package com.pelvalia.player.vision;

import static com.pelvalia.MediaScreensTest.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.ActionHandlingActivity;
import com.pelvalia.MediaScreensTest.Condition;
import com.pelvalia.VideoActivity;
import com.pelvalia.WebActivity;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.PoiParser;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.player.vision.target.TargetPoiLayer;
import com.pelvalia.poi.ActionHandler;
import com.pelvalia.request.LayerDetailRequest;
import com.pelvalia.request.LayerResponse;
import com.pelvalia.sdk.LayarVisionSDK;
import com.pelvalia.stubs.server.StubServer;
import com.pelvalia.ui2.ActionListDialog;
import com.pelvalia.util.SdkReset;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J5: a tapped POI's action, run by the vision screen, reaches its result for each media type. */
@RunWith(RobolectricTestRunner.class)
public class PoiActionsTest {

    /**
     * Kept so a test can recreate the activity. vision is reassigned to each new instance it
     * returns.
     */
    ActivityController<VisionActivity> controller;
    VisionActivity vision;

    @Before
    public void setUp() throws Exception {
        // Clears SDK state left by earlier tests before the SDK is initialized again.
        SdkReset.reset();
        StubServer.ensureRunning();
        LayarVisionSDK.initialize(RuntimeEnvironment.getApplication(), "example-key", "example-secret");
        // Registers a 245000 ms duration for the audio URL with the shadow media player. The audio
        // view later shows it as 04:05 (245 s is 4 min 5 s).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("http://dev.example/files/audio.wav")), new ShadowMediaPlayer.MediaInfo(245000, 0));
        // Fetched synchronously here, so the screen starts with the whole layer already in its
        // intent.
        LayerResponse detail = (LayerResponse) new LayerDetailRequest("sneakers").execute();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VisionActivity.class)
                .putExtra(ActionHandlingActivity.EXTRA_LAYER, detail.getLayer());
        controller = Robolectric.buildActivity(VisionActivity.class, intent).setup();
        vision = controller.get();
        // POIs arrive asynchronously after the screen starts. Every test needs them, so setUp
        // waits until s-deal is present.
        waitFor(new PoiShown("s-deal"));
    }

    /** True once the screen's layer holds the POI. */
    final class PoiShown implements Condition {
        final String id;

        PoiShown(String id) {
            this.id = id;
        }

        /**
         * Polled by waitFor until it returns true. It turns false again if a reload drops the POI.
         */
        public boolean holds() {
            return poi(id) != null;
        }
    }

    /** True once the screen's layer holds exactly this many POIs. */
    final class PoiCount implements Condition {
        final int count;

        PoiCount(int count) {
            this.count = count;
        }

        public boolean holds() {
            // Compares the exact size, so it also holds after a filtered reload that shrinks the
            // list.
            return vision.getPoiDataManager().getPois().size() == count;
        }
    }

    /** True once a toast starting with the text is shown. */
    static final class ToastShown implements Condition {
        final String start;

        ToastShown(String start) {
            this.start = start;
        }

        public boolean holds() {
            // Only the latest toast is read, so a match that is later replaced by another toast no
            // longer holds.
            String text = ShadowToast.getTextOfLatestToast();
            return text != null && text.startsWith(start);
        }
    }

    /** True once the view shows a loaded picture. */
    static final class IconShown implements Condition {
        final ImageView icon;

        IconShown(ImageView icon) {
            this.icon = icon;
        }

        public boolean holds() {
            // True as soon as any drawable is set on the view.
            return icon.getDrawable() != null;
        }
    }

    /** True once the vision screen's audio view plays. */
    final class AudioPlays implements Condition {
        public boolean holds() {
            return vision.audioView.hasMedia();
        }
    }

    /**
     * Searches the screen's current POI list by id. Returns null when the POI is not there, for
     * example after a filtered reload.
     */
    POI poi(String id) {
        for (Object each : vision.getPoiDataManager().getPois()) {
            if (id.equals(((POI) each).id)) {
                return (POI) each;
            }
        }
        return null;
    }

    /**
     * Throws an AssertionError naming the label when the POI has no such action. poi(poiId) must
     * find the POI first.
     */
    PoiAction action(String poiId, String label) {
        for (PoiAction action : poi(poiId).actions) {
            if (label.equals(action.label)) {
                return action;
            }
        }
        throw new AssertionError(label);
    }

    void tap(String poiId, String label) {
        // Always passes the screen's current layer, so after a reload the action runs against the
        // reloaded layer.
        vision.executeAction(vision.getPoiDataManager().getLayer(), poi(poiId), action(poiId, label));
    }

    @Test
    public void webAudioAndVideoActionsOpenTheirPlayers() throws Exception {
        tap("s-image", "Shop online");
        // A web action starts WebActivity with the page URL and the layer's viewer link as the
        // referer.
        Intent web = shadowOf(vision).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://shop.example/files/page.html", web.getStringExtra("UrlToOpen"));
        assertEquals("http://m.viewer.example/open/sneakers", web.getStringExtra("Referer"));

        // params is a JSON array written inside a string and names request values to send. The
        // screen fills lang and passes the values as the PostData bundle, with Post set.
        PoiAction post = PoiAction.fromJson(new JSONObject("{\"uri\":\"http://shop.example/actions/echo/\","
                + "\"contentType\":\"text/html\",\"method\":\"POST\",\"params\":\"[\\\"lang\\\"]\"}"), 4);
        vision.executeAction(vision.getPoiDataManager().getLayer(), poi("s-image"), post);
        Intent posted = shadowOf(vision).getNextStartedActivity();
        assertTrue(posted.getBooleanExtra("Post", false));
        Bundle data = posted.getBundleExtra("PostData");
        assertNotNull(data.getString("lang"));
        // Starting WebActivity with that intent must load an HTML form that posts to the action
        // URI, with a lang field carrying the same value as the bundle.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, posted).setup().get();
        String html = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadData().data;
        assertTrue(html, html.contains("action=\"http://shop.example/actions/echo/\"")
                && html.contains("name=\"lang\" value=\"" + data.getString("lang") + "\""));

        // Audio plays inside the vision screen itself. No activity is started, and the duration
        // label shows 04:05.
        tap("s-image", "Listen to the jingle");
        waitFor(new AudioPlays());
        assertEquals("04:05", ((android.widget.TextView) vision.audioView.findViewById(R.id.duration)).getText().toString());
        assertEquals(null, shadowOf(vision).getNextStartedActivity());

        // A full-screen video action starts VideoActivity with the video URL as its data.
        tap("s-video", "Watch full screen");
        Intent video = shadowOf(vision).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://dev.example/files/video.mp4", video.getDataString());
    }

    @Test
    public void httpActionsAndLayerLinksReachTheServer() throws Exception {
        // The stub server answers the GET request with text that the screen shows in a toast,
        // starting with the method and the lang parameter.
        tap("s-html", "Reserve a pair");
        waitFor(new ToastShown("Reservation (GET): lang="));
        // Taken now because the filtered reload below removes s-video from the list, after which
        // poi("s-video") would return null and action() could not find it.
        POI making = poi("s-video");
        PoiAction findSize = action("s-video", "Find my size");

        // A layar:// link to the current layer requests its POIs again, filtered by the link's SEARCHBOX.
        tap("s-model", "Show only the model");
        waitFor(new PoiCount(1));
        assertNotNull(poi("s-model"));

        // The server answers 302 to layar://sneakers?SEARCHBOX=size: the body is shown and the link followed.
        vision.executeAction(vision.getPoiDataManager().getLayer(), making, findSize);
        waitFor(new ToastShown("Opening layar://sneakers?SEARCHBOX=size"));
        waitFor(new PoiShown("s-html"));
        // The SEARCHBOX=size reload leaves a single POI again, now s-html instead of s-model.
        assertEquals(1, vision.getPoiDataManager().getPois().size());
    }

    @Test
    public void directionsDialogsAndAutoTriggersGoThroughTheUser() throws Exception {
        // A POI parsed on the spot, outside the layer's list, with only a geolocation anchor and a
        // title.
        POI entrance = PoiParser.parsePoi(vision.getPoiDataManager().getLayer(), new JSONObject(
                "{\"id\":\"g\",\"anchor\":{\"geolocation\":{\"lat\":52.36,\"lon\":4.8852,\"alt\":0}},\"text\":{\"title\":\"Gate\"}}"), null);
        vision.executeAction(vision.getPoiDataManager().getLayer(), entrance, PoiAction.createDirectionsAction());
        Intent chooser = shadowOf(vision).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a geo intent that queries the POI's latitude and longitude: 52.36 and
        // 4.8852 give geo:0,0?q=52.36,4.8852.
        assertEquals("geo:0,0?q=52.36,4.8852", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        tap("s-deal", "Today's deal");
        // The deal dialog is posted to the main looper, and idling shows it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog deal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deal of the day", shadowOf(deal).getTitle().toString());
        assertEquals("Open the shop to claim the deal?", ((TextView) deal.findViewById(R.id.message)).getText().toString());
        assertEquals("Open the shop", deal.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The dialog's icon loads asynchronously, so it is awaited rather than asserted at once.
        waitFor(new IconShown((ImageView) deal.findViewById(R.id.messageIcon)));

        // An auto-trigger asks first. The audio must not start until the positive button is
        // clicked.
        AlertDialog ask = (AlertDialog) vision.showAutoTriggerDialog(poi("s-image"), action("s-image", "Listen to the jingle"));
        assertEquals(vision.getString(R.string.trigger_available), shadowOf(ask).getMessage().toString());
        assertTrue(!vision.audioView.hasMedia());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new AudioPlays());

        // An auto-trigger whose dialog does not open leaves triggering on for the next POI.
        NoDialog handler = new NoDialog();
        // A separate trigger layer over the same layer and POI manager. It reports to the counting
        // handler instead of the screen.
        TargetPoiLayer trigger = new TargetPoiLayer(vision.getPoiDataManager().getLayer(), vision.getPoiDataManager());
        trigger.setListener(handler);
        // Both actions are marked as auto-triggers here, so each POI has one to offer.
        action("s-image", "Shop online").autoTrigger = true;
        action("s-video", "Watch full screen").autoTrigger = true;
        trigger.triggerActions(poi("s-image"), null);
        trigger.triggerActions(poi("s-video"), null);
        // Two requests were made: the first null dialog did not stop the second POI from asking.
        assertEquals(2, handler.asked);
    }

    /** An action handler that shows no auto-trigger dialog and counts the requests for one. */
    static final class NoDialog implements ActionHandler {
        int asked;

        /**
         * Returning null stands for a dialog that did not open. The call is still counted.
         */
        public Dialog showAutoTriggerDialog(POI poi, PoiAction action) {
            asked++;
            return null;
        }

        public void executeAction(Layer20 layer, POI poi, PoiAction action) {
        }
    }

    @Test
    public void actionAndShareDialogsAreShownAgainWhenTheScreenIsCreatedAgain() throws Exception {
        // Taken from the first instance before any recreation, because vision is replaced below.
        Layer20 layer = vision.getPoiDataManager().getLayer();
        POI spot = poi("s-deal");
        tap("s-deal", "Today's deal");
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation must show the deal dialog again. Its button must start the shop page from the
        // new instance.
        vision = controller.recreate().get();
        AlertDialog deal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deal of the day", shadowOf(deal).getTitle().toString());
        deal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://shop.example/files/page.html", shadowOf(vision).getNextStartedActivity().getStringExtra("UrlToOpen"));

        // The action list is shown as a fragment on the back stack. After recreation it must show
        // again, with one row per action of the POI.
        new ActionListDialog(layer, spot, spot.actions, vision).showWithBackStack(vision.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        vision = controller.recreate().get();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(list.isShowing());
        assertEquals(spot.actions.length, list.getListView().getAdapter().getCount());

        // A share action with no POI. Its chooser must survive recreation, and item 0 must open
        // that service's share URL with the link URI-encoded.
        vision.executeAction(layer, null, PoiAction.fromJson(new JSONObject("{\"uri\":"
                + "\"layarshare://share?type=message&link=http://shop.example/deal\",\"contentType\":\"application/vnd.layar.internal\"}"), 4));
        shadowOf(Looper.getMainLooper()).idle();
        vision = controller.recreate().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("http://m.facebook.com/sharer.php?u=" + Uri.encode("http://shop.example/deal"),
                shadowOf(vision).getNextStartedActivity().getDataString());
    }
}
