/*
 * Returns the drawable's optical insets through Drawable.getOpticalInsets, available from API
 * level 29.
 */
package unnamed;

import android.graphics.Insets;
import android.graphics.drawable.Drawable;

public abstract class DrawableInsets {
    public static Insets opticalInsets(Drawable drawable) {
        return drawable.getOpticalInsets();
    }
}
