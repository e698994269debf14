/*
 * Runs as a foreground service that watches the clipboard and downloads the media behind newly
 * copied post share links. onCreate posts the ongoing notification with its STOP action, registers
 * the stop and boot receivers, and starts a one-second timer whose ClipboardPoller compares each
 * clip with the "lastPath" preference and hands new text to MediaUrlResolver. The resolver fetches
 * the page on a pool thread and reads its og:type meta tag to pick the og:image or og:video URL.
 * It then builds a file name carrying the post id and starts FileDownloader, whose
 * DownloadCallback updates a per-download notification. A STOP broadcast clears "isEnabled", tells
 * the widget and stops the service.
 */
package app.norvirix.instadownload;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.download.core.FileDownloader;
import app.model.MediaItem;

import org.jsoup.nodes.Document;
import org.jsoup.select.Selector;

public class ForegroundService extends Service {
    public static boolean running = false;
    /**
     * Last clip seen by the poller, reloaded from the "lastPath" preference on every tick, so the
     * value persists across restarts of the service.
     */
    String lastPath = "";
    BroadcastReceiver receiver;
    BroadcastReceiver bootReceiver;

    /**
     * Created in onCreate and cancelled in onDestroy; if onCreate throws before scheduling, both
     * stay null and onDestroy's catch absorbs the resulting exception.
     */
    TimerTask pollTask;
    Timer timer;


    /**
     * Returns the text after the last '.'; with no dot lastIndexOf gives -1, so the whole string
     * comes back, e.g. "photo.jpg" gives "jpg" while "photo" gives "photo". A null argument
     * throws.
     */
    public static String getFileExtension(String f) {
        int i = f.lastIndexOf(".");
        return f.substring(i + 1, f.length());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored because all setup happens in onCreate.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Any failure during setup is caught below and shown as a toast, leaving the service alive
        // without the steps that were not reached.
        try {
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The editor is handed to ClipboardPoller, which writes each new clip through it.
            final SharedPreferences.Editor editor = preferences.edit();

            Intent notificationIntent = new Intent(this, NorvirixActivity.class);
            notificationIntent.setAction("app.norvirix.instadownload.foregroundservice.action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tapping the notification reopens NorvirixActivity in a fresh task.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);


            String NOTIFICATION_CHANNEL_ID = "default";

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O; the high-importance "default" channel must exist
            // before the notification that names it is posted.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getResources().getString(R.string.app_name) + " is on"
                        , NotificationManager.IMPORTANCE_HIGH));
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(getResources().getString(R.string.app_name) + " is on")
                    .setTicker(getResources().getString(R.string.app_name) + " service on")
                    .setContentText("Copy Share Url to instant download")
                    .setSmallIcon(R.drawable.notif_icon);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher);

            // The launcher icon is scaled to 128x128 without filtering before the older-release
            // size check below.
            icon = Bitmap.createScaledBitmap(icon, 128, 128, false);


