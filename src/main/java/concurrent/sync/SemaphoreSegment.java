/*
 * A b0_2 subclass holding a fixed array of atomic slots sized by j_2.f(). The constructor forwards
 * id, previous segment and pointer count to the superclass.
 */
package concurrent.sync;

import gc.b0_2;
import gc.e0_2;

import java.util.concurrent.atomic.AtomicReferenceArray;

import concurrent.sync.j_2;

final class SemaphoreSegment extends b0_2 {
    private final AtomicReferenceArray slots = new AtomicReferenceArray<>(j_2.f());

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    public int r() {
        return j_2.f();
    }

    /**
     * Overwrites the slot at index with the object from j_2.c(), then calls t().
     */
    public void s(int index, Throwable cause, hb.i_2 context) {
        e0_2 it = j_2.c();
        this.getSlots().set(index, it);
        this.t();
    }

    public String toString() {
        return "SemaphoreSegment[id=" + this.c + ", hashCode=" + this.hashCode() + ']';
    }
}
