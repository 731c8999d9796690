package com.pelvalia.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.vision.content.ContentType;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.location.CountryLocator;
import com.pelvalia.util.location.LocationService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class that manages opening and closing analytics sessions and tagging events.
 */
public class AnalyticsHelper {

  /**
   * Held only while closing a session.
   */
  private static Object lock = new Object();

  private static AnalyticsSession session;

  /** Used to close session later. */
  private static AlarmManager alarmManager;

  /**
   * Analytics server uses this ID to track the user session
   */
  private static String sessionId;

  /**
   * Action to send off the broadcast that the session needs to be closed.
   */
  private static String closeAction;

  /**
   * Broadcast receiver to get sent about the session closed.
   */
  private static SessionCloseReceiver closeReceiver;

  // Tag keys whose values are truncated to 64 characters.
  private static final String[] eventTagKeys = new String[] { "ev",
      "es",
      "er",
      "erv",
  };

  /**
   * Set by tagLaunchLayer and consumed by the next tagGetPosition.
   */
  private static boolean layerLaunched;

  /** Starts a session if none was previously started. */
  public static void openSession(final Context context, final String layerType, final String layarVersion) {
    if (AnalyticsHelper.alarmManager == null) {
      AnalyticsHelper.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    // The close action is the app label followed by "close_session". The receiver filter and both
    // pending intents must use this same string.
    if (AnalyticsHelper.closeAction == null) {
      ApplicationInfo applicationInfo = context.getApplicationInfo();
      closeAction = context.getPackageManager().getApplicationLabel(applicationInfo) + "close_session";
    }

    // Must run before session.open, because registerCloseReceiver skips registering once the
    // session is open.
    AnalyticsHelper.registerCloseReceiver(context);

    // The session object is reused across resumes until closeSession clears it.
    if (session == null) {
      session = new AnalyticsSession(context, layerType);
    }

    session.open(layarVersion);

    // Set once and never cleared, so getSessionId keeps returning the first session's ID after
    // later sessions open.
    if (TextUtils.isEmpty(AnalyticsHelper.sessionId)) {
      AnalyticsHelper.sessionId = session.getSessionId();
    }

    // Uses the same request code and action as scheduleSessionClose. This cancels any pending
    // close alarm, so resuming within two minutes keeps the session open.
    PendingIntent pendingClose = PendingIntent.getBroadcast(context, 101010, new Intent(
        AnalyticsHelper.closeAction), PendingIntent.FLAG_CANCEL_CURRENT);
    AnalyticsHelper.alarmManager.cancel(pendingClose);
  }

  /** Tells session to close, if no more events come in before then. */
  public static void scheduleSessionClose(Context context) {
    long TWO_MINUTES = 2 * 60 * 1000;
    // Relies on openSession having set closeAction first.
    PendingIntent pendingClose = PendingIntent.getBroadcast(context, 101010, new Intent(
        AnalyticsHelper.closeAction), PendingIntent.FLAG_CANCEL_CURRENT);
    if (alarmManager == null) {
      alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
    // An alarm with a matching intent replaces the earlier one, so each pause restarts the 120000
    // ms countdown.
    alarmManager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + TWO_MINUTES),
        pendingClose);
  }

  /**
   * Closes the session and optionally uploads it.
   *
   * @param upload - if true, the session is also uploaded.
   */
  public static void closeSession(String layerType, boolean upload, Context ctx) {
    // The lock keeps two concurrent close calls from closing the same session twice.
    synchronized (lock) {
      if (session != null) {
        try {
          // Unregister failures are ignored, so the session still closes and uploads.
          if (closeReceiver != null) {
            ctx.unregisterReceiver(closeReceiver);
          }
        } catch (Exception ex) {
        } // ignored

        session.close(layerType);

        if (upload) {
          session.upload();
        }
        // Clearing it makes the next openSession create a new session.
        session = null;
      } else {
        Log.e("LocalyticsHelper", "sesion is null(close called twice)!!!!");
      }
    }
  }

