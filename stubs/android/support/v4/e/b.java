// Plain stand-in for the obfuscated support-library ArraySet (android.support.v4.e.b) used by
// com.google.android.gms.common.util.zze: a HashSet with an initial capacity.
package android.support.v4.e;

import java.util.HashSet;

public class b<T> extends HashSet<T> {
    public b(int capacity) {
        super(capacity);
    }
}
