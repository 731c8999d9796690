/*
 * Holds a dialog's title, description and icon URL; the fields are either left empty or read from
 * the query parameters of a URI.
 */
package com.pelvalia.data;

import android.net.Uri;
import android.webkit.URLUtil;

import com.pelvalia.util.LogTags;

public class DialogInfo {
    private static final String LOG_TAG = LogTags.tagFor(DialogInfo.class);

    public String               title;
    public String               description;
    public String               iconUrl;

    public DialogInfo() {
    }

    public DialogInfo(Uri intentUri) {
        title = intentUri.getQueryParameter("title");
        description = intentUri.getQueryParameter("description");
        String iconValue = intentUri.getQueryParameter("icon");
        // An icon value that URLUtil does not accept, including a missing one, leaves iconUrl
        // null.
        if (URLUtil.isValidUrl(iconValue)) {
            iconUrl = iconValue;
        }
    }
}
