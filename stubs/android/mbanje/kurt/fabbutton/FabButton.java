// Stand-in for the FabButton widget (mbanje.kurt.fabbutton, served by no registry).
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A clickable round icon button that can show a progress ring around its icon. */
public class FabButton extends ImageView {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean progress;

    /**
     * Inflation constructor; android:src gives the first icon.
     * @param context the context
     * @param attrs the layout attributes
     */
    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(0xFFFF4081);
    }

    /**
     * Shows an icon.
     * @param iconRes drawable shown now
     * @param endIconRes drawable the real widget shows when progress completes; unused here
     */
    public void setIcon(int iconRes, int endIconRes) {
        setImageResource(iconRes);
    }

    /** @param show whether the progress ring is drawn around the icon */
    public void showProgress(boolean show) {
        progress = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress) {
            float inset = ringPaint.getStrokeWidth() / 2;
            canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90, 270, false, ringPaint);
        }
    }
}
