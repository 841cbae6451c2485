package app.crash;

import l8.g0_2;

/**
 * Contract for the native crash component; the deferred proxy forwards to one once available.
 */
public interface CrashlyticsNativeComponent {
  public NativeSessionFileProvider getSessionFileProvider(String sessionId);

  public boolean hasCrashDataForCurrentSession();

  public boolean hasCrashDataForSession(String sessionId);

  /**
   * The deferred proxy defers this call until the component is delivered.
   */
  public void prepareNativeSession(String sessionId, String materializedSessionId, long timestamp, g0_2 params);
}
