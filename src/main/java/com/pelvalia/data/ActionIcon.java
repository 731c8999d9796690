/*
 * Maps an action's numeric activityType to a built-in Android drawable resource id, so the action
 * list can show an icon without app resources.
 */
package com.pelvalia.data;

/**
 * Icon shown beside an action in the action list, by the action's activityType.
 */
public class ActionIcon {

    /**
     * 2 is audio, 3 is video and 6 is directions. Any other type has no icon (0).
     */
    public static int getIcon(int activityType) {
        switch (activityType) {
            case 2:
                return android.R.drawable.ic_media_play;
            case 3:
                return android.R.drawable.presence_video_online;
            case 6:
                return android.R.drawable.ic_menu_directions;
            default:
                // 0 is not a valid resource id, so callers can test for it to show no icon.
                return 0;
        }
    }
}
