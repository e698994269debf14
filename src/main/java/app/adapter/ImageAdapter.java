/*
 * Feeds a three-column RecyclerView with one ImageView per ImageItem, each as tall as a third of
 * the grid's width and filled by Glide from the item's file path. The adapter keeps the caller's
 * list object itself, so removeItem and the selection redraw act on the same list the owning
 * screen reads positions from. ViewHolder turns taps and long presses into adapter positions and
 * forwards them to whichever listener is set; either listener may be left null.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import app.model.ImageItem;

/**
 * Grid of square thumbnails, one per item. A tap goes to clickListener, a long press to
 * actionListener, each with the item's position.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemActionListener {
        void onItemLongClick(int position);
    }

    /**
     * Inner rather than static, so notifyDataSetChanged here reaches the enclosing adapter.
     */
    public final class Selection {
        /** Redraws every item after their selected flags were cleared. */
        public void clearSelection() {
            notifyDataSetChanged();
        }
    }

    private final Context context;
    public ArrayList<ImageItem> items;
    public ItemClickListener clickListener;
    public ItemActionListener actionListener;
    public final Selection selection = new Selection();

    public ImageAdapter(Context context, ArrayList<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Removes from the shared list first and then reports only that row, so later rows move up one
     * position and keep their views; a position outside the list throws from ArrayList.remove
     * before any notification.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        // Three to a row: each cell is as tall as a third of the grid is wide.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getWidth() / 3));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // VideosFragment sends .mp4 paths through this same call.
        Glide.with(context).load(new File(items.get(position).path)).centerCrop().into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap with no listener set is ignored.
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Without a listener, returning false leaves the long press unconsumed.
            if (actionListener == null) {
                return false;
            }
            actionListener.onItemLongClick(getAdapterPosition());
            return true;
        }
    }
}
