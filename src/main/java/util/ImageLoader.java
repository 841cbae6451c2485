package util;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageButton;

import com.jalrito.lockhide.file.R;

import app.media.MediaUtils;

public final class ImageLoader {

    /**
     * Puts the overflow (three dots) icon on a row's menu button, white in night mode and dark
     * grey otherwise.
     */
    public static void load(Context context, ImageButton button) {
        button.setImageResource(R.drawable.abc_ic_menu_overflow_material);
        button.setColorFilter(MediaUtils.isDarkMode(context) ? Color.WHITE : Color.DKGRAY);
    }
}
