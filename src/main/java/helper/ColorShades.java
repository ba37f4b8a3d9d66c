/*
 * Darkens a colour by scaling each channel and leaving alpha as it is.
 */
package helper;

import android.graphics.Color;

public class ColorShades {
    /**
     * Darkens a colour by the given fraction: 0.2 keeps 80% of each channel.
     */
    public static int shade(int color, double fraction) {
        double keep = 1.0D - fraction;
        // Casts truncate: a channel of 100 shaded by 0.25 keeps 75.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
