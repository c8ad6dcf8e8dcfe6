/*
 * Lists items from a path list in a RecyclerView, each row showing the item decoded by the
 * ImageView from its path together with share and delete icons. onCreateViewHolder inflates a row
 * through inflateHolder and ImageFromVideoHolder caches its three image views, then
 * onBindViewHolder fills them through bindItem. The list is shared with the caller, whose
 * ImageFromVideoActionListener receives the row index on thumbnail, share or delete taps.
 */
package app.mycreation;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnotra.musicmedia.videoeditor.R;

import java.util.ArrayList;

public class ImageFromVideoAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<String> paths;
    ArrayList<String> selectedPaths = new ArrayList<String>();

    ImageFromVideoActionListener listener;

    SparseBooleanArray checkedItems;

    /**
     * Each callback gets the position the tapped row was bound at, as an index into paths.
     */
    public static interface ImageFromVideoActionListener {
        void onItemPlay(int index);

        void onItemShare(int index);

        void onItemDelete(int index);
    }

    public ImageFromVideoAdapter(Context context, ImageFromVideoActionListener listener, ArrayList<String> paths) {
        this.context = context;
        this.listener = listener;
        // Held by reference, so the caller must notify the adapter after changing the list.
        this.paths = paths;
        checkedItems = new SparseBooleanArray(selectedPaths.size());
    }

    @Override
    public int getItemCount() {
        // Zero rows for an empty list.
        return paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders only come from inflateHolder, so the cast holds.
        bindItem((ImageFromVideoHolder) holder, position);
    }

    /**
     * Unlike the Glide-based rows, the string is parsed as a Uri and handed straight to the
     * ImageView, with no placeholder and no title text; a position outside paths throws first.
     */
    public void bindItem(ImageFromVideoHolder holder, final int position) {
        /* Setting the thumbnail for the model */
        holder.thumbnailView.setImageURI(Uri.parse(paths.get(position)));
        // Recycled holders get new listeners on every bind, each fixing the position as it was at
        // that bind.
        holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemPlay(position);
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemShare(position);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemDelete(position);
            }
        });

    }

    public ImageFromVideoHolder inflateHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false since RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_from_video_mycreation_item, parent, false);
        return new ImageFromVideoHolder(view);
    }

    public class ImageFromVideoHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView, shareButton, deleteButton;

        /**
         * This layout has no title view, so only the three image views are looked up; each id must
         * exist as an ImageView.
         */
        public ImageFromVideoHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.iv_creationimage);
            shareButton = (ImageView) itemView.findViewById(R.id.imgShare);
            deleteButton = (ImageView) itemView.findViewById(R.id.imgDelete);
        }
    }
}
