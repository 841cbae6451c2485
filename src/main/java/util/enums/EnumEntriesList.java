package util.enums;

import db.i_2;

import java.io.Serializable;

import util.enums.a_2;
import rb.n_2;

/**
 * A read-only list view over the array passed in. Lookups assume the entries are in ordinal order.
 */
final class EnumEntriesList extends db.c_2 implements a_2, Serializable {

    public EnumEntriesList(Enum[] entries) {
        n_2.e(entries, "entries");
        this.entries = entries;
    }

    public final boolean contains(Object element) {
        if (!(element instanceof Enum)) {
            return false;
        } else {
            return this.containsElement((Enum)element);
        }
    }

    public int e() {
        return this.entries.length;
    }

    public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        } else {
            return this.indexOfElement((Enum)element);
        }
    }

    public boolean containsElement(Enum element) {
        n_2.e(element, "element");
        // Looks up by ordinal instead of scanning. The identity check rejects a constant of
        // another enum that has the same ordinal.
        return i_2.z(this.entries, element.ordinal()) == element;
    }

    public Enum get(int index) {
        db.c_2.x.b(index, this.entries.length);
        return this.entries[index];
    }

    public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        } else {
            return this.lastIndexOfElement((Enum)element);
        }
    }

    public int indexOfElement(Enum element) {
        n_2.e(element, "element");
        int index = element.ordinal();
        // Returns -1 when the slot at that ordinal holds a different constant.
        return i_2.z(this.entries, index) == element ? index : -1;
    }

    public int lastIndexOfElement(Enum element) {
        n_2.e(element, "element");
        // Enum constants are unique, so the last index equals the first.
        return this.indexOf(element);
    }

    private final Enum[] entries;
}
