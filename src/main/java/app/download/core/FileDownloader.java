/*
 * Downloads a list of MediaItems one after another on an AsyncTask. doInBackground streams each
 * url to a file named by the item's fileName, registers it with the media scanner and, for photos,
 * hands the path to NorvirixActivity.instance when one exists. Percentages are published from the
 * worker thread and reach the listener on the main thread through onProgressUpdate. The first
 * failed item ends the batch: its partial file is deleted and onError follows, while earlier items
 * stay saved.
 */
package app.download.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import app.model.MediaItem;
import app.norvirix.instadownload.NorvirixActivity;
import app.norvirix.instadownload.R;
import app.utils.common.AppGlobals;

/**
 * Saves media urls into Pictures/<app_name>/ and reports progress and the result to its listener
 * under the notification id it was given.
 */
public class FileDownloader {
    /**
     * All three callbacks run on the main thread, from onProgressUpdate and onPostExecute.
     */
    public interface DownloadListener {
        void onComplete(int notificationId);

        void onError(int notificationId);

        void onProgress(int notificationId, int progress);
    }

    private final Context context;
    private final String fileExtension;
    private final DownloadListener listener;
    private final int notificationId;

    public FileDownloader(Context context, String fileName, String fileExtension, DownloadListener listener, int notificationId) {
        this.context = context;
        this.fileExtension = fileExtension;
        this.listener = listener;
        this.notificationId = notificationId;
    }

    /**
     * Inner class, so it reads the outer context, extension, listener and id; as an AsyncTask,
     * each instance can be executed once.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
        private final List<MediaItem> items;

        public DownloadTask(List<MediaItem> items) {
            this.items = items;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
            // Creates the folder on first use; when it already exists nothing changes.
            dir.mkdirs();
            for (MediaItem item : items) {
                File file = new File(dir, item.fileName);
                // Stops at the first failure: this item's file is removed and later items are
                // never attempted.
                if (!download(item.url, file)) {
                    file.delete();
                    return false;
                }
                // The mime type joins the item's type with the shared extension, e.g. type 0 and
                // "jpg" give image/jpg.
                AppGlobals.notifyMediaScanner(context, file, (item.type == 0 ? "image/" : "video/") + fileExtension);
                // Only photos are pushed to the main screen, and only while its instance is set.
                if (item.type == 0 && NorvirixActivity.instance != null) {
                    NorvirixActivity.instance.addImage(file.getAbsolutePath());
                }
            }
            return true;
        }

        /** Copies the url's body into file, publishing the percent done when the length is known. */
        private boolean download(String url, File file) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Any status other than 200 fails the item before the file is opened.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return false;
                }
                // getContentLength returns -1 when the server sends no length; no progress is then
                // published for this file.
                long length = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long total = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Publishes only when the whole percent changes: with length 50000, the first
                    // 8192 bytes give 819200 / 50000 = 16, sent once. total is a long, so total *
                    // 100 cannot overflow on large files.
                    if (length > 0 && (int) (total * 100 / length) != lastPercent) {
                        lastPercent = (int) (total * 100 / length);
                        publishProgress(lastPercent);
                    }
                }
                out.close();
                in.close();
                connection.disconnect();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            listener.onProgress(notificationId, values[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                listener.onComplete(notificationId);
            } else {
                listener.onError(notificationId);
            }
        }
    }
}
