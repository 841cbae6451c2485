/*
 * Read-only collection base: add, addAll, clear, remove, removeAll and retainAll throw
 * UnsupportedOperationException. Subclasses supply contains, size, iteration and copyInto. Stream,
 * spliterator, forEach, removeIf and toArray(IntFunction) delegate to the j$ library defaults, and
 * the java.util variants are converted through its wrapper classes. toArray copies straight from a
 * backing array when a subclass exposes one through internalArray with its start and end offsets;
 * otherwise it goes through copyInto.
 */
package consent;

import j$.lang.Iterable$_CC;
import j$.util.Collection;
import j$.util.Collection$_CC;
import j$.util.Spliterator$Wrapper;
import j$.util.Spliterators;
import j$.util.stream.Stream$Wrapper;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

public abstract class ImmutableCollection extends AbstractCollection implements Serializable, Collection {
    private static final Object[] EMPTY_ARRAY = new Object[0];

    ImmutableCollection() {
    }

    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(java.util.Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public abstract boolean contains(Object obj);

    // Copies the elements into the array starting at the given offset.
    abstract int copyInto(Object[] array, int offset);

    /**
     * Array-backed subclasses override this, startOffset and internalArray together; toArray calls
     * the offset methods only after internalArray returns non-null, so these throwing defaults are
     * not reached.
     */
    int endOffset() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void forEach(Consumer consumer) {
        Iterable$_CC.$default$forEach(this, consumer);
    }

    int startOffset() {
        throw new UnsupportedOperationException();
    }

    Object[] internalArray() {
        return null;
    }

    @Override
    public Stream parallelStream() {
        return Stream$Wrapper.convert(parallelStream_2());
    }

    @Override
    public final boolean remove(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean removeAll(java.util.Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeIf(Predicate predicate) {
        return Collection$_CC.$default$removeIf(this, predicate);
    }

    @Override
    public final boolean retainAll(java.util.Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Spliterator spliterator() {
        return Spliterator$Wrapper.convert(spliterator_2());
    }

    @Override
    public Stream stream() {
        return Stream$Wrapper.convert(stream_2());
    }

    @Override
    public Object[] toArray(IntFunction intFunction) {
        return Collection$_CC.$default$toArray(this, intFunction);
    }

    @Override
    public j$.util.stream.Stream parallelStream_2() {
        return Collection$_CC.$default$parallelStream(this);
    }

    @Override
    public final j$.util.Spliterator spliterator_2() {
        // 1296 is ORDERED | NONNULL | IMMUTABLE; the helper also reports sizes from size().
        return Spliterators.spliterator(this, 1296);
    }

    @Override
    public j$.util.stream.Stream stream_2() {
        return Collection$_CC.$default$stream(this);
    }

    @Override
    public final Object[] toArray() {
        // Passing the shared zero-length array makes toArray allocate a new Object[] of exactly
        // size() elements.
        return toArray(EMPTY_ARRAY);
    }

    @Override
    public final Object[] toArray(Object[] array) {
        // A null array fails here, before any size work.
        array.getClass();
        int size = size();
        int length = array.length;
        // A too-small array is replaced by a new one of the same runtime component type, so a
        // String[2] for 5 elements becomes a String[5], or by a copyOfRange slice when a backing
        // array is exposed.
        if (length < size) {
            Object[] internalArray = internalArray();
            if (internalArray != null) {
                return Arrays.copyOfRange(internalArray, startOffset(), endOffset(), array.getClass());
            }
            // Allocate a new array of the same component type.
            if (length != 0) {
                // Truncating to length zero first means the next copyOf only allocates and carries
                // over no old elements.
                array = Arrays.copyOf(array, 0);
            }
            array = Arrays.copyOf(array, size);
        } else if (length > size) {
            // A larger array gets null just after the last element, as the Collection.toArray
            // contract requires; for example, 3 elements in a length-5 array null index 3.
            array[size] = null;
        }
        // copyInto fills indexes 0 to size minus 1.
        copyInto(array, 0);
        return array;
    }
}
