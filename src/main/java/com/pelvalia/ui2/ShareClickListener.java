/*
 * Turns a tap on a share row into a share. The row's SocialLink is read back from the adapter by
 * its position and passed, with the dialog's activity, to ShareHelper.
 */
package com.pelvalia.ui2;

import android.content.DialogInterface;

import com.pelvalia.data.SocialLink;
import com.pelvalia.share.ShareHelper;

class ShareClickListener implements DialogInterface.OnClickListener {

    final ShareDialog owner;
    final ShareAdapter adapter;

    ShareClickListener(ShareDialog owner, ShareAdapter adapter) {
        this.owner = owner;
        this.adapter = adapter;
    }

    public void onClick(DialogInterface dialog, int which) {
        SocialLink item = adapter.getItem(which);
        ShareHelper.shareItem(owner.getActivity(), item);
    }

}
