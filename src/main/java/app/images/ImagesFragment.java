/*
 * Shows the image files saved in the app's folder under the public Pictures directory as a
 * three-column grid, and lets the user open, share, repost, delete or set one as wallpaper.
 * onCreateView starts LoadImagesTask, which lists and sorts the files on a worker thread. On the
 * main thread it then fills the static images list, builds the adapter and registers this fragment
 * as the adapter's tap and long-press listener. A long press opens an action dialog whose handler
 * looks up the entry by position and starts the matching activity or task. Every action reaches a
 * file only through its index in that shared list.
 */
package app.images;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ImageAdapter;
import app.model.ImageItem;
import app.adapter.ItemSpacingDecoration;
import app.utils.common.AppGlobals;
import app.norvirix.instadownload.ConfirmDialogHelper;
import app.norvirix.instadownload.IFrameActivity;
import app.norvirix.instadownload.MyDownloadsActivity;
import app.norvirix.instadownload.R;
import app.norvirix.instadownload.ViewImageActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public final class ImagesFragment extends androidx.fragment.app.Fragment implements View.OnClickListener, ImageAdapter.ItemClickListener, ImageAdapter.ItemActionListener {
    /**
     * Points to the fragment whose view was created most recently.
     */
    public static ImagesFragment instance;
    /**
     * Static list shared by the loading, deleting and action code. It is cleared on each view
     * creation and refilled by LoadImagesTask, and every position used in this class indexes into
     * it.
     */
    public static ArrayList<ImageItem> images = new ArrayList<>();
    /**
     * Null until LoadImagesTask finishes; it is built over the same list object as images.
     */
    public ImageAdapter adapter;
    Context context;
    TextView loadingText;
    private String directoryPath;
    /**
     * Read by BackKeyListener, which resets it to false when back is released.
     */
    private boolean selectionMode;
    private RecyclerView recyclerView;

    /**
     * Hides the status text when the list has items. On an empty list it reuses the loading label
     * to say that no pictures are saved. It needs loadingText, so it only works after
     * onCreateView.
     */
    public final void updateEmptyView() {
        int visibility;
        if (images.size() > 0) {
            visibility = View.GONE;
        } else {
            this.loadingText.setText("You don't have any saved pictures");
            visibility = View.VISIBLE;
        }
        this.loadingText.setVisibility(visibility);
    }

    /**
     * From API 24 (N) it asks FileProvider for a content URI under the authority pkg +
     * ".provider", so a package "a.b" gives "a.b.provider". Earlier versions get a plain file URI.
     * If getActivity() is null, the NullPointerException is caught and null is returned.
     */
    public final Uri getFileUri(String pkg, File file) {
        Uri uri;
        try {
            uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getActivity().getApplicationContext(), pkg + ".provider", file) : Uri.fromFile(file);
        } catch (NullPointerException e) {
            uri = null;
        }
        return uri;
    }

    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.tab_myimages, viewGroup, false);
        instance = this;
        // Starting from an empty list means a recreated view shows no stale entries while the load
        // runs.
        images.clear();
        this.loadingText = view.findViewById(R.id.tvLoading);
        // This is the app-name folder inside the public Pictures directory, and LoadImagesTask
        // lists this path.
        this.directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getResources().getString(R.string.app_name);
        this.recyclerView = view.findViewById(R.id.recycler_view);
        this.recyclerView.addItemDecoration(new ItemSpacingDecoration());
        // The load is asynchronous, so adapter stays null and the grid stays empty until its
        // onPostExecute runs.
        new LoadImagesTask().execute();
        return view;
    }

    @Override // app.adapter.ImageAdapter.ItemClickListener
    public final void onItemClick(int position) {
        // Only the grid position is passed, as an index into the shared images list.
        Intent intent = new Intent(this.context, ViewImageActivity.class);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onCreate(Bundle bundle) {
        // Saved before super.onCreate, and used later to start activities from taps and dialog
        // choices.
        this.context = getActivity().getApplicationContext();
        super.onCreate(bundle);
    }

    @Override // app.adapter.ImageAdapter.ItemActionListener
    public final void onItemLongClick(int position) {
        // The order matters, because ActionDialogListener switches on the index: 0 is Details and
        // 4 is Set as wallpaper.
        CharSequence[] items = {"Details", "Share", "Repost", "Delete", "Set as wallpaper"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Take Action");
        // The listener captures the position now, so the chosen action applies to the item that
        // was long-pressed.
        builder.setItems(items, new ActionDialogListener(position));
        builder.show();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onResume() {
        // The root view must be focusable and focused to receive key events; otherwise
        // BackKeyListener never sees the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new BackKeyListener());
        super.onResume();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onPause() {
        super.onPause();
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDestroy() {
        super.onDestroy();
    }

    // Leaves selection mode and clears all selected items when back is released
    final class BackKeyListener implements View.OnKeyListener {
        @Override // android.view.View.OnKeyListener
        public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // It acts only on the key-up of back while in selection mode. Returning false in other
            // cases lets the back press go on to other handlers.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && ImagesFragment.this.selectionMode) {
                ImagesFragment.this.selectionMode = false;
                ImageAdapter imageAdapter = ImagesFragment.this.adapter;
                Iterator<ImageItem> it2 = imageAdapter.items.iterator();
                while (it2.hasNext()) {
                    it2.next().selected = false;
                }
                // Both the per-item flags and the adapter's selection object are cleared, so the
                // two stay in step.
                imageAdapter.selection.clearSelection();
                return true;
            }
            return false;
        }
    }

    /**
     * Deletes the file at one list position on a worker thread behind a modal progress dialog,
     * then drops the entry from the adapter on the main thread.
     */
    final class DeleteImageTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        int position;
        boolean deleted;

        public DeleteImageTask(int position) {
            this.position = position;
        }

        @Override // android.os.AsyncTask
        protected final Void doInBackground(Void... params) {
            // Reads the shared list by an index fixed when the task was created.
            ImageItem imageItem = ImagesFragment.images.get(this.position);
            deleted = new File(imageItem.path).delete();
            if (deleted) {
                // The media-scanner helper is called only when delete returned true.
                AppGlobals.notifyMediaScanner(ImagesFragment.this.getActivity(), new File(imageItem.path), "image/*");
            }
            return null;
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Void result) {
            try {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                // adapter is still null while LoadImagesTask has not finished. A file that could
                // not be deleted keeps its entry.
                if (ImagesFragment.this.adapter != null && deleted) {
                    ImagesFragment.this.adapter.removeItem(this.position);
                }
                ImagesFragment.this.updateEmptyView();
            } catch (Exception ignored) {
            }
            super.onPostExecute(result);
        }

        @Override // android.os.AsyncTask
        protected final void onPreExecute() {
            this.progressDialog = new ProgressDialog(ImagesFragment.this.getActivity());
            this.progressDialog.setMessage("deleting..");
            // Not cancelable, so the user waits until the deletion finishes.
            this.progressDialog.setCancelable(false);
            // A horizontal bar whose maximum of 1 stands for the single file being deleted.
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.show();
            this.progressDialog.setMax(1);
            super.onPreExecute();
        }
    }

    /**
     * Lists the image files in directoryPath in the background, then binds them to the grid.
     */
    final class LoadImagesTask extends AsyncTask<Void, Void, Void> {
        // Filled on the worker thread and copied into the shared list on the main thread.
        final ArrayList<ImageItem> found = new ArrayList<>();

        @Override // android.os.AsyncTask
        protected final Void doInBackground(Void... params) {
            // listFiles returns null if the directory is missing or unreadable. The null checks
            // then leave found empty, which leads to the empty message.
            File[] files = new File(ImagesFragment.this.directoryPath).listFiles(new ImageFileFilter());
            if (files != null) {
                // Sorts oldest first, and onPostExecute reverses the list. For example, times 100,
                // 300, 200 sort to 100, 200, 300 and are shown as 300, 200, 100.
                Arrays.sort(files, new ModifiedTimeComparator());
            }
            if (files != null) {
                for (File file : files) {
                    found.add(new ImageItem(file.getAbsolutePath()));
                }
            }
            return null;
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Void result) {
            // The list is cleared and refilled on the main thread, where the adapter reads it.
            ImagesFragment.images.clear();
            ImagesFragment.images.addAll(found);
            // Newest images first
            if (!ImagesFragment.images.isEmpty()) {
                Collections.reverse(ImagesFragment.images);
            }
            ImagesFragment.this.adapter = new ImageAdapter(getActivity(), ImagesFragment.images);
            ImagesFragment.this.recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
            ImagesFragment.this.recyclerView.setHasFixedSize(true);
            ImagesFragment.this.recyclerView.setAdapter(ImagesFragment.this.adapter);
            // A new adapter is built on every load, so the listeners are attached to each one.
            ImagesFragment.this.adapter.clickListener = ImagesFragment.this;
            ImagesFragment.this.adapter.actionListener = ImagesFragment.this;
            ImagesFragment.this.updateEmptyView();
            super.onPostExecute(result);
        }
    }

    /**
     * Handles a choice in the action dialog for the item at a fixed position.
     */
    final class ActionDialogListener implements DialogInterface.OnClickListener {
        private final int position;

        ActionDialogListener(int position) {
            this.position = position;
        }

        @Override // android.content.DialogInterface.OnClickListener
        public final void onClick(DialogInterface dialogInterface, int which) {
            String filePath;
            Intent intent;

            // which is the index of the tapped entry in the array built in onItemLongClick.
            switch (which) {
                case 0:
                    // Details opens IFrameActivity with the file path as its only extra.
                    filePath = ImagesFragment.images.get(this.position).path;
                    intent = new Intent(ImagesFragment.this.context, IFrameActivity.class);
                    intent.putExtra("filePath", filePath);
                    ImagesFragment.this.startActivity(intent);
                    return;
                case 1:
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    // getFileUri may return null, in which case the stream extra is null.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, ImagesFragment.this.getFileUri(ImagesFragment.this.getActivity().getPackageName(), new File(ImagesFragment.images.get(this.position).path)));
                    // The extra text carries a store link built from this app's package name.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Download From Play Store:  Clic to Download \n\n\n https://play.google.com/store/apps/details?id=" + ImagesFragment.this.getActivity().getPackageName());
                    ImagesFragment.this.startActivity(Intent.createChooser(shareIntent, "Share Picture Via.."));
                    return;
                case 2:
                    try {
                        Intent repostIntent = new Intent(Intent.ACTION_SEND);
                        repostIntent.setType("image/*");
                        Uri fileUri = ImagesFragment.this.getFileUri(ImagesFragment.this.getActivity().getPackageName(), new File(ImagesFragment.images.get(this.position).path));
                        // Limiting the intent to one package makes startActivity throw
                        // ActivityNotFoundException when that app is absent, and the catch below
                        // turns this into a toast.
                        repostIntent.setPackage("com.instagram.android");
                        repostIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        ImagesFragment.this.startActivity(repostIntent);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(ImagesFragment.this.getActivity(), "Instagram is not installed on your phone to perform repost", Toast.LENGTH_LONG).show();
                        return;
                    }
                case 3:
                    // Deletion waits for confirmation. The dialog is shown on the activity held in
                    // MyDownloadsActivity.instance.
                    ConfirmDialogHelper.showConfirmDialog(MyDownloadsActivity.instance, new DeleteConfirmListener(this.position));
                    return;
                case 4:
                    // Decoding and applying the bitmap are blocking calls, so they run on a worker
                    // thread.
                    new WallpaperTask(this.position).execute();
                    return;
                // Any other index does nothing.
                default:
                    return;
            }
        }

        /**
         * Carries the position from the action dialog through the confirm dialog to
         * DeleteImageTask.
         */
        final class DeleteConfirmListener implements ConfirmDialogHelper.ConfirmListener {
            private final int position;

            DeleteConfirmListener(int position) {
                this.position = position;
            }

            @Override // app.norvirix.instadownload.ConfirmDialogHelper.ConfirmListener
            public final void onConfirm() {
                new DeleteImageTask(this.position).execute();
            }
        }

        /**
         * Decodes the file and sets it as the wallpaper in the background, then reports the
         * outcome with a toast.
         */
        final class WallpaperTask extends AsyncTask<Void, Void, Void> {
            private final int position;
            boolean set;

            WallpaperTask(int position) {
                this.position = position;
            }

            private Void setWallpaper() {
                // decodeFile returns null if the file cannot be decoded.
                Bitmap bitmap = BitmapFactory.decodeFile(ImagesFragment.images.get(this.position).path);
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(ImagesFragment.this.getActivity());
                try {
                    wallpaperManager.setBitmap(bitmap);
                    // Suggests the screen size held in AppGlobals as the desired wallpaper size.
                    wallpaperManager.suggestDesiredDimensions(AppGlobals.screenWidth, AppGlobals.screenHeight);
                    // set becomes true only after both calls succeed; an IOException leaves it
                    // false, so the toast says the wallpaper was not set.
                    set = true;
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override // android.os.AsyncTask
            protected final Void doInBackground(Void... params) {
                return setWallpaper();
            }

            @Override // android.os.AsyncTask
            protected final void onPostExecute(Void result) {
                Toast.makeText(ImagesFragment.this.getActivity(), set ? "Wallpaper Set" : "Wallpaper not set", Toast.LENGTH_SHORT).show();
            }

            @Override // android.os.AsyncTask
            protected final void onPreExecute() {
                Toast.makeText(ImagesFragment.this.getActivity(), "Applying...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Orders files by last-modified time, ascending. Comparing the Long values avoids the overflow
     * that subtracting two times could cause.
     */
    final class ModifiedTimeComparator implements Comparator<File> {

        public ModifiedTimeComparator() {
        }

        @Override // java.util.Comparator
        public final int compare(File file, File file2) {
            return Long.valueOf(file.lastModified()).compareTo(Long.valueOf(file2.lastModified()));
        }
    }

    /**
     * Accepts files by name suffix only, and case-sensitively: a.jpg passes, but A.JPG and b.jpeg
     * do not.
     */
    final class ImageFileFilter implements FileFilter {

        public ImageFileFilter() {
        }

        @Override // java.io.FileFilter
        public final boolean accept(File file) {
            String name = file.getName();
            return name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif");
        }
    }
}
