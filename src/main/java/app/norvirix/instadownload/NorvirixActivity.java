/*
 * Runs the main screen: it shows a horizontal strip of saved images, lets the user switch a
 * foreground service on or off, and offers actions on each image. onCreate wires the views and
 * preferences, shows a one-time auto-start prompt on some device makers, and starts a
 * LoadImagesTask; onResume starts another, and each one replaces the images list that
 * ImageAdapter2 shares. Taps on an image reach showActionDialog through the adapter, then go
 * through ActionDialogListener into share, delete and wallpaper actions that index images by
 * position. addImage may be called from any thread and posts the insert to the UI thread. One
 * SharedPreferences editor stores the flags, a rating counter and the last seen version code.
 */
package app.norvirix.instadownload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ImageAdapter;
import app.adapter.ImageAdapter2;
import app.model.ImageItem2;
import app.utils.common.AppGlobals;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class NorvirixActivity extends Activity implements ImageAdapter2.ItemActionListener {

    /**
     * Set in onCreate to the most recently created activity and not cleared in onDestroy; the
     * delete confirm dialog uses it as its context.
     */
    public static NorvirixActivity instance;
    /**
     * Holds the same list object as images; LoadImagesTask reassigns both fields together so the
     * adapter and the position lookups below read one list.
     */
    ImageAdapter2 adapter;
    ImageButton openInstaButton;
    ImageButton viewImageButton;
    ImageButton downloadButton;
    ImageButton privacyButton;
    SharedPreferences prefs;
    /**
     * One shared editor for every preference write in this class; each write block ends with
     * commit, which writes synchronously before returning.
     */
    SharedPreferences.Editor editor;
    CheckBox serviceSwitch;
    LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Indexes in this list are the positions passed to showActionDialog and the tasks. Each
     * LoadImagesTask swaps in a new list, while deletes and addImage edit it in place.
     */
    ArrayList<ImageItem2> images = new ArrayList<>();

    /**
     * Asks MediaStore for images whose bucket display name equals folderName, newest DATE_TAKEN
     * first, and takes column index 1 of each row as the path. Any exception, including a null
     * cursor, is printed, and the items collected so far are returned, often an empty list.
     */
    private ArrayList<ImageItem2> loadBucketImages(String folderName) {
        ArrayList<ImageItem2> imageItem2List=new ArrayList<>();
        try {
            Cursor cursor = getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?", new String[]{folderName},
                            MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            // The do-while reads a row before it calls moveToNext, so the count check keeps it
            // from reading an empty cursor; the cursor is closed in both branches.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    imageItem2List.add(new ImageItem2(cursor.getString(1)));
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageItem2List;
    }

    /**
     * On API 24 and up it builds a content URI under the FileProvider authority pkg + ".provider",
     * because file URIs handed to other apps are rejected there; older versions get a plain file
     * URI. A NullPointerException leaves the result null, and callers put it into EXTRA_STREAM
     * unchanged.
     */
    public final Uri getFileUri(String pkg, File file) {
        Uri fileUri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(this, pkg + ".provider", file);
            } else {
                fileUri = Uri.fromFile(file);
            }
        } catch (NullPointerException ne) {
        }
        return fileUri;
    }

    public final void addImage(String imagePath) {
        // The list change and adapter notification must happen on the UI thread, so the work is
        // wrapped in ShowImageRunnable rather than done by the caller.
        runOnUiThread(new ShowImageRunnable(imagePath));
    }

    @Override
    public final void showActionDialog(int position) {
        // ActionDialogListener switches on the tapped index, 0 for Details through 4 for Set as
        // wallpaper, so any reordering here must be matched there.
        CharSequence[] items = {"Details", "Share", "Repost", "Delete", "Set as wallpaper"};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Take Action");

        alert.setItems(items, new ActionDialogListener(position));
        alert.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 999 is the request code both download buttons use for MyDownloadsActivity. The counter
        // goes up on every return, and the rate dialog shows when it read 1 or 3 before the
        // increment: the first return (0 to 1) shows nothing, the second (1 to 2) and the fourth
        // (3 to 4) show it unless neverRate is set.
        if (requestCode == 999) {
            int rateCount = prefs.getInt("rateCount", 0);
            boolean neverRate = prefs.getBoolean("neverRate", false);

            if ((rateCount == 1 || rateCount == 3) && !neverRate) {
                ConfirmDialogHelper.showRateDialog(this, prefs);
            }
            editor.putInt("rateCount", rateCount + 1);
            editor.commit();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // On API 26 and up the task is also removed from the recents list; below that only this
        // activity finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this activity's window is showing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_norvirix);
        // Assigned early so any code that reaches instance during the rest of setup sees this
        // activity.
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();
        // The flag is written only inside the maker check, so the prompt appears once on the
        // listed makers; on other devices the flag stays false and the check simply repeats on
        // each launch.
        if (!prefs.getBoolean("isFirsTime", false)) {
            // A one-element array lets the anonymous click listener assign a new intent, since
            // captured locals must be effectively final.
            final Intent[] autostartIntent = {null};
            String manufacturer = android.os.Build.MANUFACTURER;
            // This test ignores case, but the click handler matches with contains on three fixed
            // spellings per maker, so it can happen that no branch there matches; the handler then
            // only cancels the dialog.
            if ("xiaomi".equalsIgnoreCase(manufacturer) || "oppo".equalsIgnoreCase(manufacturer) || "oneplus".equalsIgnoreCase(manufacturer) || "vivo".equalsIgnoreCase(manufacturer) || "huawei".equalsIgnoreCase(manufacturer) || "Letv".equalsIgnoreCase(manufacturer) || "Honor".equalsIgnoreCase(manufacturer)) {

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NorvirixActivity.this, R.style.AlertDialogTheme);
                builder.setTitle("Auto Start Permission");
                builder.setMessage(getString(R.string.auto_start_per));
                builder.setCancelable(true);
                // opens the vendor's auto start settings screen
                builder.setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Context context = NorvirixActivity.this;
                        // Each maker branch tries its settings screens one after another; a
                        // throwing startActivity, such as ActivityNotFoundException when that
                        // component is absent, moves on to the next try, and a toast is shown when
                        // all fail.
                        if (Build.MANUFACTURER.contains("oppo") || Build.MANUFACTURER.contains("OPPO") || Build.MANUFACTURER.contains("Oppo")) {

                            try {
                                Intent intent = new Intent();
                                intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
                                // The flag opens the settings screen as a new task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } catch (Exception ee) {
                                    try {
                                        // The last fallback keeps its intent in the shared array
                                        // slot.
                                        autostartIntent[0] = new Intent();
                                        autostartIntent[0].setClassName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
                                        autostartIntent[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(autostartIntent[0]);
                                    } catch (Exception eee) {
                                        Toast.makeText(context, "This device not Need Special Permission!", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }


                        } else if (Build.MANUFACTURER.contains("vivo") || Build.MANUFACTURER.contains("VIVO") || Build.MANUFACTURER.contains("Vivo")) {

                            try {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } catch (Exception ee) {
                                    try {
                                        autostartIntent[0] = new Intent();
                                        autostartIntent[0].setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
                                        autostartIntent[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(autostartIntent[0]);
                                    } catch (Exception eee) {
                                        Toast.makeText(context, "This device not Need Special Permission!", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }


                        } else if (Build.MANUFACTURER.contains("Xiaomi") || Build.MANUFACTURER.contains("xiaomi") || Build.MANUFACTURER.contains("XIAOMI")) {
                            try {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                try {
                                    autostartIntent[0] = new Intent();
                                    autostartIntent[0].setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                                    autostartIntent[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(autostartIntent[0]);
                                } catch (Exception eee) {
                                    Toast.makeText(context, "This device not Need Special Permission!", Toast.LENGTH_LONG).show();
                                }
                            }

                        } else if (Build.MANUFACTURER.contains("huawei") || Build.MANUFACTURER.contains("Huawei") || Build.MANUFACTURER.contains("HUAWEI")) {

                            try {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(context, "This device not Need Special Permission!", Toast.LENGTH_LONG).show();
                            }

                        } else if (Build.MANUFACTURER.contains("Letv") || Build.MANUFACTURER.contains("letv") || Build.MANUFACTURER.contains("LETV")) {

                            try {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(context, "This device not Need Special Permission!", Toast.LENGTH_LONG).show();
                            }


                        } else if (Build.MANUFACTURER.contains("Honor") || Build.MANUFACTURER.contains("honor") || Build.MANUFACTURER.contains("HONOR")) {

                            try {
                                Intent intent = new Intent();
                                // Same system manager component as the branch above.
                                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(context, "This device not Need Special Permission!", Toast.LENGTH_LONG).show();
                            }
                        } else if (Build.MANUFACTURER.contains("oneplus") || Build.MANUFACTURER.contains("OnePlus") || Build.MANUFACTURER.contains("ONEPLUS")) {
                            try {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(context, "This device not Need Special Permission!", Toast.LENGTH_LONG).show();
                            }
                        }
                        // Runs after whichever branch ran, including when none matched, so the
                        // dialog always closes on ENABLE.
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
                // Written as soon as the dialog is shown, before any button is pressed, so
                // pressing CANCEL still stops the prompt from coming back.
                editor.putBoolean("isFirsTime", true);
                editor.commit();
            }
        }
        // The pixel size is kept in AppGlobals and later given to suggestDesiredDimensions when a
        // wallpaper is set.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        AppGlobals.screenWidth = dm.widthPixels;
        AppGlobals.screenHeight = dm.heightPixels;

        privacyButton=(ImageButton)findViewById(R.id.btnprivacy);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Tells RecyclerView that adding or removing items does not change its own size, so it can
        // skip a layout pass for those changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ImageAdapter2(this, images);
        recyclerView.setAdapter(adapter);
        // Registering this activity here routes the adapter's item actions to showActionDialog.
        adapter.actionListener = this;

        openInstaButton = (ImageButton) findViewById(R.id.openInsta);
        viewImageButton = (ImageButton) findViewById(R.id.viewimagebtn);
        downloadButton = (ImageButton) findViewById(R.id.btnDownload);

        // Opened for a result with code 999 so that returning from it drives the rating counter in
        // onActivityResult; the download button below does the same.
        viewImageButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Intent intent = new Intent(NorvirixActivity.this.getApplicationContext(), MyDownloadsActivity.class);
                NorvirixActivity.this.startActivityForResult(intent, 999);
            }
        });
        privacyButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Intent intent = new Intent(NorvirixActivity.this.getApplicationContext(), PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Intent intent = new Intent(NorvirixActivity.this.getApplicationContext(), MyDownloadsActivity.class);
                NorvirixActivity.this.startActivityForResult(intent, 999);
            }
        });

        openInstaButton.setOnClickListener(new OpenInstagramListener());

        serviceSwitch = (CheckBox) findViewById(R.id.switch_compat2);

        // Read once here for the initial button states and the starting checkbox state.
        boolean isEnabled = prefs.getBoolean("isEnabled", false);
        // THREAD_POOL_EXECUTOR runs this beside other AsyncTasks instead of queuing behind them.
        // onResume also starts a load right after onCreate, so two loads can overlap, and
        // whichever finishes last sets the list.
        new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        viewImageButton.setImageResource(isEnabled ? R.drawable.app_icon_normal : R.drawable.app_icon_disabled);
        openInstaButton.setEnabled(isEnabled);
        downloadButton.setEnabled(isEnabled);

        // Stays -1 if the package lookup fails, which then differs from any saved code and takes
        // the branch below.
        int vCode = -1;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            vCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // restart the service once after an app update
        int savedVCode = prefs.getInt("vCode", 1);
        // Because the default is 1, a fresh install whose versionCode is not 1 also takes this
        // branch; the service is started only if it was left enabled, and the new code is saved
        // either way.
        if (savedVCode != vCode) {
            if (prefs.getBoolean("isEnabled", false)) {
                Intent service = new Intent(this, ForegroundService.class);
                service.setAction("app.norvirix.instadownload.foregroundservice.action.startforeground");
                startService(service);
            }
            editor.putInt("vCode", vCode);
            editor.commit();
        }

        // The listener is attached before setChecked, so if isEnabled differs from the checkbox's
        // current state, ToggleCheckedListener runs at startup: it starts or stops the service,
        // writes the flag and broadcasts the widget update.
        serviceSwitch.setOnCheckedChangeListener(new ToggleCheckedListener());
        serviceSwitch.setChecked(isEnabled);

        findViewById(R.id.btnHowTo).setOnClickListener(new HowToClickListener());

    }

    /**
     * Both onCreateView overrides only call the superclass.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * onDestroy and onPause only call the superclass and do no cleanup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // adapter is set in onCreate, which runs first, so the list is reloaded every time the
        // activity comes back to the front, for example after MyDownloadsActivity returns.
        if (adapter != null) {
            new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        super.onResume();
    }

    /**
     * Holds the position taken when the dialog opened; images is read at tap time, so if a reload
     * has swapped the list meanwhile, the index is looked up in the new list.
     */
    final class ActionDialogListener implements DialogInterface.OnClickListener {
        private final int position;

        ActionDialogListener(int position) {
            this.position = position;
        }

        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // Details passes only the file path, as the filePath extra, to IFrameActivity.
                    String filename = images.get(position).path;
                    Intent intent = new Intent(getApplicationContext(), IFrameActivity.class);
                    intent.putExtra("filePath", filename);
                    startActivity(intent);

                    break;
                case 1:
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    // getFileUri gives a content URI on API 24 and up so the receiving app can
                    // read the file.
                    share.putExtra(Intent.EXTRA_STREAM, getFileUri(getPackageName(), new File(images.get(position).path)));
                    startActivity(Intent.createChooser(share, "Share Picture Via.."));
                    break;
                case 2:
                    try {
                        Intent repostIntent = new Intent(Intent.ACTION_SEND);
                        repostIntent.setType("image/*");
                        Uri uri = getFileUri(getPackageName(), new File(images.get(position).path));
                        // setPackage limits the send to the hard-coded package; when it is not
                        // installed, startActivity throws and the catch shows the toast.
                        repostIntent.setPackage("com.instagram.android");
                        repostIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(repostIntent);
                    } catch (Exception e) {
                        Toast.makeText(NorvirixActivity.this, "Instagram is not installed on your phone to perform repost", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 3:
                    // Deleting needs confirmation first; the position goes into
                    // DeleteConfirmListener and then on to DeleteImageTask.
                    ConfirmDialogHelper.showConfirmDialog(instance, new DeleteConfirmListener(position));
                    break;
                case 4:
                    // Decoding and setting the wallpaper happen in SetWallpaperTask, off the UI
                    // thread.
                    new SetWallpaperTask(position).execute();
                    break;
            }
        }

        /**
         * Connects the confirm dialog to DeleteImageTask, carrying the position that was tapped.
         */
        final class DeleteConfirmListener implements ConfirmDialogHelper.ConfirmListener {
            private final int position;

            DeleteConfirmListener(int position) {
                this.position = position;
            }

            @Override
            public final void onConfirm() {
                new DeleteImageTask(position).execute();
            }
        }

        final class SetWallpaperTask extends AsyncTask {
            private final int position;
            /**
             * Written in doInBackground and read in onPostExecute; AsyncTask makes background
             * writes visible to onPostExecute, so no extra synchronization is used.
             */
            boolean set;

            SetWallpaperTask(int position) {
                this.position = position;
            }

            protected final void onPreExecute() {
                Toast.makeText(NorvirixActivity.this, "Applying...", Toast.LENGTH_SHORT).show();
            }

            /**
             * Decoding and setting the wallpaper run off the UI thread. An IOException is printed,
             * and onPostExecute then says the wallpaper was not set.
             */
            private Void setWallpaper() {
                // The full-size file is decoded with default options, and then the platform's
                // WallpaperManager is asked to use it.
                Bitmap bitmap = BitmapFactory.decodeFile(images.get(position).path);
                WallpaperManager wpManager = WallpaperManager.getInstance(NorvirixActivity.this);
                try {
                    wpManager.setBitmap(bitmap);
                    // The saved screen size from onCreate is passed as the desired wallpaper size
                    // after the bitmap is applied.
                    wpManager.suggestDesiredDimensions(AppGlobals.screenWidth, AppGlobals.screenHeight);
                    set = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected final Object doInBackground(Object[] params) {
                return setWallpaper();
            }

            @Override
            protected final void onPostExecute(Object result) {
                // The result object is always null; the message depends only on set.
                Toast.makeText(NorvirixActivity.this, set ? "Wallpaper Set" : "Wallpaper not set", Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Deletes the file at a position captured at creation, off the UI thread, then updates the
     * list and adapter on the UI thread.
     */
    final class DeleteImageTask extends AsyncTask {
        ProgressDialog progressDialog;
        int position;
        boolean isDeleted;

        public DeleteImageTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(NorvirixActivity.this);
            progressDialog.setMessage("deleting..");
            progressDialog.setCancelable(false);
            // Horizontal style with a maximum of 1, but the progress is never advanced, so the
            // dialog only shows that work is in progress and cannot be dismissed by the user.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            progressDialog.setMax(1);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads images from the background thread while the UI thread owns the list.
            String filePath = images.get(position).path;
            File file = new File(filePath);
            isDeleted = file.delete();
            if (isDeleted) {
                // AppGlobals is asked to notify the media scanner only after the file was actually
                // removed.
                AppGlobals.notifyMediaScanner(NorvirixActivity.this, file, "image/*");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            try {
                // images loses the row only when the file was deleted. Any exception here is
                // swallowed, such as an index out of range after a reload.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (adapter != null) {
                    if (images != null && adapter != null && isDeleted) {
                        // Removing and notifying with the same index lets the adapter animate only
                        // that row instead of rebuilding the whole strip.
                        images.remove(position);
                        adapter.notifyItemRemoved(position);
                    }
                }
            } catch (Exception ignored) {
            }
            super.onPostExecute(o);
        }
    }

    /**
     * Builds the image list in doInBackground and applies it to the activity and adapter in
     * onPostExecute on the UI thread.
     */
    private class LoadImagesTask extends AsyncTask {

        private LoadImagesTask() {
        }

        /**
         * This first asks the MediaStore for the bucket named after R.string.app_name. Only if
         * that finds nothing, or the query fails, are the .jpg files in Pictures/<app_name>
         * listed, reversed from listFiles order.
         */
        private ArrayList<ImageItem2> loadImages() {
            ArrayList<ImageItem2> imageList;
            imageList = loadBucketImages(getResources().getString(R.string.app_name));
            if (imageList.isEmpty()) {
                // The fallback folder is the app-named subfolder of the public Pictures directory
                // on external storage.
                File sdCard = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getResources().getString(R.string.app_name));
                File[] files = sdCard.listFiles(new JpgFileFilter());

                // listFiles returns null when the folder does not exist, is not a directory, or
                // cannot be read, which leaves the list empty.
                if (files != null) {
                    for (File file : files) {
                        imageList.add(new ImageItem2(file.getAbsolutePath()));
                    }
                }


                // listFiles gives no guaranteed order, so the reversal only flips whatever order
                // the file system returned.
                if (!imageList.isEmpty())
                    Collections.reverse(imageList);
            }

            return imageList;
        }

        protected final Object doInBackground(Object[] params) {
            return loadImages();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast holds because doInBackground always returns the ArrayList from loadImages.
            ArrayList<ImageItem2> imageList = (ArrayList<ImageItem2>) result;
            // Both references move to the new list together; when it is empty the strip is hidden
            // and the adapter is not notified.
            images = imageList;
            adapter.imageList = images;
            if (images.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                // refresh the whole list
                adapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }

        final class JpgFileFilter implements FileFilter {
            public final boolean accept(File file) {
                // The match is case-sensitive, so names ending in .JPG or .jpeg are left out.
                return file.getName().endsWith(".jpg");
            }
        }
    }


    final class HowToClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            // Opens DemoPagerActivity, the how-to screen, with no extras.
            startActivity(new Intent(getApplicationContext(), DemoPagerActivity.class));
        }
    }

    final class OpenInstagramListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            PackageManager pckManager = getPackageManager();
            String instagramPackage = "com.instagram.android";
            // getLaunchIntentForPackage returns null when the package is missing or has no
            // launcher activity; the store's market scheme is then tried, and the web store page
            // is used when nothing handles that scheme.
            Intent i = pckManager.getLaunchIntentForPackage(instagramPackage);
            if (i != null) {
                startActivity(i);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + instagramPackage)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + instagramPackage)));
                }
            }
        }
    }


    /**
     * Keeps four things in step on each change: the button states, the service, the saved
     * isEnabled flag and the widget.
     */
    final class ToggleCheckedListener implements CompoundButton.OnCheckedChangeListener {
        public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            viewImageButton.setImageResource(isChecked ? R.drawable.app_icon_normal : R.drawable.app_icon_disabled);
            openInstaButton.setEnabled(isChecked);
            downloadButton.setEnabled(isChecked);
            if (isChecked) {
                Intent service = new Intent(NorvirixActivity.this, ForegroundService.class);
                service.setAction("app.norvirix.instadownload.foregroundservice.action.startforeground");
                startService(service);
            } else {
                // Stopping is sent as a broadcast with the stop action rather than a stopService
                // call, while starting uses startService with the start action.
                sendBroadcast(new Intent("app.norvirix.instadownload.foregroundservice.action.stopforeground"));
            }
            editor.putBoolean("isEnabled", isChecked);
            editor.commit();

            // The widget update broadcast carries the new state in its isEnabled extra.
            Intent intent = new Intent("ACTION_WIDGET_UPDATE_FROM_ACTIVITY");
            intent.putExtra("isEnabled", isChecked);
            sendBroadcast(intent);
        }
    }

    /**
     * Always runs on the UI thread through addImage, so touching images, the adapter and the
     * RecyclerView here is done on the main thread.
     */
    final class ShowImageRunnable implements Runnable {
        private final String imagePath;

        ShowImageRunnable(String imagePath) {
            this.imagePath = imagePath;
        }

        public final void run() {
            // Returns without doing anything if called before onCreate has built the adapter.
            if (adapter == null) {
                return;
            }
            // An empty list means LoadImagesTask may have hidden the strip, so it is made visible
            // again before the first item is added at index 0.
            if (images.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                images.add(new ImageItem2(imagePath));
                adapter.notifyItemInserted(0);
            } else {
                // With items already present, the new path goes in at index 1, after the first
                // entry: for example [a, b] becomes [a, new, b].
                images.add(1, new ImageItem2(imagePath));
                try {
                    adapter.notifyItemInserted(1);
                } catch (Exception e) {
                    // If the targeted notification throws, the error is logged, a short toast is
                    // shown, and the whole adapter is refreshed instead.
                    Log.d("main", "error recyclerview");
                    Toast.makeText(getApplicationContext(), "notify", Toast.LENGTH_SHORT).show();
                    // refresh the whole list
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
