package util.enums;

import util.enums.a_2;
import rb.n_2;

public abstract class EnumEntriesFactory {
    /**
     * The array is stored as given, not copied.
     */
    public static final a_2 enumEntries(Enum[] entries) {
        n_2.e(entries, "entries");
        return new EnumEntriesList(entries);
    }
}
