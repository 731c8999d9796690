package com.pelvalia.data.cache;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download file from the server with support to status report.
 * 
 */
public class FileDownloadTask extends AsyncTask {
  private FileDownloadListener listener;
  private String url;
  private String fileName;
  private String directory;
  private String outputPath;

  /**
   * @param listener The listener which receive notification on download
   * progress
   * @param url The url to download
   * @param fileName The outputFileName without path
   * @param directory The output directory
   */
  public FileDownloadTask(FileDownloadListener listener, String url, String fileName, String directory) {
    this.listener = listener;
    this.url = url;
    this.fileName = fileName;
    this.directory = directory;
  }

  /**
   * Assign a new listener. Allows waiting for file download if the activity is
   * changed.
   * 
   * @param listener The listener to notify when download of a file is done.
   */
  public void setListener(FileDownloadListener listener) {
    this.listener = listener;
  }

  
  /**
   * Does nothing while outputPath is unset.
   */
  private void deletePartialFile() {
    if(!TextUtils.isEmpty(outputPath)) {
      File file = new File(outputPath);
      if(file.exists()) {
        file.delete();
      }
    }
  }
  
  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    if (listener != null) {
      listener.onStart();
    }
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    if (listener != null) {
      listener.onCancelled();
    }
    deletePartialFile();
  }

  /*
   * Downloads the file from the url given in the constructor.
   * Returns 0 on success, -1 on error, -2 without mounted storage,
   * -3 if the existing file has the same length and -4 without network.
   */
  protected Integer downloadFile(String... params) {
    HttpURLConnection urlConnection = null;
    FileOutputStream fos = null;
    InputStream in = null;
    try {
      if (!AppEnvironment.requireInstance().isNetworkConnected()) {
        return -4;
      }
      if (!DiskCache.isExternalStorageMounted()) {
        return -2;
      }
      int count;
      URL url = new URL(this.url);
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setRequestMethod("GET");

      // connect
      urlConnection.connect();

      // this is the total size of the file
      int lenghtOfFile = urlConnection.getContentLength();

      // file destination
      File downloadDirectory = new File(directory);
      // create the folder if not exists
      if (!downloadDirectory.exists()) {
        downloadDirectory.mkdirs();
      }

      File outputFile = new File(downloadDirectory.getAbsolutePath(), fileName);

      if (!outputFile.exists()) {
        outputFile.createNewFile();
      } else { // detect length of the current file
        // Only the length is compared. An existing file of equal size counts as up to date.
        if (lenghtOfFile == outputFile.length()) {
          // the current file is up-to-date, skip downloading
          outputPath = outputFile.getAbsolutePath();
          return -3;
        } else {
          // generate a new file name
          String currentFileName = outputFile.getAbsolutePath();
          int fileNameIndex = 2;
          File currentFile = new File(currentFileName);
          int fileExtPosition;
          // add number between file name end extension
          while (currentFile.exists()) { // new file name exist, regenerate a
                                         // new file name and test again
            fileExtPosition = currentFileName.lastIndexOf(".");
            if (fileExtPosition != -1) {
              // we can cut it
              currentFile = new File(currentFileName.substring(0, currentFileName.lastIndexOf(".")) + "(" + fileNameIndex + ")"
                  + currentFileName.substring(currentFileName.lastIndexOf("."), currentFileName.length()));
            } else {
              currentFile = new File(outputFile.getAbsolutePath() + "(" + fileNameIndex + ")");
            }
            fileNameIndex++;

          }
          outputFile = currentFile;
          outputFile.createNewFile();
        }

      }

      // Set before writing, so that an error or a cancel deletes the partial file.
      outputPath = outputFile.getAbsolutePath();
      fos = new FileOutputStream(outputFile);
      in = new BufferedInputStream(urlConnection.getInputStream());
      byte data[] = new byte[1024];

      long total = 0;

      // isCancelled is checked after every read, so a cancel stops within one 1 KB chunk.
      while ((count = in.read(data)) != -1 && !isCancelled()) {
        total += count;
        // publishing the progress, when the length is known....
        if (lenghtOfFile > 0) {
          publishProgress(new Integer[] { (int) (total * 100 / lenghtOfFile) });
        }
        // writing data to file
        fos.write(data, 0, count);
      }

      // flushing output
      try {
        // Errors while flushing or closing are ignored. The download still returns 0.
        fos.flush();
        // closing streams
        fos.close();
        in.close();
      } catch (Exception e) {
        // do nothing
      }
      outputPath = outputFile.getAbsolutePath();
    } catch (Exception e) {
      // Any exception maps to -1, which makes finishDownload delete the file at outputPath if it
      // is set.
      return -1;
    } finally {
      StreamUtils.closeQuietly(fos);
      StreamUtils.closeQuietly(in);
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    return 0;
  }

  protected void reportProgress(Integer... progress) {
    if (listener != null) {
      // progress[0] is the percentage published by downloadFile.
      listener.onProgress(progress[0]);
    }
  }

  protected void finishDownload(Integer statusCode) {
    // Only -1 deletes the file. -3 still reports the existing file's path to the listener.
    switch(statusCode) {
      case -1:
        deletePartialFile();
        break;
    }
    if (listener != null) {
      listener.onFinished(statusCode, outputPath);
    }
  }

  protected void onProgressUpdate(Object... values) {
    // values are the Integer[] passed to publishProgress.
    reportProgress((Integer[]) values);
  }

  protected void onPostExecute(Object arg) {
    finishDownload((Integer) arg);
  }

  protected Object doInBackground(Object... arg) {
    // downloadFile ignores these arguments. The URL, name and directory come from the constructor.
    return downloadFile();
  }

}
