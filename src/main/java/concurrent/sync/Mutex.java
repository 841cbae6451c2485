/*
 * A lock contract with an optional owner object: tryLock, isLocked, unlock and a select hook.
 * Static helpers fill an omitted owner argument with null before delegating to the instance
 * method.
 */
package concurrent.sync;

import kotlinx.coroutines.selects.SelectInstance;

public interface Mutex {
    public boolean tryLock(Object owner);

    public boolean isLocked();

    public void unlock(Object owner);

    public Object onLockSelect(Object owner, SelectInstance select);

    public abstract static class DefaultImpls {
        // bit 0 of the mask means the owner argument was omitted
        public static boolean tryLock$default(Mutex mutex, Object owner, int mask, Object superMarker) {
            // A non-null marker means a super call, which these helpers reject with
            // UnsupportedOperationException.
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            } else {
                if ((mask & 1) != 0) {
                    owner = null;
                }

                return mutex.tryLock(owner);
            }
        }

        public static void unlock$default(Mutex mutex, Object owner, int mask, Object superMarker) {
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            } else {
                // The same mask rule as tryLock$default applies: with bit 0 set, as in mask 1 or
                // 3, owner becomes null before unlock.
                if ((mask & 1) != 0) {
                    owner = null;
                }

                mutex.unlock(owner);
            }
        }
    }
}
