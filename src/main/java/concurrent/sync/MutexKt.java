/*
 * Creates MutexImpl instances and holds two shared marker objects. When bit 0 of mask is set,
 * createMutex$default passes locked=false.
 */
package concurrent.sync;

import gc.e0_2;

public abstract class MutexKt {
    private static final e0_2 noOwnerToken = new e0_2("NO_OWNER");
    private static final e0_2 alreadyLockedToken = new e0_2("ALREADY_LOCKED_BY_OWNER");

    public static Mutex createMutex$default(boolean locked, int mask, Object marker) {
        if ((mask & 1) != 0) {
            locked = false;
        }

        return createMutex(locked);
    }

    public static final Mutex createMutex(boolean locked) {
        return new MutexImpl(locked);
    }

    public static final e0_2 getNoOwner() {
        return noOwnerToken;
    }
}