  /**
   * Tags an event in the current session.
   */
  public static void tagEvent(String event, String eventType, Map attributes) {
    // Without a session the event is dropped and only logged.
    if (session != null) {
      // make sure that all the attributes for the tags are in the
      // required length.
      for (String key : eventTagKeys) {
        // Truncates in place, so the map must accept put whenever a value is longer than 64
        // characters. For example, a 100-character name keeps only its first 64.
        if (attributes.containsKey(key) && attributes.get(key) != null
            && ((String) attributes.get(key)).length() > 64) {
          attributes.put(key, ((String) attributes.get(key)).substring(0, 64));
        }
      }

      session.tagEvent(event, eventType, attributes, true);
    } else {
      Log.e("LocalyticsHelper", "sesion is null can't send tag event!!!!");
    }
  }

  /** Returns the key of the current session, or an empty string without a session. */
  public static String getSessionKey() {
    if (session != null)
      return session.getSessionKey();
    else
      return "";
  }

  /**
   * Returns the stored session ID.
   */
  public static String getSessionId() {
    // Null until the first openSession.
    return sessionId;
  }

  /**
   * @param eventSource - event source, tagged if not empty.
   * @param eventLevel - event level, tagged if not empty.
   */
  public static void tagLaunchLayer(Layer20 layer, String eventSource, String eventLevel) {
    Map attributes = new HashMap();
    if (!TextUtils.isEmpty(eventSource)) {
      attributes.put("es", eventSource);
    }
    if (!TextUtils.isEmpty(eventLevel)) {
      attributes.put("erv", eventLevel);
    }

    // layer must be non-null here, unlike in tagCloseLayer.
    attributes.put("ev", layer.getName());
    tagEvent("- et: ui\n", "launch_layer", attributes);
    layerLaunched = true;
  }

  /**
   * Must call when a layer is closed.
   *
   * @param layer can be null.
   */
  public static void tagCloseLayer(Layer20 layer) {
    // A null layer is tagged with a null ev value, which the truncation step skips.
    String layerName = (layer != null) ? layer.getName() : null;
    tagEvent("- et: ui\n",
             "close_layer",
             new HashMap(Collections.singletonMap("ev", layerName)));
  }

  public static void tagScanClick() {
    Map attributes = new HashMap();
    attributes.put("es", "vision_ar");
    tagEvent("- et: ui\n", "scan_click", attributes);
  }

  public static void tagStartTracking(Layer20 layer, String provider) {
    Map eventTags = new HashMap();
    String providerTag = stripLayerPrefix(provider, layer.getName());
    eventTags.put("ev", layer.getName());
    eventTags.put("er", providerTag);
    eventTags.put("erv", layer.getStatus() + "");

    tagEvent("- et: ui\n", "start_tracking", eventTags);
  }

  /** Called once when a POI first becomes visible in a vision_ar session. */
  public static void tagShowAugment(Layer20 layer, POI poi, String provider) {
    Map eventTags = new HashMap();
    String providerTag = stripLayerPrefix(provider, layer.getName());
    eventTags.put("ev", layer.getName());
    eventTags.put("es", providerTag);
    eventTags.put("er", poi.id);

    // if mime-type is empty, use generic mime-type
    String erv = (poi.poiObject != null && !TextUtils.isEmpty(poi.poiObject.contentType)) ? poi.poiObject.contentType
        : "image/vnd.layar.generic";
    eventTags.put("erv", erv);

    tagEvent("- et: ui\n", "show_augment", eventTags);
  }

  public static void tagVisionMatch(Layer20 layer, String provider) {
    Map eventTags = new HashMap();
    String providerTag = stripLayerPrefix(provider, layer.getName());
    eventTags.put("ev", layer.getName());
    eventTags.put("er", providerTag);
    eventTags.put("erv", layer.getStatus() + "");
    tagEvent("- et: ui\n", "vision_match", eventTags);
  }

  public static void tagVisionRender(Layer20 layer, String provider) {
    Map eventTags = new HashMap();
    String providerTag = stripLayerPrefix(provider, layer.getName());
    eventTags.put("ev", layer.getName());
    eventTags.put("er", providerTag);
    eventTags.put("erv", layer.getStatus() + "");

    tagEvent("- et: ui\n", "vision_render", eventTags);
  }

  public static void tagClickAugment(Layer20 layer, String poiId, String regionId, String provider) {
    Map eventTags = new HashMap();
    String providerTagString = stripLayerPrefix(provider, layer.getName());
    eventTags.put("ev", layer.getName());
    eventTags.put("es", providerTagString);
    eventTags.put("er", poiId);
    eventTags.put("erv", regionId);
    tagEvent("- et: ui\n", "click_augment", eventTags);
  }

