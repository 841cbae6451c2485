package app.crash;

import java.io.File;

import l8.f0_2;

/**
 * Session file set. Any getter may return null, as the empty set in the deferred proxy does.
 */
public interface NativeSessionFileProvider {
  public File a();

  public File b();

  public File c();

  public f0_2.a_2 d();

  public File e();

  public File f();

  public File g();
}
