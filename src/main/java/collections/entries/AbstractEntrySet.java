/*
 * Base for a Kotlin mutable set of map entries whose contains and remove return false for
 * non-entry arguments and otherwise delegate to the subclass's matchesEntry and removeEntry.
 */
package collections.entries;

import java.util.Map;

import kotlin.collections.AbstractMutableSet;
import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractEntrySet extends AbstractMutableSet {

    public abstract boolean matchesEntry(Map.Entry entry);

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof Map.Entry)) {
            return false;
        }
        return containsEntry((Map.Entry) obj);
    }

    public final boolean containsEntry(Map.Entry element) {
        // A null entry throws here, while contains(null) returns false before reaching this
        // method.
        Intrinsics.checkNotNullParameter(element, "element");
        return matchesEntry(element);
    }

    public abstract boolean removeEntry(Map.Entry entry);

    @Override
    public final boolean remove(Object obj) {
        if (!(obj instanceof Map.Entry)) {
            return false;
        }
        return removeEntry((Map.Entry) obj);
    }
}
