/*
 * Handles a tap in ScreenshotActivity's share options list. It looks up the tapped item's id and
 * starts the matching share: layer details, the screenshot to one of two services, or the
 * activity's own layer share. It then marks the activity as sharing.
 */
package com.pelvalia;

import android.content.DialogInterface;

import com.pelvalia.adapter.SimpleItem;
import com.pelvalia.share.ShareHelper;

class ScreenshotOptionsListener implements DialogInterface.OnClickListener {
    final ScreenshotActivity activity;

    ScreenshotOptionsListener(ScreenshotActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Which is the tapped row; the item's id, not the row position, picks the branch.
        int action = ((SimpleItem) activity.actions.get(which)).itemId;
        switch (action) {
            case 0:
                ShareHelper.shareLayerDetails(activity, activity.layer);
                activity.sharing = true;
                break;
            case 1:
                // Id 1 only marks sharing; an unknown id changes nothing, sharing included.
                activity.sharing = true;
                break;
            case 2:
                ShareHelper.shareLayerImageToService(activity,
                        "facebook", activity.layer, activity.imageUri);
                activity.sharing = true;
                break;
            case 3:
                ShareHelper.shareLayerImageToService(activity,
                        "twitter", activity.layer, activity.imageUri);
                activity.sharing = true;
                break;
            case 4:
                activity.shareLayer();
                activity.sharing = true;
                break;
        }
    }
}
