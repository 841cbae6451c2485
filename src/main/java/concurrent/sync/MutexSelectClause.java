package concurrent.sync;

import g.c_2;

import concurrent.sync.f_2;

import qb.q_2;

public final class MutexSelectClause implements q_2 {
    public final f_2 mutex;

    public MutexSelectClause(f_2 mutex) {
        this.mutex = mutex;
    }

    public final Object f(Object select, Object param, Object result) {
        f_2 mutex = this.mutex;
        c_2.a(select);
        // Only param and result reach the mutex, with null in the second position.
        return f_2.v(mutex, null, param, result);
    }
}
