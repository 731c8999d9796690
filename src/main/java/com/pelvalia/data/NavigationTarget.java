/*
 * Builds a navigation target from JSON; both the "to" string and the "transform" object are
 * required, and either missing throws JSONException.
 */
package com.pelvalia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationTarget {
  public String to;

  public Transform transform;

  public static NavigationTarget fromJson(final JSONObject json) throws JSONException {
    final NavigationTarget navTarget = new NavigationTarget();
    navTarget.to = json.getString("to");
    navTarget.transform = Transform.fromJson(json.getJSONObject("transform"));
    return navTarget;
  }
}
