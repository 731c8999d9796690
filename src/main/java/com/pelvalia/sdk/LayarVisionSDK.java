package com.pelvalia.sdk;

import android.content.Context;
import android.content.Intent;

import com.pelvalia.player.PlayerConfig;
import com.pelvalia.player.ServerEnvironment;

/**
 * Main entry point of the SDK: initializes it and starts the LayarVisionActivity.
 */
public final class LayarVisionSDK {

    /**
     * Every initialization uses the release environment.
     */
    private static final ServerEnvironment buildType = ServerEnvironment.RELEASE;

    /**
     * Set just before launch, then read and nulled once by LayarVisionActivity.onCreate.
     */
    static OptionsMenuHolder optionsMenuHolder;
    static LayarSDKListener sdkListener;

    /**
     * Assign all the necessary keys and initialize the SDK before using it.
     *
     * @param applicationContext In order to obtain the necessary resources.
     * @param oAuthKey The application's OAuth key.
     * @param oAuthSecret The application's OAuth secret.
     */
    public static void initialize(Context applicationContext, String oAuthKey, String oAuthSecret) {
        // Keys and environment are set before initialize so they are in place when it runs.
        PlayerConfig player = PlayerConfig.getInstance();
        player.setOauthKey(oAuthKey);
        player.setOauthSecret(oAuthSecret);
        player.setEnvironment(buildType);
        player.initialize(applicationContext);
    }

    /**
     * Start the LayarVisionActivity in it's most basic form.
     * This activity is the one that holds all the tracking and rendering functionality.
     *
     * @param context Where the LayarVisionActivity should get launched.
     */
    public static void startLayarVisionActivity(Context context) {
        // Both statics become null, so no holder or listener from an earlier call carries over.
        LayarVisionSDK.startLayarVisionActivity(context, null, null);
    }

    /**
     * Start the LayarVisionActivity with additional options menu items.
     *
     * @param context Where the LayarVisionActivity should get launched.
     * @param optionsHolder A callback used to add additional menu items to the Options Menu.
     */
    public static void startLayarVisionActivity(Context context, OptionsMenuHolder optionsHolder) {
        startLayarVisionActivity(context, optionsHolder, null);
    }

    /**
     * Start the LayarVisionActivity with a listener.
     *
     * @param context Where the LayarVisionActivity should get launched.
     * @param listener Allows the library user to keep track of the user journey inside the library.
     */
    public static void startLayarVisionActivity(Context context, LayarSDKListener listener) {
        startLayarVisionActivity(context, null, listener);
    }

    /**
     * Start the LayarVisionActivity with additional options menu items and a listener.
     *
     * @param context Where the LayarVisionActivity should get launched.
     * @param optionsHolder A callback used to add additional menu items to the Options Menu.
     * @param listener Allows the library user to keep track of the user journey inside the library.
     */
    public static void startLayarVisionActivity(Context context, OptionsMenuHolder optionsHolder,
            LayarSDKListener listener) {
        // Overwrites whatever an earlier call left that no onCreate has consumed yet.
        optionsMenuHolder = optionsHolder;
        sdkListener = listener;

        // Pass an Activity context: no FLAG_ACTIVITY_NEW_TASK is added, and Android requires it
        // when starting from other contexts.
        Intent intent = new Intent(context, LayarVisionActivity.class);
        context.startActivity(intent);
    }

    /**
     * This class should not be instantiated.
     */
    private LayarVisionSDK() {}
}
