/*
 * Passes close-button clicks to AudioView.close, which cancels loading, releases the player and
 * hides the panel.
 */
package com.pelvalia.ui;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final AudioView audioView;

    CloseClickListener(AudioView audioView) {
        this.audioView = audioView;
    }

    public void onClick(View v) {
        audioView.close();
    }
}
