/*
 * A minimal host screen that hands control to the SDK as soon as it is created.
 */
package com.pelvalia.example;

import android.app.Activity;
import android.os.Bundle;

import com.pelvalia.sdk.LayarVisionSDK;

/**
 * The screen of a host app that uses the SDK: initializes it with the app's key and secret, then
 * starts the vision screen with one extra menu item and a listener that prints its callbacks.
 */
public class HostActivity extends Activity {

    /** The app's OAuth pair, the same as the replacement server's settings. */
    static final String KEY = "example-key";
    static final String SECRET = "example-secret";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize runs on the application context before startLayarVisionActivity, so the SDK
        // has its key and secret when its screen starts.
        LayarVisionSDK.initialize(getApplicationContext(), KEY, SECRET);
        LayarVisionSDK.startLayarVisionActivity(this, new HostMenu(), new PrintingListener());
    }
}
