package it.velvotra.coordinatemobile.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.math.BigDecimal;

/**
 * Distance scale drawn over the map: a line of a round length (1, 2 or 5 x 10^n metres) no longer
 * than a third of the view, with its label in m or km, for the map's current camera.
 */
public class ScaleBar extends View {
    /** Equator length of the Web Mercator sphere, in metres. */
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;
    /** Map tile size in dp. */
    private static final double TILE_DP = 256;

    private final GoogleMap map;
    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Creates the scale bar of a map.
     * @param context the context
     * @param map the map whose camera gives the scale
     */
    public ScaleBar(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        density = getResources().getDisplayMetrics().density;
        linePaint.setColor(0xFF333333);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setColor(0xFF333333);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        float maxLength = getWidth() / 3f;
        if (camera == null || maxLength <= 0) return;

        // Metres per pixel at the camera's latitude and zoom (Web Mercator, 256 dp tiles)
        double metresPerPixel = EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(camera.target.latitude))
                / (TILE_DP * density * Math.pow(2, camera.zoom));
        double maxMetres = metresPerPixel * maxLength;
        double metres = Math.pow(10, Math.floor(Math.log10(maxMetres)));
        if (5 * metres <= maxMetres) metres *= 5;
        else if (2 * metres <= maxMetres) metres *= 2;

        float length = (float) (metres / metresPerPixel);
        float left = getPaddingLeft() + linePaint.getStrokeWidth();
        float y = getHeight() - getPaddingBottom() - linePaint.getStrokeWidth();
        float tick = 6 * density;
        canvas.drawLine(left, y, left + length, y, linePaint);
        canvas.drawLine(left, y, left, y - tick, linePaint);
        canvas.drawLine(left + length, y, left + length, y - tick, linePaint);
        String label = metres >= 1000 ? plain(metres / 1000) + " km" : plain(metres) + " m";
        canvas.drawText(label, left + tick / 2, y - tick, textPaint);
    }

    private static String plain(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
