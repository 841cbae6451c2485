/*
 * View of a slice of a parent ImmutableList, given by an offset into the parent and a length, with
 * no elements copied. Indexes are checked against the length and shifted by the offset. The
 * backing array and offsets come from the parent so that toArray can copy the slice directly.
 */
package consent;

final class ImmutableSubList extends ImmutableList {
    final transient int length;
    final ImmutableList parentList;
    final transient int offset;

    @Override
    final int endOffset() {
        // For example, offset 2 and length 3 on a parent starting at 1 gives an end of 6,
        // exclusive.
        return this.offset + this.parentList.startOffset() + this.length;
    }

    ImmutableSubList(ImmutableList immutableList, int offset, int length) {
        this.parentList = immutableList;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object get(int i) {
        Preconditions.checkElementIndex(i, this.length, "index");
        return this.parentList.get(i + this.offset);
    }

    @Override
    final int startOffset() {
        return this.offset + this.parentList.startOffset();
    }

    @Override
    final Object[] internalArray() {
        return this.parentList.internalArray();
    }

    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {
        // The range is checked against this slice, then shifted onto the parent so views never
        // nest.
        Preconditions.checkPositionIndexes(fromIndex, toIndex, this.length);
        ImmutableList immutableList = this.parentList;
        int start = this.offset;
        return immutableList.subList(fromIndex + start, toIndex + start);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
