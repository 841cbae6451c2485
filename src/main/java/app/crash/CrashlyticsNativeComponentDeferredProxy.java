/*
 * Forwards native-crash calls to a component that a Deferred delivers later. The constructor
 * registers a whenAvailable callback that stores the component in an AtomicReference. Until that
 * happens, the three query methods answer with no crash data and a shared empty file provider.
 * prepareNativeSession instead queues its own callback on the Deferred, so the call still reaches
 * the component once it is delivered.
 */
package app.crash;

import com.google.firebase.inject.Deferred;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import l8.f0_2;
import l8.g0_2;

public final class CrashlyticsNativeComponentDeferredProxy implements CrashlyticsNativeComponent {
  /**
   * A single shared instance; each of its accessors returns null.
   */
  private static final NativeSessionFileProvider MISSING_NATIVE_SESSION_FILE_PROVIDER = new MissingNativeSessionFileProvider();
  private final Deferred deferredNativeComponent;
  /**
   * Null until the constructor's callback sets it; AtomicReference lets other threads see that
   * set.
   */
  private final AtomicReference<CrashlyticsNativeComponent> availableNativeComponent = new AtomicReference<>(null);

  public CrashlyticsNativeComponentDeferredProxy(Deferred provider) {
    deferredNativeComponent = provider;
    provider
        .whenAvailable(
            discoveredProvider -> {
              g_2.f().b("Crashlytics native component now available.");
              // From here on, the query methods forward to this component.
              availableNativeComponent.set((CrashlyticsNativeComponent) discoveredProvider.get());
            });
  }

  @Override
  public NativeSessionFileProvider getSessionFileProvider(String sessionId) {
    CrashlyticsNativeComponent component = availableNativeComponent.get();
    if (component == null) {
      return MISSING_NATIVE_SESSION_FILE_PROVIDER;
    }
    return component.getSessionFileProvider(sessionId);
  }

  @Override
  public boolean hasCrashDataForCurrentSession() {
    CrashlyticsNativeComponent component = availableNativeComponent.get();
    // False both while no component is present and when it has no data.
    return component != null && component.hasCrashDataForCurrentSession();
  }

  @Override
  public void prepareNativeSession(final String sessionId, final String materializedSessionId, final long timestamp, final g0_2 params) {
    g_2.f().i("Deferring native open session: " + sessionId);
    // Does not read availableNativeComponent: the call is kept on the Deferred, so a session
    // opened before delivery is still prepared with these same arguments.
    deferredNativeComponent
        .whenAvailable(
            discoveredProvider ->
                ((CrashlyticsNativeComponent) discoveredProvider.get())
                    .prepareNativeSession(
                        sessionId, materializedSessionId, timestamp, params));
  }

  @Override
  public boolean hasCrashDataForSession(String sessionId) {
    CrashlyticsNativeComponent component = availableNativeComponent.get();
    return component != null && component.hasCrashDataForSession(sessionId);
  }

  // Empty file set returned while the native component is not available yet
  private static final class MissingNativeSessionFileProvider implements NativeSessionFileProvider {
    @Override
    public File a() {
      return null;
    }

    @Override
    public File b() {
      return null;
    }

    @Override
    public File c() {
      return null;
    }

    @Override
    public f0_2.a_2 d() {
      return null;
    }

    @Override
    public File e() {
      return null;
    }

    @Override
    public File f() {
      return null;
    }

    @Override
    public File g() {
      return null;
    }
  }
}
