/*
 * Click listener that starts a new ShareTask for ShareSocialActivity on each tap, passing the
 * activity for both arguments.
 */
package com.pelvalia;

import android.view.View;

class ShareButtonClickListener implements View.OnClickListener {
    final ShareSocialActivity activity;

    ShareButtonClickListener(ShareSocialActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        new ShareTask(activity, activity).execute();
    }
}
