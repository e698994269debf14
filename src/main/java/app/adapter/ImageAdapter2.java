/*
 * Backs the main screen's horizontal strip: each ImageItem2 path becomes a square ImageView filled
 * by Glide. The tap handler starts StoryViewerActivity itself and passes only the adapter position
 * under the "position" extra, never the path. Long presses go out through actionListener, which
 * may be null, in which case the press is not consumed.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import app.model.ImageItem2;
import app.norvirix.instadownload.StoryViewerActivity;

/**
 * The main screen's row of recent pictures. A tap opens the story viewer at that picture, a long
 * press asks actionListener for the action dialog.
 */
public class ImageAdapter2 extends RecyclerView.Adapter<ImageAdapter2.ViewHolder> {
    public interface ItemActionListener {
        void showActionDialog(int position);
    }

    private final Context context;
    public ArrayList<ImageItem2> imageList;
    public ItemActionListener actionListener;

    public ImageAdapter2(Context context, ArrayList<ImageItem2> imageList) {
        this.context = context;
        this.imageList = imageList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Square cells as tall as the row.
        int size = parent.getHeight() > 0 ? parent.getHeight() : (int) (100 * context.getResources().getDisplayMetrics().density);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        // The 4 is in raw pixels, not dp, and applies to the left and right only.
        params.setMargins(4, 0, 4, 0);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(params);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Glide.with(context).load(new File(imageList.get(position).path)).centerCrop().into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(context, StoryViewerActivity.class);
                    // Only the index travels in the intent, counted in this adapter's order.
                    intent.putExtra("position", getAdapterPosition());
                    context.startActivity(intent);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    if (actionListener != null) {
                        actionListener.showActionDialog(getAdapterPosition());
                    }
                    // The press is consumed only when a listener was there to handle it.
                    return actionListener != null;
                }
            });
        }
    }
}
