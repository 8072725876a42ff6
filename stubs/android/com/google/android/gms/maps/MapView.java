// Stand-in for Google Play services' com.google.android.gms.maps.MapView (not served here; draws no tiles).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/** A view holding a {@link GoogleMap}; a tap on it (down and up without moving) is passed to the map. */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final int touchSlop;
    private float downX, downY;
    private boolean tapping;

    /**
     * Inflation constructor.
     * @param context the context
     * @param attrs the layout attributes
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** @return this view's map */
    public GoogleMap getMap() { return map; }

    /** Lifecycle forward; nothing to do here. @param savedInstanceState ignored */
    public void onCreate(Bundle savedInstanceState) {}

    /** Lifecycle forward; nothing to do here. */
    public void onResume() {}

    /** Lifecycle forward; nothing to do here. */
    public void onPause() {}

    /** Lifecycle forward; nothing to do here. */
    public void onDestroy() {}

    /** Lifecycle forward; nothing is saved. @param outState ignored */
    public void onSaveInstanceState(Bundle outState) {}

    /** Lifecycle forward; nothing to do here. */
    public void onLowMemory() {}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) tapping = false;
                break;
            case MotionEvent.ACTION_UP:
                if (tapping && Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) map.tap(event.getX(), event.getY());
                tapping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                break;
            default:
                break;
        }
        return true;
    }
}
