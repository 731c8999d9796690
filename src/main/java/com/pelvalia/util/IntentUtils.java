/*
 * Provides intent helpers. It parses a URI query into a map, builds a store-page view intent,
 * checks whether any activity can handle an intent, and finds the activity a given package offers
 * for an intent. That match can then be turned into a copy of the intent aimed straight at it.
 * findResolveInfoAny tries package names in array order and returns the first match, so earlier
 * names take priority.
 */
package com.pelvalia.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntentUtils {

    private static final String TAG = IntentUtils.class.getSimpleName();

    /**
     * Pairs are split at '&' and then at '='. A piece without a value is dropped, anything after a
     * second '=' is lost, and a repeated key keeps its last value. For "x=1&y&z=a=b" the result is
     * {x=1, z=a}. A null uri or a missing query gives an empty map.
     */
    public static Map<String, String> parseQueryParams(Uri uri) {
        if (uri == null) {
            return new HashMap<String, String>();
        }
        Map<String, String> params = new HashMap<String, String>();
        String query = uri.getQuery();
        if (query != null) {
            for (String current : query.split("&")) {
                String[] kv = current.split("=");
                if (kv.length >= 2) {
                    params.put(kv[0], kv[1]);
                }
            }
        }
        return params;
    }

    public static Intent createMarketIntent(String packageName) {
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=" + packageName));
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return marketIntent;
    }

    public static boolean isIntentHandled(Context c, Intent intent) {
        PackageManager pm = c.getPackageManager();
        return hasHandler(pm, intent);
    }

    /**
     * True when at least one activity matches with the default category, which is what a plain
     * startActivity would need.
     */
    public static boolean hasHandler(PackageManager pm, Intent intent) {
        List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !resolveInfo.isEmpty();
    }

    /**
     * Works on a copy, so the caller's intent keeps no component or added flags. Returns null if
     * either argument is null.
     */
    public static Intent toComponentIntent(Intent intent, ResolveInfo info) {
        if (info == null || intent == null) {
            return null;
        }
        Intent componentIntent = new Intent(intent);
        componentIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        ActivityInfo activityInfo = info.activityInfo;
        componentIntent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
        return componentIntent;
    }

    /**
     * Returns the first activity from packageName that handles the intent, or null. packageName
     * must not be null.
     */
    public static ResolveInfo findResolveInfo(Context context, Intent intent, final String packageName) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);
        if (activities == null) {
            return null;
        }
        for (ResolveInfo ri : activities) {
            if (packageName.equals(ri.activityInfo.applicationInfo.packageName)) {
                return ri;
            }
        }

        return null;
    }

    public static ResolveInfo findResolveInfoAny(Context context, Intent intent, String[] packageNames) {
        for (String packageName : packageNames) {
            ResolveInfo info = findResolveInfo(context, intent, packageName);
            if (info != null) {
                return info;
            }
        }
        return null;
    }

}