            // shrink the large icon to the maximum size allowed on older releases
            if (icon != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                    Resources resources = notificationBuilder.mContext.getResources();
                    int largeIconWidth = resources.getDimensionPixelSize(androidx.core.R.dimen.compat_notification_large_icon_max_width);
                    int largeIconHeight = resources.getDimensionPixelSize(androidx.core.R.dimen.compat_notification_large_icon_max_height);

                    if (icon.getWidth() > largeIconWidth || icon.getHeight() > largeIconHeight) {
                        // Math.max(1, ...) prevents division by zero, and the smaller ratio keeps
                        // the aspect ratio; e.g. 64x64 limits against the 128x128 icon give
                        // min(0.5, 0.5) = 0.5, so it becomes 64x64, with ceil rounding any
                        // fraction up.
                        double shrinkFactor = Math.min(((double) largeIconWidth) / Math.max(1, icon.getWidth()),
                                ((double) largeIconHeight) / Math.max(1, icon.getHeight()));
                        icon = Bitmap.createScaledBitmap(icon,
                                (int) Math.ceil(icon.getWidth() * shrinkFactor),
                                (int) Math.ceil(icon.getHeight() * shrinkFactor),
                                true);
                    }
                }
            }

            notificationBuilder.setLargeIcon(icon);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setOngoing(true);

            // The STOP action sends the stopforeground broadcast that StopReceiver, registered
            // below, handles.
            notificationBuilder.addAction(0, "STOP", PendingIntent.getBroadcast(this, 0, new Intent("app.norvirix.instadownload.foregroundservice.action.stopforeground"), 0));


            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }

            Notification notification = notificationBuilder.build();
            // Id 101 ties the ongoing notification to the service so it runs in the foreground.
            startForeground(101, notification);

            receiver = new StopReceiver();
            IntentFilter filter = new IntentFilter("app.norvirix.instadownload.foregroundservice.action.startforeground");
            filter.addAction("app.norvirix.instadownload.foregroundservice.action.stopforeground");
            // Registered on the service context, so it must be unregistered there; StopReceiver
            // nulls the field after unregistering itself.
            registerReceiver(receiver, filter);


            bootReceiver = new BootReceiver();
            IntentFilter bfilter = new IntentFilter();
            bfilter.addAction(Intent.ACTION_BOOT_COMPLETED);
            bfilter.setPriority(1000);
            // Registered on the application context, which is also the context onDestroy
            // unregisters it from.
            getApplicationContext().registerReceiver(bootReceiver, bfilter);


            // poll the clipboard every second for a new share url
            pollTask = new ClipboardPoller(clipboard, preferences, editor);
            timer = new Timer();
            // First tick after 1000 ms, then every 1000 ms, on the Timer's own background thread
            // rather than the main thread.
            timer.schedule(pollTask, 1000, 1000);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage() + "=====", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stopping the timer ends further clipboard checks; resolvers and downloads already
            // started keep running.
            timer.cancel();
            pollTask.cancel();
            getApplicationContext().unregisterReceiver(bootReceiver);
            // Still registered unless a STOP broadcast already unregistered it.
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Resolves one copied share URL to a direct media URL off the main thread, then on the main
     * thread names the file, posts a progress notification and starts the download. Fields set
     * here are read later by DownloadCallback, so each instance serves a single download.
     */
    class MediaUrlResolver extends AsyncTask<String, Void, String> {
        /**
         * 0 marks a photo and 1 a video; it selects notification and toast wording and the
         * MediaItem type.
         */
        int mediaType = 0;
        String fileName;
        String postId;
        String fileExtension;
        NotificationCompat.Builder notificationBuilder;
        private NotificationManager mNotifyManager;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... parameters) {

            String data = null;
            try {

                // extract post id from the share url
                postId = parameters[0].substring(parameters[0].indexOf("p/") + 2, parameters[0].lastIndexOf("?") - 1);
                // The post id is the text from after "p/" up to the character before the last '?';
                // e.g. ".../p/ABC/?x=1" gives "ABC". Text without '?' makes the end index
                // negative, the substring throws and the task returns null.
                fileName = new File(parameters[0]).getName();
                String query = parameters[0];

                // Any network or parse failure is swallowed by the empty catch, so the task
                // returns null and onPostExecute does nothing.
                org.jsoup.Connection conn = new org.jsoup.helper.HttpConnection();
                conn.url(query);
                Document doc = conn.get();


                // og:type decides which meta tag holds the media URL; a type with neither "photo"
                // nor "video" leaves ele null and the result null, while an empty selection yields
                // an empty attr that onPostExecute rejects as too short.
                String type = Selector.select("meta[property=og:type]", doc).attr("content");
                org.jsoup.select.Elements ele = null;
                if (type.contains("photo")) {
                    ele = Selector.select("meta[property=og:image]", doc);
                } else if (type.contains("video")) {
                    ele = Selector.select("meta[property=og:video]", doc);
                }
                if (ele != null) {
                    data = ele.attr("content");


                } else {
                    data = null;
                }

            } catch (Exception e) {

            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                // Results under 10 characters, such as the empty string from a missing tag, are
                // reported as an invalid url.
                if (result.length() < 10) {
                    Toast.makeText(getApplicationContext(), "Invalid url", Toast.LENGTH_SHORT).show();
                } else {
                    //start extracting file extension
                    // A name without '?' is kept whole, and one without '.' gets an empty extension.
                    String name = new File(result).getName();
                    String fileN = name.contains("?") ? name.substring(0, name.lastIndexOf("?")) : name;
                    int dot = fileN.contains(".") ? fileN.lastIndexOf(".") : fileN.length();

                    String baseName = fileN.substring(0, dot);
                    String ext = fileN.substring(dot, fileN.length());


                    // The post id goes before the extension, e.g. "abc.jpg?x=1" with post id "ABC"
                    // becomes "abc_ABC.jpg"; IFrameActivity later reads the id back from between
                    // the last '_' and the last '.'.
                    fileN = baseName + "_" + postId + ext;
                    fileName = fileN;

                    try {
                        // For "abc_ABC.jpg" this gives "jpg"; a name without a dot returns the
                        // whole name instead of throwing, so the "jpg" fallback covers thrown
                        // exceptions only.
                        fileExtension = getFileExtension(fileName);
                    } catch (Exception e) {
                        fileExtension = "jpg";
                    }


                    List<MediaItem> list = new ArrayList<>();
                    try {
                        //checking whether it is photo or video
                        String ex = getFileExtension(fileN).toLowerCase();

                        // Only these four extensions count as a photo; anything else, e.g. "mp4",
                        // is treated as a video.
                        if (ex.equals("jpg") || ex.equals("png") || ex.equals("gif") || ex.equals("jpeg")) {
                            mediaType = 0;//photo
                        } else {
                            mediaType = 1;
                        }


                        NotificationCompat.Builder mBuilder;

                        // Truncating the current time to int gives a per-download id that the
                        // callbacks reuse to update or cancel this same notification.
                        int notificationId = (int) System.currentTimeMillis();
                        mNotifyManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        String id = "id";
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // The low-importance "id" channel has sound, lights and vibration
                            // turned off so repeated progress updates stay silent.
                            NotificationChannel notificationChannel = new NotificationChannel(id, "an", NotificationManager.IMPORTANCE_LOW);

                            notificationChannel.setDescription("no sound");
                            notificationChannel.setSound(null, null);
                            notificationChannel.enableLights(false);
                            notificationChannel.setLightColor(Color.BLUE);
                            notificationChannel.enableVibration(false);
                            mNotifyManager.createNotificationChannel(notificationChannel);

                        }

                        Intent resultIntent = new Intent(ForegroundService.this, NorvirixActivity.class);

                        resultIntent.setAction("app.norvirix.instadownload.foregroundservice.action.main");
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);


                        mBuilder = new NotificationCompat.Builder(ForegroundService.this, id);
                        mBuilder.setSmallIcon(R.drawable.download_icon)
                                .setContentTitle(getResources().getString(R.string.app_name))
                                .setContentText("Downloading " + ((mediaType == 0) ? "Photo" : "Video"))
                                .setProgress(0, 0, false);
                        mBuilder.setDefaults(0);
                        mBuilder.setAutoCancel(true);
                        mBuilder.setContentIntent(PendingIntent.getActivity(ForegroundService.this, 0, resultIntent, 0));
                        mBuilder.addAction(0, "STOP", PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("app.norvirix.instadownload.foregroundservice.action.stopforeground"), 0));

                        // Kept in the field so DownloadCallback can rebuild this notification with
                        // progress or completion text.
                        notificationBuilder = mBuilder;
                        // Issue the notification.
                        mNotifyManager.notify(notificationId, mBuilder.build());

                        MediaItem m = new MediaItem(result, "", fileN, mediaType);
                        list.add(m);

                        // The downloader gets the built name, the extension, a callback bound to
                        // this resolver's fields and the notification id; its DownloadTask runs on
                        // the shared pool.
                        FileDownloader downloader = new FileDownloader(getApplicationContext(), fileName, fileExtension, new DownloadCallback(), notificationId);
                        downloader.new DownloadTask(list).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "invalid url", Toast.LENGTH_SHORT).show();
                    }

                }

            }

        }

        // download progress and result callbacks
        final class DownloadCallback implements FileDownloader.DownloadListener {
            @Override
            public void onComplete(int notificationId) {
                Toast.makeText(getApplicationContext(), ((mediaType == 0) ? "Photo" : "Video") + " is saved", Toast.LENGTH_SHORT).show();
                mNotifyManager.cancel(notificationId);
                notificationBuilder.setContentTitle("Download Completed");
                notificationBuilder.setSmallIcon(R.drawable.notif_tick);
                notificationBuilder.setContentText("click to view saved gallery");
                notificationBuilder.setProgress(0, 0, false);

                mNotifyManager.notify(notificationId, notificationBuilder.build());


            }

            @Override
            public void onError(int notificationId) {
                Toast.makeText(getApplicationContext(), "Invalid url or no working internet", Toast.LENGTH_SHORT).show();
                // Removes the progress notification; nothing is reposted on failure.
                mNotifyManager.cancel(notificationId);
            }


            @Override
            public void onProgress(int notificationId, int progress) {
                // Progress is drawn on a 0 to 100 bar and reposted under the same id, so the one
                // notification updates in place.
                notificationBuilder.setProgress(100, progress, false);
                mNotifyManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }


    /**
     * Timer task that reads the primary clip each tick and starts a MediaUrlResolver only for text
     * differing from the stored "lastPath".
     */
    final class ClipboardPoller extends TimerTask {
        private final ClipboardManager clipboardManager;
        private final SharedPreferences preferences;
        private final SharedPreferences.Editor preferencesEditor;

        ClipboardPoller(ClipboardManager clipboardManager, SharedPreferences preferences, SharedPreferences.Editor preferencesEditor) {
            this.clipboardManager = clipboardManager;
            this.preferences = preferences;
            this.preferencesEditor = preferencesEditor;
        }

        @Override
        public void run() {
            ClipData clipData = clipboardManager.getPrimaryClip();

            if (clipData != null) {
                try {
                    // A clip with no text makes getText() null so toString throws, and the empty
                    // catch skips that tick.
                    String clip = clipData.getItemAt(0).getText().toString();

                    lastPath = preferences.getString("lastPath", "");

                    if (lastPath.equals(clip)) {
                        return;
                    }

                    preferencesEditor.putString("lastPath", clip);
                    // The clip is committed before the resolver starts, so the same text is not
                    // resolved again on the next tick, even after a service restart.
                    preferencesEditor.commit();

                    // Each new clip gets its own resolver on the shared pool, so several downloads
                    // can run at once.
                    new MediaUrlResolver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, clip);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Handles both foreground actions: startforeground does nothing, while stopforeground clears
     * "isEnabled", notifies the widget with ACTION_WIDGET_UPDATE_FROM_ACTIVITY, unregisters itself
     * and stops the service.
     */
    final class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent.getAction().equals("app.norvirix.instadownload.foregroundservice.action.startforeground")) {

            } else if (intent.getAction().equals("app.norvirix.instadownload.foregroundservice.action.stopforeground")) {

                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor e = p.edit();
                e.putBoolean("isEnabled", false);
                e.commit();

                Intent widgetIntent = new Intent("ACTION_WIDGET_UPDATE_FROM_ACTIVITY");
                widgetIntent.putExtra("isEnabled", false);

                sendBroadcast(widgetIntent);

                // Unregistering before stopSelf and nulling the field lets onDestroy skip a second
                // unregister, which would throw.
                unregisterReceiver(receiver);
                receiver = null;

                stopForeground(true);
                stopSelf();
            }


        }
    }

    // restart the service when its task is removed
    @SuppressLint("NewApi")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            Intent intent = new Intent(this, ForegroundService.class);
            // onStartCommand does not read this action, and any failure to start is ignored before
            // the superclass call.
            intent.setAction("app.norvirix.instadownload.foregroundservice.action.startforeground");
            this.startService(intent);
        } catch (Exception e) {

        }
        super.onTaskRemoved(rootIntent);

    }

}
