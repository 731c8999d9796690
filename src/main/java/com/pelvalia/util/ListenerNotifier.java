/*
 * Handler that calls onOrientationChanged on every registered listener. It runs on the thread
 * whose looper it was bound to when OrientationTracker built it. It iterates while holding the
 * listeners set's lock, so add and remove calls from other threads wait until delivery finishes.
 */
package com.pelvalia.util;

import android.os.Handler;
import android.os.Message;

import com.pelvalia.ui.OrientationListener;

import java.util.Iterator;

class ListenerNotifier extends Handler {
    final OrientationTracker tracker;
    
    ListenerNotifier(OrientationTracker tracker) {
        this.tracker = tracker;
    }
    
    @Override
    public void handleMessage(Message msg) {
        synchronized(tracker.listeners) {
            Iterator iter = tracker.listeners.iterator();
            while(iter.hasNext()) {
                OrientationListener listener = (OrientationListener) iter.next();
                // The orientation is read when the message is handled, not when it was sent, so
                // two quick changes can both report the newer value.
                listener.onOrientationChanged(tracker.orientation);
            }
        }
    }
}
