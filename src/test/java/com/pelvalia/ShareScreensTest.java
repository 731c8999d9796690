/*
 * Drives the sharing and layer-details screens under Robolectric against the stub server. Each
 * test starts an activity from an intent with extras and clicks its views. It then runs the main
 * looper until the result of the background work shows up as a dialog, view text, clipboard
 * content or the next started intent. setUp resets SDK state and fills PlayerConfig before any
 * activity is built. The developer-share test reads the shares the server stored back over HTTP,
 * and the ellipsizing test needs native graphics so that text is really measured.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerParser;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.player.R;
import com.pelvalia.player.ServerEnvironment;
import com.pelvalia.share.ShareHelper;
import com.pelvalia.stubs.server.StubServer;
import com.pelvalia.ui.EllipsizingTextView;
import com.pelvalia.util.SdkReset;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J7, J11, J12, J18: sharing to the developer service, layer details, sharing by e-mail, the ellipsizing text. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest {

    @Before
    public void setUp() throws Exception {
        // Reset comes first so the configuration below lands on fresh SDK state rather than on
        // whatever an earlier test left behind.
        SdkReset.reset();
        StubServer.ensureRunning();
        // As LayarVisionSDK.initialize does it for the host app, with the server's key and secret.
        PlayerConfig config = PlayerConfig.getInstance();
        config.setOauthKey("example-key");
        config.setOauthSecret("example-secret");
        config.setEnvironment(ServerEnvironment.RELEASE);
        // initialize runs after the setters, so it sees the key, secret and environment already
        // set.
        config.initialize(RuntimeEnvironment.getApplication());
    }

    /** The layer object the server sends for the name, from its data folder. */
    static JSONObject serverLayer(String name) throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root; the server's file wraps the layer in a top-level "layer" object.
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/data/layers/" + name + ".json").toPath()),
                "UTF-8")).getJSONObject("layer");
    }

    /** Runs the main looper until a result dialog (not the progress dialog) shows, and gives its message. */
    static String awaitResultDialog() throws InterruptedException {
        // Bounded to 30 seconds of wall time. Each pass drains the tasks queued on the main
        // thread, because the share runs off the main thread and posts its result back there.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so without this check the loop would
            // return the progress dialog's message as soon as it appears.
            if (dialog != null && !(dialog instanceof ProgressDialog)) {
                return shadowOf(dialog).getMessage().toString();
            }
            // The short sleep gives the background thread time between two drains of the looper.
            Thread.sleep(25);
        }
        // Reached only when 30 seconds pass with no result dialog.
        throw new AssertionError("no result dialog");
    }

    static ShareSocialActivity startShare(String layerName, File picture) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareSocialActivity.class)
                .putExtra(ShareSocialActivity.EXTRA_LAYER_NAME, layerName)
                .putExtra(ShareSocialActivity.EXTRA_SHARE_TYPE, "screenshot")
                .putExtra(ShareSocialActivity.EXTRA_IMAGE_PATH, picture.getPath());
        // Forgets earlier dialogs so awaitResultDialog cannot pick up the result of a previous
        // share made in the same test.
        ShadowAlertDialog.reset();
        // setup runs create, start and resume, so the views below exist once this returns.
        return Robolectric.buildActivity(ShareSocialActivity.class, intent).setup().get();
    }

    @Test
    public void developerShareUploadsPictureAndMessageAndShowsTheResult() throws Exception {
        File picture = File.createTempFile("shot", ".jpeg");
        // A real 64x48 JPEG is written because the server reports the uploaded width, checked
        // below as 64.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // nanoTime makes the message unique, so it can be picked out among the shares the server
        // kept from earlier runs.
        String message = "Look at these " + System.nanoTime();

        ShareSocialActivity share = startShare("sneakers", picture);
        EditText text = (EditText) share.findViewById(R.id.messageText);
        View button = share.findViewById(R.id.shareButton);
        text.setText(message);
        button.performClick();
        assertEquals(share.getString(R.string.share_success_message), awaitResultDialog());

        // If no share carries the message this stays null, and the next getJSONObject call fails
        // the test with a NullPointerException.
        JSONObject stored = null;
        InputStream in = new URL("http://dev.example/api/social/share/sneakers/").openStream();
        // The "\A" delimiter makes the whole stream a single token, so next() returns the entire
        // response body.
        JSONArray shares = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("shares");
        in.close();
        // Every share is scanned and the last match wins.
        for (int i = 0; i < shares.length(); i++) {
            if (message.equals(shares.getJSONObject(i).getJSONObject("fields").optString("message"))) {
                stored = shares.getJSONObject(i);
            }
        }
        assertEquals("developer", stored.getJSONObject("fields").getString("services"));
        assertEquals("screenshot", stored.getJSONObject("fields").getString("share_type"));
        assertEquals(64, stored.getJSONObject("screenshot").getInt("width"));

        // 111 characters: the count goes below zero in the error colour and the button is off.
        text.setText(new String(new char[111]).replace('\0', 'x'));
        TextView limit = (TextView) share.findViewById(R.id.messageLimit);
        assertEquals("-1", limit.getText().toString());
        assertEquals(share.getResources().getColor(R.color.error), limit.getCurrentTextColor());
        assertFalse(button.isEnabled());
        // Going back to one character enables the button again, which shows the check runs on
        // every text change and not only once.
        text.setText("x");
        assertTrue(button.isEnabled());

        // A layer name the server does not know makes the upload come back with an error message
        // instead of success.
        ShareSocialActivity unknown = startShare("no-such-layer", picture);
        ((EditText) unknown.findViewById(R.id.messageText)).setText("Hello");
        unknown.findViewById(R.id.shareButton).performClick();
        assertEquals("Layer no-such-layer not found", awaitResultDialog());
        // Pressing OK on the error dialog finishes the screen. The idle lets the posted click
        // handling run before isFinishing is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void layerDetailsShowTheServerLayerAndCopyItsLink() throws Exception {
        JSONObject expected = serverLayer("sneakers");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayerDetailsActivity.class)
                .putExtra("info:layername", "sneakers");
        // The controller is kept so that the activity can be recreated at the end of the test.
        ActivityController<LayerDetailsActivity> controller = Robolectric.buildActivity(LayerDetailsActivity.class, intent).setup();
        LayerDetailsActivity details = controller.get();
        TextView title = (TextView) details.findViewById(R.id.layer_list_title);
        // The title is filled asynchronously once the layer arrives, so this polls until it is
        // non-empty or 30 seconds pass.
        for (long end = System.currentTimeMillis() + 30000; title.getText().length() == 0
                && System.currentTimeMillis() < end;) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected.getString("title"), title.getText().toString());
        assertEquals(expected.getString("publisher"),
                ((TextView) details.findViewById(R.id.layer_list_publisher)).getText().toString());
        WebView description = (WebView) details.findViewById(R.id.layer_description);
        // The description goes into the WebView as HTML through loadDataWithBaseURL, so it is
        // checked by containment rather than equality.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains(expected.getString("description")));

        // The copy button puts the layer's url on the clipboard and shows the copy toast; both
        // effects are checked below.
        details.findViewById(R.id.copy_link_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(expected.getString("url"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(details.getString(R.string.copy_message), ShadowToast.getTextOfLatestToast());

        // Turned: the retained fragment shows its layer in the views inflated again.
        details = controller.recreate().get();
        assertEquals(expected.getString("title"), ((TextView) details.findViewById(R.id.layer_list_title)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.layer_header).getVisibility());
    }

    @Test
    public void screenshotOptionsShareByEmailWithTheFilledTemplateToTheDeveloperAndToAnInstalledApp() throws Exception {
        JSONObject json = serverLayer("sneakers");
        // The server's layer is parsed into a Layer20 so it can travel as a Parcelable extra, the
        // way the screenshot screen receives it.
        Layer20 layer = new LayerParser(json).parse();
        File picture = File.createTempFile("shot", ".jpeg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenshotActivity.class)
                .setData(Uri.fromFile(picture)).putExtra("path", picture.getPath()).putExtra("layer", layer);
        ScreenshotActivity screen = Robolectric.buildActivity(ScreenshotActivity.class, intent).setup().get();

        // Rows: save, e-mail, facebook, twitter, developer (the layer has a hosted URL).
        screen.findViewById(R.id.screenshot_button_use).performClick();
        // Item indices follow the row order in the comment above, so 1 is e-mail and, further on,
        // 2 is the sharing app and 4 is the developer row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Have a look at " + json.getString("title"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The expected body is the title, the device model, the description, the publisher and the
        // link, separated by blank lines.
        assertEquals("I found " + json.getString("title") + " on my " + Build.MODEL + ".\n\n" + json.getString("description")
                + "\n\nPublished by " + json.getString("publisher") + "\n" + json.getString("link"),
                mail.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.screenshot_button_use).performClick();
        // Row 4 is the developer share, which exists only because this layer has a hosted URL.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        Intent developer = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareSocialActivity.class.getName(), developer.getComponent().getClassName());
        assertEquals("sneakers", developer.getStringExtra(ShareSocialActivity.EXTRA_LAYER_NAME));
        assertEquals(picture.getPath(), developer.getStringExtra(ShareSocialActivity.EXTRA_IMAGE_PATH));

        // An installed facebook app gets the picture with the flags that hand it this screen's result.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.name = "com.facebook.katana.ShareActivity";
        facebook.activityInfo.applicationInfo = new ApplicationInfo();
        facebook.activityInfo.applicationInfo.packageName = "com.facebook.katana";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), facebook);
        screen.findViewById(R.id.screenshot_button_use).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.facebook.katana", shared.getComponent().getPackageName());
        // The mask isolates FLAG_ACTIVITY_FORWARD_RESULT from any other flags set on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, shared.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        // A title with a dollar sign and a backslash is put in as it is.
        ShareHelper.shareLayerDetails(screen, new LayerParser(json.put("title", "Shoes $5 \\ pair")).parse());
        assertEquals("Have a look at Shoes $5 \\ pair", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));

        // Without the optional path, retake deletes the picture and closes the screen.
        intent.removeExtra("path");
        ScreenshotActivity pathless = Robolectric.buildActivity(ScreenshotActivity.class, intent).setup().get();
        pathless.findViewById(R.id.screenshot_button_retake).performClick();
        assertTrue(pathless.isFinishing());
    }

    /** Text is measured by the real text layout, which needs the native graphics. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ellipsizingTextViewEndsInAnEllipsisWhenItsTextIsLongerThanItsLines() {
        EllipsizingTextView view = new EllipsizingTextView(RuntimeEnvironment.getApplication());
        // Two lines at a 60-pixel width are far too little for either sentence below, so both must
        // be cut.
        view.setMaxLines(2);
        view.setLayoutParams(new ViewGroup.LayoutParams(60, 300));
        view.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 60, 300);
        // Drawing onto a bitmap-backed canvas runs the view's draw pass, and the assertions show
        // the text is only cut once that pass has run.
        Canvas canvas = new Canvas(Bitmap.createBitmap(60, 300, Bitmap.Config.ARGB_8888));
        String first = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen";
        String second = "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi rho";
        // Each text is doubled to overflow two lines. A second, different text checks that each
        // new setText is cut again rather than keeping the first result.
        for (String words : new String[] {first + " " + first, second + " " + second}) {
            view.setText(words);
            view.draw(canvas);
            String shown = view.getText().toString();
            assertTrue(shown, shown.endsWith("..."));
            // Everything before the "..." must be a prefix of the original text, so words are cut
            // from the end only.
            assertTrue(shown, words.startsWith(shown.substring(0, shown.length() - 3)));
            assertTrue(shown, shown.length() < words.length());
        }
        // Text that fits in the lines is left exactly as set, with no ellipsis added.
        view.setText("short");
        view.draw(canvas);
        assertEquals("short", view.getText().toString());
    }
}
