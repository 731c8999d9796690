/*
 * Receives progress and results of the PDF download and reflects them in the web activity. onStart
 * and onProgress show the loading panel and progress bar. onFinished hides them, acts on the
 * status and clears dataLoader, while onCancelled clears dataLoader and closes the activity.
 * Clearing dataLoader lets LayarWebViewClient accept another PDF link and lets WebProgressClient
 * toggle the panel again.
 */
package com.pelvalia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelvalia.data.cache.FileDownloadListener;
import com.pelvalia.request.BaseResponse;
import com.pelvalia.player.R;

class PdfLoadCallback implements FileDownloadListener {

    final WebActivity webActivity;

    PdfLoadCallback(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    @Override
    public void onProgress(int progress) {
        // Progress updates are skipped while either view is null.
        if (this.webActivity.progressBar == null || this.webActivity.loadingPanel == null)
            return;
        this.webActivity.loadingPanel.setVisibility(View.VISIBLE);
        this.webActivity.progressBar.setVisibility(View.VISIBLE);
        this.webActivity.progressBar.setProgress(progress);
    }

    @Override
    public void onStart() {
        if (this.webActivity.progressBar == null || this.webActivity.loadingPanel == null)
            return;
        this.webActivity.loadingPanel.setVisibility(View.VISIBLE);
        this.webActivity.progressBar.setVisibility(View.VISIBLE);
        this.webActivity.progressBar.setProgress(0);
    }

    @Override
    public void onFinished(int status, String fileName) {

        this.webActivity.loadingPanel.setVisibility(View.GONE);
        this.webActivity.progressBar.setVisibility(View.GONE);

        switch (status) {
            case -4:
                // Status -4 goes to ErrorDialogs with response code -10, and the activity stays
                // open.
                ErrorDialogs.handleResponseError(this.webActivity, new BaseResponse(-10), true, -1, false);
                break;
            case -3:
            // Statuses -3 and 0 are handled alike; both paths below end by finishing the activity.
            case 0:
                if (TextUtils.isEmpty(fileName)) {
                    Toast.makeText(this.webActivity, R.string.error_no_connection, Toast.LENGTH_LONG).show();
                } else {
                    // Launch PDF viewer
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + fileName), "application/pdf");
                    try {
                        this.webActivity.startActivity(intent);
                        // The leaving message is shown only when a viewer actually started.
                        Toast.makeText(this.webActivity.getApplicationContext(), R.string.leaving_message, Toast.LENGTH_LONG).show();
                    } catch (ActivityNotFoundException e) {
                        // No viewer takes the saved file.
                        Toast.makeText(this.webActivity.getApplicationContext(), R.string.status_something_went_wrong, Toast.LENGTH_LONG).show();
                    }
                }
                this.webActivity.finish();
                break;
            // Status -1 shows the no-connection toast and closes the activity.
            case -1:
                Toast.makeText(this.webActivity.getApplicationContext(), R.string.error_no_connection, Toast.LENGTH_LONG).show();
                this.webActivity.finish();
                break;
            // Any other status leaves the activity open with the panel hidden.
            default:
                break;
        }
        // Cleared for every status, so the next PDF link can start a download.
        this.webActivity.dataLoader = null;
        return;
    }

    @Override
    public void onCancelled() {
        this.webActivity.dataLoader = null;
        this.webActivity.finish();
    }
}
