/*
 * Shows a captured screenshot, given as a content URI with an optional file path, and lets the
 * user keep it for sharing or retake it. The image is decoded from the URI on every start and
 * recycled on destroy. Use opens a dialog of share actions chosen by the social type extra, and
 * shareLayer sends the layer details and image location to ShareSocialActivity. Retake and back
 * delete the screenshot unless sharing is set, because the share screen still reads the image from
 * that URI and path.
 */
package com.pelvalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvalia.adapter.SimpleItem;
import com.pelvalia.adapter.SimpleItemAdapter;
import com.pelvalia.analytics.AnalyticsActivity;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.R;
import com.pelvalia.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Preview screenshot, then use or retake
 */
public class ScreenshotActivity
        extends AnalyticsActivity
        implements OnClickListener {

    private static final String TAG = ScreenshotActivity.class.getSimpleName();

    private String imagePath;
    private String socialType;

    private ImageView imageView;
    private BitmapDrawable bitmapDrawable;

    /**
     * Layer from the layer extra; its name, title, hosted URL and hosted text feed the share
     * screen, and its hosted URL decides whether the developer action is offered.
     */
    Layer20 layer;
    Uri imageUri;
    /**
     * While true, retake and back leave the screenshot in place.
     */
    boolean sharing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layar_activity_screenshot);

        Intent intent = getIntent();
        imageUri = intent.getData();
        imagePath = intent.getStringExtra("path");
        layer = (Layer20) intent.getParcelableExtra("layer");
        socialType = intent.getStringExtra("social_type");

        findViewById(R.id.screenshot_button_use).setOnClickListener(this);
        findViewById(R.id.screenshot_button_retake).setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.screenshot_imageview);
    }

    @Override
    protected void onStart() {
        super.onStart();
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(imageUri);
            // The bitmap is decoded again on every start and kept in bitmapDrawable so
            // recycleBitmap can free it.
            bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(is));
            imageView.setImageDrawable(bitmapDrawable);
        } catch(OutOfMemoryError e) {
            Toast.makeText(getApplicationContext(), R.string.error_out_of_memory, Toast.LENGTH_LONG).show();
            this.deleteScreenshot();
            finish();
        } catch(IOException e) {
            Log.e(TAG, "Could not read screenshot image", e);
        } finally {
            StreamUtils.closeQuietly(is);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.screenshot_button_use) {
            showActionDialog();
        } else if(id == R.id.screenshot_button_retake) {
            if (!sharing) {
                this.deleteScreenshot();
            }
            Intent intent = new Intent();
            // The result is a cancel, and this extra marks it as a retake rather than a plain
            // cancel.
            intent.putExtra("action:retake", true);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While sharing, back falls through to the superclass handling and skips the deletion.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (!sharing) {
                this.deleteScreenshot();
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void deleteScreenshot() {
        // Deletes the image from the content provider first, then from disk when a path exists.
        getContentResolver().delete(imageUri, null, null);
        // The path extra is optional, as in shareLayer.
        if(!TextUtils.isEmpty(imagePath)) {
            new File(imagePath).delete();
        }
    }

    /**
     * Built on the first dialog and reused afterwards, so later changes to socialType or the layer
     * are not reflected.
     */
    ArrayList actions;

    private void showActionDialog() {
        if(actions == null) {
            actions = new ArrayList();
            // Save to library is always the first entry, with number 1; each action keeps the same
            // number in every branch (0 email, 2 facebook, 3 twitter, 4 developer).
            actions.add(new SimpleItem(1, R.string.screenshot_save_to_library,
                    R.drawable.library_icon));
            // Empty or ALL offers every action, the developer one only when the layer has a hosted
            // URL. A named type offers just that one, and any other value leaves only saving.
            // Example: twitter gives [save 1, twitter 3].
            if(TextUtils.isEmpty(socialType) || "ALL".equals(socialType)) {
                actions.add(new SimpleItem(0, R.string.screenshot_send_email,
                        R.drawable.email_icon));
                actions.add(new SimpleItem(2, R.string.facebook,
                        R.drawable.sharing_icon));
                actions.add(new SimpleItem(3, R.string.twitter,
                        R.drawable.sharing_icon));
                if(!TextUtils.isEmpty(layer.getHostedUrl())) {
                    actions.add(new SimpleItem(4, R.string.developer,
                            R.drawable.sharing_icon));
                }
            }
            else if("facebook".equals(socialType)) {
                actions.add(new SimpleItem(2, R.string.facebook,
                        R.drawable.sharing_icon));
            }
            else if("twitter".equals(socialType)) {
                actions.add(new SimpleItem(3, R.string.twitter,
                        R.drawable.sharing_icon));
            }
            else if("developer".equals(socialType) && !TextUtils.isEmpty(layer.getHostedUrl())) {
                actions.add(new SimpleItem(4, R.string.developer,
                        R.drawable.sharing_icon));
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.layer_actions));
        builder.setAdapter(new SimpleItemAdapter(this, actions), new ScreenshotOptionsListener(this));
        builder.create().show();
    }

    private void recycleBitmap() {
        // The view is cleared before the bitmap is recycled so it never draws a recycled bitmap.
        imageView.setImageDrawable(null);
        if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
            bitmapDrawable.getBitmap().recycle();
        }
        bitmapDrawable = null;
    }

    final void shareLayer() {
        Bundle params = new Bundle();
        params.putString(ShareSocialActivity.EXTRA_LAYER_NAME, layer.getName());
        params.putString(ShareSocialActivity.EXTRA_LAYER_TITLE, layer.getTitle());
        params.putInt(ShareSocialActivity.EXTRA_SCREEN_TITLE_ID, R.string.share_screenshot);
        params.putString(ShareSocialActivity.EXTRA_HOSTED_URL, layer.getHostedUrl());
        params.putString(ShareSocialActivity.EXTRA_HOSTED_TEXT, layer.getHostedText());
        // The share screen shows this URI as its icon, and ShareTask uploads the path when
        // present.
        params.putString(ShareSocialActivity.EXTRA_IMAGE_URI, imageUri.toString());
        if(!TextUtils.isEmpty(imagePath)) {
            params.putString(ShareSocialActivity.EXTRA_IMAGE_PATH, imagePath);
        }
        // Becomes the share screen's socialType, which ShareTask passes to the uploader.
        params.putString(ShareSocialActivity.EXTRA_SHARE_TYPE, "screenshot");
        Intent intent = new Intent(this, ShareSocialActivity.class);
        intent.putExtras(params);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Recycled before super so the bitmap is freed as the screen goes away.
        recycleBitmap();
        super.onDestroy();
    }
}
