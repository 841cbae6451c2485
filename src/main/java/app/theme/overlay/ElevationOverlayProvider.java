package app.theme.overlay;

import android.content.Context;
import android.graphics.Color;

import colors.ColorUtils;

import graphics.ColorMath;

import themes.ThemeUtils;

import attrs.ThemeAttrs;

/**
 * Computes surface colors for elevated surfaces by blending {@code colorSurface} with the
 * elevation overlay color, optionally layered with an accent color.
 *
 * <p>If {@code elevationOverlayEnabled} is false, colors are returned unchanged.
 */
public class ElevationOverlayProvider {
    /**
     * Fixed accent alpha: 255 * 0.02 = 5.1, rounded to 5.
     */
    private static final int ACCENT_ALPHA = (int) Math.round(255 * 0.02);

    private final boolean enabled;

    private final float displayDensity;
    private final int overlayColor;
    private final int accentColor;
    private final int surfaceColor;

    public ElevationOverlayProvider(Context context) {
        this(
                ThemeUtils.resolveBoolean(context, ThemeAttrs.elevationOverlayEnabled, false),
                ColorUtils.resolveColor(context, ThemeAttrs.elevationOverlayColor, 0),
                ColorUtils.resolveColor(context, ThemeAttrs.elevationOverlayAccentColor, 0),
                ColorUtils.resolveColor(context, ThemeAttrs.colorSurface, 0),
                context.getResources().getDisplayMetrics().density);
    }

    public ElevationOverlayProvider(
            boolean enabled,
            int overlayColor,
            int accentColor,
            int surfaceColor,
            float displayDensity) {
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.accentColor = accentColor;
        this.surfaceColor = surfaceColor;
        this.displayDensity = displayDensity;
    }

    private boolean isSurfaceColor(int color) {
        // The input's alpha is ignored. A match happens only when surfaceColor equals the input's
        // RGB with full alpha.
        return ColorMath.withAlpha(color, 255) == surfaceColor;
    }

    /**
     * Calculates the alpha of a surface overlay for the given elevation, capped at 1.
     */
    public float calculateElevationAlpha(float elevationDp) {
        // Zero or negative elevation gives no overlay. A non-positive density also gives none, and
        // this avoids dividing by it.
        if (displayDensity <= 0 || elevationDp <= 0) {
            return 0;
        }

        // Example: elevation 8 at density 2 gives log1p(4) ≈ 1.609, so (2 + 7.24) / 100 ≈ 0.092.
        // Large values are capped at 1.
        return Math.min((2f + (float) Math.log1p(elevationDp / displayDensity) * 4.5f) / 100f, 1);
    }

    /**
     * Blends the overlay color onto the opaque background color and restores the background's
     * original alpha.
     */
    public int compositeOverlay(int backgroundColor, float elevationDp) {
        float overlayAlphaFraction = calculateElevationAlpha(elevationDp);
        int alpha = Color.alpha(backgroundColor);

        // The blend is done against the opaque background. The original alpha is put back at the
        // end, so translucency is kept.
        backgroundColor = ColorMath.withAlpha(backgroundColor, 255);
        int compositeColor = ColorUtils.blend(backgroundColor, overlayColor, overlayAlphaFraction);

        // If there is an accent color, layer it at a fixed low alpha on top of the overlay.
        if (overlayAlphaFraction > 0 && accentColor != 0) {
            int layeredColor = ColorMath.withAlpha(accentColor, ACCENT_ALPHA);
            compositeColor = ColorUtils.layer(compositeColor, layeredColor);
        }

        return ColorMath.withAlpha(compositeColor, alpha);
    }

    /** If the given {@code backgroundColor} is the surface color, apply the appropriate overlay. */
    public int overlayIfElevated(int backgroundColor, float elevationDp) {
        // When enabled, only backgrounds matching colorSurface get an overlay. Other colors pass
        // through unchanged.
        return enabled && isSurfaceColor(backgroundColor)
                ? compositeOverlay(backgroundColor, elevationDp)
                : backgroundColor;
    }

    /** Get a surface color with overlay for a given elevation value. */
    public int surfaceWithElevation(float elevationDp) {
        return overlayIfElevated(surfaceColor, elevationDp);
    }

    /** Returns whether this ElevationOverlayProvider is enabled. */
    public boolean isEnabled() {
        return enabled;
    }
}
