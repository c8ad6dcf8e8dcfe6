/*
 * Lists video files, given as path strings, in a RecyclerView, each row showing a Glide thumbnail,
 * the file name and share and delete icons. RecyclerView calls onCreateViewHolder, which inflates
 * a row through inflateHolder and caches its child views in a CompressVideoHolder, then calls
 * onBindViewHolder, which fills that holder through bindItem. The paths list is shared with the
 * caller, and taps go back to its CompressVideoActionListener as indexes into that list.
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

public class CompressVideoAdapter2 extends RecyclerView.Adapter {
    Context context;
    ArrayList<String> paths;
    ArrayList<String> selectedPaths = new ArrayList<String>();

    CompressVideoActionListener listener;

    SparseBooleanArray checkedItems;

    public static interface CompressVideoActionListener {
        void onItemPlay(int index);

        void onItemShare(int index);

        void onItemDelete(int index);
    }

    public CompressVideoAdapter2(Context context, CompressVideoActionListener listener, ArrayList<String> paths) {
        this.context = context;
        this.listener = listener;
        // The list is kept by reference, not copied, so after the caller adds or removes paths it
        // must notify the adapter for the row count and bound rows to follow.
        this.paths = paths;
        checkedItems = new SparseBooleanArray(selectedPaths.size());
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns holders built by inflateHolder.
        bindItem((CompressVideoHolder) holder, position);
    }

    /**
     * An index outside paths throws from paths.get before any view is touched; until Glide
     * finishes, the launcher icon is shown as placeholder.
     */
    public void bindItem(CompressVideoHolder holder, final int position) {
        /* Setting the thumbnail for the model */
        Glide.with(context)
                .load(paths.get(position))
                .apply(new RequestOptions().placeholder(R.mipmap.ic_launcher)).into(holder.thumbnailView);
        // Holders are recycled, so the three click listeners are set again on each bind and
        // replace the previous row's; each captures position as it was at bind time, so after a
        // removal rows must be rebound for the index to match paths.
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
        // Only the last path segment is shown, e.g. /storage/out/clip.mp4 becomes "Name  :
        // clip.mp4".
        holder.titleView.setText("Name  :  " + new File(paths.get(position)).getName());
    }

    public CompressVideoHolder inflateHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.compress_video_mycreation_item, parent, false);
        return new CompressVideoHolder(view);
    }

    public class CompressVideoHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView, shareButton, deleteButton;
        TextView titleView;

        /**
         * The layout must hold these ids with these view types, or the casts fail or the fields
         * are null at bind time.
         */
        public CompressVideoHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.iv_creationimage);
            shareButton = (ImageView) itemView.findViewById(R.id.imgShare);
            deleteButton = (ImageView) itemView.findViewById(R.id.imgDelete);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
        }
    }
}
