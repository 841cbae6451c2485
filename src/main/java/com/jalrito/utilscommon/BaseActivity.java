/*
 * Shared setup for activities: onCreate reads the stored theme through ThemeHelper and applies it
 * before the superclass builds the screen, and setupToolbar installs the layout's toolbar as the
 * action bar. The lifecycle callbacks pause, resume and destroy whichever of the two banner
 * controllers a subclass has set. ThemeHelper maps the stored preference index to a style and a
 * primary colour, falling back to index 14 when the value is out of range.
 */
package com.jalrito.utilscommon;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalrito.lockhide.file.R;
import com.jalrito.utilscommon.sharedpreferences.AppPreferences;

import ads.BannerAdController;

/**
 * Every screen's base: the saved theme, the toolbar, the shared settings and the banners.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Created first in onCreate, so subclasses can use it once super.onCreate has returned.
     */
    protected AppPreferences prefs;
    protected Toolbar toolbar;
    protected ThemeHelper themeHelper;
    /**
     * Both banner fields are optional. Each lifecycle method null-checks them, so a subclass can
     * set either, both or neither.
     */
    protected BannerAdController bannerAdController;
    protected BannerAdController lifecycleListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = new AppPreferences(this);
        themeHelper = new ThemeHelper(prefs);
        // The theme has to be set before super.onCreate, because the window and views are created
        // with whatever theme is current at that point.
        setTheme(themeHelper.getTheme());
        super.onCreate(savedInstanceState);
    }

    public void setupToolbar(String title) {
        // In a layout with no view of id toolbar, the field stays null and neither the action bar
        // nor the title changes.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            setTitle(title);
        }
    }

    public ActionBar getActionBarCompat() {
        return getSupportActionBar();
    }

    @Override
    protected void onPause() {
        // Banners are paused before the superclass pause and resumed after the superclass resume,
        // so they run only while the activity is in the foreground.
        if (bannerAdController != null) bannerAdController.pauseBanner();
        if (lifecycleListener != null) lifecycleListener.pauseBanner();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdController != null) bannerAdController.resumeBanner();
        if (lifecycleListener != null) lifecycleListener.resumeBanner();
    }

    @Override
    protected void onDestroy() {
        // Banners are destroyed before the superclass tears the activity down.
        if (bannerAdController != null) bannerAdController.destroyBanner();
        if (lifecycleListener != null) lifecycleListener.destroyBanner();
        super.onDestroy();
    }

    /**
     * The stored theme is an index into THEMES, in the order of the colour chooser's primary
     * palette; the preference default and an unknown index give 14, Orange.
     */
    public static class ThemeHelper {
        /**
         * ARGB values in the same order as THEMES, so one index means the same colour in both
         * arrays. The two arrays must stay the same length, 19 entries each.
         */
        public static final int[] COLORS = {0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5,
                0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B,
                0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B};
        private static final int[] THEMES = {R.style.AppTheme_Red, R.style.AppTheme_Pink, R.style.AppTheme_Purple,
                R.style.AppTheme_DeepPurple, R.style.AppTheme_Indigo, R.style.AppTheme_Blue, R.style.AppTheme_LightBlue,
                R.style.AppTheme_Cyan, R.style.AppTheme_Teal, R.style.AppTheme_Green, R.style.AppTheme_LightGreen,
                R.style.AppTheme_Lime, R.style.AppTheme_Yellow, R.style.AppTheme_Amber, R.style.AppTheme_Orange,
                R.style.AppTheme_DeepOrange, R.style.AppTheme_Brown, R.style.AppTheme_Grey, R.style.AppTheme_BlueGrey};
        private final AppPreferences prefs;

        ThemeHelper(AppPreferences prefs) {
            this.prefs = prefs;
        }

        /**
         * Linear search for an exact ARGB match that returns the palette index, not a style id.
         * For example, 0xFF9C27B0 gives 2, and an unlisted colour gives 0, the first entry.
         */
        public int getThemeForColor(int color) {
            for (int i = 0; i < COLORS.length; i++) {
                if (COLORS[i] == color) return i;
            }
            return 0;
        }

        /**
         * Stores the index unchecked; the range is checked only when the index is read back, in
         * index().
         */
        public void setCurrentTheme(int theme) {
            prefs.setCurrentTheme(theme);
        }

        /**
         * Uses the same range-checked index as getTheme, so the colour matches the applied style.
         */
        public int getPrimaryColor() {
            return COLORS[index()];
        }

        int getTheme() {
            return THEMES[index()];
        }

        private int index() {
            int theme = prefs.getCurrentTheme();
            // Stored values outside 0 to 18, such as -1 or 19, fall back to 14.
            return theme >= 0 && theme < THEMES.length ? theme : 14;
        }
    }
}
