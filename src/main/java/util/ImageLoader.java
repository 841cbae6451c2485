package util;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageButton;

import app.media.MediaUtils;

public final class ImageLoader {

    /**
     * The row layout gives the menu button its overflow (three dots) icon; this tints it white in
     * night mode and dark grey otherwise.
     */
    public static void load(Context context, ImageButton button) {
        button.setColorFilter(MediaUtils.isDarkMode(context) ? Color.WHITE : Color.DKGRAY);
    }
}
