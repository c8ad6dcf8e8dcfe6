/*
 * Binds each colour string to a row inflated from row_color and paints the whole row in it. Taps
 * go to a ColorClickListener set through setColorClickListener. Rows are recycled, so each bind
 * replaces the click handler with one that captures that position's colour.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnotra.musicmedia.videoeditor.R;

/**
 * The text colours as swatches; a tap hands the colour string to the listener.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.Holder> {

    public interface ColorClickListener {
        void onColorClick(View view, String color);
    }

    private final String[] colors;
    private final Context context;
    private ColorClickListener listener;

    public ColorAdapter(String[] colors, Context context) {
        this.colors = colors;
        this.context = context;
    }

    public void setColorClickListener(ColorClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_color, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final String color = colors[position];
        // Color.parseColor accepts forms such as "#FF0000" (opaque red) or "#80FF0000" (the same
        // red at about half opacity), and throws IllegalArgumentException on a string it cannot
        // parse.
        holder.itemView.setBackgroundColor(Color.parseColor(color));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read when the row is tapped, not when it is bound, so a
                // listener set after binding still receives taps.
                listener.onColorClick(v, color);
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
