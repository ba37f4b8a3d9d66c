/*
 * Picks black or white text for a colour string; Color.parseColor throws on a string it cannot
 * read.
 */
package util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * The colour that reads on the given background: Color.BLACK on a light one, Color.WHITE (-1)
     * on a dark one. The background's perceived brightness (YIQ) decides, 128 being the middle.
     */
    public static int getContrastColor(String backgroundColor) {
        int color = Color.parseColor(backgroundColor);
        // For #263238: (38*299 + 50*587 + 56*114) / 1000 = 47, below 128, so white.
        int yiq = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return yiq >= 128 ? Color.BLACK : Color.WHITE;
    }
}
