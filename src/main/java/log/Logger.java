/*
 * A static logging facade in which each method forwards straight to Timber at the matching level.
 * Each level has several method names, so callers written in different styles all compile. Nothing
 * is printed unless some Timber tree has been planted. The three Impl fields hold one shared
 * object that offers the same forwarding as instance methods.
 */
package log;

import timber.log.Timber;

/**
 * The app's log calls, in every form its callers use, handed on to Timber.
 */
public final class Logger {
    public static final Impl INSTANCE = new Impl();
    public static final Impl DEFAULT = INSTANCE;
    public static final Impl Companion = INSTANCE;

    /**
     * args are format arguments for message, as in String.format.
     */
    public static void i(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void info(String message) {
        Timber.i(message);
    }

    public static void logInfo(String message) {
        Timber.i(message);
    }

    public static void logAction(String message) {
        Timber.i(message);
    }

    public static void d(String message) {
        Timber.d(message);
    }

    public static void debug(String message) {
        Timber.d(message);
    }

    public static void logDebug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void w(String message) {
        Timber.w(message);
    }

    public static void logWarning(String message) {
        Timber.w(message);
    }

    public static void e(String message) {
        Timber.e(message);
    }

    public static void e(Throwable t, String message) {
        Timber.e(t, message);
    }

    public static void error(String message) {
        Timber.e(message);
    }

    public static final class Impl {
        public void info(String message) {
            Timber.i(message);
        }

        public void log(String message) {
            Timber.i(message);
        }

        public void debug(String message) {
            Timber.d(message);
        }

        public void warn(String message) {
            Timber.w(message);
        }

        /**
         * Logs the throwable with no message text.
         */
        public void error(Throwable t) {
            Timber.e(t);
        }
    }
}
