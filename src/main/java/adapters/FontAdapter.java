/*
 * Binds each asset font path to a row inflated from row_font, draws that row's text in the font,
 * and passes taps with the path to a FontClickListener. The root of the row layout must be a
 * TextView, because the bound view is cast to one.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotra.musicmedia.videoeditor.R;

/**
 * A sample text in each font of the assets; a tap hands the font's asset path to the listener.
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.Holder> {

    public interface FontClickListener {
        void onFontClick(View view, String path);
    }

    private final String[] fontPaths;
    private final Context context;
    private FontClickListener listener;

    public FontAdapter(String[] fontPaths, Context context) {
        this.fontPaths = fontPaths;
        this.context = context;
    }

    public void setFontClickListener(FontClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_font, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // A new Typeface is created from the assets on every bind, so scrolling a row back into
        // view loads its font again. The path is final so the click handler can capture it.
        final String path = fontPaths[position];
        ((TextView) holder.itemView).setTypeface(Typeface.createFromAsset(context.getAssets(), path));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is looked up when the row is tapped, not when it is bound.
                listener.onFontClick(v, path);
            }
        });
    }

    @Override
    public int getItemCount() {
        return fontPaths.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
