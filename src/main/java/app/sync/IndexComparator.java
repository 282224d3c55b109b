/*
 * Compares boxed integer indices. Kind 0 holds an ArrayList and orders indices by the values they
 * point to. Any other kind wraps another IndexComparator and settles its ties by ascending index,
 * so no two distinct indices compare equal.
 */
package app.sync;

import java.util.ArrayList;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class IndexComparator implements Comparator {
    public final int kind;
    public final Object reference;

    public IndexComparator(int kind, Object reference) {
        this.kind = kind;
        this.reference = reference;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                // Orders indices by the values they point to, largest first.
                int rightIndex = ((Number) right).intValue();
                ArrayList values = (ArrayList) this.reference;
                // The arguments are swapped, which makes the order descending. Example: for values
                // [5, 9, 5], index 1 comes first while indices 0 and 2 tie.
                return ComparisonsKt.compareValues((Comparable) values.get(rightIndex), (Comparable) values.get(((Number) left).intValue()));
            default:
                // Breaks ties of the wrapped comparator by the indices themselves.
                IndexComparator indexComparator = (IndexComparator) this.reference;
                int byValue = indexComparator.compare(left, right);
                int leftValue = ((Number) left).intValue();
                int rightValue = ((Number) right).intValue();
                if (byValue != 0) {
                    return byValue;
                }
                // With the wrapper around the example above, the tied indices 0 and 2 come out as
                // 0 then 2.
                return ComparisonsKt.compareValues(Integer.valueOf(leftValue), Integer.valueOf(rightValue));
        }
    }
}
