/*
 * A Function3 for one MutexImpl. invoke calls c_2.a on the select argument, then returns
 * MutexImpl.v with null, param and result.
 */
package concurrent.sync;

import g.c_2;

import kotlin.jvm.functions.Function3;

public final class MutexSelectClause implements Function3 {
    public final MutexImpl mutex;

    public MutexSelectClause(MutexImpl mutex) {
        this.mutex = mutex;
    }

    public final Object invoke(Object select, Object param, Object result) {
        c_2.a(select);
        return MutexImpl.v(this.mutex, null, param, result);
    }
}
