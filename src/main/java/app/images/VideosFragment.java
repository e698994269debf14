/*
 * Builds the videos tab on each view creation: lists the folder's files ending in .mp4, sorts them
 * oldest first by lastModified and reverses the list, then shows them through ImageAdapter in a
 * three-column grid with spacing. The videos list is handed to the adapter as is, so the position
 * a tap reports indexes straight into it. tvLoading shows a message when nothing is found and is
 * hidden otherwise.
 */
package app.images;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.adapter.ImageAdapter;
import app.adapter.ItemSpacingDecoration;
import app.model.ImageItem;
import app.norvirix.instadownload.CreatedVideoActivity;
import app.norvirix.instadownload.R;

/**
 * The videos tab: the .mp4 files of Pictures/<app_name>/, newest first, three a row. A tap plays
 * the video.
 */
public final class VideosFragment extends Fragment implements ImageAdapter.ItemClickListener {
    /**
     * The same list object the adapter shows.
     */
    ArrayList<ImageItem> videos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_myimages, container, false);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getResources().getString(R.string.app_name));
        // Matches the name suffix case-sensitively, so a name ending in .MP4 is not listed.
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().endsWith(".mp4");
            }
        });
        // listFiles returns null when the folder does not exist or cannot be read; the list then
        // stays empty and the message shows.
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File a, File b) {
                    // Ascending by modification time; the reverse below turns times 1, 3, 2 into
                    // the order 3, 2, 1.
                    return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
                }
            });
            for (File file : files) {
                videos.add(new ImageItem(file.getAbsolutePath()));
            }
            Collections.reverse(videos);
        }
        TextView loadingText = view.findViewById(R.id.tvLoading);
        if (videos.isEmpty()) {
            loadingText.setText("You don't have any saved videos");
        } else {
            loadingText.setVisibility(View.GONE);
        }
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new ItemSpacingDecoration());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        ImageAdapter adapter = new ImageAdapter(getActivity(), videos);
        adapter.clickListener = this;
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(getActivity(), CreatedVideoActivity.class);
        intent.putExtra("videoPath", videos.get(position).path);
        // The index is in this newest-first order.
        intent.putExtra("index", position);
        startActivity(intent);
    }
}
