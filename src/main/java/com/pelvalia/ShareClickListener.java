/*
 * Builds a text/plain ACTION_SEND intent with the web view's current URL and starts it through a
 * chooser.
 */
package com.pelvalia;

import android.content.Intent;
import android.view.View;

import com.pelvalia.player.R;

/**
 * WebActivity's share button: offers the shown page's address to the apps that send text.
 */
class ShareClickListener implements View.OnClickListener {

    final WebActivity webActivity;

    ShareClickListener(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, this.webActivity.webView.getUrl());
        // The chooser makes Android list the sending apps each time, under the share_dialog_title
        // string.
        this.webActivity.startActivity(Intent.createChooser(intent,
                this.webActivity.getText(R.string.share_dialog_title)));
    }
}
