/*
 * Recolours a menu item's icon with one flat colour: SRC_IN keeps the icon's shape, its alpha, and
 * paints every pixel the given colour.
 */
package helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

public class MenuTintUtils {
    /**
     * Tints the item's icon with the colour resource. The icon is mutated first, so other users of
     * the same drawable keep their colour.
     */
    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        // An item with no icon is left alone.
        if (icon != null) {
            icon = icon.mutate();
            icon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_IN));
            item.setIcon(icon);
        }
    }
}
