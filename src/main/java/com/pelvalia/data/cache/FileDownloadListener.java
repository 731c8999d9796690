/*
 * Callback interface for a file download: start, progress, finish with status and output path, and
 * cancellation events.
 */
package com.pelvalia.data.cache;

/**
 * Receives FileDownloadTask events, all on the main thread.
 */
public interface FileDownloadListener {
  public void onStart();

  /**
   * status uses the codes returned by FileDownloadTask.downloadFile.
   */
  public void onFinished(int status, String outputPath);

  public void onProgress(int status);
  
  public void onCancelled();
}
