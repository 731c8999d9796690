/*
 * Maps an internal callback URI to an integer result code: any other scheme gives 0, and for the
 * two callback hosts the path decides between a success code and a fail code.
 */
package com.pelvalia;

import android.net.Uri;
import android.text.TextUtils;

import com.pelvalia.util.LogTags;

public class CallbackUriParser {
    private static final String TAG = LogTags.tagFor(CallbackUriParser.class);

    public static int getCallbackResultCode(Uri uri) {
        String scheme = uri.getScheme();
        if (!scheme.equals("layarinternal")) {
            return 0;
        }
        String path = uri.getPath();
        String host = uri.getHost();
        if (TextUtils.equals(host, "twitter_callback")) {
            // Example: host twitter_callback with path /success returns 6; success is tested
            // first, so a path containing both words returns the success code.
            if (path.contains("success")) {
                return 6;
            }
            if (path.contains("fail")) {
                return 7;
            }
        } else if (TextUtils.equals(host, "facebook_callback")) {
            if (path.contains("success")) {
                return 4;
            }
            if (path.contains("fail")) {
                return 5;
            }
        }
        return 0;
    }

}
