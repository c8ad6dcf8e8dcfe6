/*
 * Binds each video path in a caller-owned list to a RecyclerView row showing a Glide thumbnail,
 * the file name, and share and delete icons. RecyclerView creates rows through onCreateViewHolder
 * and inflateHolder, whose CompressVideoListHolder caches the child views, and then fills them
 * through onBindViewHolder and bindItem. Play, share and delete taps are forwarded to the caller's
 * CompressVideoListActionListener with the index of the row in paths.
 */
package app.mycreation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotra.musicmedia.videoeditor.R;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class CompressVideoListAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<String> paths;
    ArrayList<String> selectedPaths = new ArrayList<String>();

    CompressVideoListActionListener listener;

    SparseBooleanArray checkedItems;

    /**
     * The index given to each callback is the position captured when the tapped row was last
     * bound.
     */
    public static interface CompressVideoListActionListener {
        void onItemPlay(int index);

        void onItemShare(int index);

        void onItemDelete(int index);
    }

    public CompressVideoListAdapter(Context context, CompressVideoListActionListener listener, ArrayList<String> paths) {
        this.context = context;
        this.listener = listener;
        // Assigning keeps a reference to the caller's list, so the caller must tell the adapter
        // about any additions or removals.
        this.paths = paths;
        checkedItems = new SparseBooleanArray(selectedPaths.size());
    }

    @Override
    public int getItemCount() {
        // An empty list yields no rows, and no binding happens.
        return paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // No other holder type can arrive, since onCreateViewHolder returns only what
        // inflateHolder builds.
        bindItem((CompressVideoListHolder) holder, position);
    }

    /**
     * The launcher icon is the placeholder until Glide has loaded the frame from
     * paths.get(position), which throws if position lies outside the list.
     */
    public void bindItem(CompressVideoListHolder holder, final int position) {
        /* Setting the thumbnail for the model */
        Glide.with(context)
                .load(paths.get(position))
                .apply(new RequestOptions().placeholder(R.mipmap.ic_launcher)).into(holder.thumbnailView);

        // Recycled holders get fresh listeners on each bind; position is final so each anonymous
        // listener can capture it, and it stays the bind-time value until the row is rebound.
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
        // File.getName keeps only the text after the last separator, so "/storage/out/x.mp4" is
        // shown as "Name  :  x.mp4".
        holder.titleView.setText("Name  :  " + new File(paths.get(position)).getName());

    }

    public CompressVideoListHolder inflateHolder(ViewGroup parent, int viewType) {
        // RecyclerView attaches the returned view itself, hence attachToRoot false.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.compress_video_mycreation_item, parent, false);
        return new CompressVideoListHolder(view);
    }

    public class CompressVideoListHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView, shareButton, deleteButton;
        TextView titleView;

        /**
         * The layout's ids must exist with these view types, or a cast fails here or a field is
         * null when bindItem uses it.
         */
        public CompressVideoListHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.iv_creationimage);
            shareButton = (ImageView) itemView.findViewById(R.id.imgShare);
            deleteButton = (ImageView) itemView.findViewById(R.id.imgDelete);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
        }
    }
}
