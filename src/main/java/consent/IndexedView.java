/*
 * Adapter that exposes an ImmutableList's elements by index to AbstractIndexedList, passing it the
 * list's size and the given int.
 */
package consent;

final class IndexedView extends AbstractIndexedList {
    private final ImmutableList source;

    IndexedView(ImmutableList immutableList, int i) {
        super(immutableList.size(), i);
        this.source = immutableList;
    }

    @Override
    protected final Object get(int i) {
        return this.source.get(i);
    }
}