  public static void tagScanLayers(int resultCount, boolean isGpsAvailable, int activeLayers) {
    HashMap attributes = new HashMap();
    attributes.put("rc", resultCount + "");
    attributes.put("rv", (isGpsAvailable ? 1 : 0) + "");
    // A negative count leaves nir out.
    if (activeLayers >= 0) {
      attributes.put("nir", activeLayers + "");
    }

    addLocationTags(attributes);
    tagEvent("- et: ai\n", "scan_lay", attributes);
  }

  /**
   * @param retryCount tagged only if greater than zero.
   */
  public static void tagGetPosition(Layer20 layer, int resultCount, final int retryCount) {
    HashMap attributes = new HashMap();
    attributes.put("ln", layer.getName());
    attributes.put("ls", layer.getStatus() + "");
    addLocationTags(attributes);
    attributes.put("rc", resultCount + "");
    if (0 < retryCount) {
      attributes.put("r", retryCount + "");
    }

    // gtp is "1" only when no results came back.
    attributes.put("gtp", resultCount == 0 ? "1" : "0");

    // Only the first position request after tagLaunchLayer reports fr=1, and the flag is then
    // reset.
    attributes.put("fr", layerLaunched ? "1" : "0");
    if (layerLaunched) {
      layerLaunched = false;
    }

    // Position events carry no event type.
    tagEvent("- et: gp\n", null, attributes);
  }

  /**
   * Event tag for when the user presses the play button on a video.
   *
   * @param layer tagged layer
   * @param poi the video's POI
   * @param poiId provider, stripped of the layer prefix
   * @param isGPS
   */
  public static void tagVideoPlay(Layer20 layer, POI poi, String poiId,
                                  boolean isGPS) {
    Map attributes = new HashMap();
    // Tag the mandatory fields
    attributes.put("ev", layer.getName());
    String providerTag = stripLayerPrefix(poiId, layer.getName());
    // stripLayerPrefix returns null only for a null poiId, and es is then left out.
    if (providerTag != null) {
      attributes.put("es", providerTag);
    }
    attributes.put("er", poi.id);

    attributes.put("erv", isGPS ? "1" : "0");
    tagEvent("- et: ui\n", "video_play", attributes);
  }

  /**
   * Event tag for when the user switches the video mode.
   *
   * @param layer tagged layer
   * @param poi the video's POI
   * @param poiId provider, stripped of the layer prefix
   * @param isGPS
   */
  public static void tagVideoModeSwitch(Layer20 layer, POI poi, String poiId,
                                        boolean isGPS) {
    Map attributes = new HashMap();
    // Tag the mandatory fields
    attributes.put("ev", layer.getName());

    String providerTag = stripLayerPrefix(poiId, layer.getName());
    if (providerTag != null) {
      attributes.put("es", providerTag);
    }

    attributes.put("er", poi.id);
    attributes.put("erv", isGPS ? "1" : "0");

    tagEvent("- et: ui\n", "video_mode_switch", attributes);
  }

  /**
   * Event tag for an interaction inside an HTML view.
   */
  public static void tagHtmlInteraction(Layer20 layer, POI poi, String poiId) {
    Map attributes = new HashMap();
    // Tag the mandatory fields
    attributes.put("ev", layer.getName());
    String providerTag = stripLayerPrefix(poiId, layer.getName());
    if (providerTag != null) {
      attributes.put("es", providerTag);
    }
    attributes.put("er", poi.id);

    tagEvent("- et: ui\n", "html_interaction", attributes);
  }

  public static void tagQrMatch(String qrCodeType, String qrCodeAction) {
    Map attributes = new HashMap();
    ContentType type = ContentType.fromUri(qrCodeAction);
    attributes.put("er", qrCodeType);
    attributes.put("erv", type.mimeType);
    attributes.put("ev", qrCodeAction);

    tagEvent("- et: ui\n", "qr_match", attributes);
  }

  public static void tagQrTrack(String qrCodeType) {
    Map attributes = new HashMap();
    attributes.put("er", qrCodeType);

    tagEvent("- et: ui\n", "qr_track", attributes);
  }

