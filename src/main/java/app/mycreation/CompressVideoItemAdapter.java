/*
 * Turns a list of video paths into RecyclerView rows, each with a Glide-loaded thumbnail, the
 * file's name, and share and delete icons. RecyclerView first obtains a holder from
 * onCreateViewHolder, which inflates the row in inflateHolder and keeps its views in
 * CompressVideoItemHolder, and then binds it to a position through onBindViewHolder and bindItem.
 * Taps on the thumbnail, share and delete icons are handed to the caller's
 * CompressVideoItemActionListener with the row's index into paths.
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

public class CompressVideoItemAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<String> paths;
    ArrayList<String> selectedPaths = new ArrayList<String>();

    CompressVideoItemActionListener listener;

    SparseBooleanArray checkedItems;

    /**
     * Each callback receives the position the row was bound to, used by the receiver as an index
     * into its own paths list.
     */
    public static interface CompressVideoItemActionListener {
        void onItemPlay(int index);

        void onItemShare(int index);

        void onItemDelete(int index);
    }

    public CompressVideoItemAdapter(Context context, CompressVideoItemActionListener listener, ArrayList<String> paths) {
        this.context = context;
        this.listener = listener;
        // The adapter and caller share this list, so changes on either side must be followed by a
        // notify call before RecyclerView rebinds.
        this.paths = paths;
        checkedItems = new SparseBooleanArray(selectedPaths.size());
    }

    @Override
    public int getItemCount() {
        // The list's current size at the time RecyclerView asks, with no filtering.
        return paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The downcast relies on onCreateViewHolder producing only CompressVideoItemHolder
        // instances.
        bindItem((CompressVideoItemHolder) holder, position);
    }

    /**
     * position must be within paths; otherwise paths.get throws before the thumbnail load starts,
     * and the launcher icon fills the view while Glide loads.
     */
    public void bindItem(CompressVideoItemHolder holder, final int position) {
        /* Setting the thumbnail for the model */
        Glide.with(context)
                .load(paths.get(position))
                .apply(new RequestOptions().placeholder(R.mipmap.ic_launcher)).into(holder.thumbnailView);

        // Listeners are reassigned on every bind so a recycled holder reports its current row
        // rather than the one it showed before.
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
        // The title is the last path component, e.g. "/storage/out/v1.mp4" gives "Name  :
        // v1.mp4".
        holder.titleView.setText("Name  :  " + new File(paths.get(position)).getName());
    }

    public CompressVideoItemHolder inflateHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false leaves attachment to RecyclerView while using parent
        // for layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.compress_video_mycreation_item, parent, false);
        return new CompressVideoItemHolder(view);
    }

    public class CompressVideoItemHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView, shareButton, deleteButton;
        TextView titleView;

        /**
         * Views are found once here, so binding does no lookups; the layout must provide each id
         * with the matching view type.
         */
        public CompressVideoItemHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.iv_creationimage);
            shareButton = (ImageView) itemView.findViewById(R.id.imgShare);
            deleteButton = (ImageView) itemView.findViewById(R.id.imgDelete);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
        }
    }
}
