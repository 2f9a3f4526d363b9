package m1;

import android.content.Context;

/**
 * Stand-in for the ad service's banner size, in dp.
 */
public class g_2 {
    /** The fixed size for landscape screens. */
    public static final g_2 o = new g_2(468, 60);

    private final int width;
    private final int height;

    private g_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A size for a screen widthDp wide: a banner about a seventh as high, from 50 to 90 dp. */
    public static g_2 a(Context context, int widthDp) {
        return new g_2(widthDp, Math.max(50, Math.min(90, widthDp / 7)));
    }

    /** The width in pixels. */
    public int e(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    /** The height in pixels. */
    public int c(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
