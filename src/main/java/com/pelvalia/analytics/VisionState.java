package com.pelvalia.analytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-session tracking state that VisionTracker keeps across idle gaps of up to 5000 ms.
 */
class VisionState {
  long lastSeen;

  long lastStopped;

  boolean renderSent;

  boolean matchSent;

  /** When the user started looking at each augment (ms since epoch). */
  Map augmentTimes = new HashMap();

  /** Which augments the user has seen. */
  Set shownAugments = new HashSet();
}
