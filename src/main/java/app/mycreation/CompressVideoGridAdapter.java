/*
 * Presents video files, given as path strings, as RecyclerView rows with a thumbnail loaded by
 * Glide, the file name and share and delete icons. Row views are inflated once in inflateHolder
 * and looked up once in CompressVideoGridHolder, then refilled by bindItem each time RecyclerView
 * binds a position. The caller's paths list drives both the row count and the row content, and its
 * CompressVideoGridActionListener receives the index of the row tapped.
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

public class CompressVideoGridAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<String> paths;
    ArrayList<String> selectedPaths = new ArrayList<String>();

    CompressVideoGridActionListener listener;

    SparseBooleanArray checkedItems;

    public static interface CompressVideoGridActionListener {
        void onItemPlay(int index);

        void onItemShare(int index);

        void onItemDelete(int index);
    }

    public CompressVideoGridAdapter(Context context, CompressVideoGridActionListener listener, ArrayList<String> paths) {
        this.context = context;
        this.listener = listener;
        // Only the reference is stored; the caller keeps ownership of the list and has to call the
        // adapter's notify methods after changing it.
        this.paths = paths;
        checkedItems = new SparseBooleanArray(selectedPaths.size());
    }

    @Override
    public int getItemCount() {
        // Reads the shared list on each call, so an empty list gives zero rows.
        return paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed on but not examined, so every row uses one layout.
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Safe only because every holder comes from inflateHolder through onCreateViewHolder;
        // another holder type would throw ClassCastException here.
        bindItem((CompressVideoGridHolder) holder, position);
    }

    /**
     * Glide ties the load to context's lifecycle and, since the target view is recycled, a new
     * load into it supersedes the load from its previous row.
     */
    public void bindItem(CompressVideoGridHolder holder, final int position)
    {
        /* Setting the thumbnail for the model */

        Glide.with(context)
                .load(paths.get(position))
                .apply(new RequestOptions().placeholder(R.mipmap.ic_launcher)).into(holder.thumbnailView);

        // Each listener captures the bound position, not the item, so the index reported to the
        // listener is stale if paths changes without the row being rebound.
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
        // new File only parses the string here, so the name shows even if the file no longer
        // exists; for /storage/out/a.mp4 the text is "Name  :  a.mp4".
        holder.titleView.setText("Name  :  " + new File(paths.get(position)).getName());
    }

    public CompressVideoGridHolder inflateHolder(ViewGroup parent, int viewType) {
        // The row is not attached to parent; RecyclerView adds it itself when laying out.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.compress_video_mycreation_item, parent, false);
        return new CompressVideoGridHolder(view);
    }

    public class CompressVideoGridHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView, shareButton, deleteButton;
        TextView titleView;

        public CompressVideoGridHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.iv_creationimage);
            shareButton = (ImageView) itemView.findViewById(R.id.imgShare);
            deleteButton = (ImageView) itemView.findViewById(R.id.imgDelete);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
        }
    }
}
