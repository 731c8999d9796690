/*
 * Robolectric tests that start AudioActivity, VideoActivity and WebActivity from intents and check
 * what they do. setUp starts the stub server, initializes the SDK and registers media durations
 * with ShadowMediaPlayer. waitFor drives the main looper until background loading has delivered
 * its result, and the Condition classes name what to wait for. Each test asserts on shadows of
 * views, dialogs, toasts and started activities.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.pelvalia.player.R;
import com.pelvalia.sdk.LayarVisionSDK;
import com.pelvalia.stubs.server.StubServer;
import com.pelvalia.ui.AudioView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** J8, J9, J10: the web, audio and video screens as the SDK starts them. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    /**
     * Only these two URLs get media info in setUp; any other, such as missing.wav, has none, which
     * the audio test uses to reach the error dialog.
     */
    static final String AUDIO = "http://dev.example/files/audio.wav";
    static final String VIDEO = "http://dev.example/files/video.mp4";

    @Before
    public void setUp() {
        StubServer.ensureRunning();
        LayarVisionSDK.initialize(RuntimeEnvironment.getApplication(), "example-key", "example-secret");
        // MediaInfo(245000, 0) is a 245000 ms duration with no preparation delay. The audio is
        // keyed by context and Uri, the form MediaPlayer.create(context, uri) uses; the video is
        // keyed by plain string, as setDataSource(VIDEO) in the video test uses.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(AUDIO)),
                new ShadowMediaPlayer.MediaInfo(245000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Runs the main looper until the condition holds; background tasks finish on their own threads. */
    public static void waitFor(Condition condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s; each round runs the main-thread tasks posted so
        // far, such as an AsyncTask's onPostExecute.
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.holds());
    }

    public interface Condition {
        boolean holds();
    }

    /** True once AudioActivity has its player. */
    static final class HasPlayer implements Condition {
        final AudioActivity activity;

        HasPlayer(AudioActivity activity) {
            this.activity = activity;
        }

        public boolean holds() {
            return activity.player != null;
        }
    }

    /** True once the audio view has its player. */
    static final class ViewHasMedia implements Condition {
        final AudioView view;

        ViewHasMedia(AudioView view) {
            this.view = view;
        }

        public boolean holds() {
            return view.hasMedia();
        }
    }

    /** True once a dialog has been shown. */
    static final class DialogShown implements Condition {
        public boolean holds() {
            // Within a test the latest alert dialog stays recorded, so this holds from the first
            // dialog shown onwards.
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        }
    }

    static AudioActivity startAudio(String uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class).setData(Uri.parse(uri));
        // setup() takes the activity through create, start and resume, so loading has begun when
        // it returns.
        return Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
    }

    @Test
    public void audioActivityPlaysAndShowsTheDurationOrShowsTheErrorDialog() throws Exception {
        AudioActivity audio = startAudio(AUDIO);
        waitFor(new HasPlayer(audio));
        assertTrue(audio.player.isPlaying());
        // 245000 ms is 245 s, which MM:SS shows as 04:05.
        assertEquals("04:05", audio.durationText.getText().toString());
        assertEquals(View.VISIBLE, audio.timeline.getVisibility());
        assertEquals(245000, audio.timeline.getMax());

        // No media info is registered for this URL, so loading fails and the error dialog appears.
        AudioActivity broken = startAudio("http://dev.example/files/missing.wav");
        waitFor(new DialogShown());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(broken.getText(com.pelvalia.player.R.string.audio_error), shadowOf(error).getMessage());
        // Clicking the positive button and idling the looper runs its click handler, which ends
        // the activity.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broken.isFinishing());

        // The inline view played again: until the new media is loaded it has none to start or pause.
        AudioView view = new AudioView(audio, null);
        Intent play = new Intent().setData(Uri.parse(AUDIO));
        view.play(play, audio);
        waitFor(new ViewHasMedia(view));
        // Playing again at once drops the loaded player, so hasMedia is false until the second
        // load completes.
        view.play(play, audio);
        assertFalse(view.hasMedia());
        waitFor(new ViewHasMedia(view));
    }

    @Test
    public void videoActivityPlaysFromTheGivenPosition() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .setData(Uri.parse(VIDEO)).putExtra(VideoActivity.POSITION_KEY, 12000L);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        ShadowVideoView view = shadowOf(video.videoView);
        assertEquals(VIDEO, view.getVideoURIString());
        // A dialog shows while the video prepares.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The shadow knows VIDEO only through the string data source registered in setUp; the
        // player prepared here is passed to the view's prepared listener by hand.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(VIDEO);
        player.prepare();
        view.getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idle();
        // The prepared listener seeks to the intent's 12000 ms and starts the view, and no dialog
        // with id 0 remains.
        assertEquals(12000, player.getCurrentPosition());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
        assertNull(shadowOf(video).getDialogById(0));
    }

    @Test
    public void webActivityLoadsWithTheHeadersAndRoutesVideoAndLayerLinks() {
        String page = "http://dev.example/files/page.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("UrlToOpen", page).putExtra("Referer", "http://m.viewer.example/open/sneakers");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ShadowWebView view = shadowOf(web.webView);
        // The page loads with extra headers: the OS name, the player version and the Referer
        // passed in the intent.
        assertEquals(page, view.getLastLoadedUrl());
        Map<String, String> headers = view.getLastAdditionalHttpHeaders();
        assertEquals("Android", headers.get("X-Layar-OS"));
        assertEquals("7.2.3", headers.get("X-Layar-Player-Version"));
        assertEquals("http://m.viewer.example/open/sneakers", headers.get("Referer"));

        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(web.webView, "video://dev.example/files/video.mp4"));
        Intent started = shadowOf(web).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(VIDEO, started.getDataString());

        // A link of the form /open/<name>?query ends the screen with RESULT_LAYER_CHANGED and a
        // result URI whose host is that name, with the query kept.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(web.webView, "http://m.viewer.example/open/museum?SEARCHBOX=poster"));
        assertEquals(ActionHandlingActivity.RESULT_LAYER_CHANGED, shadowOf(web).getResultCode());
        assertEquals("layar://museum?SEARCHBOX=poster", shadowOf(web).getResultIntent().getDataString());
        assertTrue(web.isFinishing());

        // A saved PDF that no viewer takes ends the screen with a message instead of a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        web.dataLoaderListener.onFinished(0, "/sdcard/Download/guide.pdf");
        assertEquals(web.getString(R.string.status_something_went_wrong), ShadowToast.getTextOfLatestToast());
    }
}
