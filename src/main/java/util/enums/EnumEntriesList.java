/*
 * A read-only list over an array of enum constants that finds elements in constant time by ordinal
 * instead of scanning. The public contains, indexOf and lastIndexOf methods accept any object,
 * return false or -1 for non-enums, and delegate to the typed Element methods.
 */
package util.enums;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;

import java.io.Serializable;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {

    public EnumEntriesList(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    public final boolean contains(Object element) {
        if (!(element instanceof Enum)) {
            return false;
        } else {
            return this.containsElement((Enum)element);
        }
    }

    public int getSize() {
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
        Intrinsics.checkNotNullParameter(element, "element");
        // A match needs the very same object at that ordinal. A constant of another enum type with
        // ordinal 0 is therefore rejected.
        return ArraysKt.getOrNull(this.entries, element.ordinal()) == element;
    }

    public Enum get(int index) {
        // Out-of-range indexes throw IndexOutOfBoundsException, for example index 3 on three
        // entries.
        AbstractList.Companion.checkElementIndex$kotlin_stdlib(index, this.entries.length);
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
        Intrinsics.checkNotNullParameter(element, "element");
        int index = element.ordinal();
        // Assumes the array is in ordinal order. An ordinal past the end makes getOrNull return
        // null, which gives -1.
        return ArraysKt.getOrNull(this.entries, index) == element ? index : -1;
    }

    public int lastIndexOfElement(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // Each constant appears once, so the first index is also the last.
        return this.indexOf(element);
    }

    private final Enum[] entries;
}
