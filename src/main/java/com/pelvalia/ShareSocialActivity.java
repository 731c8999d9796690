/*
 * Collects a share message of up to 110 characters for a layer and holds the details that
 * ShareTask later uploads. onCreate reads the layer name, optional screenshot path, share type,
 * image URL, title, description and link from the intent into package-private fields. ShareTask
 * reads those fields directly, along with messageText. The share button listener and a character
 * count watcher are built against this activity, and the typed message survives recreation through
 * the saved instance state.
 */
package com.pelvalia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.analytics.AnalyticsActivity;
import com.pelvalia.player.R;
import com.pelvalia.util.GeoUtils;
import com.pelvalia.util.LogTags;

public class ShareSocialActivity extends AnalyticsActivity {
    private static final String TAG = LogTags.tagFor(ShareSocialActivity.class);

    /**
     * Upper bound for the message length, also the text first shown in messageLimit.
     */
    private static final int MAX_CHARACTER_LIMIT = 110;

    /**
     * Intent extra keys shared with callers such as ScreenshotActivity.shareLayer;
     * EXTRA_SHARE_MESSAGE doubles as the saved-state key for the message.
     */
    public static final String EXTRA_LAYER_NAME = "layer:name";
    public static final String EXTRA_LAYER_TITLE = "layer:title";
    public static final String EXTRA_SCREEN_TITLE_ID = "screen:titleId";
    public static final String EXTRA_HOSTED_URL = "hosted:url";
    public static final String EXTRA_HOSTED_TEXT = "hosted:text";
    public static final String EXTRA_IMAGE_URI = "layer:imageUri";
    public static final String EXTRA_SHARE_IMAGE_URL = "share:imageURL";
    public static final String EXTRA_SHARE_TITLE = "share:title";
    public static final String EXTRA_SHARE_DESCRIPTION = "share:description";
    public static final String EXTRA_SHARE_LINK = "share:link";
    public static final String EXTRA_SHARE_MESSAGE = "share:message";
    public static final String EXTRA_SHARE_TYPE = "share:type";
    public static final String EXTRA_IMAGE_PATH = "layer:imagePath";

    /**
     * The corresponding layer name.
     */
    String layerName;
    String title;
    String description;
    String link;
    String imageUrl;
    String imagePath;
    String socialType;

    EditText messageText;
    TextView messageLimit;

    private ImageView iconView;
    private View shareButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layar_activity_share_social);

        Intent i = getIntent();
        layerName = i.getStringExtra(EXTRA_LAYER_NAME);
        // Without a layer name nothing can be shared, so the screen closes before any view is
        // wired up.
        if(TextUtils.isEmpty(layerName)) {
            finish();
            return;
        }

        // Callers may pass a string resource id for the title; share_layer is the default.
        setTitle(i.getIntExtra(EXTRA_SCREEN_TITLE_ID, R.string.share_layer));

        // Left null when absent; ScreenshotActivity only adds the path when it is non-empty.
        if(i.hasExtra(EXTRA_IMAGE_PATH)) {
            this.imagePath = i.getStringExtra(EXTRA_IMAGE_PATH);
        }

        socialType = i.getStringExtra(ShareSocialActivity.EXTRA_SHARE_TYPE);

        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(createShareClickListener());

        iconView = (ImageView) findViewById(R.id.imageShareScreenIcon);
        // getExtras is non-null here because the layer name extra was found; missing keys simply
        // leave these fields null.
        this.imageUrl = i.getExtras().getString(EXTRA_SHARE_IMAGE_URL);
        if(i.hasExtra(EXTRA_IMAGE_URI)) {
            // The image URI is shown directly as the preview icon.
            iconView.setImageURI(Uri.parse(i.getStringExtra(EXTRA_IMAGE_URI)));
        }

        this.title = i.getExtras().getString(EXTRA_SHARE_TITLE);
        this.description = i.getExtras().getString(EXTRA_SHARE_DESCRIPTION);
        this.link = i.getExtras().getString(EXTRA_SHARE_LINK);

        messageLimit = (TextView) findViewById(R.id.messageLimit);
        messageLimit.setText(Integer.toString(MAX_CHARACTER_LIMIT));
        messageText = (EditText) findViewById(R.id.messageText);
        messageText.addTextChangedListener(createTextWatcher());
    }

    private OnClickListener createShareClickListener() {
        return new ShareButtonClickListener(this);
    }

    private TextWatcher createTextWatcher() {
        return new CharacterCountWatcher(this);
    }

    /**
     * A false argument always disables sharing; otherwise the current message length is checked
     * against the limit through GeoUtils.isValidRange.
     */
    public void updateShareButton(boolean validLength){
        if (!validLength) {
            shareButton.setEnabled(false);
        }
        else {
            int length = messageText.getText().length();
            if (GeoUtils.isValidRange(length, MAX_CHARACTER_LIMIT)) {
                shareButton.setEnabled(true);
            } else {
                shareButton.setEnabled(false);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
            // setText goes through the text watcher added in onCreate, so the watcher sees the
            // restored message.
            messageText.setText(savedInstanceState.getString(EXTRA_SHARE_MESSAGE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String msg = messageText.getText().toString();
        // Stored under the message extra key and read back in onRestoreInstanceState.
        outState.putString(EXTRA_SHARE_MESSAGE, msg);
    }

}
