/*
 * Shows video files from a caller-supplied path list in a RecyclerView, each row holding a Glide
 * thumbnail, the file name, and share and delete icons taken from its own cut_-prefixed layout.
 * onCreateViewHolder builds rows via inflateHolder, with CutVideoHolder caching the child views,
 * and onBindViewHolder refreshes them through bindItem. The path list is shared with the caller,
 * and the CutVideoActionListener is told of thumbnail, share and delete taps by row index.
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

public class CutVideoAdapter2 extends RecyclerView.Adapter {
    Context context;
    ArrayList<String> paths;
    ArrayList<String> selectedPaths = new ArrayList<String>();

    CutVideoActionListener listener;

    SparseBooleanArray checkedItems;

    /**
     * Callback indexes are row positions as of the tapped row's last bind, matching paths only
     * while the list is unchanged since then.
     */
    public static interface CutVideoActionListener {
        void onItemPlay(int index);

        void onItemShare(int index);

        void onItemDelete(int index);
    }

    public CutVideoAdapter2(Context context, CutVideoActionListener listener, ArrayList<String> paths) {
        this.context = context;
        this.listener = listener;
        // Stored by reference; the caller owns the list and must notify the adapter after changing
        // it.
        this.paths = paths;
        checkedItems = new SparseBooleanArray(selectedPaths.size());
    }

    @Override
    public int getItemCount() {
        // Follows the shared list's size as it is at each call.
        return paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast works because inflateHolder is the only source of holders.
        bindItem((CutVideoHolder) holder, position);
    }

    /**
     * paths.get throws for a position outside the list; otherwise Glide shows the launcher icon
     * until the thumbnail is ready.
     */
    public void bindItem(CutVideoHolder holder, final int position) {
        /* Setting the thumbnail for the model */

        Glide.with(context)
                .load(paths.get(position))
                .apply(new RequestOptions().placeholder(R.mipmap.ic_launcher)).into(holder.thumbnailView);

        // Listeners are set anew on each bind because holders are reused across rows; each one
        // carries the bound position into its callback.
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
        // Only the name part of the path is displayed, e.g. "/storage/out/cut.mp4" appears as
        // "Name  :  cut.mp4".
        holder.titleView.setText("Name  :  " + new File(paths.get(position)).getName());
    }

    public CutVideoHolder inflateHolder(ViewGroup parent, int viewType) {
        // Uses the layout whose views carry cut_ ids, which CutVideoHolder looks up; attachment is
        // left to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cut_video_mycreation_item, parent, false);
        return new CutVideoHolder(view);
    }

    public class CutVideoHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView, shareButton, deleteButton;
        TextView titleView;

        /**
         * Each cast requires the matching view in the layout to be of that type, and a missing id
         * leaves a null field for bindItem.
         */
        public CutVideoHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.cut_iv_creationimage);
            shareButton = (ImageView) itemView.findViewById(R.id.cut_imgShare);
            deleteButton = (ImageView) itemView.findViewById(R.id.cut_imgDelete);
            titleView = (TextView) itemView.findViewById(R.id.cut_txtTitle);
        }
    }
}
