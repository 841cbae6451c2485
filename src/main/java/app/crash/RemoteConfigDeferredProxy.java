/*
 * When b gets a non-null o_2, it wraps it in an e_2 and waits for the deferred provider. Once the
 * provider is available, it passes that e_2 with the key "firebase" to the provided object's a
 * method. A null argument only logs and returns.
 */
package app.crash;

import com.google.firebase.inject.Deferred;

import k8.o_2;

public class RemoteConfigDeferredProxy {
  private final Deferred remoteConfigInteropDeferred;

  public RemoteConfigDeferredProxy(Deferred provider) {
    remoteConfigInteropDeferred = provider;
  }

  public void b(o_2 userMetadata) {
    if (userMetadata == null) {
      g_2.f().k("Didn't successfully register with UserMetadata for rollouts listener");
      return;
    }
    final e_2 rolloutsSubscriber = new e_2(userMetadata);
    // whenAvailable defers the callback until the provider resolves, so registration can happen
    // after b returns.
    remoteConfigInteropDeferred.whenAvailable(subscriber -> {
      ((k9.a_2) subscriber.get())
          .a("firebase", rolloutsSubscriber);
      g_2.f().b("Registering RemoteConfig Rollouts subscriber");
    });
  }
}
