package f8;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import l8.f0_2;
import l8.g0_2;

/**
 * Forwards calls to the native component once the provider delivers it. Until then, queries answer
 * as if no component exists.
 */
public final class d_2 implements a_2 {
  private static final h_2 c = new b_2();
  private final b9.a_2 a;
  /**
   * Null until the provider callback runs. Every reader treats null as "not available".
   */
  private final AtomicReference<a_2> b = new AtomicReference<>(null);

  public d_2(b9.a_2 provider) {
    a = provider;
    provider
        .a(
            discoveredProvider -> {
              g_2.f().b("Crashlytics native component now available.");
              b.set((a_2) discoveredProvider.get());
            });
  }

  @Override
  public h_2 a(String sessionId) {
    a_2 component = b.get();
    if (component == null) {
      // Shared empty file set whose getters all return null.
      return c;
    }
    return component.a(sessionId);
  }

  @Override
  public boolean b() {
    a_2 component = b.get();
    return component != null && component.b();
  }

  @Override
  public void c(final String sessionId, final String materializedSessionId, final long timestamp, final g0_2 params) {
    g_2.f().i("Deferring native open session: " + sessionId);
    // Queued on the provider rather than read from the cached reference. A session opened before
    // the component arrives is still delivered when it does.
    a
        .a(
            discoveredProvider ->
                ((a_2) discoveredProvider.get())
                    .c(
                        sessionId, materializedSessionId, timestamp, params));
  }

  @Override
  public boolean d(String sessionId) {
    a_2 component = b.get();
    return component != null && component.d(sessionId);
  }

  // Empty file set returned while the native component is not available yet
  private static final class b_2 implements h_2 {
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
