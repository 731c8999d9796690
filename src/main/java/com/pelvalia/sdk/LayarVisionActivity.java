/*
 * Activity launched by LayarVisionSDK. On creation it takes the options menu holder and SDK
 * listener left in LayarVisionSDK's static fields and clears those fields. It then forwards menu
 * callbacks to the holder, and layer launches to the listener. It refuses to start unless
 * PlayerConfig has been initialized. The ReferenceTrackingPlayer built in createTracker reads
 * sdkListener from this activity to report matched reference images.
 */
package com.pelvalia.sdk;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import com.pelvalia.analytics.VisionTracker;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.player.vision.VisionActivity;
import com.pelvalia.player.vision.target.ReferenceImageLayer;

public final class LayarVisionActivity extends VisionActivity {

    private OptionsMenuHolder optionsMenuHolder;
    /**
     * Package-visible so ReferenceTrackingPlayer can call it. Null when no listener was given.
     */
    LayarSDKListener sdkListener;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PlayerConfig.getInstance().isInitialized()) {
            throw new RuntimeException("Layar Vision SDK is not initialized yet. " +
                    "Make sure you call LayerVisionSDK.initialize()");
        }

        // The static holder is read once and then set to null, so the static field no longer holds
        // it after this activity takes it.
        if (LayarVisionSDK.optionsMenuHolder != null) {
            optionsMenuHolder = LayarVisionSDK.optionsMenuHolder;
            // setupTopBar is called only on API 14 and above, and only on devices without a
            // permanent menu key.
            if (optionsMenuHolder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
                    setupTopBar();
                }
            }
            LayarVisionSDK.optionsMenuHolder = null;
        }

        // Copied even when null, then cleared in the same way as the menu holder.
        sdkListener = LayarVisionSDK.sdkListener;
        LayarVisionSDK.sdkListener = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With a holder, its return value replaces the base menu handling; without one, the base
        // activity handles the menu.
        if (optionsMenuHolder != null) {
            return optionsMenuHolder.onCreateOptionsMenu(this, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (optionsMenuHolder != null) {
            return optionsMenuHolder.onPrepareOptionsMenu(this, menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (optionsMenuHolder != null) {
            return optionsMenuHolder.onOptionsItemSelected(this, item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setLayerController(ReferenceImageLayer controller) {
        super.setLayerController(controller);

        // onLayerLaunched fires only when both a listener and a non-null controller are present,
        // with the layer's id and name.
        if (sdkListener != null && controller != null) {
            Layer20 layer20 = controller.getLayer();
            sdkListener.onLayerLaunched(layer20.getId(), layer20.getName());
        }
    }

    @Override
    protected VisionTracker createTracker() {
        // The tracker keeps this activity so it can reach sdkListener on each match.
        return new ReferenceTrackingPlayer(this);
    }
}
