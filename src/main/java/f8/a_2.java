package f8;

import l8.g0_2;

/**
 * Contract for the native crash component; d_2 forwards to one once available.
 */
public interface a_2 {
  public h_2 a(String sessionId);

  public boolean b();

  public boolean d(String sessionId);

  /**
   * d_2 defers this call until the component is delivered.
   */
  public void c(String sessionId, String materializedSessionId, long timestamp, g0_2 params);
}
