/*
 * Collects analytics events for one session and sends them. open marks the session and makes a
 * fresh session key, and tagEvent appends text events to a buffer. upload hands the buffered text
 * to an AnalyticsUploadTask on the thread pool and empties the buffer. close records the layer
 * type used by the next upload's URL. Methods that touch mutable state are synchronized, so events
 * may be tagged from several threads.
 */
package com.pelvalia.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.pelvalia.player.PlayerConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * One analytics session: keeps its events as text, one "- et: .." header and one attribute a
 * line each, and uploads them to the analytics host when closed.
 */
class AnalyticsSession {
  private static final String PREFS = "analytics";

  private final Context context;
  private final String sessionId;
  private String layerType;
  private String sessionKey;
  private String version;
  private boolean open;
  private StringBuilder events = new StringBuilder();

  AnalyticsSession(Context context, String layerType) {
    this.context = context.getApplicationContext();
    this.layerType = layerType;
    // The session id is the installation's phone id, so every session on this device shares it.
    // The per-session value is the key made in open.
    this.sessionId = phoneId(this.context);
  }

  /** The id of this installation, made on first use and kept in preferences. */
  private static String phoneId(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String id = prefs.getString("phoneId", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      // commit writes synchronously, so the id is stored before it is first used.
      prefs.edit().putString("phoneId", id).commit();
    }
    return id;
  }

  /** Opening an open session keeps it and its key. */
  synchronized void open(String layarVersion) {
    if (!open) {
      open = true;
      version = layarVersion;
      // Each open after a close makes a new key and takes the new version.
      sessionKey = UUID.randomUUID().toString();
    }
  }

  synchronized void close(String layerType) {
    // Closing only records the type and clears the flag. Events stay buffered until upload is
    // called.
    this.layerType = layerType;
    open = false;
  }

  synchronized boolean isOpen() {
    return open;
  }

  String getSessionId() {
    return sessionId;
  }

  synchronized String getSessionKey() {
    return sessionKey;
  }

  /**
   * Appends the event: the header, then "n: type" (left out for a null type) and each attribute,
   * indented, one a line; stamped adds the time in ms as "ts".
   */
  synchronized void tagEvent(String header, String type, Map attributes, boolean stamped) {
    // The header is appended as given, so it must carry its own line end. Attributes follow the
    // map's iteration order. For example, header "- et: view\n", type "poi" and {id=7} give three
    // lines: the header, "  n: poi" and "  id: 7".
    events.append(header);
    if (type != null) {
      events.append("  n: ").append(type).append('\n');
    }
    for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      events.append("  ").append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
    }
    if (stamped) {
      events.append("  ts: ").append(System.currentTimeMillis()).append('\n');
    }
  }

  /**
   * Sends the events tagged since the last upload in the background and starts a new list, so
   * each event is sent once.
   */
  synchronized void upload() {
    String body = events.toString();
    // The buffer is swapped before sending, so events tagged while the upload runs go into the
    // next upload.
    events = new StringBuilder();
    String url = "http://" + PlayerConfig.getInstance().getAnalyticsHost() + "/analytics/?phoneId="
        + sessionId + "&lt=" + layerType + "&v=" + version;
    // The thread pool runs uploads off the caller's thread, and several may run side by side.
    new AnalyticsUploadTask(url, sessionKey, body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
