/*
 * Feeds a grid from an array of sticker file names. getItem returns the name, getItemId returns
 * the position, and getView fills a square ImageView with the bitmap decoded from that asset.
 */
package adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The sticker grid: one image a name, read from the assets' "sticker/" folder.
 */
public class StickerAdapter extends BaseAdapter {

    private final Context context;
    private final String[] names;

    public StickerAdapter(Context context, String[] names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            // Converts 80 dp to pixels and truncates the result; at a density of 2.0 each cell is
            // 160 by 160 pixels.
            int size = (int) (80 * context.getResources().getDisplayMetrics().density);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        }
        // try-with-resources closes the stream. If opening fails, only the trace is printed, and a
        // recycled view keeps the image it last showed.
        try (InputStream in = context.getAssets().open("sticker/" + names[position])) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageView;
    }
}
