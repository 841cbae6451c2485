package media;

import app.media.MediaUtils;

/**
 * The name some screens use for MediaUtils.
 */
public abstract class CommonUtils extends MediaUtils {

    public static int formatMb(long bytes) {
        return bytesToMb(bytes);
    }
}
