package widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A sticker laid over the video: it draws its bitmap, which a touch drags. While in edit it shows
 * a frame and, on the frame's top right corner, a delete control.
 */
public class StickerView extends View {

    public interface StickerListener {
        void onRemoved();

        void onSelected(StickerView stickerView);

        void onBringToFront(StickerView stickerView);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 12 * getResources().getDisplayMetrics().density;
    private Bitmap bitmap;
    private boolean inEdit;
    private StickerListener listener;
    // The bitmap's top left corner in this view; NaN until the view has a size to centre it in
    private float left = Float.NaN;
    private float top;
    private float lastX;
    private float lastY;

    public StickerView(Context context) {
        super(context);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(StickerListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (Float.isNaN(left)) {
            left = (w - bitmap.getWidth()) / 2f;
            top = (h - bitmap.getHeight()) / 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Float.isNaN(left)) {
            return;
        }
        canvas.drawBitmap(bitmap, left, top, null);
        if (inEdit) {
            float right = left + bitmap.getWidth();
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRect(left, top, right, top + bitmap.getHeight(), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(right, top, radius, paint);
            paint.setColor(Color.WHITE);
            float r = radius / 2;
            canvas.drawLine(right - r, top - r, right + r, top + r, paint);
            canvas.drawLine(right - r, top + r, right + r, top - r, paint);
        }
    }

    /**
     * A touch on the delete control removes the sticker; one on the bitmap selects and raises it
     * and drags it while it moves. Touches elsewhere go on to the views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float right = left + bitmap.getWidth();
                if (inEdit && Math.hypot(x - right, y - top) <= radius) {
                    listener.onRemoved();
                    return true;
                }
                if (x < left || x > right || y < top || y > top + bitmap.getHeight()) {
                    return false;
                }
                bringToFront();
                listener.onSelected(this);
                listener.onBringToFront(this);
                break;
            case MotionEvent.ACTION_MOVE:
                left += x - lastX;
                top += y - lastY;
                invalidate();
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
