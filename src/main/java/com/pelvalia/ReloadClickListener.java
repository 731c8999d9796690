/*
 * Click handler that reloads the page currently shown in the web activity's WebView.
 */
package com.pelvalia;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {

    final WebActivity webActivity;

    ReloadClickListener(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    @Override
    public void onClick(View v) {
        this.webActivity.webView.reload();
    }
}
