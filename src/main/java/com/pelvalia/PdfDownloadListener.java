/*
 * Download handler for the PDF prompt. Derives a file name from webActivity.pdfUrl and runs a
 * FileDownloadTask into the public Downloads directory, which reports to the activity's
 * dataLoaderListener.
 */
package com.pelvalia;

import android.content.DialogInterface;
import android.os.Environment;

import com.pelvalia.data.cache.FileDownloadTask;

class PdfDownloadListener implements DialogInterface.OnClickListener {
    final WebActivity webActivity;

    PdfDownloadListener(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // lastIndexOf keeps the slash: .../docs/report.pdf gives /report.pdf, and a URL with no
        // slash is kept whole.
        String fileName = this.webActivity.pdfUrl.substring(
                this.webActivity.pdfUrl.lastIndexOf("/") == -1 ? 0 : this.webActivity.pdfUrl.lastIndexOf("/")
                , this.webActivity.pdfUrl.length());

        // Example: /file becomes /file.pdf.
        if (!fileName.endsWith(".pdf")) {
            fileName = new String(fileName + ".pdf");
        }

        // Storing the task in dataLoader lets LayarWebViewClient and WebProgressClient see that a
        // download is running.
        this.webActivity.dataLoader = new FileDownloadTask(this.webActivity.dataLoaderListener, this.webActivity.pdfUrl, fileName,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        this.webActivity.dataLoader.execute(new String[0]);
    }
}
