package ui;

import android.content.Context;
import android.graphics.Color;

import com.google.android.material.color.MaterialColors;

public final class ThemeColors {
    public static final ThemeColors INSTANCE = new ThemeColors();

    private ThemeColors() {
    }

    /** The colour the context's theme gives the attribute, transparent when it has none. */
    public int resolveColor(Context context, int attr) {
        return MaterialColors.getColor(context, attr, Color.TRANSPARENT);
    }
}