  public static void tagQrShowAugment(String qrCodeType) {
    Map attributes = new HashMap();
    attributes.put("er", qrCodeType);

    tagEvent("- et: ui\n", "qr_show_augment", attributes);
  }

  public static void tagQrInteraction(String qrCodeType, String actionType) {
    Map attributes = new HashMap();
    ContentType type = ContentType.fromUri(actionType);
    attributes.put("er", qrCodeType);
    attributes.put("erv", type.mimeType);

    tagEvent("- et: ui\n", "qr_interaction", attributes);
  }

  private static void addLocationTags(HashMap tags) {
    Location currentLocation = LocationService.getCurrentLocation();
    if (currentLocation != null) {
      tags.put("lat", currentLocation.getLatitude() + "");
      tags.put("lon", currentLocation.getLongitude() + "");
      if (currentLocation.hasAltitude()) {
        // Altitude and accuracy are truncated to whole numbers, e.g. 12.9 becomes 12.
        tags.put("alt", (int) currentLocation.getAltitude() + "");
      }
      if (currentLocation.hasAccuracy()) {
        tags.put("ac", (int) currentLocation.getAccuracy() + "");
      }

      // lso is 1 for GPS, 2 for network and 0 for any other provider.
      int locationProvider = 0;
      if (LocationManager.GPS_PROVIDER.equals(currentLocation.getProvider())) {
        locationProvider = 1;
      } else if (LocationManager.NETWORK_PROVIDER.equals(currentLocation.getProvider())) {
        locationProvider = 2;
      }

      tags.put("lso", locationProvider + "");
    }

    Address lastAddress = CountryLocator.getLastAddress();
    if (lastAddress != null) {
      tags.put("lci", lastAddress.getLocality());
    }

    // The country code is tagged only when non-empty.
    if (!TextUtils.isEmpty(CountryLocator.getCountryCode(false))) {
      tags.put("lco", CountryLocator.getCountryCode(false));
    }

    // cty is 1 for Wi-Fi, 2 for mobile, and 0 for no network or any other type.
    int connType = 0;
    NetworkInfo activeNetwork = AppEnvironment.requireInstance().getConnectivityManager()
        .getActiveNetworkInfo();
    if (activeNetwork != null) {
      switch (activeNetwork.getType()) {
        case ConnectivityManager.TYPE_WIFI:
          connType = 1;
          break;
        case ConnectivityManager.TYPE_MOBILE:
          connType = 2;
          break;
      }
    }
    tags.put("cty", connType + "");
  }

  /**
   * Register the close receiver
   */
  private static void registerCloseReceiver(Context context) {
    // The receiver is registered once per open session. After closeSession unregisters it, the
    // next openSession registers it again.
    if (session != null && session.isOpen()) {
      // It only needs to be registered once
      return;
    }

    // Also built here, since the filter below needs it.
    if (AnalyticsHelper.closeAction == null) {
      ApplicationInfo applicationInfo = context.getApplicationInfo();
      AnalyticsHelper.closeAction = context.getPackageManager().getApplicationLabel(applicationInfo)
          + "close_session";
    }

    if (closeReceiver == null) {
      closeReceiver = new SessionCloseReceiver();
    }

    IntentFilter filter = new IntentFilter(AnalyticsHelper.closeAction);
    context.registerReceiver(closeReceiver, filter);
  }

  /**
   * Strip the layer prefix followed by an underscore.
   *
   * @param provider - provider name to strip
   * @param layerName - layer name to strip from the provider
   * @return provider name without the prefix, or provider unchanged if either is empty or
   *         provider does not start with the prefix
   */
  private static String stripLayerPrefix(String provider, String layerName) {
    String result = provider;

    if (!TextUtils.isEmpty(provider) && !TextUtils.isEmpty(layerName)) {
      if (provider.startsWith(layerName + "_") && provider.length() >= layerName.length() + 1) {
        StringBuilder sb = new StringBuilder(provider);
        // Deletes the layer name plus the underscore. For example, layer "demo" and provider
        // "demo_cover" lose 5 characters and leave "cover", while "demo_" alone becomes "".
        sb.delete(0, layerName.length() + 1);
        result = sb.toString();
      }
    }

    return result;
  }

}
